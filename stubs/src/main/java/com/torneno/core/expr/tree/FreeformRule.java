// Stand-in for the platform type: a call of a system rule, a!name(...); its id's name is the
// lower-case a!name (see README.md).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;

import java.util.List;

public final class FreeformRule extends Tree {
  public FreeformRule(Id id, List<Tree> arguments) {
    super(id, arguments);
  }
}
