// Stand-in for the platform type: an unchecked failure of an expression (see README.md).
package com.torneno.core.expr.exceptions;

public class AppianScriptException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AppianScriptException(String message) {
    super(message);
  }

  public AppianScriptException(String message, Throwable cause) {
    super(message, cause);
  }
}
