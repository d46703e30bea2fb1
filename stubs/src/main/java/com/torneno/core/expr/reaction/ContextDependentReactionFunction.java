// Stand-in for the platform type: a reaction the expression engine calls by its key (see README.md).
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

public interface ContextDependentReactionFunction {
  String getKey();

  Value activate(Value[] values, AppianScriptContext context);
}
