// Stand-in for the platform type: the client of the language model proxy, which POSTs to the
// address in the system property llm.url (see README.md).
package com.torneno.calllanguagemodel.api;

import com.google.gson.Gson;
import com.torneno.generativeai.models.ResponseWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class CallLanguageModelRestClient {
  private static final String URL_PROPERTY = "llm.url";
  private static final int UNAVAILABLE = 503;
  private static final Gson GSON = new Gson();

  private final String clientUrn;

  public CallLanguageModelRestClient(String clientUrn) {
    this.clientUrn = clientUrn;
  }

  /**
   * POSTs the body as JSON; the model id, feature, region and this client's URN go along as
   * headers. Without an address, or without an answer, the status is 503 and the body the reason.
   */
  public ResponseWrapper callLanguageModelProxy(String modelId, Map<String, Object> body, String feature, String region) {
    String url = System.getProperty(URL_PROPERTY);
    if (url == null || url.isBlank()) {
      return new ResponseWrapper(UNAVAILABLE, "No language model proxy address: system property " + URL_PROPERTY + " is not set");
    }
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(url))
          .timeout(Duration.ofMinutes(2))
          .header("Content-Type", "application/json")
          .header("X-Model-Id", modelId)
          .header("X-Feature", feature)
          .header("X-Region", region)
          .header("X-Client-Urn", clientUrn)
          .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
          .build();
      // A client per call, so no call is sent on a pooled connection that the server has closed.
      HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      return new ResponseWrapper(response.statusCode(), response.body());
    } catch (IOException | IllegalArgumentException e) {
      return new ResponseWrapper(UNAVAILABLE, "No answer from the language model proxy at " + url + ": " + e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new ResponseWrapper(UNAVAILABLE, "Interrupted while waiting for the language model proxy at " + url);
    }
  }
}
