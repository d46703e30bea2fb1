/*
 * Supplies the AWS region in which Bedrock models are called.
 */
package com.torneno.multirecordschat.execution.prompt;

import software.amazon.awssdk.regions.Region;

public interface BedrockRegionProvider {
    Region getBedrockRegion();
}
