package com.torneno.multirecordschat.execution.llmaction;

import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

public interface LLMActionResponse {
    /**
     * Formats one key=value element, e.g. "totalCount=5". Implementations join their elements with
     * List.toString.
     */
    String RESPONSE_CONTENT_ELEMENT_TEMPLATE = "%s=%s";
    String SUCCESS_KEY = "success";
    String TOTAL_COUNT_KEY = "totalCount";
    String DATA_KEY = "data";
    /**
     * errorCode is read from the evaluation dictionary. errorMessage is written into the string
     * sent to the LLM.
     */
    String ERROR_CODE_KEY = "errorCode";
    String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Returns a String representation of this response for LLM consumption
     */
    String getString(MultiRecordsChatSource metricsChatSource);

    /**
     * Returns a boolean indicating whether the response is a success or an "actionable" error
     * that should be shown to the user and continue communication with the LLM to resolve.
     * Context: reporting metrics like those from RecordQueryErrorsCounter should only be done
     * when an error occurs in our infrastructure, which is when this value is false.
     */
    boolean isContinuable();
}
