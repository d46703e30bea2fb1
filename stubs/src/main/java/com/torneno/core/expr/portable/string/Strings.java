// Stand-in for the platform type: text helpers (see README.md).
package com.torneno.core.expr.portable.string;

public final class Strings {
  private Strings() {}

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
