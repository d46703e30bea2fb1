// Stand-in for the platform type: runs work with administrator rights (see README.md).
package com.torneno.security.auth;

import java.util.function.Supplier;

public class SecurityEscalator {

  /** The stand-in host has one user who holds every right, so the work runs as it is. */
  public <T> T runAsAdmin(Supplier<T> work) {
    return work.get();
  }
}
