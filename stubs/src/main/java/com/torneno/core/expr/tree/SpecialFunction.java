// Stand-in for the platform type: true, false or null (see README.md).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

import java.util.List;
import java.util.Locale;

public final class SpecialFunction extends Tree {
  private final String name;

  public SpecialFunction(String name) {
    super(new Id(Domain.FN, name.toLowerCase(Locale.ROOT)), List.of());
    this.name = name.toLowerCase(Locale.ROOT);
  }

  public String getName() {
    return name;
  }
}
