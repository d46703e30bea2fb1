// Stand-in for the platform type: the data types of expression values, one instance per type, and
// the casts between them (see README.md).
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Session;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.cdt.MultiRecordsChatDebugToolOverridesConstants;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Only the types declared below exist here, so getType gives null for platform types such as Time
 * or Document, which the platform defines.
 */
public final class Type<T> {
  private static final String NS = "http://www.appian.com/ae/types/2009";
  private static final Map<QName, Type<?>> BY_QNAME = new HashMap<>();
  private static final Map<Long, Type<?>> BY_ID = new HashMap<>();
  private static final List<Type<?>> ALL = new ArrayList<>();
  private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("M/d/yyyy");

  public static final Type<Object> NULL = new Type<>(0L, new QName(NS, "Null"), "Null", Object.class, null);
  public static final Type<Integer> INTEGER = new Type<>(1L, new QName(NS, "Integer"), "Number (Integer)", Integer.class, null);
  public static final Type<Double> DOUBLE = new Type<>(2L, new QName(NS, "Decimal"), "Number (Decimal)", Double.class, null);
  public static final Type<String> STRING = new Type<>(3L, new QName(NS, "Text"), "Text", String.class, null);
  /** Storage 1 for true and 0 for false. */
  public static final Type<Integer> BOOLEAN = new Type<>(4L, new QName(NS, "Boolean"), "Boolean", Integer.class, null);
  public static final Type<LocalDate> DATE = new Type<>(5L, new QName(NS, "Date"), "Date", LocalDate.class, null);
  public static final Type<Instant> DATETIME = new Type<>(6L, new QName(NS, "Datetime"), "Date and Time", Instant.class, null);
  public static final Type<String> USERNAME = new Type<>(7L, new QName(NS, "User"), "User", String.class, null);
  public static final Type<ImmutableDictionary> MAP = new Type<>(8L, new QName(NS, "Map"), "Map", ImmutableDictionary.class, null);
  public static final Type<RecordTypeReference> RECORD_TYPE_REFERENCE =
      new Type<>(9L, new QName(NS, "RecordType"), "Record Type", RecordTypeReference.class, null);
  public static final Type<LiteralRecordFieldReference> RECORD_FIELD_REFERENCE =
      new Type<>(10L, new QName(NS, "RecordField"), "Record Field", LiteralRecordFieldReference.class, null);
  /** A list of values of any types. */
  public static final Type<Value[]> LIST = new Type<>(11L, new QName(NS, "Variant?list"), "List of Variant", Value[].class, null);
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP =
      new Type<>(12L, new QName(NS, "Map?list"), "List of Map", ImmutableDictionary[].class, MAP);
  public static final Type<Integer[]> LIST_OF_INTEGER =
      new Type<>(13L, new QName(NS, "Integer?list"), "List of Number (Integer)", Integer[].class, INTEGER);
  public static final Type<RecordTypeReference[]> LIST_OF_RECORD_TYPE_REFERENCE =
      new Type<>(14L, new QName(NS, "RecordType?list"), "List of Record Type", RecordTypeReference[].class, RECORD_TYPE_REFERENCE);
  /** The debug tool overrides data type; its storage is the dictionary of its fields. */
  static final Type<ImmutableDictionary> MULTI_RECORDS_CHAT_DEBUG_TOOL_OVERRIDES = new Type<>(100L,
      MultiRecordsChatDebugToolOverridesConstants.QNAME, "MultiRecordsChatDebugToolOverrides", ImmutableDictionary.class, null);

  private final Long id;
  private final QName qName;
  private final String displayName;
  private final Class<T> storageClass;
  private final Type<?> elementType;

  private Type(Long id, QName qName, String displayName, Class<T> storageClass, Type<?> elementType) {
    this.id = id;
    this.qName = qName;
    this.displayName = displayName;
    this.storageClass = storageClass;
    this.elementType = elementType;
    BY_QNAME.put(qName, this);
    BY_ID.put(id, this);
    ALL.add(this);
  }

  /** The type of the name, or null when there is none. */
  public static Type getType(QName qName) {
    return BY_QNAME.get(qName);
  }

  public static Type getType(Long typeId) {
    return BY_ID.get(typeId);
  }

  public static boolean isType(Type expected, Type actual) {
    return expected == actual;
  }

  public static Value<Integer> getBooleanValue(boolean value) {
    return value ? Value.TRUE : Value.FALSE;
  }

  /** The list type whose items have the given type; LIST when there is no such list type. */
  public static Type<?> listOf(Type<?> elementType) {
    // The platform has a list type for every type, such as a list of text. Here only Map, Integer
    // and Record Type have one, so any other item type, Text included, gives LIST, the list of any
    // type.
    return ALL.stream().filter(type -> type.elementType == elementType).findFirst().orElse(LIST);
  }

