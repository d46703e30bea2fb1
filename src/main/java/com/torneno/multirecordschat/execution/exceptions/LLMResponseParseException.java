/*
 * Checked exception that wraps another exception as its cause.
 */
package com.torneno.multirecordschat.execution.exceptions;

public class LLMResponseParseException extends Exception {

    public LLMResponseParseException(Exception e) {
        super(e);
    }
}
