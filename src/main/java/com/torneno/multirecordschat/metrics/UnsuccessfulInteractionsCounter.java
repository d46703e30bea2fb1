/*
 * Exposes one process-wide Prometheus counter, registered in the default registry when the class
 * loads. Callers increment it once for each chat interaction that ends in an unrecoverable error.
 */
package com.torneno.multirecordschat.metrics;

import io.prometheus.client.Counter;

public final class UnsuccessfulInteractionsCounter {
    private static final String NAMESPACE = "appian";
    private static final String SUBSYSTEM = "mrc";
    private static final Counter unsuccessfulInteractions = Counter.build()
            .namespace(NAMESPACE)
            .subsystem(SUBSYSTEM)
            .name("unsuccessful_interaction")
            .help("Count of chat interactions that end with an unrecoverable error")
            .register();
    private UnsuccessfulInteractionsCounter() { /* Util class */  }

    public static void logUnsuccessfulInteraction() {
        // Adds one; the Prometheus counter handles concurrent callers.
        unsuccessfulInteractions.inc();
    }
}
