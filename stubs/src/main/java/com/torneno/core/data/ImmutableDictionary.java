// Stand-in for the platform type: an ordered, unchangeable map of keys to values (see README.md).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class ImmutableDictionary {
  private final Map<String, Value> entries;

  public ImmutableDictionary(String[] keys, Value[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("Got " + keys.length + " keys but " + values.length + " values");
    }
    Map<String, Value> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    this.entries = Collections.unmodifiableMap(map);
  }

  /** Pairs of key and value, in order: of(k1, v1, k2, v2, ...). */
  public static ImmutableDictionary of(String key, Value value, Object... moreKeysAndValues) {
    if (moreKeysAndValues.length % 2 != 0) {
      throw new IllegalArgumentException("Keys and values must come in pairs");
    }
    String[] keys = new String[1 + moreKeysAndValues.length / 2];
    Value[] values = new Value[keys.length];
    keys[0] = key;
    values[0] = value;
    for (int i = 1; i < keys.length; i++) {
      keys[i] = (String) moreKeysAndValues[2 * i - 2];
      values[i] = (Value) moreKeysAndValues[2 * i - 1];
    }
    return new ImmutableDictionary(keys, values);
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> map) {
    return new ImmutableDictionary(map.keySet().toArray(new String[0]), map.values().toArray(new Value[0]));
  }

  /** The value at the key, or null when the key is absent. */
  public Value get(String key) {
    return entries.get(key);
  }

  public boolean containsKey(String key) {
    return entries.containsKey(key);
  }

  /** The storage of the value at the key, or null. */
  public Object getAtKey(String key) {
    Value value = entries.get(key);
    return value == null ? null : value.getValue();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ImmutableDictionary other && entries.equals(other.entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  /** Readable text such as {name: Ann, total: 12.5}. */
  @Override
  public String toString() {
    return entries.entrySet().stream()
        .map(e -> e.getKey() + ": " + (e.getValue() == null ? "" : e.getValue()))
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
