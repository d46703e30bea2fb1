// Stand-in for the platform type: the Spring configuration of tracing (see README.md).
package com.torneno.tracing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TracingSpringConfig {

  @Bean
  public SafeTracer safeTracer() {
    return new SafeTracer();
  }
}
