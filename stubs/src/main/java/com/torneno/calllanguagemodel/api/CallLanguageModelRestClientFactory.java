// Stand-in for the platform type: gives clients of the language model proxy (see README.md).
package com.torneno.calllanguagemodel.api;

public class CallLanguageModelRestClientFactory {

  /** A client that names itself by the given URN in every call. */
  public CallLanguageModelRestClient getCallLanguageModelRestClient(String clientUrn) {
    return new CallLanguageModelRestClient(clientUrn);
  }
}
