/*
 * Unchecked exception built from a message alone, or from a message and an underlying cause.
 */
package com.torneno.multirecordschat.execution.exceptions;

public class LlmInvokerConfigurationRuntimeException extends RuntimeException {
    public LlmInvokerConfigurationRuntimeException(String msg) {
        super(msg);
    }

    public LlmInvokerConfigurationRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
