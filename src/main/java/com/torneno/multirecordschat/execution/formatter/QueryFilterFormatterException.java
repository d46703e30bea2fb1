/*
 * Signals a query filter whose field type and value type disagree, as a formatting failure.
 */
package com.torneno.multirecordschat.execution.formatter;

import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;

public class QueryFilterFormatterException extends RecordTypeFormattingException {
    public QueryFilterFormatterException(String message) {
        super(message);
    }
}
