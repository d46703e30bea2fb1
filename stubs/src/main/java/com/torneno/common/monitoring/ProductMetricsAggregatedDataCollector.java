// Stand-in for the platform type: counts product metric events per key (see README.md).
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProductMetricsAggregatedDataCollector {
  private static final Logger LOG = LoggerFactory.getLogger(ProductMetricsAggregatedDataCollector.class);
  private static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {}

  /** Counts one event of the key and logs the key's new count. */
  public static void recordData(String key) {
    LongAdder count = COUNTS.computeIfAbsent(key, k -> new LongAdder());
    count.increment();
    LOG.debug("product metric {} = {}", key, count.sum());
  }
}
