// Stand-in for the platform type: the name of a type as shown to users (see README.md).
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;

import java.util.Locale;

public final class TypenameForDisplay {
  private TypenameForDisplay() {}

  /** The type's display name; the stand-in knows English names only, whatever the locale. */
  public static String typeToString(Type type, Locale locale) {
    return type.getDisplayName();
  }
}
