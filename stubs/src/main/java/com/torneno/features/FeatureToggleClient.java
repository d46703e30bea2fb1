// Stand-in for the platform type: tells whether a feature toggle is on (see README.md).
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.List;

public class FeatureToggleClient {
  private final List<FeatureToggleDefinition> definitions;

  public FeatureToggleClient(List<FeatureToggleDefinition> definitions) {
    this.definitions = List.copyOf(definitions);
  }

  /**
   * The system property named by the key when it is set; otherwise the default of the definition
   * with that key; false for a key no definition has.
   */
  public boolean isFeatureEnabled(String key) {
    String property = System.getProperty(key);
    if (property != null) {
      return Boolean.parseBoolean(property.trim());
    }
    return definitions.stream()
        .filter(definition -> definition.getKey().equals(key))
        .findFirst()
        .map(FeatureToggleDefinition::getDefaultValue)
        .orElse(false);
  }
}
