/*
 * Supplies everything needed to run the ReAct-style prompt against a Claude model on Bedrock:
 * model id, region, sampling temperature, a system prompt rendered from a FreeMarker template,
 * stop sequences and the prefill text. The caller sends the prompt with the prefill from
 * getLLMResponsePrefillString and the stop sequences from getStopSequences. It then hands the
 * generated text to parseLLMResponse, which puts the prefill back in front before the injected
 * PromptResponseParser turns it into sub-messages. The FreeMarker configuration is static and
 * shared by every instance. Each instance holds only the parser and the configuration it reads the
 * region from.
 */
package com.torneno.multirecordschat.execution.prompt.react;

import com.appian.copilot.consumer.capability.BedrockModelType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.LLMResponse;
import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.exceptions.LLMResponseParseException;
import com.torneno.multirecordschat.execution.exceptions.UnavailableModelException;
import com.torneno.multirecordschat.execution.prompt.BedrockRegionProvider;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.execution.prompt.PromptResponseParser;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.regions.Region;

public class ReactPromptManager implements PromptManager, BedrockRegionProvider {
    /**
     * Shared by all instances and set up once in the static block below.
     */
    private static final Configuration CONFIGURATION;
    // Used to stop generation before Claude attempts to output the tool observation itself
    private static final String[] STOP_SEQUENCES = {"<system-observation>", "<human-observation>"};
    // Used to prefill Claude's response to kickstart it into the expected ReAct-reasoning format.
    private static final String THOUGHT_STRING = "<thought>";
    private static final String PROMPT_TEMPLATE = "mrc_prompt.ftl";

    private static final float DEFAULT_REACT_PROMPT_TEMPERATURE = 0.15f;

    static {
        CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);
        // Stops the ?new built-in from creating any Java object, and the next line turns off ?api,
        // so a template, including an override passed at run time, can only work with the
        // placeholder values it is given.
        CONFIGURATION.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        CONFIGURATION.setAPIBuiltinEnabled(false);
        // PROMPT_TEMPLATE is looked up on the class path under this folder.
        CONFIGURATION.setClassForTemplateLoading(ReactPromptManager.class,
                "/com/torneno/multirecordschat/execution/prompt/react/ReactPromptManager");
    }

    private final PromptResponseParser promptResponseParser;
    private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;

    public ReactPromptManager(final PromptResponseParser promptResponseParser,
                              final MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        this.promptResponseParser = promptResponseParser;
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
    }

    @Override
    public String getDefaultClaudeModelId() throws UnavailableModelException {
        // The model is fixed here; unlike the schema reduction manager, nothing in this method
        // checks which models are available.
        return BedrockModelType.CLAUDE_THREE_HAIKU.getModelId();
    }

    public Region getBedrockRegion() {
        final String bedrockRegion = multiRecordsChatConfiguration.getBedrockRegion();
        return Region.of(bedrockRegion);
    }

    public float getDefaultTemperature() {
        return DEFAULT_REACT_PROMPT_TEMPERATURE;
    }

    public String getSystemPrompt(final Map<String, String> systemPromptPlaceholders) throws ScriptException {
        // Passing null makes the overload below use the bundled mrc_prompt.ftl template.
        return getSystemPrompt(systemPromptPlaceholders, null);
    }

    @Override
    public String getSystemPrompt(final Map<String, String> systemPromptPlaceholders,
                                  final String promptTemplateOverride) throws ScriptException {
        // A null or empty override falls back to the bundled template; any other value goes to
        // getTemplateOverride with the same restricted configuration.
        final Template template = Strings.isNullOrEmpty(promptTemplateOverride)
                ? getTemplate(PROMPT_TEMPLATE, CONFIGURATION)
                : getTemplateOverride(promptTemplateOverride, CONFIGURATION);

        return createPromptFromTemplate(template, systemPromptPlaceholders);
    }

    @Override
    public String[] getStopSequences() {
        // Returns a copy so a caller cannot change the shared static array.
        return Arrays.copyOf(STOP_SEQUENCES, STOP_SEQUENCES.length);
    }

    @Override
    public LLMResponse parseLLMResponse(final String messageContent) {
        // Our prompt prefills the supplied XML response with <thought>, we need to add this back in before parsing.
        final String messageContentIncludingThought = THOUGHT_STRING + messageContent;
        // A parse failure is reported inside the LLMResponse rather than thrown, and both outcomes
        // keep the rebuilt text. Example: generated text "Find cases</thought>" becomes
        // "<thought>Find cases</thought>" before parsing.
        try {
            final List<LLMSubMessage> messages = promptResponseParser.parse(messageContentIncludingThought);
            return LLMResponse.success(messageContentIncludingThought, messages);
        } catch (final LLMResponseParseException e) {
            return LLMResponse.withPostProcessingError(messageContentIncludingThought, e.getMessage());
        }
    }

    @Override
    public String getLLMResponsePrefillString() {
        return THOUGHT_STRING;
    }

    @Override
    public PromptIdentifier getPromptIdentifier() {
        return PromptIdentifier.REACT;
    }
}
