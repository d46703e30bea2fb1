/*
 * Supplies what the answer-explanation prompt needs: model choice, temperature, system prompt,
 * stop sequence, prefill and reply parsing. The system prompt comes from a fixed FreeMarker
 * template on the classpath, rendered with the caller's map. The reply is expected to continue
 * from the `<explanation>` prefill, so parsing puts that tag back in front before handing the text
 * to ExplanationPromptResponseParser, and a parse failure is returned as a post-processing error
 * rather than thrown.
 */
package com.torneno.multirecordschat.execution.prompt.explanation;

import com.appian.copilot.consumer.capability.BedrockModelType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.execution.LLMResponse;
import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.exceptions.LLMResponseParseException;
import com.torneno.multirecordschat.execution.exceptions.UnavailableModelException;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.execution.prompt.PromptModelIdSupplier;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ExplanationPromptManager implements PromptManager {

    private static final Configuration CONFIGURATION;

    private static final String[] STOP_SEQUENCES = {"<system-observation>"};

    static {
        // One static FreeMarker configuration serves every instance; templates are looked up
        // relative to the classpath folder set below.
        CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);

        // Disallow instantiation and calling a static method on arbitrary Java classes.
        CONFIGURATION.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        // Disallow calling methods on API that FreeMarker exposes from arbitrary Java objects
        CONFIGURATION.setAPIBuiltinEnabled(false);
        CONFIGURATION.setClassForTemplateLoading(ExplanationPromptManager.class,
                "/com/torneno/multirecordschat/execution/prompt/explanation/ExplanationPromptManager");
    }

    private final ExplanationPromptResponseParser explanationPromptResponseParser;
    private final PromptModelIdSupplier promptModelIdSupplier;
    private static final String EXPLANATION_TAG = "<explanation>";

    private static final float DEFAULT_EXPLANATION_PROMPT_TEMPERATURE = 0.15f;

    public ExplanationPromptManager(ExplanationPromptResponseParser explanationPromptResponseParser,
                                    PromptModelIdSupplier promptModelIdSupplier) {
        this.explanationPromptResponseParser = explanationPromptResponseParser;
        this.promptModelIdSupplier = promptModelIdSupplier;
    }

    @Override
    public String getDefaultClaudeModelId() throws UnavailableModelException {
        // Order is priority: the first type supported in the configured region with the required
        // capabilities wins, and UnavailableModelException is thrown if neither qualifies.
        return promptModelIdSupplier.getSupportedModelId(
            List.of(BedrockModelType.CLAUDE_THREE_FIVE_SONNET, BedrockModelType.CLAUDE_THREE_SONNET)
        );
    }

    public float getDefaultTemperature() {
        return DEFAULT_EXPLANATION_PROMPT_TEMPERATURE;
    }

    public String getSystemPrompt(Map<String, String> templateMap) throws ScriptException {
        return getSystemPrompt(templateMap, null);
    }

    @Override
    public String getSystemPrompt(Map<String, String> templateMap, String promptTemplateOverride) throws ScriptException {
        try {

            Template template = CONFIGURATION.getTemplate("mrc_explanation_prompt.ftl");
            return createPromptFromTemplate(template, templateMap);

        } catch (IOException e) {
            // Template lookup or loading failures surface as ScriptException, the type the method
            // signature declares.
            throw new ScriptException(e);
        }
    }

    @Override
    public String[] getStopSequences() {
        // Returns a copy, so a caller that edits the array cannot change the shared static stop
        // sequences.
        return Arrays.copyOf(STOP_SEQUENCES, STOP_SEQUENCES.length);
    }

    @Override
    public LLMResponse parseLLMResponse(String messageContent) {
        // Prefixes the same tag that getLLMResponsePrefillString supplies; for a reply `Because
        // X.</explanation>` the parser sees `<explanation>Because X.</explanation>`, and the
        // prefixed text is also what the LLMResponse keeps as raw content.
        String messageContentIncludingExplanationTag = EXPLANATION_TAG + messageContent;

        try {
            List<LLMSubMessage> messages = explanationPromptResponseParser.parse(messageContentIncludingExplanationTag);

            return LLMResponse.success(messageContentIncludingExplanationTag, messages);

        } catch (LLMResponseParseException e) {
            // A malformed or schema-invalid reply yields a response carrying the error message
            // instead of an exception.
            return LLMResponse.withPostProcessingError(messageContentIncludingExplanationTag, e.getMessage());
        }
    }

    @Override
    public String getLLMResponsePrefillString(){
        return EXPLANATION_TAG;
    }

    @Override
    public PromptManager.PromptIdentifier getPromptIdentifier() {
        return PromptManager.PromptIdentifier.ANSWER_EXPLANATION;
    }
}
