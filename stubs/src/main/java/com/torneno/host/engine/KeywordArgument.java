// Stand-in engine internal: a keyword argument of a call, name: value; its value is its only child.
package com.torneno.host.engine;

import com.torneno.core.expr.tree.Tree;

import java.util.List;

final class KeywordArgument extends Tree {
  private final String keyword;

  KeywordArgument(String keyword, Tree value) {
    super(null, List.of(value));
    this.keyword = keyword;
  }

  String getKeyword() {
    return keyword;
  }
}
