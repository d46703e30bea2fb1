/*
 * Runs one evaluation turn. The conversation goes through the chat pipeline with the given
 * per-stage overrides, the number of LLM requests made during the run is recorded in a histogram,
 * and the updated conversation is returned.
 */
package com.torneno.multirecordschat.evaluation;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.pipeline.MultiRecordsChatPipeline;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageOverrides;
import com.torneno.multirecordschat.metrics.LLMRequestsPerInteractionHistogram;

import java.util.List;

public class EvaluationLlmInteractionHandler {

    private final MultiRecordsChatPipeline pipeline;

    public EvaluationLlmInteractionHandler(MultiRecordsChatPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public MultiRecordsChatConversation updateConversationWithLlmInteraction(MultiRecordsChatConversation conversation,
                                                                             List<PipelineStageOverrides> pipelineStageOverridesList) throws ScriptException {
        // The pipeline returns the conversation to use from here on, so the parameter is
        // reassigned and the request count below is read from the returned object.
        conversation = pipeline.executePipeline(conversation, pipelineStageOverridesList);

        LLMRequestsPerInteractionHistogram.logNumRequests(conversation.getNumLlmRequests());

        return conversation;
    }
}
