/*
 * Registers the formatter beans for Spring: the UUID and date formatters each receive the tracer
 * provided through the imported tracing configuration, and the main query formatter is assembled
 * from those two beans.
 */
package com.torneno.multirecordschat.execution.formatter;

import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(TracingSpringConfig.class)
public class MultiRecordsChatFormatterSpringConfig {

    @Bean
    public QueryRecordTypeUuidFormatter queryRecordTypeUuidFormatter(SafeTracer tracer) {
        return new QueryRecordTypeUuidFormatter(tracer);
    }

    @Bean
    public QueryRecordTypeDateFormatter queryRecordTypeDateFormatter(SafeTracer tracer) {
        return new QueryRecordTypeDateFormatter(tracer);
    }

    /**
     * Takes the two beans above; its quotes and filter formatters are built in its own
     * constructor, not injected.
     */
    @Bean
    public QueryRecordTypeFormatter queryRecordTypeFormatter(
        QueryRecordTypeUuidFormatter queryRecordTypeUuidFormatter,
        QueryRecordTypeDateFormatter queryRecordTypeDateFormatter) {
        return new QueryRecordTypeFormatter(
            queryRecordTypeUuidFormatter,
            queryRecordTypeDateFormatter);
    }

    @Bean
    public UserFacingMessageFormatter userFacingMessageFormatter() {
        return new UserFacingMessageFormatter();
    }
}
