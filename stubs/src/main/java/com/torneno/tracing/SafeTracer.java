// Stand-in for the platform type: traces work as spans that are logged with their duration and
// tags (see README.md).
package com.torneno.tracing;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeTracer {
  static final Logger LOG = LoggerFactory.getLogger(SafeTracer.class);

  /** The spans open on each thread, innermost first. */
  private final ThreadLocal<Deque<CloseableSpan>> openSpans = ThreadLocal.withInitial(ArrayDeque::new);

  /** Opens a span on this thread; it ends when closed. */
  public CloseableSpan createCloseableSpan(String name) {
    CloseableSpan span = new CloseableSpan(name, this);
    openSpans.get().push(span);
    return span;
  }

  /** Tags the innermost span open on this thread; with none open the tag is logged alone. */
  public void setTag(String key, Object value) {
    CloseableSpan span = openSpans.get().peek();
    if (span == null) {
      LOG.debug("trace tag {}={} (no open span)", key, value);
    } else {
      span.tag(key, value);
    }
  }

  void ended(CloseableSpan span) {
    openSpans.get().remove(span);
  }
}
