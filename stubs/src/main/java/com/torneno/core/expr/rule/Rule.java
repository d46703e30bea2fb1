// Stand-in for the platform type: an expression rule, known by its bare lower-case name
// (see README.md).
package com.torneno.core.expr.rule;

public final class Rule {
  private final String name;

  Rule(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
