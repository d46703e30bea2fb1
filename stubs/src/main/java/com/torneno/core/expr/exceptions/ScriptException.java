// Stand-in for the platform type: a checked failure of an expression (see README.md).
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  private static final long serialVersionUID = 1L;

  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}
