/*
 * Turns an evaluated record query result into a success or error response, based on its success
 * entry.
 */
package com.torneno.multirecordschat.execution.llmaction;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

public class LLMActionResponseFactory {
    /**
     * The cast throws ClassCastException if the evaluated value is not an ImmutableDictionary.
     */
    public LLMActionResponse get(Value evalResult, Locale locale) {
        // Expecting evalResult to be an ImmutableDictionary transform it to one
        ImmutableDictionary evalDict = (ImmutableDictionary) evalResult.getValue();

        // Only a success entry equal to boolean true gives a success response. False, a missing
        // entry or any other value gives an error response.
        return (Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE).equals(evalDict.get(LLMActionResponse.SUCCESS_KEY)))
                ? new RecordQuerySuccessResponse(evalDict)
                : new RecordQueryErrorResponse(evalDict, locale);
    }
}
