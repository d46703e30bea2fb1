// Stand-in for the platform type: the session of the user an evaluation runs for (see README.md).
package com.torneno.core.expr;

import java.util.TimeZone;

public final class Session {
  private final TimeZone timeZone;

  public Session(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  /** The user's time zone. */
  public TimeZone getTimeZone() {
    return timeZone;
  }
}
