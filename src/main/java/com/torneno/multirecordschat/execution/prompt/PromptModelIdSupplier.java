package com.torneno.multirecordschat.execution.prompt;

import com.appian.copilot.consumer.capability.BedrockModelType;
import com.appian.copilot.consumer.capability.ModelCapabilities;
import com.appian.copilot.consumer.capability.ModelCapabilitySupport;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.exceptions.UnavailableModelException;

import java.util.List;
import java.util.Optional;

import software.amazon.awssdk.regions.Region;

/**
 * Supplies the model ID to use in the prompt for production.
 */
public class PromptModelIdSupplier {

    /**
     * Context window value every candidate model must support; it is passed to the capability
     * check as is.
     */
    private static final int MAX_INPUT_CONTEXT_WINDOW = 28000;
    private final ModelCapabilitySupport modelCapabilitySupport;
    private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;

    public PromptModelIdSupplier(ModelCapabilitySupport modelCapabilitySupport,
                                 MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        this.modelCapabilitySupport = modelCapabilitySupport;
        this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
    }

    /**
     * Given a prioritized list of model types, returns the ID of the first one that is supported in the configured
     * Bedrock region with the required capabilities. If no model is supported, throws
     * {@link UnavailableModelException}.
     */
    public String getSupportedModelId(List<BedrockModelType> prioritizedModels) throws UnavailableModelException {
        String bedrockRegion = multiRecordsChatConfiguration.getBedrockRegion();
        Region awsRegion = Region.of(bedrockRegion);
        // Required capabilities: this context window and a gated model. A model that fails either
        // is skipped.
        ModelCapabilities requiredCapabilities = ModelCapabilities.builder()
                .maxInputContextWindow(MAX_INPUT_CONTEXT_WINDOW)
                .isGated(true)
                .build();
        // List order is the priority order. The first model supported in the region wins, and
        // later entries are never checked.
        Optional<String> preferredModelId = prioritizedModels.stream()
                .filter(bedrockModelType -> modelCapabilitySupport.isSupported(bedrockModelType, awsRegion, requiredCapabilities)
                )
                .map(BedrockModelType::getModelId)
                .findFirst();

        // Also reached for an empty list; the exception names every model that was tried and the
        // region.
        if (preferredModelId.isEmpty()) {
            throw new UnavailableModelException(prioritizedModels, bedrockRegion);
        }

        return preferredModelId.get();
    }
}
