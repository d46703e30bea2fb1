// Stand-in for the platform type: a typed expression value (see README.md).
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordTypeReference;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class Value<T> {
  public static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(1);
  public static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(0);

  private final Type<T> type;
  private final T storage;

  Value(Type<T> type, T storage) {
    this.type = type;
    this.storage = storage;
  }

  /** The value of a Java object by its class; any other object becomes its text. */
  public static Value valueOf(Object object) {
    if (object == null) {
      return Type.NULL.valueOf(null);
    } else if (object instanceof Value<?> value) {
      return value;
    } else if (object instanceof String text) {
      return Type.STRING.valueOf(text);
    } else if (object instanceof Integer number) {
      return Type.INTEGER.valueOf(number);
    } else if (object instanceof Double number) {
      return Type.DOUBLE.valueOf(number);
    } else if (object instanceof Boolean bool) {
      return Type.getBooleanValue(bool);
    } else if (object instanceof LocalDate date) {
      return Type.DATE.valueOf(date);
    } else if (object instanceof Instant instant) {
      return Type.DATETIME.valueOf(instant);
    } else if (object instanceof ImmutableDictionary dictionary) {
      return Type.MAP.valueOf(dictionary);
    } else if (object instanceof ImmutableDictionary[] dictionaries) {
      return Type.LIST_OF_MAP.valueOf(dictionaries);
    } else if (object instanceof Integer[] numbers) {
      return Type.LIST_OF_INTEGER.valueOf(numbers);
    } else if (object instanceof RecordTypeReference reference) {
      return Type.RECORD_TYPE_REFERENCE.valueOf(reference);
    } else if (object instanceof RecordTypeReference[] references) {
      return Type.LIST_OF_RECORD_TYPE_REFERENCE.valueOf(references);
    } else if (object instanceof Value<?>[] values) {
      return Type.LIST.valueOf(values);
    }
    return Type.STRING.valueOf(object.toString());
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return storage;
  }

  public boolean isNull() {
    return storage == null;
  }

  /** True for a Boolean true or a non-zero number; false for a null value. */
  public boolean booleanValue() {
    Integer bool = Type.BOOLEAN.castStorage(this, null);
    return bool != null && bool != 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Value<?> other && type == other.type && Objects.deepEquals(storage, other.storage);
  }

  @Override
  public int hashCode() {
    return 31 * type.hashCode() + Arrays.deepHashCode(new Object[] {storage});
  }

  /** Plain text: a string without quotes, a null value as nothing, lists as [a, b], maps as {k: v}. */
  @Override
  public String toString() {
    if (storage == null) {
      return "";
    } else if (type == Type.BOOLEAN) {
      return ((Integer) storage) != 0 ? "true" : "false";
    } else if (storage instanceof Double number) {
      return number.isNaN() || number.isInfinite()
          ? number.toString() : BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    } else if (type.isList()) {
      return Arrays.stream(type.items(storage)).map(Value::toString).collect(Collectors.joining(", ", "[", "]"));
    }
    return storage.toString();
  }
}
