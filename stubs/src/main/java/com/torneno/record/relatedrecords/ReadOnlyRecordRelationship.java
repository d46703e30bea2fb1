// Stand-in for the platform type: a read-only relationship of a record type (see README.md).
package com.torneno.record.relatedrecords;

public interface ReadOnlyRecordRelationship {
  String getUuid();

  String getRelationshipName();

  RelationshipType getRelationshipType();

  String getSourceRecordTypeFieldUuid();

  String getTargetRecordTypeUuid();

  String getTargetRecordTypeFieldUuid();

  /** The kind of a relationship, known by its display text such as "many-to-one". */
  final class RelationshipType {
    private final String displayText;

    public RelationshipType(String displayText) {
      this.displayText = displayText;
    }

    public String getDisplayText() {
      return displayText;
    }
  }
}
