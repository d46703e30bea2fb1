// Stand-in for the platform type: the name spaces of the expression language (see README.md).
package com.torneno.core.expr;

public enum Domain {
  /** Plain functions and a! rules; written without a prefix of its own. */
  FN(null),
  SYS("sys"),
  TYPE("type"),
  LOCAL("local"),
  RI("ri"),
  RECORD_TYPE("recordType");

  private final String prefix;

  Domain(String prefix) {
    this.prefix = prefix;
  }

  /** The text written before the '!', or null for the default domain. */
  public String getPrefix() {
    return prefix;
  }
}
