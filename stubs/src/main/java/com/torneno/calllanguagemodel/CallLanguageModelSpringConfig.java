// Stand-in for the platform type: the Spring configuration of the language model proxy client
// (see README.md).
package com.torneno.calllanguagemodel;

import com.torneno.calllanguagemodel.api.CallLanguageModelRestClientFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CallLanguageModelSpringConfig {

  @Bean
  public CallLanguageModelRestClientFactory callLanguageModelRestClientFactory() {
    return new CallLanguageModelRestClientFactory();
  }
}
