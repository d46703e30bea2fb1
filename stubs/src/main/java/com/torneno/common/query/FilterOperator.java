// Stand-in for the platform type: query filter operators by their symbols (see README.md).
package com.torneno.common.query;

public enum FilterOperator {
  EQUALS("="),
  INCLUDES("includes");

  private final String symbol;

  FilterOperator(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }
}
