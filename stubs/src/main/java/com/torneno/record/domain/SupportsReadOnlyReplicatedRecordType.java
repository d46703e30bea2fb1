// Stand-in for the platform type: a read-only replicated record type (see README.md).
package com.torneno.record.domain;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;

public interface SupportsReadOnlyReplicatedRecordType {
  String getUuid();

  String getName();

  String getPluralName();

  String getDescription();

  List<? extends ReadOnlyRecordSourceField> getRecordFieldsReadOnly();

  List<? extends ReadOnlyRecordRelationship> getRecordRelationshipCfgsReadOnly();
}
