/*
 * Turns each kind of model response outcome into a message appended to the conversation. The
 * raw-response and post-processing helpers record text between the model and the system. The error
 * handlers instead add a US-locale message, looked up by key, from the model to the user, and
 * count an unsuccessful interaction. Because those error messages are addressed to USER, they make
 * the conversation's containsMessageToUser check true.
 */
package com.torneno.multirecordschat.execution;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.multirecordschat.metrics.MultiRecordsChatProductMetrics;
import com.torneno.multirecordschat.metrics.UnsuccessfulInteractionsCounter;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LLMResponseHandlingUtils {
    private static final Logger LOG = LoggerFactory.getLogger(LLMResponseHandlingUtils.class);
    public static final String UNRECOVERABLE_ERROR_KEY = "multiRecordsChat.chat.conversationManagement.unrecoverableError";
    public static final String MAX_TOKENS_REACHED_ERROR_KEY = "multiRecordsChat.chat.conversationManagement.maxTokensReachedError";
    public static final String SERVICE_UNAVAILABLE_KEY = "multiRecordsChat.chat.conversationManagement.serviceUnavailableError";
    public static final String MAX_REPETITIONS_EXCEEDED_KEY = "multiRecordsChat.chat.conversationManagement.maxRepetitionsExceededError";
    /**
     * Status codes treated as temporary unavailability: they get the service-unavailable text
     * instead of the generic unrecoverable one.
     */
    public static final Set<Integer> UNAVAILABLE_STATUS_CODES = Set.of(
            429, 500, 503
    );

    private LLMResponseHandlingUtils() {}

    /**
     * Records the raw model text as sent to SYSTEM, not USER, so it does not count as a reply to
     * the user.
     */
    public static void addRawLLMResponse(MultiRecordsChatConversation conversation, LLMResponse modelResponse) {
        conversation.addMessage(new ChatMessage(
                ChatParticipant.LLM,
                ChatParticipant.SYSTEM,
                modelResponse.getRawResponse()
        ));
    }

    /**
     * Same raw text as addRawLLMResponse, but recorded with SYSTEM as the sender instead of the
     * model.
     */
    public static void addRawLLMResponseAsSystemMessage(MultiRecordsChatConversation conversation, LLMResponse modelResponse) {
        conversation.addMessage(new ChatMessage(
                ChatParticipant.SYSTEM,
                ChatParticipant.SYSTEM,
                modelResponse.getRawResponse()
        ));
    }


    /**
     * The error text is addressed to the model, not the user, so it adds nothing the user-facing
     * check would see.
     */
    public static void handlePostProcessingError(MultiRecordsChatConversation conversation, LLMResponse modelResponse) {
        conversation.addMessage(new ChatMessage(
                ChatParticipant.SYSTEM,
                ChatParticipant.LLM,
                modelResponse.getPostProcessingErrorMessage()
        ));
    }

    public static void handleUnrecoverableHttpError(MultiRecordsChatConversation conversation, LLMResponse modelResponse) {
        LOG.error("Failed to invoke model with status code: {}", modelResponse.getHttpStatusCode());
        // For example, 503 gets the service-unavailable message, while 400 logs the raw response
        // and falls through to the generic unrecoverable message.
        if (UNAVAILABLE_STATUS_CODES.contains(modelResponse.getHttpStatusCode())) {
            conversation.addMessage(new ChatMessage(
                    ChatParticipant.LLM,
                    ChatParticipant.USER,
                    MultiRecordsChatTranslator.getString(Locale.US, SERVICE_UNAVAILABLE_KEY)
            ));
            UnsuccessfulInteractionsCounter.logUnsuccessfulInteraction();
        } else {
            LOG.error("Status code was not due to service being unavailable, failure message was: {}", modelResponse.getRawResponse());
            // Delegating here means the unsuccessful-interaction counter is incremented exactly
            // once in either branch.
            handleUnrecoverableError(conversation);
        }
    }

    public static void handleUnrecoverableError(MultiRecordsChatConversation conversation) {
        conversation.addMessage(new ChatMessage(
                ChatParticipant.LLM,
                ChatParticipant.USER,
                MultiRecordsChatTranslator.getString(Locale.US, UNRECOVERABLE_ERROR_KEY)
        ));
        UnsuccessfulInteractionsCounter.logUnsuccessfulInteraction();
    }

    public static void handleMaxTokensReached(MultiRecordsChatConversation conversation) {
        conversation.addMessage(new ChatMessage(
                ChatParticipant.LLM,
                ChatParticipant.USER,
                MultiRecordsChatTranslator.getString(Locale.US, MAX_TOKENS_REACHED_ERROR_KEY)
        ));
        // Only this handler also records a product metric, tagged with the conversation's source.
        MultiRecordsChatProductMetrics.recordMaxOutputTokensReached(conversation.getSource());
        UnsuccessfulInteractionsCounter.logUnsuccessfulInteraction();
    }

    public static void handleMaxRepetitionsExceededError(MultiRecordsChatConversation conversation) {
        conversation.addMessage(new ChatMessage(
                        ChatParticipant.LLM,
                        ChatParticipant.USER,
                        MultiRecordsChatTranslator.getString(Locale.US, MAX_REPETITIONS_EXCEEDED_KEY)
                )
        );
        UnsuccessfulInteractionsCounter.logUnsuccessfulInteraction();
    }
}
