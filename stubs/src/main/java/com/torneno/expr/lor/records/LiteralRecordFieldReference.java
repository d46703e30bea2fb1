// Stand-in for the platform type: a record field reference that may cross relationships,
// 'recordType!{uuid}Root.relationships.{uuid}rel.fields.{uuid}field' (see README.md).
package com.torneno.expr.lor.records;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;

import java.util.List;
import java.util.Map;

public final class LiteralRecordFieldReference extends RecordBasedLiteralObjectReference {
  private final List<String> relationshipPath;
  private final String fieldUuid;

  public LiteralRecordFieldReference(Id id, String rootUuid, List<String> relationshipPath, String fieldUuid) {
    super(id, rootUuid);
    this.relationshipPath = List.copyOf(relationshipPath);
    this.fieldUuid = fieldUuid;
  }

  /** The id whose toStringWithOriginalDomain() is the quoted reference text. */
  public static Id asId(String rootUuid, String rootName, List<String> relationshipUuids,
                        Map<String, String> relationshipUuidsToNames, String fieldUuid, String fieldName) {
    StringBuilder name = new StringBuilder("{").append(rootUuid).append('}').append(rootName);
    for (String relationshipUuid : relationshipUuids) {
      name.append(".relationships.{").append(relationshipUuid).append('}').append(relationshipUuidsToNames.get(relationshipUuid));
    }
    name.append(".fields.{").append(fieldUuid).append('}').append(fieldName);
    return new Id(Domain.RECORD_TYPE, name.toString());
  }

  /** The uuids of the relationships crossed from the base record type, in order. */
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  public String getFieldUuid() {
    return fieldUuid;
  }

  /** The reference text without quotes. */
  @Override
  public String toString() {
    return "recordType!" + getId().getName();
  }
}
