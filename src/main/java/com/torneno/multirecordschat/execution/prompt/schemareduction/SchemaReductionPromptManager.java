/*
 * Supplies the settings for the schema reduction prompt sent to Claude on Bedrock: a model picked
 * from supported Sonnet versions, the configured region, a low temperature, a system prompt
 * rendered from a FreeMarker template, and a prefill that opens a record-schema element.
 * Generation stops at the closing record-schema tag. For that reason parseLLMResponse rebuilds the
 * whole element from the prefill, the generated text and the stop sequence before the schema
 * reduction parser extracts record-schema sub-messages. Template settings are static and shared,
 * and each instance holds only its parser, model supplier and configuration.
 */
package com.torneno.multirecordschat.execution.prompt.schemareduction;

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
import com.torneno.multirecordschat.execution.prompt.PromptModelIdSupplier;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.regions.Region;

public class SchemaReductionPromptManager implements PromptManager, BedrockRegionProvider {
    private static final Configuration CONFIGURATION;

    /**
     * Generation ends as soon as the model closes the schema element, so nothing after it is
     * produced; parseLLMResponse puts this tag back.
     */
    private static final String[] STOP_SEQUENCES = {"</record-schema>"};
    private static final String PROMPT_TEMPLATE = "mrc_schemareduction_prompt.ftl";

    private static final float DEFAULT_SCHEMA_REDUCTION_TEMPERATURE = 0.1f;
    /**
     * Sent as the start of the model's reply, so the generated text begins inside the element and
     * has to be prefixed with this before parsing.
     */
    static final String PREFILL_START = "<record-schema>";

    static {
        CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);
        // The same restriction as the ReAct manager: templates cannot create Java objects through
        // ?new or reach object APIs through ?api.
        CONFIGURATION.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        CONFIGURATION.setAPIBuiltinEnabled(false);
        CONFIGURATION.setClassForTemplateLoading(SchemaReductionPromptManager.class,
                "/com/torneno/multirecordschat/execution/prompt/schemareduction/SchemaReductionPromptManager");
    }

    private final SchemaReductionPromptResponseParser schemaReductionPromptResponseParser;
    private final PromptModelIdSupplier promptModelIdSupplier;
    private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;

    public SchemaReductionPromptManager(final SchemaReductionPromptResponseParser schemaReductionPromptResponseParser,
                                        final PromptModelIdSupplier promptModelIdSupplier,
                                        final MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        this.schemaReductionPromptResponseParser = schemaReductionPromptResponseParser;
        this.promptModelIdSupplier = promptModelIdSupplier;
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
    }

    @Override
    public String getDefaultClaudeModelId() throws UnavailableModelException {
        // Candidates are passed in preference order, 3.5 Sonnet first and then 3 Sonnet, and the
        // supplier decides which one is returned.
        return promptModelIdSupplier.getSupportedModelId(List.of(BedrockModelType.CLAUDE_THREE_FIVE_SONNET,
                BedrockModelType.CLAUDE_THREE_SONNET));
    }

    public Region getBedrockRegion() {
        final String bedrockRegion = multiRecordsChatConfiguration.getBedrockRegion();
        return Region.of(bedrockRegion);
    }

    public float getDefaultTemperature() {
        return DEFAULT_SCHEMA_REDUCTION_TEMPERATURE;
    }

    public String getSystemPrompt(final Map<String, String> systemPromptPlaceholders)
            throws ScriptException {
        // Passing null makes the overload below use the bundled mrc_schemareduction_prompt.ftl
        // template.
        return getSystemPrompt(systemPromptPlaceholders, null);
    }

    @Override
    public String getSystemPrompt(final Map<String, String> systemPromptPlaceholders, final String promptTemplateOverride)
            throws ScriptException {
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
    public LLMResponse parseLLMResponse(String messageContent, final String stopSequence) {
        // Our prompt prefills the supplied XML response with <record-schema>, we need to add this back in before parsing.
        String suffix = stopSequence != null ? stopSequence : "";
        // A null stop sequence adds nothing. Example: text " {fields} " with stop sequence
        // "</record-schema>" becomes "<record-schema> {fields} </record-schema>"; with null it
        // becomes "<record-schema> {fields} ", and the parser decides whether to accept it.
        final String messageContentIncludingTags = PREFILL_START + messageContent + suffix;
        // A parse failure comes back as an LLMResponse carrying the error message rather than as
        // an exception, and both paths keep the rebuilt text.
        try {
            final List<LLMSubMessage> messages = schemaReductionPromptResponseParser.parse(messageContentIncludingTags);
            return LLMResponse.success(messageContentIncludingTags, messages);
        } catch (final LLMResponseParseException e) {
            return LLMResponse.withPostProcessingError(messageContentIncludingTags, e.getMessage());
        }
    }

    @Override
    public String getLLMResponsePrefillString() {
        return PREFILL_START;
    }

    @Override
    public PromptIdentifier getPromptIdentifier() {
        return PromptIdentifier.SCHEMA_REDUCTION;
    }
}
