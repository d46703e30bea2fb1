/*
 * Describes how a stage builds its system prompt from a FreeMarker template and a map of string
 * values, parses the model's reply, and picks the model and temperature for the call. The default
 * methods resolve a model id or temperature from an override, falling back to the implementation's
 * defaults. Other defaults wrap FreeMarker template loading and rendering so that any failure
 * surfaces as ScriptException.
 */
package com.torneno.multirecordschat.execution.prompt;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.LLMResponse;
import com.torneno.multirecordschat.execution.claude.messages.ClaudeModels;
import com.torneno.multirecordschat.execution.exceptions.UnavailableModelException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public interface PromptManager {

    enum PromptIdentifier {
        /**
         * Identifiers tag which prompt a stage or an overrides record belongs to;
         * PipelineStageOverrides uses REACT and SCHEMA_REDUCTION.
         */
        REACT("React"),
        ANSWER_EXPLANATION("AnswerExplanation"),
        SCHEMA_REDUCTION("SchemaReduction"),
        EVALUATION_AUTOGRADER("EvaluationAutograder"),
        ADDITIONAL_INSTRUCTIONS("AdditionalInstructions");

        private final String label;

        PromptIdentifier(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    String getSystemPrompt(Map<String, String> templateMap) throws ScriptException;
    String getSystemPrompt(Map<String, String> templateMap, String promptTemplateOverride) throws ScriptException;

    String[] getStopSequences();

    /**
     * The two parseLLMResponse defaults call each other, so an implementation must override at
     * least one of them.
     */
    default LLMResponse parseLLMResponse(String messageContent) {
        return parseLLMResponse(messageContent, null);
    }

    default LLMResponse parseLLMResponse(String messageContent, String stopSequence) {
        return parseLLMResponse(messageContent);
    }

    String getLLMResponsePrefillString();

    PromptIdentifier getPromptIdentifier();
    String getDefaultClaudeModelId() throws UnavailableModelException;
    float getDefaultTemperature();

    /**
     * A null or empty override uses getDefaultClaudeModelId, which may throw
     * UnavailableModelException. A name matching a ClaudeModels constant ignoring case maps to its
     * full id, so "haiku" becomes HAIKU's id. Any other string, such as a full Bedrock id, passes
     * through unchanged.
     */
    default String getClaudeModelId(String modelIdOverride) throws UnavailableModelException {
        String modelId;
        if (modelIdOverride != null && !modelIdOverride.isEmpty()) {
            if (isPredefinedClaudeModel(modelIdOverride)){
                // Locale.US fixes the case mapping; under a Turkish default locale the i in
                // "haiku" would uppercase to a dotted capital, and valueOf would throw.
                modelId = ClaudeModels.valueOf(modelIdOverride.toUpperCase(Locale.US)).getModelId();
            } else {
                modelId = modelIdOverride;
            }
        } else {
            modelId = getDefaultClaudeModelId();
        }
        return modelId;
    }

    private boolean isPredefinedClaudeModel(String bedrockModelId) {
        // Compares against constant names, not model ids, so a full id never matches here.
        return Arrays.stream(ClaudeModels.values()).map(Enum::name).anyMatch(bedrockModelId::equalsIgnoreCase);
    }

    default float getTemperature(Float temperatureOverride) {
        float temperature = getDefaultTemperature();
        // A NaN override is ignored like null; 0.2f replaces the default, while NaN keeps it.
        if (temperatureOverride != null && !temperatureOverride.isNaN()) {
            temperature = temperatureOverride;
        }
        return temperature;
    }

    @SuppressFBWarnings(value = "TEMPLATE_INJECTION_FREEMARKER",
            justification = "The caller is not supplying their own templates and the configurations and we disable the ?api builtin")
    default String createPromptFromTemplate(Template template, Map<String, String> templateMap) throws ScriptException {
        // Renders into an in-memory writer; FreeMarker and IO failures both become
        // ScriptException.
        try (Writer writer = new StringWriter()) {
            template.process(templateMap, writer);
            return writer.toString();
        } catch (TemplateException | IOException e) {
                throw new ScriptException(e);
        }
    }

    /**
     * Loads a named template through the configuration; a missing or unreadable file becomes
     * ScriptException.
     */
    default Template getTemplate(String templateFileName, Configuration configuration) throws ScriptException {
        try {
            return configuration.getTemplate(templateFileName);
        } catch (IOException e) {
            throw new ScriptException(e);
        }
    }

    /**
     * Compiles the override text itself as a template named prompt_override with the same
     * configuration, so its settings also apply to override text; FreeMarker parse errors are
     * IOExceptions and become ScriptException.
     */
    default Template getTemplateOverride(String promptTemplateOverride, Configuration configuration) throws ScriptException {
        try {
            return new Template("prompt_override", new StringReader(promptTemplateOverride), configuration);
        } catch (IOException e) {
            throw new ScriptException(e);
        }
    }


}
