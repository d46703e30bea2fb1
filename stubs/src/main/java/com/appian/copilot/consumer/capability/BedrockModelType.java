// Stand-in for the platform type: the Bedrock models the host offers, with the AWS regions each is
// offered in and its context window (see README.md).
package com.appian.copilot.consumer.capability;

import java.util.Set;

public enum BedrockModelType {
  CLAUDE_THREE_FIVE_SONNET("anthropic.claude-3-5-sonnet-20240620-v1:0", 200000, true,
      Set.of("us-east-1", "us-west-2", "eu-central-1", "ap-northeast-1", "ap-southeast-1")),
  CLAUDE_THREE_SONNET("anthropic.claude-3-sonnet-20240229-v1:0", 200000, true,
      Set.of("us-east-1", "us-west-2", "eu-central-1", "eu-west-3", "ap-south-1", "ap-southeast-2",
          "ca-central-1", "sa-east-1")),
  CLAUDE_THREE_HAIKU("anthropic.claude-3-haiku-20240307-v1:0", 200000, true,
      Set.of("us-east-1", "us-west-2", "eu-central-1", "eu-west-3", "ap-south-1", "ap-northeast-1",
          "ap-southeast-1", "ap-southeast-2", "ca-central-1", "sa-east-1"));

  private final String modelId;
  /** Input tokens the model takes at most. */
  final int contextWindow;
  /** Whether access to the model must be granted first. */
  final boolean gated;
  /** The ids of the AWS regions the model is offered in. */
  final Set<String> regions;

  BedrockModelType(String modelId, int contextWindow, boolean gated, Set<String> regions) {
    this.modelId = modelId;
    this.contextWindow = contextWindow;
    this.gated = gated;
    this.regions = regions;
  }

  public String getModelId() {
    return modelId;
  }
}
