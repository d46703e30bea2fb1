/*
 * Counts record query exceptions that callers do not handle explicitly, in two unlabelled
 * Prometheus counters registered at class load whose names differ only by subsystem.
 * logUnexpectedException adds one to the data fabric counter for DATA_FABRIC_CHAT_FIELD and to the
 * mrc counter for any other source, null included.
 */
package com.torneno.multirecordschat.metrics;

import io.prometheus.client.Counter;

/**
 * Prometheus counter for record query errors
 */
public final class RecordQueryErrorsCounter {

    private RecordQueryErrorsCounter() {
        // This is a utility class and should not be instantiated
    }

    private static final String NAMESPACE = "appian";
    private static final String SUBSYSTEM = "mrc";
    private static final String DFC_SUBSYSTEM = "dfc";
    private static final Counter unexpectedExceptions = Counter.build()
            .namespace(NAMESPACE)
            .subsystem(SUBSYSTEM)
            .name("record_query_unexpected_exceptions")
            .help("Count of exceptions caught that we do not explicitly handle")
            .register();

    private static final Counter dfcUnexpectedExceptions = Counter.build()
            .namespace(NAMESPACE)
            .subsystem(DFC_SUBSYSTEM)
            .name("record_query_unexpected_exceptions")
            .help("Count of exceptions caught that we do not explicitly handle")
            .register();

    public static void logUnexpectedException(MultiRecordsChatSource chatSource) {
        if (chatSource == MultiRecordsChatSource.DATA_FABRIC_CHAT_FIELD) {
            // inc() with no argument adds exactly one per call.
            dfcUnexpectedExceptions.inc();
        } else {
            unexpectedExceptions.inc();
        }
    }
}
