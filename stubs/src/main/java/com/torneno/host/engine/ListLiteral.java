// Stand-in engine internal: a list written in braces, {a, b}; its items are its children.
package com.torneno.host.engine;

import com.torneno.core.expr.tree.Tree;

import java.util.List;

final class ListLiteral extends Tree {
  ListLiteral(List<Tree> items) {
    super(null, items);
  }
}
