// Stand-in for the platform type: a node of a parse tree (see README.md).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;

import java.util.List;

public abstract class Tree {
  private final Id id;
  private final List<Tree> children;

  protected Tree(Id id, List<Tree> children) {
    this.id = id;
    this.children = List.copyOf(children);
  }

  /** The id of a call, variable or record reference; null for other nodes. */
  public Id getId() {
    return id;
  }

  public List<Tree> getChildren() {
    return children;
  }

  /**
   * Visits this node, then each child with a child visitor whose result goes to
   * visitChildResult, and gives the visitor's result. Lists, keyword arguments and literals are no
   * calls: only their children are visited.
   */
  public <T> T accept(TreeVisitor<T> visitor) {
    if (this instanceof FreeformRule rule) {
      visitor.visit(rule);
    } else if (this instanceof FunctionCall call) {
      visitor.visit(call);
    } else if (this instanceof SpecialFunction special) {
      visitor.visit(special);
    } else if (this instanceof Variable variable) {
      visitor.visit(variable);
    } else if (this instanceof RecordBasedLiteralObjectReference reference) {
      visitor.visit(reference);
      if (reference instanceof LiteralRecordFieldReference field) {
        visitor.visit(field);
      }
    }
    for (int i = 0; i < children.size(); i++) {
      TreeVisitor<T> childVisitor = visitor.createChildVisitor(new TreeContext(this, i));
      visitor.visitChildResult(children.get(i).accept(childVisitor));
    }
    return visitor.getResult();
  }
}
