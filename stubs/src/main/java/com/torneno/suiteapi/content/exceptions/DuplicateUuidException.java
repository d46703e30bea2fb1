// Stand-in for the platform type: a checked content error (see README.md).
package com.torneno.suiteapi.content.exceptions;

public class DuplicateUuidException extends Exception {
  public DuplicateUuidException(String message) {
    super(message);
  }
}
