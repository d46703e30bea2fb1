package com.torneno.multirecordschat.execution.pipeline;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.bridge.AuditConfig;
import com.appian.copilot.consumer.models.Conversation;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.UserMessagePostProcessingUtils;
import com.torneno.multirecordschat.execution.prompt.PromptManager;

import java.util.List;
import java.util.Optional;

public class MultiRecordsChatPipeline {
    private static final AuditConfig AUDIT_CONFIG = new AuditConfig(AiAuditor.Feature.COPILOT_FOR_DATA_FABRIC);
    private final ChatPipeline<MultiRecordsChatConversation> pipeline;

    public MultiRecordsChatPipeline(
            SchemaReductionStage schemaReductionStage, ReactPromptingStage reactPromptingStage, AiAuditor aiAuditor
    ) {
        // Schema reduction is added before ReAct prompting because the ReAct stage puts the
        // conversation's schema text into its system prompt, and schema reduction is the stage
        // that sets that text.
        this.pipeline = new ChatPipeline<MultiRecordsChatConversation>(aiAuditor)
                .setAuditConfig(AUDIT_CONFIG.builder().inputFormatter(MultiRecordsChatPipeline::auditInputFormatter)
                        .build())
                .addStage(schemaReductionStage)
                .addStage(reactPromptingStage);
    }

    /**
     * Executes the pipeline, applying to each stage the overrides from pipelineStageOverrideList
     * that match its prompt identifier
     *
     * @param conversation The multi record chat conversation to process
     * @param pipelineStageOverrideList The overrides to use for schema reduction or ReAct prompting
     */
    public MultiRecordsChatConversation executePipeline(
            MultiRecordsChatConversation conversation, List<PipelineStageOverrides> pipelineStageOverrideList
    ) throws ScriptException {

        // Each stage's overrides are looked up by its prompt identifier when the pipeline asks for
        // them. The list must be non-null, but it may be empty.
        PipelineStageOverrideManager overrideManager = stage -> getStageOverrides(
                pipelineStageOverrideList, stage.getPromptIdentifier());

        return pipeline.setOverrideManager(overrideManager).execute(conversation);
    }

    /**
     * Method to find the first PipelineStageOverrides object in the list that matches the given
     * PromptIdentifier, or create an empty one
     */
    private PipelineStageOverrides getStageOverrides(
            List<PipelineStageOverrides> pipelineStageOverridesList, PromptManager.PromptIdentifier promptIdentifier
    ) {
        // Identifiers are compared by reference. If several entries share an identifier, only the
        // first in list order is used.
        Optional<PipelineStageOverrides> overrides = pipelineStageOverridesList.stream()
                .filter(pipelineStageOverrides -> pipelineStageOverrides.promptIdentifier() == promptIdentifier)
                .findFirst();

        // A stage with no matching entry gets all-null overrides, so it falls back to its own
        // defaults for prompt, model and temperature.
        return overrides.orElse(new PipelineStageOverrides(promptIdentifier, null, null, null));
    }

    private static String auditInputFormatter(Conversation conv) {
        if (conv == null || conv.getMessages() == null || conv.getMessages().isEmpty()) {
            return null;
        }

        String text = conv.getLastMessage().getText();
        // Strip the appended clarification hint and the separator character before it
        if (text.endsWith(UserMessagePostProcessingUtils.CLARIFICATION_REMINDER)) {
            // Removes the hint and the one character before it. For example, "Show open cases"
            // plus a separator plus the hint leaves "Show open cases".
            text = text.substring(
                    0,
                    text.length()
                            - UserMessagePostProcessingUtils.CLARIFICATION_REMINDER.length()
                            - 1
            );
        }
        return text;
    }
}
