// Stand-in for the platform type: a function the expression engine calls (see README.md).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  private String[] keywords = new String[0];

  /** Arguments arrive in keyword order, padded with null values up to the keyword count. */
  public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException;

  /** The parameter names; a call's keyword arguments are placed by them. */
  public void setKeywords(String[] keywords) {
    this.keywords = keywords.clone();
  }

  public String[] getKeywords() {
    return keywords.clone();
  }

  protected void check(Value[] values, int count) {
    ParameterCountException.check(values, count, count);
  }

  protected void check(Value[] values, int min, int max) {
    ParameterCountException.check(values, min, max);
  }
}
