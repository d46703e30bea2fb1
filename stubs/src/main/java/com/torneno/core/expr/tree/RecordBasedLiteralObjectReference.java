// Stand-in for the platform type: a literal reference that starts at a record type
// (see README.md).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;

import java.util.List;

public abstract class RecordBasedLiteralObjectReference extends Tree {
  private final String baseRecordTypeUuid;

  protected RecordBasedLiteralObjectReference(Id id, String baseRecordTypeUuid) {
    super(id, List.of());
    this.baseRecordTypeUuid = baseRecordTypeUuid;
  }

  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }
}
