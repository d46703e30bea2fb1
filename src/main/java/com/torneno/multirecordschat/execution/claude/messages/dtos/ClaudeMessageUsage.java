package com.torneno.multirecordschat.execution.claude.messages.dtos;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata around the usage of the Messages API.
 */
public record ClaudeMessageUsage(
        @SerializedName("input_tokens") Double numInputTokens,
        @SerializedName("output_tokens") Double numOutputTokens
) {
}
