package com.torneno.multirecordschat.execution.llmaction;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.MultiRecordsChatTranslator;
import com.torneno.multirecordschat.execution.exceptions.RecordQueryValidationException;
import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;
import com.torneno.multirecordschat.metrics.RecordQueryErrorsCounter;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to get the string representation of one of two error types:
 * 1) Exceptions that can be used to inform the LLM of the error for self-correction because they're recoverable
 * OR
 * 2) Exceptions where unexpected behavior has occurred (thus the isContinuable boolean returning false)
 */
public class RecordQueryErrorResponse implements LLMActionResponse {
    private final static Logger LOG = LoggerFactory.getLogger(RecordQueryErrorResponse.class);

    public static final String RECORD_TYPE_NOT_ACCESSIBLE_KEY = "multiRecordsChat.chat.recordQueryError.recordNotAccessible";
    public static final String RECORD_TYPE_INVALID_SYNC_KEY = "multiRecordsChat.chat.recordQueryError.recordTypeInvalidSync";
    public static final String RECORD_TYPE_DATA_RETRIEVAL_ERROR_KEY = "multiRecordsChat.chat.recordQueryError.recordTypeDataRetrieval";
    public static final String UNEXPECTED_ERROR_KEY = "multiRecordsChat.chat.recordQueryError.unexpectedEvaluationError";
    public static final String UNEXPECTED_EXCEPTION_KEY = "multiRecordsChat.chat.recordQueryError.unexpectedException";

    // These exceptions should be returned to the LLM because they're recoverable
    final static List<Class<? extends Exception>> LLM_RECOVERABLE_EXCEPTIONS = List.of(
            ParseException.class,
            ScriptException.class,
            RecordTypeFormattingException.class,
            AppianScriptException.class,
            RecordQueryValidationException.class
    );
    // There will only be one of the two following values
    private final ImmutableDictionary evalResult;
    private final Exception exception;

    private final Locale locale;

    // This is from the "errorCode" key in ImmutableDictionary
    // If ErrorCode does not match any known errors, an unexpected error message is returned
    static Map<String, String> getKnownEvalErrors(Locale locale) {
        // Map.of rejects duplicate keys, so these ErrorCode strings must differ. The map is
        // rebuilt on each call for the given locale.
        return Map.of(
                ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES.toString(),
                MultiRecordsChatTranslator.getString(locale, RECORD_TYPE_NOT_ACCESSIBLE_KEY),
                ErrorCode.RECORD_TYPE_INVALID_SYNC.toString(),
                MultiRecordsChatTranslator.getString(locale, RECORD_TYPE_INVALID_SYNC_KEY),
                ErrorCode.RECORD_TYPE_DATA_RETRIEVAL_UNEXPECTED_ERROR.toString(),
                MultiRecordsChatTranslator.getString(locale, RECORD_TYPE_DATA_RETRIEVAL_ERROR_KEY)
        );
    }

    public RecordQueryErrorResponse(ImmutableDictionary evalResult, Locale locale) {
        this.evalResult = evalResult;
        this.exception = null;
        this.locale = locale;
    }

    public RecordQueryErrorResponse(Exception e, Locale locale) {
        this.evalResult = null;
        this.exception = e;
        this.locale = locale;
    }

    /**
     * Returns a String representation of this response for LLM consumption
     */
    @Override
    public String getString(MultiRecordsChatSource metricsChatSource) {
        // Dictionary-based errors are never continuable, since isContinuable requires an
        // exception.
        if (evalResult != null) {
            return getEvalErrorMessage();
        } else {
            return exceptionResponseContent(metricsChatSource);
        }
    }

    private String exceptionResponseContent(MultiRecordsChatSource metricsChatSource) {
        List<String> responseContent = new ArrayList<>();
        // Reached when the exception constructor was given null. The LLM then gets "[]".
        if (exception == null) {
            LOG.error("Expected to find an exception on response but there was none");
            return responseContent.toString();
        }
        if (isContinuable()) {
            // Recoverable exceptions pass their message to the LLM, e.g. "[errorMessage=Top level
            // expression must be a!queryRecordType]".
            responseContent.add(String.format(RESPONSE_CONTENT_ELEMENT_TEMPLATE, ERROR_MESSAGE_KEY, exception.getMessage()));
            return responseContent.toString();
        }
        // Only non-recoverable exceptions are counted and logged with a stack trace. The LLM gets
        // a generic translated message instead of the exception text.
        RecordQueryErrorsCounter.logUnexpectedException(metricsChatSource);
        LOG.error("Encountered unexpected exception", exception);
        return MultiRecordsChatTranslator.getString(locale, UNEXPECTED_EXCEPTION_KEY);
    }

    private String getEvalErrorMessage() {
        if (evalResult == null) {
            LOG.error("Expected to find an evaluation result on response but there was none");
            return MultiRecordsChatTranslator.getString(locale, UNEXPECTED_EXCEPTION_KEY);
        }
        // The error code is compared by its toString against ErrorCode.toString().
        String errorCode = evalResult.get(ERROR_CODE_KEY).toString();
        Map<String, String> knownEvalErrors = getKnownEvalErrors(locale);
        if (knownEvalErrors.containsKey(errorCode)) {
            return knownEvalErrors.get(errorCode);
        }
        // Unknown codes are passed into the translated message as an argument.
        return MultiRecordsChatTranslator.getString(locale, UNEXPECTED_ERROR_KEY, errorCode);
    }

    /**
     * Returns a boolean indicating whether the response is a success or a "recoverable" error
     * that should be shown to the user and continue communication with the LLM to resolve.
     */
    @Override
    public boolean isContinuable() {
        // isInstance also matches subclasses, so any subtype of a listed exception is recoverable.
        return exception != null && LLM_RECOVERABLE_EXCEPTIONS.stream().anyMatch(exceptionClass -> exceptionClass.isInstance(exception));
    }
}
