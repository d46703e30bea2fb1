/*
 * Registers one MultiRecordsChatConfiguration bean, created with its no-argument constructor, in
 * the Spring context.
 */
package com.torneno.multirecordschat;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MultiRecordsChatConfigurationSpringConfig {

    @Bean
    public MultiRecordsChatConfiguration multiRecordsChatConfiguration() {
        return new MultiRecordsChatConfiguration();
    }
}
