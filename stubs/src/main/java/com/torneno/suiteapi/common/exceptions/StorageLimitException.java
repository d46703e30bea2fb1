// Stand-in for the platform type: a checked content or storage error (see README.md).
package com.torneno.suiteapi.common.exceptions;

public class StorageLimitException extends Exception {
  public StorageLimitException(String message) {
    super(message);
  }
}
