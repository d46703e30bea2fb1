// Stand-in for the platform type: expression text that cannot be parsed (see README.md).
package com.torneno.core.expr.exceptions;

public class ParseException extends ScriptException {
  private static final long serialVersionUID = 1L;

  public ParseException(String message) {
    super(message);
  }
}
