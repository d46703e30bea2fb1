// Stand-in for the platform type: a visitor of parse trees; Tree.accept drives it
// (see README.md).
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Variable;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;

public interface TreeVisitor<T> {
  // A visitor that does not override one of these visits ignores nodes of that kind.
  default void visit(FreeformRule freeformRule) {
    // ignored by default
  }

  default void visit(FunctionCall functionCall) {
    // ignored by default
  }

  default void visit(SpecialFunction specialFunction) {
    // ignored by default
  }

  default void visit(Variable variable) {
    // ignored by default
  }

  /** Called for record type references and, before visit(LiteralRecordFieldReference), field references. */
  default void visit(RecordBasedLiteralObjectReference reference) {
    // ignored by default
  }

  default void visit(LiteralRecordFieldReference reference) {
    // ignored by default
  }

  TreeVisitor<T> createChildVisitor(TreeContext childTreeContext);

  void visitChildResult(T childResult);

  T getResult();
}
