// Stand-in for the platform type: the language model proxy's answer, its HTTP status and body
// (see README.md).
package com.torneno.generativeai.models;

import com.google.gson.Gson;

public class ResponseWrapper {
  private static final Gson GSON = new Gson();

  private final int statusCode;
  private final String responseEntity;

  public ResponseWrapper(int statusCode, String responseEntity) {
    this.statusCode = statusCode;
    this.responseEntity = responseEntity;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /** Whether the status is other than 2xx. */
  public boolean hasError() {
    return statusCode < 200 || statusCode > 299;
  }

  /** The body text. */
  public String getResponseEntity() {
    return responseEntity;
  }

  /** The body parsed with Gson. */
  public <T> T getSuccessResponse(Class<T> type) {
    return GSON.fromJson(responseEntity, type);
  }
}
