/*
 * Records how many input tokens each LLM request carries, in one of two Prometheus histograms
 * registered with the default registry when the class loads. Both share buckets and a
 * prompt_identifier label and differ only in subsystem, so their full names do not clash.
 * logInputTokensToLLM sends DATA_FABRIC_CHAT_FIELD calls to the data fabric histogram and every
 * other source, null included, to the mrc one.
 */
package com.torneno.multirecordschat.metrics;

import com.torneno.multirecordschat.execution.prompt.PromptManager;

import io.prometheus.client.Histogram;

/**
 * Prometheus histogram for the number of input tokens sent to LLM
 */
public final class InputTokensToLLMHistogram {

    private InputTokensToLLMHistogram() {
        // This is a utility class and should not be instantiated
    }

    private static final String NAMESPACE = "appian";
    private static final String SUBSYSTEM = "mrc";
    private static final String DFC_SUBSYSTEM = "dfc";
    /**
     * Buckets are cumulative and the client adds a +Inf bucket, so 30000 tokens counts in the
     * 50000 bucket and every larger one.
     */
    private static final double[] BUCKETS = {10000.0, 25000.0, 50000.0, 100000.0, 150000.0};

    // Create mrc metrics
    private static final String[] INPUT_TOKENS_LABELS = {"prompt_identifier"};
    /**
     * BUCKETS and INPUT_TOKENS_LABELS are plain arrays rather than constants, so they must stay
     * declared above this initializer, which runs in textual order.
     */
    private static final Histogram mrcInputTokensToLlm = Histogram.build()
            .namespace(NAMESPACE)
            .subsystem(SUBSYSTEM)
            .name("llm_request_num_input_tokens")
            .buckets(BUCKETS)
            .labelNames(INPUT_TOKENS_LABELS)
            .help("Number of tokens in the request to the LLM")
            .register();

    // Create metrics for data fabric
    private static final Histogram dfcInputTokensToLlm = Histogram.build()
            .namespace(NAMESPACE)
            .subsystem(DFC_SUBSYSTEM)
            .name("llm_request_num_input_tokens")
            .buckets(BUCKETS)
            .labelNames(INPUT_TOKENS_LABELS)
            .help("Number of tokens in the request to the LLM")
            .register();

    public static void logInputTokensToLLM(Double numInputTokensInLlmRequest, PromptManager.PromptIdentifier promptIdentifier, MultiRecordsChatSource chatSource) {
        if (chatSource == MultiRecordsChatSource.DATA_FABRIC_CHAT_FIELD) {
            dfcInputTokensToLlm.labels(promptIdentifier.getLabel()).observe(numInputTokensInLlmRequest);
        } else {
            mrcInputTokensToLlm.labels(promptIdentifier.getLabel()).observe(numInputTokensInLlmRequest);
        }
    }
}
