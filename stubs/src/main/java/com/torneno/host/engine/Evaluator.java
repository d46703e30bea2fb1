// Stand-in engine internal: evaluates a parse tree (see README.md).
package com.torneno.host.engine;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Tree;
import com.torneno.core.expr.tree.Variable;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.expr.lor.records.LiteralRecordTypeReference;
import com.torneno.host.ExpressionEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Evaluator {
  private Evaluator() {}

  public static Value eval(Tree node, AppianScriptContext context) throws ScriptException {
    if (node instanceof Literal literal) {
      return literal.getValue();
    } else if (node instanceof ListLiteral) {
      List<Value> items = new ArrayList<>();
      for (Tree item : node.getChildren()) {
        items.add(eval(item, context));
      }
      return list(items.toArray(new Value[0]));
    } else if (node instanceof SpecialFunction special) {
      return special.getName().equals("true") ? Value.TRUE
          : special.getName().equals("false") ? Value.FALSE : Type.NULL.valueOf(null);
    } else if (node instanceof Variable variable) {
      // Any variable stops evaluation with an error, unlike Appian, where local variables and rule
      // inputs give their values.
      throw new ScriptException("Variables cannot be evaluated here: " + variable.getId().toStringWithOriginalDomain());
    } else if (node instanceof LiteralRecordTypeReference reference) {
      return Type.RECORD_TYPE_REFERENCE.valueOf(new RecordTypeReference(reference.getBaseRecordTypeUuid(), reference.getName()));
    } else if (node instanceof LiteralRecordFieldReference reference) {
      return Type.RECORD_FIELD_REFERENCE.valueOf(reference);
    } else if (node instanceof FreeformRule rule) {
      return SystemRules.call(rule.getId().getName().substring("a!".length()), Args.of(rule, context), context);
    } else if (node instanceof FunctionCall call) {
      return call(call, Args.of(call, context), context);
    }
    throw new ScriptException("A keyword argument may only be given to a call");
  }

  /** A list of the items; items all of one type give that type's list type where there is one. */
  static Value list(Value[] items) {
    Type<?> first = items.length == 0 ? null : items[0].getType();
    boolean sameType = first != null && Arrays.stream(items).allMatch(item -> item.getType() == first);
    return sameType ? cast(Type.listOf(first), Type.LIST.valueOf(items), null) : Type.LIST.valueOf(items);
  }

  /** The value cast to the type. */
  static <T> Value<T> cast(Type<T> type, Value value, Object context) {
    return type.valueOf(type.castStorage(value, context));
  }

  private static Value call(FunctionCall call, Args args, AppianScriptContext context) throws ScriptException {
    Id id = call.getId();
    if (id.getDomain() == Domain.SYS) {
      Function function = ExpressionEngine.function(id);
      if (function == null) {
        throw new ScriptException("The function " + call.getName() + " is not available");
      }
      return function.eval(new EvalPath(id), args.place(function.getKeywords(), call.getName(), false), context);
    } else if (id.getDomain() == Domain.TYPE) {
      return SystemRules.construct(id.getName(), args, context);
    } else if (BuiltInFunctions.has(call.getName())) {
      return BuiltInFunctions.call(call.getName(), args.positional(call.getName()), context);
    }
    ContextDependentReactionFunction reaction = ExpressionEngine.reaction(call.getName());
    if (reaction == null) {
      throw new ScriptException("The function " + call.getName() + " is not available");
    }
    return reaction.activate(args.positional(call.getName()).toArray(new Value[0]), context);
  }

  /** The evaluated arguments of a call. */
  static final class Args {
    private final List<Value> positional = new ArrayList<>();
    private final Map<String, Value> keywords = new LinkedHashMap<>();

    static Args of(Tree call, AppianScriptContext context) throws ScriptException {
      Args args = new Args();
      for (Tree argument : call.getChildren()) {
        if (argument instanceof KeywordArgument keyword) {
          if (args.keywords.keySet().stream().anyMatch(keyword.getKeyword()::equalsIgnoreCase)) {
            throw new ScriptException("The keyword " + keyword.getKeyword() + " is given twice");
          }
          args.keywords.put(keyword.getKeyword(), eval(keyword.getChildren().get(0), context));
        } else if (!args.keywords.isEmpty()) {
          throw new ScriptException("A positional argument cannot follow keyword arguments");
        } else {
          args.positional.add(eval(argument, context));
        }
      }
      return args;
    }

    int positionalCount() {
      return positional.size();
    }

    /** Keyword arguments in the order they were written. */
    Map<String, Value> keywords() {
      return keywords;
    }

    /** The arguments of a call that takes no keywords. */
    List<Value> positional(String callName) throws ScriptException {
      if (!keywords.isEmpty()) {
        throw new ScriptException(callName + " takes no keyword arguments");
      }
      return positional;
    }

    /**
     * The arguments in the order of the parameter names, padded with null values up to their count;
     * strict calls take no more arguments than there are names.
     */
    Value[] place(String[] names, String callName, boolean strict) throws ScriptException {
      if (names.length == 0) {
        return positional(callName).toArray(new Value[0]);
      }
      if (strict && positional.size() > names.length) {
        throw new ScriptException(callName + " takes at most " + names.length + " arguments: " + String.join(", ", names));
      }
      Value[] values = positional.toArray(new Value[Math.max(names.length, positional.size())]);
      for (Map.Entry<String, Value> keyword : keywords.entrySet()) {
        int index = indexOf(names, keyword.getKey());
        if (index < 0) {
          throw new ScriptException(keyword.getKey() + " is not a parameter of " + callName + "; its parameters are " + String.join(", ", names));
        } else if (values[index] != null) {
          throw new ScriptException("The parameter " + names[index] + " of " + callName + " is given twice");
        }
        values[index] = keyword.getValue();
      }
      for (int i = 0; i < values.length; i++) {
        values[i] = values[i] == null ? Type.NULL.valueOf(null) : values[i];
      }
      return values;
    }

    private static int indexOf(String[] names, String keyword) {
      for (int i = 0; i < names.length; i++) {
        if (names[i].equalsIgnoreCase(keyword)) {
          return i;
        }
      }
      return -1;
    }
  }
}
