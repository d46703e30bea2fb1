/*
 * Provides the Spring beans for building chat record schemas: one text generator and three
 * record-type sources. Each bean takes its lookups from the context, and all of them share the
 * SafeTracer that the imported TracingSpringConfig supplies.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.enduserreporting.records.SelfServiceAnalyticsRecordLookup;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Importing TracingSpringConfig makes the SafeTracer bean available here, even when this
 * configuration is loaded on its own.
 */
@Configuration
@Import({TracingSpringConfig.class})
public class MultiRecordsChatSchemaSpringConfig {
    @Bean
    public RecordSchemaTextGenerator recordSchemaTextGenerator(SafeTracer tracer) {
        return new RecordSchemaTextGeneratorImpl(tracer);
    }

    @Bean
    public RecordTypeFetcher recordTypeFetcher(SelfServiceAnalyticsRecordLookup selfServiceAnalyticsRecordLookup,
                                               ReplicatedRecordTypeLookup replicatedRecordTypeLookup, FeatureToggleClient featureToggleClient,
                                               FieldSecurityServiceFactory fieldSecurityServiceFactory, SafeTracer tracer) {
        // The constructor takes the field security factory before the feature toggle client, so
        // these arguments are passed in a different order than the method parameters.
        return new RecordTypeFetcher(selfServiceAnalyticsRecordLookup, replicatedRecordTypeLookup, fieldSecurityServiceFactory, featureToggleClient, tracer);
    }

    @Bean
    public RecordTypeFetcherByUuid recordTypeFetcherByUuid(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
                                                           FieldSecurityServiceFactory fieldSecurityServiceFactory, SafeTracer tracer) {
        // The by-UUID fetcher needs no analytics lookup or feature toggle, because its callers
        // supply the record type references directly.
        return new RecordTypeFetcherByUuidImpl(replicatedRecordTypeLookup, fieldSecurityServiceFactory, tracer);
    }

    @Bean
    public SchemaReductionRecordTypeExtractor schemaReductionRecordTypeExtractor(SafeTracer tracer) {
        return new SchemaReductionRecordTypeExtractor(tracer);
    }
}