  public Long getTypeId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Value<T> valueOf(T storage) {
    return new Value<>(this, storage);
  }

  /**
   * The value's storage converted to this type; null for a null value. The context (an
   * AppianScriptContext or its session) gives the time zone that turns a date and time into a date.
   */
  public T castStorage(Value value, Object contextOrSession) {
    if (value == null || value.isNull()) {
      return null;
    }
    try {
      return storageClass.cast(convert(value, zoneOf(contextOrSession)));
    } catch (DateTimeParseException | ArithmeticException | NumberFormatException | ClassCastException e) {
      throw new AppianScriptException("Cannot cast " + value + " to type " + this, e);
    }
  }

  @Override
  public String toString() {
    return displayName;
  }

  boolean isList() {
    return this == LIST || elementType != null;
  }

  /** The items of a list storage as values. */
  Value<?>[] items(Object storage) {
    if (this == LIST) {
      return (Value<?>[]) storage;
    }
    Value<?>[] items = new Value<?>[Array.getLength(storage)];
    for (int i = 0; i < items.length; i++) {
      items[i] = elementType.wrap(Array.get(storage, i));
    }
    return items;
  }

  private Value<T> wrap(Object storage) {
    return new Value<>(this, storageClass.cast(storage));
  }

  private static ZoneId zoneOf(Object contextOrSession) {
    if (contextOrSession instanceof AppianScriptContext context) {
      return context.getTimeZone().toZoneId();
    }
    if (contextOrSession instanceof Session session) {
      return session.getTimeZone().toZoneId();
    }
    return contextOrSession instanceof ZoneId zone ? zone : ZoneId.systemDefault();
  }

  private Object convert(Value<?> value, ZoneId zone) {
    Type<?> from = value.getType();
    Object storage = value.getValue();
    if (from == this) {
      return storage;
    }
    if (isList()) {
      Value<?>[] items = from.isList() ? from.items(storage) : new Value<?>[] {value};
      if (this == LIST) {
        return items;
      }
      Object array = Array.newInstance(storageClass.getComponentType(), items.length);
      for (int i = 0; i < items.length; i++) {
        Array.set(array, i, elementType.castStorage(items[i], zone));
      }
      return array;
    }
    if (this == STRING || this == USERNAME) {
      return value.toString();
    }
    if (storage instanceof String text) {
      return text.isBlank() ? null : parse(text.trim(), zone);
    }
    if ((this == INTEGER || this == BOOLEAN) && storage instanceof Number number) {
      long rounded = Math.round(number.doubleValue());
      return this == BOOLEAN ? (rounded != 0 ? 1 : 0) : Math.toIntExact(rounded);
    }
    if (this == DOUBLE && storage instanceof Integer number) {
      return number.doubleValue();
    }
    if (this == DATE && storage instanceof Instant instant) {
      return LocalDate.ofInstant(instant, zone);
    }
    if (this == DATETIME && storage instanceof LocalDate date) {
      return date.atStartOfDay(ZoneOffset.UTC).toInstant();
    }
    if (this == MAP && storage instanceof ImmutableDictionary) {
      return storage;
    }
    throw new AppianScriptException("Cannot cast " + value + " of type " + from + " to type " + this);
  }

  /** Text to a number, Boolean, date or date and time; text without a zone is read as GMT. */
  private Object parse(String text, ZoneId zone) {
    if (this == INTEGER) {
      return new BigDecimal(text).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }
    if (this == DOUBLE) {
      return Double.parseDouble(text);
    }
    if (this == BOOLEAN && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
      return text.equalsIgnoreCase("true") ? 1 : 0;
    }
    if (this == DATE) {
      return text.length() > 10 && text.charAt(4) == '-' ? LocalDate.ofInstant(parseDatetime(text), zone) : parseDate(text);
    }
    if (this == DATETIME) {
      return parseDatetime(text);
    }
    throw new AppianScriptException("Cannot cast the text " + text + " to type " + this);
  }

  private static LocalDate parseDate(String text) {
    return text.contains("/") ? LocalDate.parse(text, US_DATE) : LocalDate.parse(text);
  }

  private static Instant parseDatetime(String text) {
    if (text.length() <= 10) {
      return parseDate(text).atStartOfDay(ZoneOffset.UTC).toInstant();
    }
    String iso = text.replace(' ', 'T');
    if (iso.endsWith("Z") || iso.matches(".*[+-]\\d\\d:?\\d\\d$")) {
      return OffsetDateTime.parse(iso.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant();
    }
    return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC);
  }
}
