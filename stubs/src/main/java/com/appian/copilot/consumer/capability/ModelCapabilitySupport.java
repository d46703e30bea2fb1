// Stand-in for the platform type: tells whether a model serves a region with the needed
// capabilities (see README.md).
package com.appian.copilot.consumer.capability;

import software.amazon.awssdk.regions.Region;

public class ModelCapabilitySupport {

  /**
   * Whether the model is offered in the region, takes the needed context window and, when a gated
   * model is asked for, is gated.
   */
  public boolean isSupported(BedrockModelType model, Region region, ModelCapabilities capabilities) {
    return model.regions.contains(region.id())
        && model.contextWindow >= capabilities.maxInputContextWindow
        && (!capabilities.gated || model.gated);
  }
}
