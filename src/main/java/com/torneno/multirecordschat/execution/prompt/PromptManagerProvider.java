/*
 * Hands out a prompt manager and a Bedrock region provider for each of the two stages, ReAct and
 * schema reduction, so each can be configured separately.
 */
package com.torneno.multirecordschat.execution.prompt;

public interface PromptManagerProvider {
    PromptManager getReactPromptManager();

    BedrockRegionProvider getReactBedrockRegionProvider();

    PromptManager getSchemaReductionPromptManager();

    BedrockRegionProvider getSchemaReductionBedrockRegionProvider();
}
