/*
 * Checked exception saying the given preferred Bedrock model types are not supported in an AWS
 * region; the message embeds the list's toString and the region name.
 */
package com.torneno.multirecordschat.execution.exceptions;

import com.appian.copilot.consumer.capability.BedrockModelType;

import java.util.List;

public class UnavailableModelException extends Exception {

    public UnavailableModelException(List<BedrockModelType> preferredModels, String bedrockRegion) {
        super("The provided Bedrock Models {" + preferredModels.toString() + "} are not supported on the requested AWS Region {" + bedrockRegion + "}");
    }

}
