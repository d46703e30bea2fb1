// Stand-in engine internal: a!multirecordschat_queryRecordType over the record store: fields,
// filters, logical expressions, relationship-crossing fields, sort and paging (see README.md).
package com.torneno.host.engine;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.host.RecordStore;
import com.torneno.host.RecordStore.StoredField;
import com.torneno.host.RecordStore.StoredRecordType;
import com.torneno.host.RecordStore.StoredRelationship;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

final class RecordQuery {
  /**
   * The filter operators this stub accepts; Appian's a!queryFilter also takes others such as
   * "starts with", "ends with", "not includes" and "between", which test() here rejects with a
   * ScriptException instead of applying them.
   */
  private static final List<String> OPERATORS = List.of("=", "<>", ">", ">=", "<", "<=", "includes", "in", "not in", "is null", "not null");

  private final RecordStore store = RecordStore.current();
  private final AppianScriptContext context;

  private RecordQuery(AppianScriptContext context) {
    this.context = context;
  }

  /** Arguments: recordType, fields, filters, pagingInfo. */
  static Value run(Value[] args, AppianScriptContext context) throws ScriptException {
    if (args[0].getType() != Type.RECORD_TYPE_REFERENCE || args[0].isNull()) {
      throw new ScriptException("recordType must be a record type reference such as 'recordType!{uuid}Name', not " + args[0]);
    }
    RecordQuery query = new RecordQuery(context);
    StoredRecordType root = query.store.byUuid(((RecordTypeReference) args[0].getValue()).getUuid()).orElse(null);
    try {
      if (root == null) {
        throw new NotAccessible();
      }
      return query.query(root, args[1], args[2], args[3]);
    } catch (NotAccessible e) {
      return Type.MAP.valueOf(ImmutableDictionary.of("success", Value.FALSE,
          "errorCode", Type.STRING.valueOf(ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES.toString())));
    }
  }

  private Value query(StoredRecordType root, Value fields, Value filters, Value pagingInfo) throws ScriptException, NotAccessible {
    List<FieldPath> columns = new ArrayList<>();
    for (Value field : items(fields)) {
      columns.add(resolve(root, field, "Each of fields"));
    }
    if (columns.isEmpty()) {
      for (StoredField field : root.getRecordFieldsReadOnly()) {
        if (field.isVisible()) {
          columns.add(new FieldPath(field.getFieldName(), List.of(), field));
        }
      }
    }
    List<Test> tests = new ArrayList<>();
    for (ImmutableDictionary filter : dictionaries(filters, "filters")) {
      tests.add(test(root, filter));
    }
    ImmutableDictionary paging = Type.MAP.castStorage(pagingInfo, context);
    if (paging == null) {
      throw new ScriptException("pagingInfo is required, e.g. a!pagingInfo(startIndex: 1, batchSize: 10)");
    }
    Integer startIndex = Type.INTEGER.castStorage(paging.get("startIndex"), context);
    Integer batchSize = Type.INTEGER.castStorage(paging.get("batchSize"), context);
    if (startIndex == null || startIndex < 1 || batchSize == null || batchSize < -1) {
      throw new ScriptException("pagingInfo needs a startIndex of 1 or more and a batchSize of 0 or more (-1 for all rows)");
    }
    List<FieldPath> sortFields = new ArrayList<>();
    List<Boolean> ascending = new ArrayList<>();
    for (ImmutableDictionary sort : dictionaries(paging.get("sort"), "sort")) {
      sortFields.add(resolve(root, sort.get("field"), "The field of a!sortInfo"));
      ascending.add(sort.get("ascending") != null && sort.get("ascending").booleanValue());
    }

    List<Row> matches = new ArrayList<>();
    for (Map<String, Object> row : root.getRows()) {
      if (all(tests, row)) {
        List<Value> sortKeys = new ArrayList<>();
        for (FieldPath sortField : sortFields) {
          List<Value> values = sortField.values(row);
          sortKeys.add(values.isEmpty() ? null : values.get(0));
        }
        matches.add(new Row(row, sortKeys));
      }
    }
    matches.sort((a, b) -> {
      for (int i = 0; i < sortFields.size(); i++) {
        int order = compareSortKeys(a.sortKeys.get(i), b.sortKeys.get(i));
        if (order != 0) {
          return ascending.get(i) ? order : -order;
        }
      }
      return 0;
    });

    int from = Math.min(startIndex - 1, matches.size());
    int to = batchSize == -1 ? matches.size() : (int) Math.min((long) from + batchSize, matches.size());
    List<ImmutableDictionary> data = new ArrayList<>();
    for (Row row : matches.subList(from, to)) {
      Map<String, Value> record = new LinkedHashMap<>();
      for (FieldPath column : columns) {
        List<Value> values = column.values(row.data);
        record.put(column.key, values.isEmpty() ? column.type.valueOf(null)
            : values.size() == 1 ? values.get(0) : Evaluator.list(values.toArray(new Value[0])));
      }
      data.add(ImmutableDictionary.of(record));
    }
    return Type.MAP.valueOf(ImmutableDictionary.of("success", Value.TRUE,
        "data", Type.LIST_OF_MAP.valueOf(data.toArray(new ImmutableDictionary[0])),
        "totalCount", Type.INTEGER.valueOf(matches.size())));
  }

