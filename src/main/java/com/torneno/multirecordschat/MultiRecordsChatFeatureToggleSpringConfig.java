/*
 * Declares four feature toggle definitions as Spring beans, each with a fixed key and a default of
 * false, so every feature stays off until its toggle is switched on.
 */
package com.torneno.multirecordschat;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MultiRecordsChatFeatureToggleSpringConfig {

    /**
     * Public so the evaluator toggle's key can be referenced outside this class; the bean below
     * registers it under this same string.
     */
    public static final String EVALUATION_FT = "ae.intelligent-record-assistant.multi-records-chat.evaluator";

    @Bean
    public FeatureToggleDefinition showInternalMessages() {
        return new FeatureToggleDefinition("ae.intelligent-record-assistant.multi-records-chat.show-all-messages", false);
    }

    @Bean
    public FeatureToggleDefinition showPromptOverride() {
        return new FeatureToggleDefinition("ae.intelligent-record-assistant.multi-records-chat.show-debug-tools", false);
    }

    @Bean
    public FeatureToggleDefinition multiRecordsChatEvaluatorFeatureToggle() {
        return new FeatureToggleDefinition(EVALUATION_FT, false);
    }
    
    @Bean
    public FeatureToggleDefinition dataFabricChatField() {
        return new FeatureToggleDefinition("ae.remote-frameworks-stability.data-fabric-chat-field.enabled", false);
    }
}
