// Stand-in for the platform type: a checked content error (see README.md).
package com.torneno.suiteapi.content.exceptions;

public class InsufficientNameUniquenessException extends Exception {
  public InsufficientNameUniquenessException(String message) {
    super(message);
  }
}
