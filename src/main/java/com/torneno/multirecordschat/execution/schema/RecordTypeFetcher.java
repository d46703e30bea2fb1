/*
 * Builds the chat record types that the current role may see. It first takes one page of up to
 * 5000 end-user record types from the self-service analytics lookup. Then it loads their
 * replicated read-only definitions by UUID and converts each one through a single field security
 * service. When a feature toggle is on, each type is given the display name from the analytics
 * result instead of its own name. The toggle is read once before the lookup and again before
 * conversion.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.enduserreporting.records.EndUserRecordType;
import com.torneno.enduserreporting.records.SelfServiceAnalyticsRecordLookup;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordTypeFetcher {
    private static final Logger LOG = LoggerFactory.getLogger(RecordTypeFetcher.class);

    private final SelfServiceAnalyticsRecordLookup selfServiceAnalyticsRecordLookup;
    private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
    private final FieldSecurityServiceFactory fieldSecurityServiceFactory;
    private final FeatureToggleClient featureToggleClient;
    private final SafeTracer tracer;


    public RecordTypeFetcher(SelfServiceAnalyticsRecordLookup selfServiceAnalyticsRecordLookup,
                             ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
                             FieldSecurityServiceFactory fieldSecurityServiceFactory, FeatureToggleClient featureToggleClient, SafeTracer tracer) {
        this.selfServiceAnalyticsRecordLookup = selfServiceAnalyticsRecordLookup;
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
        this.featureToggleClient = featureToggleClient;
        this.fieldSecurityServiceFactory = fieldSecurityServiceFactory;
        this.tracer = tracer;
    }


    public List<MultiRecordChatRecordType> fetchReplicaEnabledRecordTypes() {
        // Only one page is requested. If exactly 5000 types come back, more may exist, and the
        // warning below is logged.
        final int batchSize = 5000;
        Map<String, String> endUserRecordTypeNameOverridesMap = new HashMap<>();
        List<String> availableRecordTypeUuids;
        try (CloseableSpan getAvailableRecordTypesSpan = tracer.createCloseableSpan("mrc:getAvailableRecordTypes")) {
            // Called with an empty search string, empty filter lists, empty optionals and false,
            // so the only limits are the role and the page size.
            final List<EndUserRecordType> endUserRecordTypesList = selfServiceAnalyticsRecordLookup.getEndUserRecordTypesForRole(
                    new PagingInfo(0, batchSize),
                    "",
                    new ArrayList<>(),
                    new ArrayList<>(),
                    Optional.empty(),
                    Optional.empty(),
                    false);
            availableRecordTypeUuids = endUserRecordTypesList.stream().map(EndUserRecordType::getUuid).toList();
            if (isGovernanceNameOverrideEnabled()) {
                // Collectors.toMap throws if two entries share a UUID. The map is filled only if
                // the toggle was on at this first read.
                endUserRecordTypeNameOverridesMap = endUserRecordTypesList.stream()
                        .collect(Collectors.toMap(EndUserRecordType::getUuid, EndUserRecordType::getDisplayName));
            }

        }
        // Counts the UUIDs returned by the analytics lookup, not the definitions loaded from them.
        tracer.setTag("numberOfRecordTypes", availableRecordTypeUuids.size());

        if (availableRecordTypeUuids.size() == batchSize) {
            LOG.warn("Record query max batch size of {} records has been reached. Not all records may be available", batchSize);
        }

        List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes;
        try (CloseableSpan getRecordTypesByUuidsSpan = tracer.createCloseableSpan("mrc:getRecordTypesByUuids")) {
            recordTypes = replicatedRecordTypeLookup.getByUuids_readOnly(availableRecordTypeUuids);
        }

        // Created once and shared by every conversion below.
        FieldSecurityService fieldSecurityService = fieldSecurityServiceFactory.getWithPrecedentQtcfValidation(false);
        if (isGovernanceNameOverrideEnabled()) {
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned variable. A UUID missing from the map gives a null override.
            final Map<String, String> finalEndUserRecordTypeNameOverridesMap = endUserRecordTypeNameOverridesMap;
            return recordTypes.stream()
                    .map(recordType -> MultiRecordChatRecordType.fromReplicatedRecordTypeWithNameOverride(
                            recordType,
                            finalEndUserRecordTypeNameOverridesMap.get(recordType.getUuid()),
                            fieldSecurityService))
                    .toList();
        }

        return recordTypes.stream()
                .map(recordType -> MultiRecordChatRecordType.fromReplicatedRecordType(recordType, fieldSecurityService))
                .toList();
    }

    public int getEndUserRecordTypeCount() {

        // Uses the same filter arguments as the fetch but no paging, so it can count beyond the
        // 5000 that fetchReplicaEnabledRecordTypes reads.
        return selfServiceAnalyticsRecordLookup.getEndUserRecordTypeCountForRole(
                "",
                new ArrayList<>(),
                new ArrayList<>(),
                Optional.empty(),
                Optional.empty(),
                false);
    }

    private boolean isGovernanceNameOverrideEnabled() {
        return featureToggleClient.isFeatureEnabled("ae.insights-data-exploration.governance-name-override");
    }
}
