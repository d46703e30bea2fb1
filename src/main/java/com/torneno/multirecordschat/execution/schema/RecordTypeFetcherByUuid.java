/*
 * Turns an array of record type references into a list of chat record types.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.RecordTypeReference;

import java.util.List;

public interface RecordTypeFetcherByUuid {
    List<MultiRecordChatRecordType> fetchReplicaEnabledRecordTypes(RecordTypeReference[] recordTypeReferences);
}
