/*
 * Immutable result of one model call, built only through four factories, each for one outcome:
 * parsed sub-messages, a post-processing error, a non-200 HTTP status, or the output token limit.
 * isSuccess needs status 200, an empty error message and the token flag unset, so each non-success
 * factory sets exactly one of these and stores an empty message list.
 */
package com.torneno.multirecordschat.execution;

import com.torneno.core.expr.portable.string.Strings;

import java.util.Collections;
import java.util.List;

public final class LLMResponse {
    private final String rawResponse;
    private final List<LLMSubMessage> messages;
    private final String postProcessingErrorMessage;
    private final int httpStatusCode;
    private final boolean maxTokensReached;
    private static final int STATUS_CODE_OK = 200;

    private LLMResponse(String rawResponse,
                        List<LLMSubMessage> messages,
                        String postProcessingErrorMessage,
                        int httpStatusCode,
                        boolean maxTokensReached ) {
        this.rawResponse = rawResponse;
        // The list is wrapped, not copied, so later changes to the caller's list still show
        // through; a null list throws here.
        this.messages = Collections.unmodifiableList(messages);
        this.postProcessingErrorMessage = postProcessingErrorMessage;
        this.httpStatusCode = httpStatusCode;
        this.maxTokensReached = maxTokensReached;
    }

    public static LLMResponse success(String rawResponse, List<LLMSubMessage> messages) {
        // An empty error message is how "no post-processing error" is represented, since
        // postProcessingFailed and isSuccess test for null or empty.
        return new LLMResponse(rawResponse, messages, "", STATUS_CODE_OK, false);
    }

    public static LLMResponse withPostProcessingError(String rawResponse, String postProcessingErrorMessage) {
        return new LLMResponse(rawResponse, Collections.emptyList(), postProcessingErrorMessage, STATUS_CODE_OK, false);
    }

    public static LLMResponse withHttpErrorCode(String rawResponse, int httpStatusCode) {
        return new LLMResponse(rawResponse, Collections.emptyList(), "", httpStatusCode, false);
    }

    public static LLMResponse withMaxTokensReached(String rawResponse) {
        return new LLMResponse(rawResponse, Collections.emptyList(), "", STATUS_CODE_OK, true);
    }

    public boolean isSuccess() {
        // Worked case: withHttpErrorCode(raw, 200) has status 200, an empty error and no token
        // flag, so it reports success even though it holds no messages.
        return httpStatusCode == STATUS_CODE_OK && Strings.isNullOrEmpty(postProcessingErrorMessage) && !maxTokensReached;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public List<LLMSubMessage> getMessages() {
        return messages;
    }

    public String getPostProcessingErrorMessage() {
        return postProcessingErrorMessage;
    }

    public boolean postProcessingFailed() {
        return !Strings.isNullOrEmpty(postProcessingErrorMessage);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public boolean httpRequestFailed() {
        // Any code other than 200, including other 2xx codes such as 204, counts as a failed
        // request.
        return httpStatusCode != STATUS_CODE_OK;
    }

    public LLMSubMessage getLastMessage() {
        // Throws IndexOutOfBoundsException when the list is empty, which is the case for every
        // response built by the three non-success factories.
        return messages.get(messages.size() - 1);
    }

    public boolean isMaxTokensReached() {
        return maxTokensReached;
    }

}
