/*
 * Times each LLM response into one of two Prometheus histograms labelled by status class and
 * prompt identifier, registered with the default registry at class load. The two differ only in
 * subsystem, so their full names do not clash. logLLMResponseTime collapses the status code to its
 * class, then routes DATA_FABRIC_CHAT_FIELD calls to the data fabric histogram and every other
 * source, null included, to the mrc one.
 */
package com.torneno.multirecordschat.metrics;

import com.torneno.multirecordschat.execution.prompt.PromptManager;

import io.prometheus.client.Histogram;

/**
 * Prometheus histogram for LLM response times
 */
public final class LLMResponseTimesHistogram {

    private LLMResponseTimesHistogram() {
        // This is a utility class and should not be instantiated
    }

    private static final String NAMESPACE = "appian";
    private static final String SUBSYSTEM = "mrc";
    private static final String DFC_SUBSYSTEM = "dfc";
    private static final double[] BUCKETS = {5.0, 10.0, 12.0, 15.0, 20.0};

    /**
     * Values passed to labels() must follow this order, status class first and prompt identifier
     * second.
     */
    private static final String[] RESPONSE_TIMES_LABELS = {"status_code", "prompt_identifier"};
    private static final Histogram mrcLLMResponseTimes = Histogram.build()
            .namespace(NAMESPACE)
            .subsystem(SUBSYSTEM)
            .name("llm_response_duration_seconds")
            .buckets(BUCKETS)
            .labelNames(RESPONSE_TIMES_LABELS)
            .help("Time taken for the LLM to respond")
            .register();

    private static final Histogram dfcLLMResponseTimes = Histogram.build()
            .namespace(NAMESPACE)
            .subsystem(DFC_SUBSYSTEM)
            .name("llm_response_duration_seconds")
            .buckets(BUCKETS)
            .labelNames(RESPONSE_TIMES_LABELS)
            .help("Time taken for the LLM to respond")
            .register();

    public static void logLLMResponseTime(long responseTimeInSeconds, int statusCode, PromptManager.PromptIdentifier promptIdentifier, MultiRecordsChatSource chatSource) {
        // Only the first digit is kept, so each status class forms one series: 404 becomes 4xx and
        // 200 becomes 2xx.
        String statusCodeString = String.valueOf(statusCode).charAt(0) + "xx";
        if (chatSource == MultiRecordsChatSource.DATA_FABRIC_CHAT_FIELD) {
            dfcLLMResponseTimes.labels(statusCodeString, promptIdentifier.getLabel()).observe(responseTimeInSeconds);
        } else {
            mrcLLMResponseTimes.labels(statusCodeString, promptIdentifier.getLabel()).observe(responseTimeInSeconds);
        }
    }
}
