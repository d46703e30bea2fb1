/*
 * Holds the total latency and the per-interaction latencies recorded for an evaluation question,
 * and converts them to and from the Appian dictionary form. The two key constants are shared by
 * toImmutableDictionary and fromMap, so a value written by one is read back by the other.
 */
package com.torneno.multirecordschat.evaluation;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Latency information for data fabric chat interactions.
 */
public record Latency(
    Long totalLatency,
    List<Long> interactionLatencies) {

  private static final String TOTAL_LATENCY_KEY = "totalLatency";
  private static final String INTERACTION_LATENCIES_KEY = "interactionLatencies";

  /**
   * Converts the latency into its Appian portable object representation.
   */
  public ImmutableDictionary toImmutableDictionary() {
    // Each Long is narrowed with intValue because the portable types used here are INTEGER and
    // LIST_OF_INTEGER.
    return ImmutableDictionary.of(
        TOTAL_LATENCY_KEY, Type.INTEGER.valueOf(totalLatency.intValue()),
        INTERACTION_LATENCIES_KEY, Type.LIST_OF_INTEGER.valueOf(
            interactionLatencies.stream()
                .map(Long::intValue)
                .toArray(Integer[]::new)));
  }

  /**
   * Creates the latency representation from the provided Appian representation.
   */
  public static Latency fromMap(
      ImmutableDictionary map,
      AppianScriptContext context) {
    Long totalLatency = Long.valueOf(Type.INTEGER.castStorage(
        map.get(TOTAL_LATENCY_KEY),
        context));
    // The list is collected into an ArrayList because EvaluatorExecutionHandler appends new
    // interaction latencies to it.
    List<Long> interactionLatencies = Arrays.stream(
            Type.LIST_OF_INTEGER.castStorage(
                map.get(INTERACTION_LATENCIES_KEY),
                context))
        .map(Integer::longValue)
        .collect(Collectors.toCollection(ArrayList::new));
    return new Latency(totalLatency, interactionLatencies);
  }
}
