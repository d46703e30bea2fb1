/*
 * Holds a parsed Messages reply; stop_reason drives the two checks below, and stop_sequence
 * carries the matched sequence when the reply stopped on one.
 */
package com.torneno.multirecordschat.execution.claude.messages.dtos;

import java.util.List;

/**
 * Expected output of an invocation to the Claude Messages API.
 */
public record ClaudeMessagesResponse(
        List<ClaudeMessageContent> content,
        ClaudeMessageUsage usage,
        String stop_reason,
        String stop_sequence
) {
    private static final String MAX_TOKENS_STOP_REASON = "max_tokens";
    private static final String STOP_SEQUENCE_STOP_REASON = "stop_sequence";

    /**
     * Calling equals on the constant means a null stop_reason yields false instead of throwing.
     */
    public boolean hitMaxTokens() {
        return MAX_TOKENS_STOP_REASON.equals(stop_reason);
    }

    public boolean hitStopSequence() {
        return STOP_SEQUENCE_STOP_REASON.equals(stop_reason);
    }
}
