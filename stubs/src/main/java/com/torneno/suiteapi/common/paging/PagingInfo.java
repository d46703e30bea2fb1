// Stand-in for the platform type: a page of a result list (see README.md).
package com.torneno.suiteapi.common.paging;

public class PagingInfo {
  private final int startIndex;
  private final int batchSize;

  /** startIndex counts from 0; batchSize is the most items a page holds. */
  public PagingInfo(int startIndex, int batchSize) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }
}
