/*
 * Runs a conversation through an ordered list of stages, each taking the previous stage's output.
 * After the stages it runs an optional post-processing stage, then writes an optional audit
 * record. The fluent setters configure the pipeline before execute is called, and stages run in
 * the order they were added. When an override manager is set, it is asked for that stage's
 * overrides before each stage runs. The loop stops early once a stage's output says its last
 * message is for the user.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.bridge.AuditConfig;
import com.appian.copilot.consumer.models.Conversation;
import com.torneno.core.expr.exceptions.ScriptException;

import java.util.ArrayList;
import java.util.List;

public class ChatPipeline<T extends Conversation> {

    private final AiAuditor aiAuditor;
    private List<PipelineStage<T>> stages = new ArrayList<>();
    private PipelineStage<T> postProcessingStage;
    private PipelineStageOverrideManager overrideManager;
    private AuditConfig auditConfig;

    public ChatPipeline(AiAuditor aiAuditor) {
        this.aiAuditor = aiAuditor;
    }

    public ChatPipeline<T> addStage(PipelineStage<T> stage) {
        this.stages.add(stage);
        return this;
    }

    public ChatPipeline<T> setPostProcessingStage(PipelineStage<T> postProcessingStage) {
        this.postProcessingStage = postProcessingStage;
        return this;
    }

    public ChatPipeline<T> setOverrideManager(PipelineStageOverrideManager overrideManager) {
        this.overrideManager = overrideManager;
        return this;
    }
    
    public ChatPipeline<T> setAuditConfig(AuditConfig auditConfig) {
        this.auditConfig = auditConfig;
        return this;
    }

    public T execute(T input) throws ScriptException {
        var output = input;
        for (PipelineStage<T> stage : stages) {
            // Without a manager, the one-argument execute runs, and its default passes
            // PipelineStageOverrides.NULL.
            if (overrideManager != null) {
                output = stage.execute(output, overrideManager.getOverridesForStage(stage));
            } else {
                output = stage.execute(output);
            }

            // Once a stage produces a message for the user, later stages are skipped; with three
            // stages where the first answers the user, stages two and three never run.
            if (output.isLastMessageToUser()) {
                break;
            }
        }
        // Post-processing runs whether the loop finished or broke early.
        if (postProcessingStage != null) {
            output = postProcessingStage.execute(output);
        }
        // The audit sees the original input and the final output; if any stage throws
        // ScriptException, it propagates and no audit is written.
        audit(input, output);
        return output;
    }

    /**
     * Returns the live list, so changes made through it change what execute runs.
     */
    public List<PipelineStage<T>> getStages() {
        return stages;
    }
    
    private void audit(Conversation input, Conversation output) {
        // No audit config means no audit; only the conversation's last message is recorded as
        // output.
        if (auditConfig != null) {
            aiAuditor.auditExecution(auditConfig.getFeature(), auditConfig.getObjectUuid(), auditConfig.getInput(input),
                    auditConfig.getOutput(output.getLastMessage()));
        }
    }
}
