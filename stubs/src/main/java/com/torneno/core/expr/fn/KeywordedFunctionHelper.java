// Stand-in for the platform type: names a function's parameters and reads its arguments by name
// (see README.md).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KeywordedFunctionHelper {
  private final String[] keywords;
  private final Set<String> requiredNotNull;

  private KeywordedFunctionHelper(String[] keywords, Set<String> requiredNotNull) {
    this.keywords = keywords;
    this.requiredNotNull = requiredNotNull;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Pairs the arguments with the keywords; a required parameter must be given and not be null. */
  public KeywordedParamMap toKeywordedMap(Value[] values) {
    ParameterCountException.check(values, 0, keywords.length);
    Map<String, Value> byName = new HashMap<>();
    for (int i = 0; i < keywords.length; i++) {
      Value value = i < values.length ? values[i] : null;
      if (requiredNotNull.contains(keywords[i]) && (value == null || value.isNull())) {
        throw new AppianScriptException("The parameter " + keywords[i] + " is required and may not be null");
      }
      byName.put(keywords[i], value);
    }
    return new KeywordedParamMap(byName);
  }

  public static final class Builder {
    private final List<String> keywords = new ArrayList<>();
    private final Set<String> requiredNotNull = new HashSet<>();

    public Builder requiredNotNull(String keyword) {
      keywords.add(keyword);
      requiredNotNull.add(keyword);
      return this;
    }

    public Builder optional(String keyword) {
      keywords.add(keyword);
      return this;
    }

    /** Sets the function's keywords and gives the helper that reads its arguments. */
    public KeywordedFunctionHelper build(Function function) {
      String[] names = keywords.toArray(new String[0]);
      function.setKeywords(names);
      return new KeywordedFunctionHelper(names, Set.copyOf(requiredNotNull));
    }
  }

  public static final class KeywordedParamMap {
    private final Map<String, Value> values;

    private KeywordedParamMap(Map<String, Value> values) {
      this.values = values;
    }

    /** The storage of the named argument, or null. */
    public Object get(String keyword) {
      Value value = values.get(keyword);
      return value == null ? null : value.getValue();
    }

    public int getInt(String keyword) {
      Integer number = Type.INTEGER.castStorage(values.get(keyword), null);
      if (number == null) {
        throw new AppianScriptException("The parameter " + keyword + " has no number");
      }
      return number;
    }

    public String getString(String keyword) {
      return Type.STRING.castStorage(values.get(keyword), null);
    }
  }
}
