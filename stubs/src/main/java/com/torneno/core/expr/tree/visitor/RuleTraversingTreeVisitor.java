// Stand-in for the platform type: a tree visitor that resolves the rules it meets
// (see README.md).
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;

import java.util.function.Function;

public interface RuleTraversingTreeVisitor<T> extends TreeVisitor<T> {
  Function<Id, Rule> getRuleResolver();
}
