// Stand-in for the platform type: groups of record field types that share one core type
// (see README.md).
package com.torneno.record.fields;

import com.torneno.core.expr.portable.Type;

import java.util.Arrays;
import java.util.Optional;

public enum InterchangeableRecordFieldTypes {
  /** A user field holds a username, which is text. */
  TEXT(Type.STRING, Type.STRING, Type.USERNAME);

  private final Type<?> coreType;
  private final Type<?>[] members;

  InterchangeableRecordFieldTypes(Type<?> coreType, Type<?>... members) {
    this.coreType = coreType;
    this.members = members;
  }

  /** The group holding the type, if any. */
  public static Optional<InterchangeableRecordFieldTypes> forType(Long typeId) {
    return Arrays.stream(values())
        .filter(group -> Arrays.stream(group.members).anyMatch(member -> member.getTypeId().equals(typeId)))
        .findFirst();
  }

  /** The id of the type every member stands for. */
  public Long getCoreType() {
    return coreType.getTypeId();
  }
}
