// Stand-in for the platform type: the error codes the project raises and compares (see README.md).
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
  FEATURE_TOGGLED_OFF,
  GENERIC_RUNTIME_ERROR,
  RECORD_TYPE_INSUFFICIENT_PRIVILEGES,
  RECORD_TYPE_INVALID_SYNC,
  RECORD_TYPE_DATA_RETRIEVAL_UNEXPECTED_ERROR
}
