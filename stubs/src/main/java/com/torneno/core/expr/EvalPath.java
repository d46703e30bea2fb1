// Stand-in for the platform type: where in an evaluation a function is called (see README.md).
package com.torneno.core.expr;

public final class EvalPath {
  private final Id calledId;

  public EvalPath(Id calledId) {
    this.calledId = calledId;
  }

  @Override
  public String toString() {
    return calledId.toStringWithOriginalDomain();
  }
}
