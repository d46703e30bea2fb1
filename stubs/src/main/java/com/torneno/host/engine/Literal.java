// Stand-in engine internal: a text or number written in an expression.
package com.torneno.host.engine;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Tree;

import java.util.List;

final class Literal extends Tree {
  private final Value value;

  Literal(Value value) {
    super(null, List.of());
    this.value = value;
  }

  Value getValue() {
    return value;
  }
}
