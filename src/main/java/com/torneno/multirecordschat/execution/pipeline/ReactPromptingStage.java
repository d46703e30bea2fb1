/*
 * Runs the ReAct step of the chat pipeline. It writes the schema text, username format and current
 * date into the conversation context, renders the system prompt from that context, builds an LLM
 * invoker, and hands the conversation to the ReAct conversation manager for the tool-using
 * interaction. The schema text it reads is expected to be already set on the conversation, which
 * SchemaReductionStage does. Caller overrides can replace the prompt template, model and
 * temperature. A missing model id falls back to the Haiku model.
 */
package com.torneno.multirecordschat.execution.pipeline;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.LLMInvoker;
import com.torneno.multirecordschat.execution.LLMInvokerFactory;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.execution.ReactConversationManager;
import com.torneno.multirecordschat.execution.claude.messages.ClaudeModels;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * {@link com.torneno.multirecordschat.execution.pipeline.PipelineStage} that runs a ReAct prompt implementation -
 * manages invoking tools based on LLM responses, and updating conversation state.
 */
public class ReactPromptingStage implements PipelineStage<MultiRecordsChatConversation> {
    private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;
    private final LLMInvokerFactory llmInvokerFactory;
    private final PromptManager reactPromptManager;
    private final ReactConversationManager reactConversationManager;
    private final SafeTracer tracer;

    public ReactPromptingStage(
            MultiRecordsChatConfiguration multiRecordsChatConfiguration,
            LLMInvokerFactory llmInvokerFactory,
            PromptManager reactPromptManager,
            ReactConversationManager reactConversationManager,
            SafeTracer tracer
    ) {
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
        this.llmInvokerFactory = llmInvokerFactory;
        this.reactPromptManager = reactPromptManager;
        this.reactConversationManager = reactConversationManager;
        this.tracer = tracer;
    }

    @Override
    public PromptManager.PromptIdentifier getPromptIdentifier() {
        return PromptManager.PromptIdentifier.REACT;
    }

    /**
     * Generates the prompt to use and executes the ReAct pipeline
     *
     * @param existingConversation The conversation to process
     * @param pipelineStageOverrides to override the prompt, temperature or model used for the LLM call
     */
    @Override
    public MultiRecordsChatConversation execute(
            MultiRecordsChatConversation existingConversation,
            PipelineStageOverrides pipelineStageOverrides
    ) throws ScriptException {

        // The span closes when the try block exits, including when prompt rendering or the LLM
        // interaction throws ScriptException.
        try (CloseableSpan span = tracer.createCloseableSpan("MRC React Prompting Pipeline Stage")) {
            String systemPrompt = getSystemPrompt(
                    existingConversation,
                    pipelineStageOverrides.promptTemplateOverride()
            );

            String modelIdOverride = pipelineStageOverrides.modelIdOverride();
            // Both null and empty strings count as no override, so either one gets the Haiku
            // default. The temperature override is passed through unchanged, even when null.
            if (modelIdOverride == null || modelIdOverride.isEmpty()) {
                modelIdOverride = ClaudeModels.HAIKU.getModelId();
            }

            LLMInvoker invoker = llmInvokerFactory.createInvoker(
                    modelIdOverride,
                    pipelineStageOverrides.temperatureOverride(),
                    reactPromptManager,
                    systemPrompt
            );

            return reactConversationManager.runLLMInteraction(existingConversation, invoker);
        }
    }

    /**
     * Adds the schema and other information required for the system prompt to the conversation context, and requests the
     * system prompt from the prompt manager
     */
    private String getSystemPrompt(MultiRecordsChatConversation existingConversation, String promptTemplateOverride)
            throws ScriptException {

        String usernameFormat = multiRecordsChatConfiguration.getUsernameFormat();
        AppianScriptContext appianScriptContext = existingConversation.getAppianScriptContext();
        String currentDateString = getCurrentDateString(appianScriptContext);

        // These keys must be written before getContext is read below, so the template is rendered
        // with the current schema text, username format and date.
        existingConversation.updateContext("SCHEMA", existingConversation.getSchemaText());
        existingConversation.updateContext("USERNAME_FORMAT", usernameFormat);
        existingConversation.updateContext("CURRENT_DATE", currentDateString);

        return reactPromptManager.getSystemPrompt(existingConversation.getContext(), promptTemplateOverride);
    }

    /**
     * Uses the time zone from the script context rather than the JVM default, so the date follows
     * that context's zone. The pattern gives the full weekday name, full month name, an unpadded
     * day and a four-digit year. Names are always in English whatever the user's locale.
     */
    String getCurrentDateString(AppianScriptContext context) {
        ZoneId zoneId = context.getTimeZone().toZoneId();
        LocalDate currentDate = LocalDate.now(zoneId);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH);
        return currentDate.format(formatter);
    }
}
