/*
 * Creates the two expression functions that read MultiRecordsChatConfiguration and publishes them
 * together as one FunctionSupplier. Spring builds each function bean from the injected
 * configuration, then passes both into the supplier bean, which keys them by their FN_ID in an
 * immutable map.
 */
package com.torneno.multirecordschat.execution.functions;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.MultiRecordsChatExecutionSpringConfig;
import com.torneno.multirecordschat.execution.functions.utils.GetMaxAvailableRecordTypesForMRCFunction;
import com.torneno.multirecordschat.execution.functions.utils.GetMrcDataCatalogVideoSourceUrlFunction;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(MultiRecordsChatExecutionSpringConfig.class)
public class MultiRecordsChatConfigurationFunctionsSpringConfig {

  @Bean
  public FunctionSupplier multiRecordsChatConfigurationFunctions(
      GetMaxAvailableRecordTypesForMRCFunction getMaxAvailableRecordTypesForMRCFunction,
      GetMrcDataCatalogVideoSourceUrlFunction getMrcDataCatalogVideoSourceUrlFunction) {
    // Guava's builder rejects duplicate keys when build() runs, so two functions sharing an FN_ID
    // would fail this bean at startup rather than one silently replacing the other.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(GetMaxAvailableRecordTypesForMRCFunction.FN_ID, getMaxAvailableRecordTypesForMRCFunction)
        .put(GetMrcDataCatalogVideoSourceUrlFunction.FN_ID, getMrcDataCatalogVideoSourceUrlFunction)
        .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  public GetMaxAvailableRecordTypesForMRCFunction getMaxAvailableRecordTypesForMRCFunction(
      MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
    return new GetMaxAvailableRecordTypesForMRCFunction(multiRecordsChatConfiguration);
  }

  @Bean
  public GetMrcDataCatalogVideoSourceUrlFunction getMrcDataCatalogVideoSourceUrlFunction(
      MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
    return new GetMrcDataCatalogVideoSourceUrlFunction(multiRecordsChatConfiguration);
  }
}
