/*
 * Supplies the prompt settings used to grade evaluation answers: a fixed Claude model id, a
 * temperature of zero, no stop sequences, no prefill, and a system prompt rendered from one
 * FreeMarker template on the classpath. The shared FreeMarker configuration is set up once in the
 * static block, before any instance can fetch a template.
 */
package com.torneno.multirecordschat.evaluation;

import com.appian.copilot.consumer.capability.BedrockModelType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.prompt.PromptManager;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.Map;

public class AutograderPromptManager implements PromptManager {
    
    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);
    /**
     * Zero temperature makes the grading model's output as repeatable as the model allows.
     */
    private static final float DEFAULT_AUTOGRADER_PROMPT_TEMPERATURE = 0.0f;

    static {
        // Templates can neither create Java objects through ?new nor reach the Java API through
        // ?api, so the values passed in can only be rendered.
        CONFIGURATION.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        CONFIGURATION.setAPIBuiltinEnabled(false);
        // Template names are resolved against this classpath folder, so mrce_autograder_prompt.ftl
        // has to sit under it in the resources.
        CONFIGURATION.setClassForTemplateLoading(AutograderPromptManager.class, "/com/torneno/multirecordschat/evaluation/AutograderPromptManager");
    }
    
    @Override
    public String getDefaultClaudeModelId() {
        return BedrockModelType.CLAUDE_THREE_FIVE_SONNET.getModelId();
    }

    public float getDefaultTemperature() {
        return DEFAULT_AUTOGRADER_PROMPT_TEMPERATURE;
    }

    public String getSystemPrompt(Map<String, String> templateMap) throws ScriptException {
        return getSystemPrompt(templateMap, null);
    }

    @Override
    public String getSystemPrompt(Map<String, String> templateMap, String promptTemplateOverride) throws ScriptException {
        try {
            Template template = CONFIGURATION.getTemplate("mrce_autograder_prompt.ftl");
            return createPromptFromTemplate(template, templateMap);
        } catch (IOException e) {
            throw new ScriptException(e);
        }
    }

    @Override
    public String[] getStopSequences() {
        // Returns an empty array rather than null, meaning no stop sequences.
        return new String[0];
    }

    @Override
    public String getLLMResponsePrefillString() {
        return "";
    }

    @Override
    public PromptIdentifier getPromptIdentifier() {
        return PromptIdentifier.EVALUATION_AUTOGRADER;
    }
}
