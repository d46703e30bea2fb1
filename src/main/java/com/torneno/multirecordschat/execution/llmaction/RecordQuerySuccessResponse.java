package com.torneno.multirecordschat.execution.llmaction;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.List;

public class RecordQuerySuccessResponse implements LLMActionResponse {
    private final ImmutableDictionary evalResult;

    public RecordQuerySuccessResponse(ImmutableDictionary evalResult) {
        this.evalResult = evalResult;
    }

    /**
     * Returns a String representation of this response for LLM consumption
     */
    @Override
    public String getString(MultiRecordsChatSource metricsChatSource) {
        // Produces e.g. "[totalCount=5, data=...]" with totalCount always first. Both values are
        // read with toString, so both keys are expected in the dictionary.
        return new RecordQuerySuccessResponseBuilder()
                .withTotalCount(evalResult.get(TOTAL_COUNT_KEY).toString())
                .withData(evalResult.get(DATA_KEY).toString())
                .buildString();
    }

    private static class RecordQuerySuccessResponseBuilder {
        private final List<String> responseContent;

        RecordQuerySuccessResponseBuilder() {
            this.responseContent = new ArrayList<>();
        }

        public RecordQuerySuccessResponseBuilder withTotalCount(String totalCount) {
            responseContent.add(String.format(RESPONSE_CONTENT_ELEMENT_TEMPLATE, TOTAL_COUNT_KEY, totalCount));
            return this;
        }

        public RecordQuerySuccessResponseBuilder withData(String data) {
            responseContent.add(String.format(RESPONSE_CONTENT_ELEMENT_TEMPLATE, DATA_KEY, data));
            return this;
        }

        public String buildString() {
            return responseContent.toString();
        }
    }

    /**
     * Returns a boolean indicating whether the response is a success or a "recoverable" error
     * that should be shown to the user and continue communication with the LLM to resolve.
     */
    @Override
    public boolean isContinuable() {
        // Success responses always let the conversation continue and never report to the error
        // counter.
        return true;
    }
}
