// Stand-in for the platform type: a checked content error (see README.md).
package com.torneno.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {
  public InvalidContentException(String message) {
    super(message);
  }
}
