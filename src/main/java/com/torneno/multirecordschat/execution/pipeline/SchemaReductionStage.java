/*
 * Narrows the record schema that later prompting sees. It first renders schema text for every
 * available record type and stores it on the conversation. When there are at least the configured
 * minimum of record types, it also asks an LLM which types matter, extracts them from the reply,
 * and replaces the schema text with one built from only those types. On failure or an empty
 * extraction the full schema is kept. One LLM request is counted on the conversation whenever the
 * call is made.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.LLMInvoker;
import com.torneno.multirecordschat.execution.LLMInvokerFactory;
import com.torneno.multirecordschat.execution.LLMResponse;
import com.torneno.multirecordschat.execution.LLMResponseHandlingUtils;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.RecordSchemaTextGenerator;
import com.torneno.multirecordschat.execution.schema.SchemaReductionRecordTypeExtractor;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link com.torneno.multirecordschat.execution.pipeline.PipelineStage} that asks an LLM to select record types to use
 * in the "ReactPromptingStage". The LLM call is skipped when fewer record types are available than the configured
 * minimum for schema reduction.
 */
public class SchemaReductionStage implements PipelineStage<MultiRecordsChatConversation> {

    private static final Logger LOG = LoggerFactory.getLogger(SchemaReductionStage.class);

    private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;
    private final RecordSchemaTextGenerator recordSchemaTextGenerator;
    private final PromptManager schemaReductionPromptManager;
    private final LLMInvokerFactory llmInvokerFactory;
    private final SchemaReductionRecordTypeExtractor recordTypeExtractor;
    private final SafeTracer tracer;

    public SchemaReductionStage(
            MultiRecordsChatConfiguration multiRecordsChatConfiguration,
            RecordSchemaTextGenerator recordSchemaTextGenerator,
            PromptManager schemaReductionPromptManager,
            LLMInvokerFactory llmInvokerFactory,
            SchemaReductionRecordTypeExtractor recordTypeExtractor,
            SafeTracer tracer
    ) {
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
        this.recordSchemaTextGenerator = recordSchemaTextGenerator;
        this.schemaReductionPromptManager = schemaReductionPromptManager;
        this.llmInvokerFactory = llmInvokerFactory;
        this.recordTypeExtractor = recordTypeExtractor;
        this.tracer = tracer;
    }

    @Override
    public PromptManager.PromptIdentifier getPromptIdentifier() {
        return PromptManager.PromptIdentifier.SCHEMA_REDUCTION;
    }

    /**
     * Generates the full schema and, if enough record types are available, asks the LLM to reduce it
     *
     * @param existingConversation The conversation to process
     * @param pipelineStageOverrides to override the prompt, temperature or model used for the LLM call
     */
    @Override
    public MultiRecordsChatConversation execute(
            MultiRecordsChatConversation existingConversation, PipelineStageOverrides pipelineStageOverrides
    ) throws ScriptException {

        try (CloseableSpan span = tracer.createCloseableSpan("MRC Schema Reduction Pipeline Stage")) {
            // The full schema is set before the size check. That way, even when reduction is
            // skipped, the returned conversation carries schema text for the ReAct stage.
            MultiRecordsChatConversation conversation =
                    existingConversation.withSchemaText(recordSchemaTextGenerator.generateRecordSchemaForSystemPrompt(
                            existingConversation.getAvailableRecordTypes()));

            // Example: with a configured minimum of 5 and 3 available record types, 3 < 5, so no
            // LLM call is made and the full schema stays. With exactly 5 types the call goes
            // ahead.
            if (conversation.getAvailableRecordTypes().size()
                    < multiRecordsChatConfiguration.getMinRecordTypesForSchemaReduction()) {
                return conversation;
            }

            // Only the schema is supplied to this template, unlike the ReAct stage, which also
            // supplies the username format and the date.
            String systemPrompt = schemaReductionPromptManager.getSystemPrompt(
                    Map.of("SCHEMA", conversation.getSchemaText()),
                    pipelineStageOverrides.promptTemplateOverride()
            );

            // Unlike ReactPromptingStage, the model id override is passed through even when null
            // or empty, so any default model is left to the invoker factory.
            LLMInvoker llmInvoker = llmInvokerFactory.createInvoker(
                    pipelineStageOverrides.modelIdOverride(),
                    pipelineStageOverrides.temperatureOverride(),
                    schemaReductionPromptManager,
                    systemPrompt
            );

            // Messages and source are read from existingConversation, not from the conversation
            // returned by withSchemaText.
            LLMResponse modelResponse = llmInvoker.invokeLLM(
                    existingConversation.getMessages(),
                    existingConversation.getSource()
            );

            // The counter goes up once the call returns, whatever the outcome, so failed calls are
            // counted too.
            conversation = conversation.withLlmRequestsIncremented();

            return handleResponse(conversation, modelResponse);
        }
    }

    /**
     * Calls {@link LLMResponseHandlingUtils} to handle a success or failure by
     * adding a raw system message, the schema, or an error message if needed
     */
    private MultiRecordsChatConversation handleResponse(
            MultiRecordsChatConversation conversation, LLMResponse modelResponse
    ) {
        // A non-empty raw reply is recorded as a system message on success and failure alike. The
        // return values of the helper calls are not used; only handleSuccess replaces the
        // conversation.
        if (!modelResponse.getRawResponse().isEmpty()) {
            LLMResponseHandlingUtils.addRawLLMResponseAsSystemMessage(conversation, modelResponse);
        }

        // The checks run in a fixed order: success, then HTTP failure, then the max-token case.
        // Any other response is treated as unrecoverable.
        if (modelResponse.isSuccess()) {
            conversation = handleSuccess(conversation, modelResponse);
        } else if (modelResponse.httpRequestFailed()) {
            LLMResponseHandlingUtils.handleUnrecoverableHttpError(conversation, modelResponse);
        } else if (modelResponse.isMaxTokensReached()) {
            LLMResponseHandlingUtils.handleMaxTokensReached(conversation);
        } else {
            LLMResponseHandlingUtils.handleUnrecoverableError(conversation);
        }
        return conversation;
    }

    /**
     * Update the schema if the LLM produces a valid schema, otherwise we default to the original schema
     */
    private MultiRecordsChatConversation handleSuccess(
            MultiRecordsChatConversation conversation, LLMResponse modelResponse
    ) {
        // The extractor matches the last message text of the reply against the available record
        // types, and the list it returns decides the new schema. For example, if it returns 2 of
        // 10 available types, the schema text is rebuilt from those 2 only.
        String llmGeneratedSchema = modelResponse.getLastMessage().value();
        List<MultiRecordChatRecordType> extractedRecordTypes = recordTypeExtractor.extractRecordTypes(
                llmGeneratedSchema, conversation.getAvailableRecordTypes());

        // An empty extraction keeps the full schema set earlier in execute, so the ReAct stage
        // never ends up with no schema text.
        if (extractedRecordTypes.isEmpty()) {
            LOG.warn("Extracted no record types from schema reduction LLM response, keeping default schema");
            return conversation;
        }

        String schemaText = recordSchemaTextGenerator.generateRecordSchemaForSystemPrompt(extractedRecordTypes);
        return conversation.withSchemaText(schemaText);
    }
}
