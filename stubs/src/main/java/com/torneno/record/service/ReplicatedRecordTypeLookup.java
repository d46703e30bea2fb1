// Stand-in for the platform type: looks up replicated record types in the stand-in record store
// (see README.md).
package com.torneno.record.service;

import com.torneno.host.RecordStore;
import com.torneno.host.RecordStore.StoredRecordType;

import java.util.List;
import java.util.Optional;

public class ReplicatedRecordTypeLookup {

  /** The known record types among the given UUIDs, in the order asked; unknown UUIDs are left out. */
  public List<StoredRecordType> getByUuids_readOnly(List<String> uuids) {
    RecordStore store = RecordStore.current();
    return uuids.stream().map(store::byUuid).flatMap(Optional::stream).toList();
  }
}
