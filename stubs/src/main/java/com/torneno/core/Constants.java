// Stand-in for the platform type: the platform constants the project reads (see README.md).
package com.torneno.core;

public final class Constants {
  /** Asks a download for the current version of a document. */
  public static final Integer VERSION_CURRENT = -1;
  /** Storage of a Boolean true and false value. */
  public static final int BOOLEAN_TRUE = 1;
  public static final int BOOLEAN_FALSE = 0;

  private Constants() {}
}
