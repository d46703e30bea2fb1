/*
 * Contract for objects unmarshalled from an LLM reply: RESPONSE_TAG_NAMES lists the tag names
 * whose content CDataTagWrapper wraps in CDATA, and getMessages returns the parsed sub-messages.
 */
package com.torneno.multirecordschat.execution.prompt;

import com.torneno.multirecordschat.execution.LLMSubMessage;

import java.util.List;

public interface LLMResponseDto {

    String ANSWER = "answer";
    String CLARIFY = "clarify";
    String EXPLANATION = "explanation";
    String RECORD_QUERY = "record-query";
    String RECORD_SCHEMA = "record-schema";
    String THOUGHT = "thought";

    List<String> RESPONSE_TAG_NAMES = List.of(ANSWER, CLARIFY, EXPLANATION, RECORD_QUERY, RECORD_SCHEMA, THOUGHT);

    List<LLMSubMessage> getMessages();
}
