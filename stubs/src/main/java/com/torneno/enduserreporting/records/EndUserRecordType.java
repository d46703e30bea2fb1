// Stand-in for the platform type: a record type offered to end users (see README.md).
package com.torneno.enduserreporting.records;

public interface EndUserRecordType {
  String getUuid();

  /** The end-user display name of the record type. */
  String getDisplayName();
}
