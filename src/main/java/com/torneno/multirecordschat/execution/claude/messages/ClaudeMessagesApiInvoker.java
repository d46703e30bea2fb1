/*
 * Turns a chat conversation into a Claude Messages request, sends it through the language-model
 * proxy client, and converts the reply into an LLMResponse. invokeLLM drives the whole path inside
 * one tracing span. createClaudeMessages maps the conversation and appends a prefill turn, and the
 * request is logged at debug level. executeAndTimeLlmRequest sends it and records the response
 * time. On success the JSON body is parsed with Gson, token counts are recorded, and the text
 * blocks are joined and handed to PromptManager for parsing; an HTTP error returns before any
 * parsing.
 */
package com.torneno.multirecordschat.execution.claude.messages;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.calllanguagemodel.api.CallLanguageModelRestClient;
import com.torneno.generativeai.models.ResponseWrapper;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.LLMInvoker;
import com.torneno.multirecordschat.execution.LLMResponse;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessage;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessageContent;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessagesRequest;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessagesResponse;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeRole;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.multirecordschat.metrics.InputTokensToLLMHistogram;
import com.torneno.multirecordschat.metrics.LLMResponseTimesHistogram;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.base.Stopwatch;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invoker that calls the Messages API for Claude models.
 */
public class ClaudeMessagesApiInvoker implements LLMInvoker {
    private static final Logger LOG = LoggerFactory.getLogger(ClaudeMessagesApiInvoker.class);
    /**
     * Sent as the anthropic_version body field of every request.
     */
    private static final String ANTHROPIC_VERSION = "bedrock-2023-05-31";
    /**
     * Feature identifier passed with every proxy call.
     */
    private static final String LLM_FEATURE = "urn:intelligent-records-assistant:data-fabric-chat";
    private final PromptManager promptManager;
    private final String systemPrompt;
    private final CallLanguageModelRestClient client;
    private final MultiRecordsChatConfiguration configuration;
    /**
     * One Gson instance, created in the constructor and reused to parse every response body.
     */
    private final Gson gson;
    private final SafeTracer tracer;
    private final String bedrockModelId;
    /**
     * Boxed here but unboxed into the request's primitive float, so it must be non-null when
     * invokeLLM runs.
     */
    private final Float temperature;

    public ClaudeMessagesApiInvoker(
            PromptManager promptManager,
            String systemPrompt,
            CallLanguageModelRestClient client,
            MultiRecordsChatConfiguration configuration,
            SafeTracer tracer,
            String bedrockModelId,
            Float temperature
    ) {
        this.promptManager = promptManager;
        this.systemPrompt = systemPrompt;
        this.client = client;
        this.configuration = configuration;
        this.tracer = tracer;
        this.bedrockModelId = bedrockModelId;
        this.temperature = temperature;
        this.gson = new Gson();
    }

    /**
     * Results are checked in a fixed order. An HTTP error from the proxy comes first. Next, a
     * max_tokens stop returns the joined text unparsed. Then a stop_sequence stop that reports its
     * sequence is parsed with that sequence. Anything else is parsed without one.
     */
    @Override
    public LLMResponse invokeLLM(
            List<ChatMessage> conversation,
            MultiRecordsChatSource chatSource
    ) {
        // Try-with-resources closes the span on every exit, including the early error return and
        // any thrown exception.
        try (CloseableSpan span = tracer.createCloseableSpan("Claude Messages Invoke LLM")) {
            List<ClaudeMessage> messages = createClaudeMessages(conversation);
            ClaudeMessagesRequest messagesRequest = new ClaudeMessagesRequest(
                    ANTHROPIC_VERSION,
                    configuration.getMaxOutputTokens(),
                    messages,
                    promptManager.getStopSequences(),
                    temperature,
                    systemPrompt
            );
            logClaudeMessagesRequest(messagesRequest);
            ResponseWrapper modelResponse = executeAndTimeLlmRequest(messagesRequest, chatSource);
            // Checked before parsing because an error body need not be a Messages response; the
            // body is passed back with its status code.
            if (modelResponse.hasError()) {
                return LLMResponse.withHttpErrorCode(modelResponse.getResponseEntity(), modelResponse.getStatusCode());
            }
            ClaudeMessagesResponse messagesResponse = toMessagesResponse(modelResponse.getResponseEntity());
            logTokens(messagesResponse, chatSource);
            // Each content block's text is joined with one space, so blocks "Hello" and "world"
            // give "Hello world".
            String claudeResponseContent = messagesResponse.content().stream()
                    .map(ClaudeMessageContent::text)
                    .collect(Collectors.joining(" "));
            if (messagesResponse.hitMaxTokens()) {
                return LLMResponse.withMaxTokensReached(claudeResponseContent);
            } else if (messagesResponse.hitStopSequence() && messagesResponse.stop_sequence() != null) {
                return promptManager.parseLLMResponse(claudeResponseContent, messagesResponse.stop_sequence());
            }
            return promptManager.parseLLMResponse(claudeResponseContent);
        }
    }

