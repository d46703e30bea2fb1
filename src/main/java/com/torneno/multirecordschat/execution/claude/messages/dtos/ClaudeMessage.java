/*
 * Pairs a role with its content blocks and converts both into the map form nested under messages
 * in a request body.
 */
package com.torneno.multirecordschat.execution.claude.messages.dtos;

import java.util.List;
import java.util.Map;

/**
 * A single Claude Message object.
 */
public record ClaudeMessage(ClaudeRole role, List<ClaudeMessageContent> content) {
    public Map<String, Object> toMap() {
        return Map.of(
                "role", role.getRoleName(),
                "content", content.stream().map(ClaudeMessageContent::toMap).toList()
        );
    }
}
