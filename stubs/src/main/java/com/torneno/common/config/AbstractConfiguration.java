// Stand-in for the platform type: configuration values, read from the system properties
// <prefix>.<key> (see README.md).
package com.torneno.common.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractConfiguration {
  private final String prefix;
  private final boolean reloadable;
  /** Values read once, for a configuration that is not reloadable. */
  private final Map<String, Optional<String>> readOnce = new ConcurrentHashMap<>();

  /** A reloadable configuration reads each value anew on every call; another reads it once. */
  protected AbstractConfiguration(String prefix, boolean reloadable) {
    this.prefix = prefix;
    this.reloadable = reloadable;
  }

  /** The value; the default when unset or blank. A value that is no integer fails. */
  protected int getInt(String key, int defaultValue) {
    return value(key).filter(value -> !value.isBlank()).map(value -> Integer.parseInt(value.trim())).orElse(defaultValue);
  }

  protected String getString(String key, String defaultValue) {
    return value(key).orElse(defaultValue);
  }

  /** The comma separated items, trimmed, empty ones left out; an empty list when unset. */
  protected List<String> getList(String key) {
    return value(key).stream()
        .flatMap(value -> Arrays.stream(value.split(",")))
        .map(String::trim)
        .filter(item -> !item.isEmpty())
        .toList();
  }

  private Optional<String> value(String key) {
    String property = prefix + "." + key;
    if (reloadable) {
      return Optional.ofNullable(System.getProperty(property));
    }
    return readOnce.computeIfAbsent(property, p -> Optional.ofNullable(System.getProperty(p)));
  }
}
