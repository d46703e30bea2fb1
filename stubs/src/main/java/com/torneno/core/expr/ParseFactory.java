// Stand-in for the platform type: parses expression text (see README.md).
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.host.engine.Parser;

public final class ParseFactory {
  private ParseFactory() {}

  public static Parse create(String expression) throws ParseException {
    return new Parse(Parser.parse(expression));
  }
}
