// Stand-in for the platform type: an unchecked exception carrying an ErrorCode (see README.md).
package com.torneno.suiteapi.common.exceptions;

public class AppianRuntimeException extends RuntimeException {
  public AppianRuntimeException(ErrorCode errorCode) {
    super(errorCode.toString());
  }

  public AppianRuntimeException(ErrorCode errorCode, String message) {
    super(errorCode + ": " + message);
  }
}
