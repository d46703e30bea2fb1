/*
 * Keeps one unlabelled Prometheus histogram of the seconds between a user's message and the reply,
 * registered at class load and fed through logInteractionTime.
 */
package com.torneno.multirecordschat.metrics;

import io.prometheus.client.Histogram;

/**
 * Prometheus histogram for interaction times
 */
public final class InteractionTimesHistogram {

    private InteractionTimesHistogram() {
        // This is a utility class and should not be instantiated
    }

    private static final String NAMESPACE = "appian";
    private static final String SUBSYSTEM = "mrc";
    private static final double[] BUCKETS = {20.0, 30.0, 45.0, 60.0, 90.0};

    private static final Histogram mrcInteractionTimes = Histogram.build()
            .namespace(NAMESPACE)
            .subsystem(SUBSYSTEM)
            .name("interaction_duration_seconds")
            .buckets(BUCKETS)
            .labelNames()
            .help("Time between a user sending a message and a user receiving a response in multi-records chat.")
            .register();

    public static void logInteractionTime(long interactionTimeInSeconds) {
        // The whole-second value widens to double and is observed without labels; 25 lands in the
        // 30 bucket and every larger one, including the implicit +Inf.
        mrcInteractionTimes.observe(interactionTimeInSeconds);
    }
}
