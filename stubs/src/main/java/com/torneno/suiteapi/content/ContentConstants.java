// Stand-in for the platform type: content constants (see README.md).
package com.torneno.suiteapi.content;

public final class ContentConstants {
  /** Uniqueness of an upload: none, the name may repeat in its folder. */
  public static final int UNIQUE_NONE = 0;

  private ContentConstants() {}
}