  /** A field reference that starts at the root, followed across its relationships. */
  private FieldPath resolve(StoredRecordType root, Value value, String what) throws ScriptException, NotAccessible {
    if (value == null || value.getType() != Type.RECORD_FIELD_REFERENCE || value.isNull()) {
      throw new ScriptException(what + " must be a record field reference such as 'recordType!{uuid}Name.fields.{uuid}field', not " + value);
    }
    LiteralRecordFieldReference reference = (LiteralRecordFieldReference) value.getValue();
    if (!reference.getBaseRecordTypeUuid().equals(root.getUuid())) {
      throw new ScriptException("The field " + reference + " does not start at the queried record type " + root.getName());
    }
    StoredRecordType current = root;
    List<Hop> hops = new ArrayList<>();
    StringBuilder key = new StringBuilder();
    for (String relationshipUuid : reference.getRelationshipPath()) {
      StoredRelationship relationship = null;
      for (StoredRelationship candidate : current.getRecordRelationshipCfgsReadOnly()) {
        relationship = relationship == null && candidate.getUuid().equals(relationshipUuid) ? candidate : relationship;
      }
      if (relationship == null) {
        throw new ScriptException("The relationship {" + relationshipUuid + "} in " + reference + " is no relationship of " + current.getName());
      }
      StoredRecordType target = store.byUuid(relationship.getTargetRecordTypeUuid()).orElseThrow(NotAccessible::new);
      hops.add(new Hop(field(current, relationship.getSourceRecordTypeFieldUuid(), reference, false),
          target, field(target, relationship.getTargetRecordTypeFieldUuid(), reference, false)));
      key.append(relationship.getRelationshipName()).append('.');
      current = target;
    }
    StoredField field = field(current, reference.getFieldUuid(), reference, true);
    return new FieldPath(key + field.getFieldName(), hops, field);
  }

  private static StoredField field(StoredRecordType type, String uuid, Object reference, boolean visibleOnly) throws ScriptException {
    for (StoredField field : type.getRecordFieldsReadOnly()) {
      if (field.getUuid().equals(uuid) && (field.isVisible() || !visibleOnly)) {
        return field;
      }
    }
    throw new ScriptException("The field {" + uuid + "} in " + reference + " is no field of " + type.getName());
  }

  /** A filter, a logical expression, or a list of them, as dictionaries. */
  private List<ImmutableDictionary> dictionaries(Value value, String what) throws ScriptException {
    try {
      ImmutableDictionary[] dictionaries = Type.LIST_OF_MAP.castStorage(value, context);
      return dictionaries == null ? List.of() : Arrays.stream(dictionaries).filter(Objects::nonNull).toList();
    } catch (AppianScriptException e) {
      throw new ScriptException(what + " must be given as a!queryFilter, a!queryLogicalExpression, a!sortInfo or a list of them: " + value, e);
    }
  }

  private static Value[] items(Value value) {
    Value[] items = Type.LIST.castStorage(value, null);
    return items == null ? new Value[0] : items;
  }

  private Test test(StoredRecordType root, ImmutableDictionary filter) throws ScriptException, NotAccessible {
    if (filter.containsKey("field")) {
      FieldPath field = resolve(root, filter.get("field"), "The field of a!queryFilter");
      String operator = Type.STRING.castStorage(filter.get("operator"), context);
      String op = operator == null ? "" : operator.trim().toLowerCase(Locale.ROOT);
      if (!OPERATORS.contains(op)) {
        throw new ScriptException("The operator " + operator + " of a!queryFilter is not supported; use one of " + OPERATORS);
      }
      Value expected = filter.get("value") == null ? Type.NULL.valueOf(null) : filter.get("value");
      return row -> matches(op, field.values(row), expected);
    }
    if (!filter.containsKey("filters") && !filter.containsKey("logicalExpressions")) {
      throw new ScriptException("A filter must be an a!queryFilter or a!queryLogicalExpression: " + filter);
    }
    String operator = Type.STRING.castStorage(filter.get("operator"), context);
    boolean or = "or".equalsIgnoreCase(operator);
    if (operator != null && !or && !"and".equalsIgnoreCase(operator)) {
      throw new ScriptException("The operator of a!queryLogicalExpression must be AND or OR, not " + operator);
    }
    List<Test> tests = new ArrayList<>();
    for (String key : new String[] {"filters", "logicalExpressions"}) {
      for (ImmutableDictionary child : dictionaries(filter.get(key), key)) {
        tests.add(test(root, child));
      }
    }
    return or ? row -> tests.isEmpty() || any(tests, row) : row -> all(tests, row);
  }

  private static boolean all(List<Test> tests, Map<String, Object> row) throws ScriptException {
    for (Test test : tests) {
      if (!test.matches(row)) {
        return false;
      }
    }
    return true;
  }

