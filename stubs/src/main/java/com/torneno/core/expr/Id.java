// Stand-in for the platform type: the name of a function, rule, variable or object in a domain;
// names compare ignoring case (see README.md).
package com.torneno.core.expr;

import java.util.Locale;
import java.util.Objects;

public final class Id {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = Objects.requireNonNull(domain);
    this.name = Objects.requireNonNull(name);
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  /** The name as written in an expression: domain!name, single-quoted when it is no plain word. */
  public String toStringWithOriginalDomain() {
    String text = domain.getPrefix() == null ? name : domain.getPrefix() + "!" + name;
    return name.matches("[A-Za-z0-9_!]+") ? text : "'" + text + "'";
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id other && domain == other.domain && name.equalsIgnoreCase(other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name.toLowerCase(Locale.ROOT));
  }

  @Override
  public String toString() {
    return toStringWithOriginalDomain();
  }
}
