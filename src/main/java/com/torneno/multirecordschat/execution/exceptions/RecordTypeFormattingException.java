/*
 * Checked exception built from a message string alone, with no cause.
 */
package com.torneno.multirecordschat.execution.exceptions;

public class RecordTypeFormattingException extends Exception {

    public RecordTypeFormattingException(String message) {
        super(message);
    }
}
