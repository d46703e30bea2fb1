// Stand-in engine internal: the system rules an expression calls as a!name(...) and the data type
// built as type!MultiRecordsChatDebugToolOverrides(...) (see README.md).
package com.torneno.host.engine;

import static com.torneno.core.expr.portable.cdt.MultiRecordsChatDebugToolOverridesConstants.*;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

final class SystemRules {
  private static final String[] QUERY_FILTER = {"field", "operator", "value"};
  private static final String[] LOGICAL_EXPRESSION = {"operator", "filters", "logicalExpressions"};
  private static final String[] PAGING_INFO = {"startIndex", "batchSize", "sort"};
  private static final String[] SORT_INFO = {"field", "ascending"};
  private static final String[] QUERY_RECORD_TYPE = {"recordType", "fields", "filters", "pagingInfo"};
  private static final String[] OVERRIDES_FIELDS = {
      SCHEMA_REDUCTION_PROMPT_TEMPLATE_OVERRIDE, SCHEMA_REDUCTION_MODEL_ID_OVERRIDE, SCHEMA_REDUCTION_TEMPERATURE_OVERRIDE,
      REACT_PROMPTING_PROMPT_TEMPLATE_OVERRIDE, REACT_PROMPTING_MODEL_ID_OVERRIDE, REACT_PROMPTING_TEMPERATURE_OVERRIDE};
  private static final Type<?>[] OVERRIDES_FIELD_TYPES = {Type.STRING, Type.STRING, Type.DOUBLE, Type.STRING, Type.STRING, Type.DOUBLE};

  private SystemRules() {}

  /** Calls the rule of the bare lower-case name. */
  static Value call(String rule, Evaluator.Args args, AppianScriptContext context) throws ScriptException {
    // Only these six a! rules are served, and any other name gives an error, unlike Appian, which
    // offers many more.
    switch (rule) {
      case "map":
        if (args.positionalCount() > 0) {
          throw new ScriptException("a!map takes keyword arguments only");
        }
        return Type.MAP.valueOf(ImmutableDictionary.of(args.keywords()));
      case "queryfilter":
        // Each query helper here gives a plain map keyed by its parameter names, where Appian
        // returns a typed value such as QueryFilter or PagingInfo.
        return dictionary(QUERY_FILTER, args.place(QUERY_FILTER, "a!queryFilter", true));
      case "querylogicalexpression":
        return dictionary(LOGICAL_EXPRESSION, args.place(LOGICAL_EXPRESSION, "a!queryLogicalExpression", true));
      case "paginginfo":
        return dictionary(PAGING_INFO, args.place(PAGING_INFO, "a!pagingInfo", true));
      case "sortinfo":
        return dictionary(SORT_INFO, args.place(SORT_INFO, "a!sortInfo", true));
      case "multirecordschat_queryrecordtype":
        return RecordQuery.run(args.place(QUERY_RECORD_TYPE, "a!queryRecordType", true), context);
      default:
        throw new ScriptException("The rule a!" + rule + " is not available");
    }
  }

  /** Builds a value of the named data type from its fields. */
  static Value construct(String typeName, Evaluator.Args args, AppianScriptContext context) throws ScriptException {
    // Only the overrides data type can be built here, while Appian can build any data type named
    // after type!.
    if (!QNAME.getLocalPart().equalsIgnoreCase(typeName)) {
      throw new ScriptException("The type " + typeName + " cannot be built here");
    }
    Value[] values = args.place(OVERRIDES_FIELDS, "type!" + QNAME.getLocalPart(), true);
    for (int i = 0; i < values.length; i++) {
      values[i] = Evaluator.cast(OVERRIDES_FIELD_TYPES[i], values[i], context);
    }
    Type<ImmutableDictionary> type = Type.getType(QNAME);
    return type.valueOf(new ImmutableDictionary(OVERRIDES_FIELDS, values));
  }

  private static Value dictionary(String[] keys, Value[] values) {
    return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
  }
}
