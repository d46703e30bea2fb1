/*
 * Holds optional replacements for one stage's prompt template, model id and temperature, tagged
 * with the prompt they apply to. Each value is null when not overridden. The static builder turns
 * debug tool values into one overrides record for schema reduction and one for ReAct prompting.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.type.cdt.value.MultiRecordsChatDebugToolOverrides;

import java.util.List;

public record PipelineStageOverrides(PromptManager.PromptIdentifier promptIdentifier, String promptTemplateOverride, String modelIdOverride, Float temperatureOverride) {

    /**
     * All fields are null, so getClaudeModelId and getTemperature fall back to the prompt
     * manager's defaults.
     */
    public static final PipelineStageOverrides NULL = new PipelineStageOverrides(null, null, null, null);
    /**
     * Builds the schema reduction and ReAct prompting stage overrides from the debug tool override values.
     * NaN temperatures are treated as not overridden.
     */
    public static List<PipelineStageOverrides> getPipelineStageOverridesListFromDebugToolOverrides(MultiRecordsChatDebugToolOverrides debugToolOverrides) {

        Float schemaReductionTemperatureOverride = null;
        // The debug tool supplies a Double, which is narrowed to float when kept; for example 0.7
        // becomes 0.7f, the nearest float value.
        Double schemaReductionDebugToolTempOverride = debugToolOverrides.getSchemaReductionTemperatureOverride();
        if (schemaReductionDebugToolTempOverride != null && !schemaReductionDebugToolTempOverride.isNaN()) {
            schemaReductionTemperatureOverride = schemaReductionDebugToolTempOverride.floatValue();
        }
        Float reactPromptingTemperatureOverride = null;
        Double reactPromptingDebugToolTempOverride = debugToolOverrides.getReactPromptingTemperatureOverride();
        if (reactPromptingDebugToolTempOverride != null && !reactPromptingDebugToolTempOverride.isNaN()) {
            reactPromptingTemperatureOverride = reactPromptingDebugToolTempOverride.floatValue();
        }

        // Schema reduction comes first, then ReAct, and the List.of result is unmodifiable.
        // Template and model id strings pass through as given, so an empty model id still reaches
        // getClaudeModelId, which treats it like null.
        return List.of(
                new PipelineStageOverrides(
                        PromptManager.PromptIdentifier.SCHEMA_REDUCTION,
                        debugToolOverrides.getSchemaReductionPromptTemplateOverride(),
                        debugToolOverrides.getSchemaReductionModelIdOverride(),
                        schemaReductionTemperatureOverride),
                new PipelineStageOverrides(
                        PromptManager.PromptIdentifier.REACT,
                        debugToolOverrides.getReactPromptingPromptTemplateOverride(),
                        debugToolOverrides.getReactPromptingModelIdOverride(),
                        reactPromptingTemperatureOverride)
        );
    }
}
