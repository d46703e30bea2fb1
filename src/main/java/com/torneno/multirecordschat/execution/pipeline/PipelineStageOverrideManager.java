/*
 * Supplies the per-stage overrides that ChatPipeline looks up before each stage runs.
 */
package com.torneno.multirecordschat.execution.pipeline;

@FunctionalInterface
public interface PipelineStageOverrideManager {
    PipelineStageOverrides getOverridesForStage(PipelineStage stage);
}