  private static boolean any(List<Test> tests, Map<String, Object> row) throws ScriptException {
    for (Test test : tests) {
      if (test.matches(row)) {
        return true;
      }
    }
    return false;
  }

  /** Whether any of the field's values (several across a one-to-many relationship) passes. */
  private boolean matches(String operator, List<Value> actual, Value expected) throws ScriptException {
    List<Value> present = actual.stream().filter(value -> !value.isNull()).toList();
    switch (operator) {
      case "is null":
        return present.isEmpty();
      case "not null":
        return !present.isEmpty();
      case "<>":
        return !matches("=", actual, expected);
      case "not in":
        return !matches("in", actual, expected);
      default:
        break;
    }
    if (expected.isNull()) {
      return operator.equals("=") && present.isEmpty();
    }
    for (Value value : present) {
      for (Value wanted : operator.equals("in") || operator.equals("includes") ? items(expected) : new Value[] {expected}) {
        if (!wanted.isNull() && passes(operator, value, wanted)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean passes(String operator, Value value, Value wanted) throws ScriptException {
    if (operator.equals("includes")) {
      return value.toString().toLowerCase(Locale.ROOT).contains(wanted.toString().toLowerCase(Locale.ROOT));
    }
    int order = compare(value, wanted);
    switch (operator) {
      case ">":
        return order > 0;
      case ">=":
        return order >= 0;
      case "<":
        return order < 0;
      case "<=":
        return order <= 0;
      default:
        return order == 0;
    }
  }

  /** Compares a field value with a filter value cast to the field's type; text ignores case. */
  @SuppressWarnings("unchecked")
  private int compare(Value value, Value wanted) throws ScriptException {
    Type<?> type = value.getType();
    try {
      boolean number = value.getValue() instanceof Number && type != Type.BOOLEAN;
      Object other = number ? Type.DOUBLE.castStorage(wanted, context) : type.castStorage(wanted, context);
      if (other == null) {
        throw new AppianScriptException("the filter value is empty");
      } else if (number) {
        return Double.compare(((Number) value.getValue()).doubleValue(), (Double) other);
      } else if (value.getValue() instanceof String text) {
        return text.compareToIgnoreCase((String) other);
      }
      return ((Comparable<Object>) value.getValue()).compareTo(other);
    } catch (AppianScriptException e) {
      throw new ScriptException("Cannot compare the " + type + " field value " + value + " with " + wanted + ": " + e.getMessage(), e);
    }
  }

  /** Null first, then the values in their type's order. */
  @SuppressWarnings("unchecked")
  private static int compareSortKeys(Value a, Value b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    } else if (a.getValue() instanceof String x && b.getValue() instanceof String y) {
      return x.compareToIgnoreCase(y);
    }
    return ((Comparable<Object>) a.getValue()).compareTo(b.getValue());
  }

  /** A stored value as a value of the field's type. */
  private Value cell(Map<String, Object> row, StoredField field) throws ScriptException {
    Type<?> type = typeOf(field);
    return Evaluator.cast(type, Value.valueOf(row.get(field.getFieldName())), context);
  }

  private static Type<?> typeOf(StoredField field) throws ScriptException {
    Type<?> type = field.getType() == null ? null : Type.getType(QName.valueOf(field.getType()));
    if (type == null) {
      throw new ScriptException("The field " + field.getFieldName() + " has the unknown type " + field.getType());
    }
    return type;
  }

  private interface Test {
    boolean matches(Map<String, Object> row) throws ScriptException;
  }

  /** One step across a relationship: rows of the target whose target field equals the source field. */
  private record Hop(StoredField source, StoredRecordType target, StoredField targetField) {}

  private record Row(Map<String, Object> data, List<Value> sortKeys) {}

  private final class FieldPath {
    private final String key;
    private final List<Hop> hops;
    private final StoredField field;
    private final Type<?> type;

    FieldPath(String key, List<Hop> hops, StoredField field) throws ScriptException {
      this.key = key;
      this.hops = hops;
      this.field = field;
      this.type = typeOf(field);
    }

    /** The field's values reached from the root row: none, one, or several. */
    List<Value> values(Map<String, Object> row) throws ScriptException {
      List<Map<String, Object>> rows = List.of(row);
      for (Hop hop : hops) {
        List<Map<String, Object>> next = new ArrayList<>();
        for (Map<String, Object> source : rows) {
          Value key = cell(source, hop.source());
          for (Map<String, Object> target : key.isNull() ? List.<Map<String, Object>>of() : hop.target().getRows()) {
            if (key.equals(cell(target, hop.targetField()))) {
              next.add(target);
            }
          }
        }
        rows = next;
      }
      List<Value> values = new ArrayList<>();
      for (Map<String, Object> reached : rows) {
        values.add(cell(reached, field));
      }
      return values;
    }
  }

  private static final class NotAccessible extends Exception {
    private static final long serialVersionUID = 1L;
  }
}
