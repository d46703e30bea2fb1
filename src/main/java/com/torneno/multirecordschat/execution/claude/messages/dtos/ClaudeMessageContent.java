package com.torneno.multirecordschat.execution.claude.messages.dtos;

import java.util.Map;

/**
 * One text block of a Claude message. Gson reads the text of each response content block into it.
 */
public record ClaudeMessageContent(String text) {
    private static final String TEXT_TYPE = "text";

    /**
     * Written in the Messages API form, e.g. {"type": "text", "text": "Hello"}.
     */
    public Map<String, Object> toMap() {
        return Map.of(
                "type", TEXT_TYPE,
                "text", text
        );
    }
}
