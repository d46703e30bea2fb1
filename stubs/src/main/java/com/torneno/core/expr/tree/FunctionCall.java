// Stand-in for the platform type: a function call, name(...), sys!name(...) or type!name(...)
// (see README.md).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;

import java.util.List;
import java.util.Locale;

public final class FunctionCall extends Tree {
  public FunctionCall(Id id, List<Tree> arguments) {
    super(id, arguments);
  }

  /** The bare lower-case name of a plain function (todate); other domains keep their prefix. */
  public String getName() {
    String prefix = getId().getDomain().getPrefix();
    return (prefix == null ? "" : prefix + "!") + getId().getName().toLowerCase(Locale.ROOT);
  }
}
