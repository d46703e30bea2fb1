/*
 * Converts caller-supplied record type references into chat record types. Duplicate UUIDs are
 * removed, the replicated read-only definitions are looked up, and each is converted with one
 * field security service. Unlike RecordTypeFetcher, it does no role lookup and applies no name
 * overrides. All of this runs inside one tracing span.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordTypeFetcherByUuidImpl implements RecordTypeFetcherByUuid {

    private final Logger LOG = LoggerFactory.getLogger(RecordTypeFetcherByUuidImpl.class);

    private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
    private final FieldSecurityServiceFactory fieldSecurityServiceFactory;
    private final SafeTracer tracer;


    public RecordTypeFetcherByUuidImpl(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
                                       FieldSecurityServiceFactory fieldSecurityServiceFactory,
                                       SafeTracer tracer) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
        this.fieldSecurityServiceFactory = fieldSecurityServiceFactory;
        this.tracer = tracer;
    }

    @Override
    public List<MultiRecordChatRecordType> fetchReplicaEnabledRecordTypes(RecordTypeReference[] recordTypeReferences) {

        try (CloseableSpan fetchRecordTypesByUuidSpan = tracer.createCloseableSpan("mrc:fetchRecordTypesByUuid")) {

            // Counts the raw references, including duplicates.
            tracer.setTag("numberOfRecordTypes", recordTypeReferences.length);

            // distinct keeps first occurrences in order. For references A, B, A, the list is [A,
            // B], and because 2 is less than 3 the debug line is logged.
            List<String> recordTypeUuids = Arrays.stream(recordTypeReferences)
                    .map(RecordTypeReference::getUuid)
                    .distinct()
                    .toList();

            if (recordTypeUuids.size() < recordTypeReferences.length) {
                LOG.debug("Found duplicate RecordType references");
            }

            List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes = replicatedRecordTypeLookup.getByUuids_readOnly(recordTypeUuids);

            FieldSecurityService fieldSecurityService = fieldSecurityServiceFactory.getWithPrecedentQtcfValidation(false);

            // Results follow the order the lookup returns them in, and one field security service
            // is used for every type.
            return recordTypes.stream()
                    .map(recordType -> MultiRecordChatRecordType.fromReplicatedRecordType(recordType, fieldSecurityService))
                    .toList();
        }
    }
}
