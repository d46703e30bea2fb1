// Stand-in for the platform type: a record type reference, 'recordType!{uuid}Name'
// (see README.md).
package com.torneno.expr.lor.records;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;

public final class LiteralRecordTypeReference extends RecordBasedLiteralObjectReference {
  private final String name;

  public LiteralRecordTypeReference(String uuid, String name) {
    super(asId(uuid, name), uuid);
    this.name = name;
  }

  /** The id whose toStringWithOriginalDomain() is 'recordType!{uuid}name', quotes included. */
  public static Id asId(String uuid, String name) {
    return new Id(Domain.RECORD_TYPE, "{" + uuid + "}" + name);
  }

  public String getName() {
    return name;
  }
}
