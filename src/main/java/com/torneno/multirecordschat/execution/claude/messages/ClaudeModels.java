/*
 * Maps each short model name to its full Bedrock model id; PromptManager.getClaudeModelId matches
 * these constant names ignoring case and swaps in getModelId.
 */
package com.torneno.multirecordschat.execution.claude.messages;

public enum ClaudeModels {
    SONNET_3_5("anthropic.claude-3-5-sonnet-20240620-v1:0"),
    SONNET_3("anthropic.claude-3-sonnet-20240229-v1:0"),
    HAIKU("anthropic.claude-3-haiku-20240307-v1:0"),
    OPUS("anthropic.claude-3-opus-20240229-v1:0");

    private final String modelId;

    ClaudeModels(String modelId) {
        this.modelId = modelId;
    }

    public String getModelId() {
        return modelId;
    }
}
