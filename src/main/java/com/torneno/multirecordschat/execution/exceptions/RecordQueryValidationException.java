/*
 * Checked exception whose only state is the message given to it.
 */
package com.torneno.multirecordschat.execution.exceptions;

public class RecordQueryValidationException extends Exception {

    public RecordQueryValidationException(String message) {
        super(message);
    }
}
