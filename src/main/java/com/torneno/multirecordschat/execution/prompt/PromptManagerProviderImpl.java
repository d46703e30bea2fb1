/*
 * Hands out the react and schema-reduction prompt managers it receives at construction, each under
 * two views: as a PromptManager and as a BedrockRegionProvider.
 */
package com.torneno.multirecordschat.execution.prompt;

import com.torneno.multirecordschat.execution.prompt.react.ReactPromptManager;
import com.torneno.multirecordschat.execution.prompt.schemareduction.SchemaReductionPromptManager;

public class PromptManagerProviderImpl implements PromptManagerProvider {

    private final ReactPromptManager reactPromptManager;
    private final SchemaReductionPromptManager schemaReductionPromptManager;

    public PromptManagerProviderImpl(ReactPromptManager reactPromptManager,
                                     SchemaReductionPromptManager schemaReductionPromptManager) {
        this.reactPromptManager = reactPromptManager;
        this.schemaReductionPromptManager = schemaReductionPromptManager;
    }

    public PromptManager getReactPromptManager() {
        return reactPromptManager;
    }

    /**
     * Returns the same object as getReactPromptManager, so ReactPromptManager must implement
     * BedrockRegionProvider as well; the schema-reduction pair below follows the same pattern.
     */
    public BedrockRegionProvider getReactBedrockRegionProvider() {
        return reactPromptManager;
    }

    public PromptManager getSchemaReductionPromptManager() {
        return schemaReductionPromptManager;
    }

    public BedrockRegionProvider getSchemaReductionBedrockRegionProvider() {
        return schemaReductionPromptManager;
    }
}
