// Stand-in for the platform type: where a child node sits in its parent (see README.md).
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.tree.Tree;

public final class TreeContext {
  private final Tree parent;
  private final int childIndex;

  public TreeContext(Tree parent, int childIndex) {
    this.parent = parent;
    this.childIndex = childIndex;
  }

  @Override
  public String toString() {
    return "child " + childIndex + " of " + parent.getClass().getSimpleName();
  }
}
