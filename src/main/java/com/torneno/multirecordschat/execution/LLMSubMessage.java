/*
 * Pairs a piece of model output text with its kind from the nested Type enum.
 */
package com.torneno.multirecordschat.execution;

public record LLMSubMessage(String value, Type type) {
    public enum Type {
        QUERY_RECORD_TYPE,
        CLARIFY,
        THOUGHT,
        ANSWER,
        EXPLANATION,
        RECORD_SCHEMA,

    }
}
