// Stand-in for the platform type: finds rules by the id an a! call has in a parse tree
// (see README.md).
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Id;

import java.util.Locale;

public class RuleRepository {
  /** The rule of an id such as a!queryFilter: its name is the bare lower-case name, queryfilter. */
  public Rule getRuleById(Id id) {
    String name = id.getName().toLowerCase(Locale.ROOT);
    return new Rule(name.startsWith("a!") ? name.substring(2) : name);
  }
}