    public String getBedrockModelId() {
        return bedrockModelId;
    }

    public Float getTemperature() {
        return temperature;
    }

    /**
     * Messages sent by the LLM become assistant turns and messages sent to it become user turns,
     * in conversation order; any other message is skipped. The sender is checked first, so a
     * message both from and to the LLM becomes an assistant turn.
     */
    private List<ClaudeMessage> createClaudeMessages(List<ChatMessage> conversation) {
        List<ClaudeMessage> messages = new ArrayList<>();
        for (ChatMessage message : conversation) {
            ClaudeRole role;
            if (message.getFrom().equals(ChatParticipant.LLM)) {
                role = ClaudeRole.ASSISTANT;
            } else if (message.getTo().equals(ChatParticipant.LLM)) {
                role = ClaudeRole.USER;
            } else {
                continue;
            }
            ClaudeMessageContent messageContent = new ClaudeMessageContent(message.getText());
            ClaudeMessage claudeMessage = new ClaudeMessage(role, List.of(messageContent));
            messages.add(claudeMessage);
        }
        // The prefill string is always added as the final assistant turn, even for an empty
        // conversation, so every request ends with it.
        ClaudeMessage llmPrefillMessage = new ClaudeMessage(
                ClaudeRole.ASSISTANT,
                List.of(new ClaudeMessageContent(promptManager.getLLMResponsePrefillString()))
        );
        messages.add(llmPrefillMessage);
        return messages;
    }

    private void logClaudeMessagesRequest(ClaudeMessagesRequest messagesRequest) {
        // The guard avoids building the full request string, which maps every message, when debug
        // logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "Messages request for prompt identifier \"{}\": {}",
                    promptManager.getPromptIdentifier(),
                    messagesRequest.toString()
            );
        }
    }

    /**
     * Only the proxy call is timed. The result is truncated to whole seconds, so a 2.9 second call
     * is recorded as 2, and error status codes are recorded too.
     */
    private ResponseWrapper executeAndTimeLlmRequest(
            ClaudeMessagesRequest messagesRequest,
            MultiRecordsChatSource chatSource
    ) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        ResponseWrapper modelResponse = executeLlmRequest(messagesRequest);
        int statusCode = modelResponse.getStatusCode();
        LLMResponseTimesHistogram.logLLMResponseTime(stopwatch.elapsed(TimeUnit.SECONDS), statusCode, promptManager.getPromptIdentifier(), chatSource);
        return modelResponse;
    }

    private ResponseWrapper executeLlmRequest(ClaudeMessagesRequest messagesRequest) {
        // The body is the map from ClaudeMessagesRequest.toMap, sent with the model id, the
        // feature identifier and the configured region.
        return client.callLanguageModelProxy(
                bedrockModelId,
                messagesRequest.toMap(),
                LLM_FEATURE,
                configuration.getBedrockRegion()
        );
    }

    /**
     * Components without a SerializedName annotation match JSON keys by their own names, which is
     * why the response record spells stop_reason and stop_sequence that way.
     */
    private ClaudeMessagesResponse toMessagesResponse(String rawResponse) {
        return gson.fromJson(rawResponse, ClaudeMessagesResponse.class);
    }

    /**
     * Each count is recorded only when usage and that count are present. Input tokens go to both
     * the histogram and a trace tag, and output tokens only to a trace tag.
     */
    private void logTokens(ClaudeMessagesResponse messagesResponse, MultiRecordsChatSource chatSource) {
        if (messagesResponse.usage() != null && messagesResponse.usage().numInputTokens() != null) {
            InputTokensToLLMHistogram.logInputTokensToLLM(messagesResponse.usage().numInputTokens(), promptManager.getPromptIdentifier(), chatSource);
            tracer.setTag("input_tokens", messagesResponse.usage().numInputTokens());
        }
        if (messagesResponse.usage() != null && messagesResponse.usage().numOutputTokens() != null) {
            tracer.setTag("output_tokens", messagesResponse.usage().numOutputTokens());
        }
    }
}
