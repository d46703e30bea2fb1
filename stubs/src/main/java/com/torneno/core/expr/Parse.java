// Stand-in for the platform type: a parsed expression (see README.md).
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Tree;
import com.torneno.host.engine.Evaluator;

public final class Parse {
  private final Tree root;

  Parse(Tree root) {
    this.root = root;
  }

  public Tree getParseTree() {
    return root;
  }

  public Value eval(AppianScriptContext context) throws ScriptException {
    return Evaluator.eval(root, context);
  }
}
