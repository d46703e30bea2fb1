/*
 * Registers the prompt beans with Spring: three XML response parsers, the react, explanation and
 * schema-reduction prompt managers built on them, and the model ID supplier that two of those
 * managers share. Spring matches each bean method parameter by type, so every manager receives the
 * single parser bean of its own kind. MultiRecordsChatConfiguration must be available as a bean in
 * the context, since it is injected into the react manager, the schema-reduction manager and the
 * model ID supplier.
 */
package com.torneno.multirecordschat.execution.prompt;

import com.appian.copilot.consumer.capability.ModelCapabilitySupport;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.MultiRecordsChatConfigurationSpringConfig;
import com.torneno.multirecordschat.execution.prompt.explanation.ExplanationPromptManager;
import com.torneno.multirecordschat.execution.prompt.explanation.ExplanationPromptResponseParser;
import com.torneno.multirecordschat.execution.prompt.react.ReactPromptManager;
import com.torneno.multirecordschat.execution.prompt.react.ReactPromptResponseParser;
import com.torneno.multirecordschat.execution.prompt.schemareduction.SchemaReductionPromptManager;
import com.torneno.multirecordschat.execution.prompt.schemareduction.SchemaReductionPromptResponseParser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.xml.sax.SAXException;

@Configuration
@Import({MultiRecordsChatConfigurationSpringConfig.class})
public class MultiRecordsChatPromptSpringConfig {

    // Parser constructors load their XSD schema and throw SAXException if it cannot be read, so a
    // failure in any of the three parser beans stops the application context from starting.
    @Bean
    public ReactPromptResponseParser reactPromptResponseParser() throws SAXException {
        return new ReactPromptResponseParser();
    }

    @Bean
    public ExplanationPromptResponseParser explanationPromptResponseParser() throws SAXException {
        return new ExplanationPromptResponseParser();
    }

    @Bean
    public ReactPromptManager reactPromptManager(
        ReactPromptResponseParser reactPromptResponseParser,
        MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        return new ReactPromptManager(reactPromptResponseParser, multiRecordsChatConfiguration);
    }

    // Unlike the react manager, this one takes the shared model ID supplier instead of the
    // configuration and picks its model through it.
    @Bean
    public ExplanationPromptManager explanationPromptManager(
        ExplanationPromptResponseParser promptResponseParser,
        PromptModelIdSupplier promptModelIdSupplier) {
        return new ExplanationPromptManager(promptResponseParser, promptModelIdSupplier);
    }

    @Bean
    public SchemaReductionPromptResponseParser schemaReductionPromptResponseParser() throws SAXException {
        return new SchemaReductionPromptResponseParser();
    }

    @Bean
    public SchemaReductionPromptManager schemaReductionPromptManager(
        SchemaReductionPromptResponseParser promptResponseParser,
        PromptModelIdSupplier promptModelIdSupplier,
        MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        return new SchemaReductionPromptManager(promptResponseParser, promptModelIdSupplier,
            multiRecordsChatConfiguration);
    }

    // One supplier instance is shared by the explanation and schema-reduction managers; it reads
    // the Bedrock region from the configuration on every lookup, not once at construction.
    @Bean
    public PromptModelIdSupplier promptModelIdSupplier(
        ModelCapabilitySupport modelCapabilitySupport,
        MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
        return new PromptModelIdSupplier(modelCapabilitySupport, multiRecordsChatConfiguration);
    }
}
