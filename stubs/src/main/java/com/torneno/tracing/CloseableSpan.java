// Stand-in for the platform type: one traced span, logged with its duration and tags when closed
// (see README.md).
package com.torneno.tracing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CloseableSpan implements AutoCloseable {
  private final String name;
  private final SafeTracer tracer;
  private final long startNanos = System.nanoTime();
  private final Map<String, Object> tags = new LinkedHashMap<>();
  private boolean closed;

  CloseableSpan(String name, SafeTracer tracer) {
    this.name = name;
    this.tracer = tracer;
  }

  void tag(String key, Object value) {
    tags.put(key, value);
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    tracer.ended(this);
    SafeTracer.LOG.debug("span {} took {} ms, tags {}", name,
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos), tags);
  }
}
