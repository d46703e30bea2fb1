/*
 * Builds the two multi-record chat stages, ReAct prompting and schema reduction, each bound to the
 * prompt manager passed in.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.prompt.PromptManager;

public interface PipelineStageFactory {
    PipelineStage<MultiRecordsChatConversation> buildReactPromptingStage(PromptManager promptManager);
    PipelineStage<MultiRecordsChatConversation> buildSchemaReductionStage(PromptManager promptManager);
}
