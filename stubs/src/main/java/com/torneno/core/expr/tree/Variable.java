// Stand-in for the platform type: a variable such as local!x or ri!x (see README.md).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;

import java.util.List;

public final class Variable extends Tree {
  public Variable(Id id) {
    super(id, List.of());
  }
}
