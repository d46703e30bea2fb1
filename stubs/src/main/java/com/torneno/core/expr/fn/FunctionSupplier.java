// Stand-in for the platform type: the functions a module hands to the expression engine (see README.md).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = Map.copyOf(functions);
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
