// Stand-in for the platform type: a read-only field of a record type (see README.md).
package com.torneno.record.sources;

public interface ReadOnlyRecordSourceField {
  String getUuid();

  String getFieldName();

  String getDisplayName();

  /** The type's QName text, e.g. {http://www.appian.com/ae/types/2009}Integer. */
  String getType();

  String getDescription();

  boolean getIsRecordId();
}
