// Stand-in for the platform type: tells which record fields the logged-in user may see
// (see README.md).
package com.torneno.record.recordfieldsecurity.service;

import com.torneno.host.RecordStore.StoredField;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public class FieldSecurityService {

  /** A stored field's visible flag; a field from elsewhere has no restriction. */
  public boolean isFieldVisibleForLoggedInUser(SupportsReadOnlyReplicatedRecordType recordType,
      ReadOnlyRecordSourceField field) {
    return !(field instanceof StoredField storedField) || storedField.isVisible();
  }
}
