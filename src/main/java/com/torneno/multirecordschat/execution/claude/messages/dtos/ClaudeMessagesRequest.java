/*
 * Holds the body fields of one Messages call and renders them two ways: toMap for sending and
 * toString for debug logs.
 */
package com.torneno.multirecordschat.execution.claude.messages.dtos;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Body parameters of an invocation to the Claude Messages API.
 */
public record ClaudeMessagesRequest(
        String anthropicVersion,
        int maxTokens,
        List<ClaudeMessage> messages,
        String[] stopSequences,
        float temperature,
        String system
) {
    /**
     * Map.of rejects null values, so system and stopSequences must be non-null here; the keys use
     * snake_case names.
     */
    public Map<String, Object> toMap() {
        return Map.of(
                "anthropic_version", anthropicVersion,
                "max_tokens", maxTokens,
                "messages", messages.stream().map(ClaudeMessage::toMap).toList(),
                "temperature", temperature,
                "stop_sequences", stopSequences,
                "system", system
        );
    }

    /**
     * Arrays.toString is needed because an array's own toString prints only its type and hash, not
     * its entries; messages are shown in their map form.
     */
    @Override
    public String toString() {
        return "ClaudeMessagesRequest[\n" +
                "anthropic_version=" + anthropicVersion +
                ", \nmax_tokens=" + maxTokens +
                ", \ntemperature=" + temperature +
                ", \nstop_sequences=" + Arrays.toString(stopSequences) +
                ", \nmessages=" + messages.stream().map(ClaudeMessage::toMap).toList() +
                ", \nsystem=" + system +
                "/]";
    }
}
