// Stand-in for the platform type: a call with too few or too many arguments (see README.md).
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

public class ParameterCountException extends AppianScriptException {
  private static final long serialVersionUID = 1L;

  public ParameterCountException(String message) {
    super(message);
  }

  /** Throws unless min <= values.length <= max. */
  public static void check(Value[] values, int min, int max) {
    int count = values == null ? 0 : values.length;
    if (count < min || count > max) {
      throw new ParameterCountException(min == max
          ? "Expected " + min + " parameter(s) but got " + count
          : "Expected " + min + " to " + max + " parameters but got " + count);
    }
  }
}
