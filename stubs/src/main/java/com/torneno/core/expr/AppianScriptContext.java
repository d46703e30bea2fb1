// Stand-in for the platform type: the context an expression is evaluated in (see README.md).
package com.torneno.core.expr;

import java.util.TimeZone;

public class AppianScriptContext {
  private final Session session;

  /** A context for a user in the JVM's default time zone. */
  public AppianScriptContext() {
    this.session = new Session(TimeZone.getDefault());
  }

  public Session getSession() {
    return session;
  }

  public TimeZone getTimeZone() {
    return session.getTimeZone();
  }
}
