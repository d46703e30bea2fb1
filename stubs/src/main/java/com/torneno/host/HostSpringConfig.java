// Stand-in for the platform's own Spring beans: the host services the project's configurations
// inject (see README.md).
package com.torneno.host;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.capability.ModelCapabilitySupport;
import com.torneno.content.api.ContentApi;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.enduserreporting.records.SelfServiceAnalyticsRecordLookup;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.security.auth.SecurityEscalator;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostSpringConfig {

  @Bean
  public ContentApi contentApi() {
    return new ContentApi();
  }

  @Bean
  public SecurityEscalator securityEscalator() {
    return new SecurityEscalator();
  }

  @Bean
  public RuleRepository ruleRepository() {
    return new RuleRepository();
  }

  @Bean
  public AiAuditor aiAuditor() {
    return new AiAuditor();
  }

  /** Knows the toggles the project's configurations define. */
  @Bean
  public FeatureToggleClient featureToggleClient(List<FeatureToggleDefinition> featureToggleDefinitions) {
    return new FeatureToggleClient(featureToggleDefinitions);
  }

  @Bean
  public ModelCapabilitySupport modelCapabilitySupport() {
    return new ModelCapabilitySupport();
  }

  @Bean
  public SelfServiceAnalyticsRecordLookup selfServiceAnalyticsRecordLookup() {
    return new SelfServiceAnalyticsRecordLookup();
  }

  @Bean
  public ReplicatedRecordTypeLookup replicatedRecordTypeLookup() {
    return new ReplicatedRecordTypeLookup();
  }

  @Bean
  public FieldSecurityServiceFactory fieldSecurityServiceFactory() {
    return new FieldSecurityServiceFactory();
  }
}
