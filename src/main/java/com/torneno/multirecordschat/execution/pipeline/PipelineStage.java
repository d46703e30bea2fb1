/*
 * A single step that transforms a conversation and names the prompt it uses; the one-argument form
 * forwards PipelineStageOverrides.NULL, so implementations only write the two-argument method.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.appian.copilot.consumer.models.Conversation;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.prompt.PromptManager;

public interface PipelineStage<T extends Conversation> {

    PromptManager.PromptIdentifier getPromptIdentifier();

    default T execute(T existingConversation) throws ScriptException {
        return execute(existingConversation, PipelineStageOverrides.NULL);
    }

    T execute(T existingConversation, PipelineStageOverrides overrides) throws ScriptException;
}
