// Stand-in for the platform type: a reference to a record type by its uuid (see README.md).
package com.torneno.core.data;

import java.util.Objects;

public final class RecordTypeReference {
  private final String uuid;
  private final String name;

  public RecordTypeReference(String uuid, String name) {
    this.uuid = uuid;
    this.name = name;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RecordTypeReference other && uuid.equals(other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uuid);
  }

  @Override
  public String toString() {
    return "recordType!{" + uuid + "}" + name;
  }
}
