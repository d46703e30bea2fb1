package com.torneno.multirecordschat.metrics;

import io.prometheus.client.Histogram;

/**
 * Prometheus histogram for number of LLM requests to answer an interaction
 */
public final class LLMRequestsPerInteractionHistogram {

    private LLMRequestsPerInteractionHistogram() {
        // This is a utility class and should not be instantiated
    }

    private static final String NAMESPACE = "appian";
    private static final String SUBSYSTEM = "mrc";
    /**
     * Buckets are cumulative: 3 requests count toward le=3, 4, 5 and +Inf. Six or more requests
     * land only in the implicit +Inf bucket.
     */
    private static final double[] BUCKETS = {1.0, 2.0, 3.0, 4.0, 5.0};

    private static final Histogram numberOfRequests = Histogram.build()
            .namespace(NAMESPACE)
            .subsystem(SUBSYSTEM)
            .name("llm_requests_per_interaction")
            .buckets(BUCKETS)
            .labelNames()
            .help("Number of LLM requests per user interaction")
            .register();

    public static void logNumRequests(int numRequests) {
        numberOfRequests.observe(numRequests);
    }
}
