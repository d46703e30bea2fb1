// Stand-in for the platform's expression engine: holds the registered sys! functions and
// reactions and evaluates expression text (see README.md).
package com.torneno.host;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExpressionEngine {
  private static final Map<Id, Function> FUNCTIONS = new ConcurrentHashMap<>();
  private static final Map<String, ContextDependentReactionFunction> REACTIONS = new ConcurrentHashMap<>();

  private ExpressionEngine() {}

  /** Makes the function callable as sys!name, by its FN_ID. */
  public static void registerFunction(Id id, Function function) {
    FUNCTIONS.put(id, function);
  }

  /** Makes the reaction callable by its key as a plain name. */
  public static void registerReaction(ContextDependentReactionFunction reaction) {
    REACTIONS.put(reaction.getKey().toLowerCase(Locale.ROOT), reaction);
  }

  public static Value evaluate(String expressionText, AppianScriptContext context) throws Exception {
    return ParseFactory.create(expressionText).eval(context);
  }

  /** The registered function, or null. */
  public static Function function(Id id) {
    return FUNCTIONS.get(id);
  }

  /** The registered reaction of the key, or null. */
  public static ContextDependentReactionFunction reaction(String key) {
    return REACTIONS.get(key.toLowerCase(Locale.ROOT));
  }
}
