/*
 * Builds dot-separated product metric keys for chat interactions and passes each to
 * ProductMetricsAggregatedDataCollector.recordData. Callers use recordPreInteractionProductMetrics
 * before an interaction, which counts it and may also flag it as a first interaction. They then
 * use recordPostInteractionProductMetrics afterwards, which counts it as answered or not answered
 * from the conversation's last message. Most keys take the form prefix.sourceName.suffix, and
 * every key goes through recordMetric, which drops evaluator traffic.
 */
package com.torneno.multirecordschat.metrics;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;

public final class MultiRecordsChatProductMetrics {
    private static final String DFC_PREFIX = "dataFabricCopilot";

    private static final String INTERACTIONS = "interactions";

    /**
     * Used only for the DATA_FABRIC_CHAT_FIELD source in place of the prefixed form; it has no
     * DFC_PREFIX segment.
     */
    private static final String DFC_MAX_OUTPUT_TOKENS_REACHED = "dataFabricChatField.maxOutputTokensReached";

    private MultiRecordsChatProductMetrics(){ /* Util class */  }

    public static void recordPreInteractionProductMetrics(MultiRecordsChatConversation conversation) {
        recordInteractionStarted(conversation.getSource());
        // a conversation without any message to the user yet counts as a first interaction
        if (!conversation.containsMessageToUser()) {
            recordFirstInteraction(conversation.getSource());
        }
    }

    public static void recordPostInteractionProductMetrics(MultiRecordsChatConversation conversation) {
        // The outcome is judged only by the last message's answer type; earlier messages in the
        // conversation play no part.
        if (conversation.getLastMessage().getIsAnswerType()) {
            recordQuestionAnswered(conversation.getSource());
        } else {
            recordQuestionNotAnswered(conversation.getSource());
        }
    }

    public static void recordExplanationRequested(MultiRecordsChatSource source) {
        // For example, PROCESS_HQ yields
        // dataFabricCopilot.processHq.interactions.answered.explanationRequested.
        recordMetric(source, String.join(".", DFC_PREFIX, source.getSourceName(), INTERACTIONS, "answered.explanationRequested"));
    }

    public static void recordMaxOutputTokensReached(MultiRecordsChatSource source) {
        // The chat field source gets the fixed key; any other source gets a prefixed key, e.g.
        // dataFabricCopilot.processHq.maxOutputTokensReached.
        if (source == MultiRecordsChatSource.DATA_FABRIC_CHAT_FIELD) {
            recordMetric(source, DFC_MAX_OUTPUT_TOKENS_REACHED);
        } else {
            recordMetric(source, String.join(".", DFC_PREFIX, source.getSourceName(), "maxOutputTokensReached"));
        }
    }

    private static void recordFirstInteraction(MultiRecordsChatSource source) {
        recordMetric(source, String.join(".", DFC_PREFIX, source.getSourceName(), "firstInteraction"));
    }

    private static void recordInteractionStarted(MultiRecordsChatSource source) {
        recordMetric(source, String.join(".", DFC_PREFIX, source.getSourceName(), INTERACTIONS, "total"));
    }

    private static void recordQuestionAnswered(MultiRecordsChatSource source) {
        recordMetric(source, String.join(".", DFC_PREFIX, source.getSourceName(), INTERACTIONS, "answered"));
    }

    private static void recordQuestionNotAnswered(MultiRecordsChatSource source) {
        recordMetric(source, String.join(".", DFC_PREFIX, source.getSourceName(), INTERACTIONS, "notAnswered"));
    }

    // metrics from the evaluator are not recorded
    private static void recordMetric(MultiRecordsChatSource source, String metricKey) {
        if (source != MultiRecordsChatSource.MRC_EVALUATOR) {
            ProductMetricsAggregatedDataCollector.recordData(metricKey);
        }
    }
}
