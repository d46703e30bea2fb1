/*
 * Wires six expression functions for the chat execution path and registers them in one
 * FunctionSupplier keyed by each function's FN_ID. Each bean method builds one function from
 * collaborators Spring injects: record type fetchers, the prompt manager, the schema text
 * generator, the pipeline, the region checker, the explanation retriever and the tracer. The
 * supplier bean then receives all six function beans by type and maps them by Id. The pipeline
 * invoker and the explanation invoker both receive a SafeTracer.
 */
package com.torneno.multirecordschat.execution.functions;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.MultiRecordsChatExecutionSpringConfig;
import com.torneno.multirecordschat.execution.MultiRecordsChatRegionChecker;
import com.torneno.multirecordschat.execution.RetrieveLlmAnswerExplanation;
import com.torneno.multirecordschat.execution.functions.llminvokers.InvokeAnswerExplanationLLMFunction;
import com.torneno.multirecordschat.execution.functions.llminvokers.InvokeMultiRecordsChatPromptPipelineFunction;
import com.torneno.multirecordschat.execution.functions.utils.CreateSystemPromptForMultiRecordsChatFunction;
import com.torneno.multirecordschat.execution.functions.utils.GetRecordTypeCountForMultiRecordsChatFunction;
import com.torneno.multirecordschat.execution.functions.utils.IsRegionSupportedForMultiRecordsChatFunction;
import com.torneno.multirecordschat.execution.functions.utils.QueryRecordsForMultiRecordsChatFunction;
import com.torneno.multirecordschat.execution.pipeline.MultiRecordsChatPipeline;
import com.torneno.multirecordschat.execution.prompt.react.ReactPromptManager;
import com.torneno.multirecordschat.execution.schema.RecordSchemaTextGenerator;
import com.torneno.multirecordschat.execution.schema.RecordTypeFetcher;
import com.torneno.multirecordschat.execution.schema.RecordTypeFetcherByUuid;
import com.torneno.tracing.SafeTracer;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(MultiRecordsChatExecutionSpringConfig.class)
public class MultiRecordsChatExecutionFunctionsSpringConfig {

  /**
   * Spring resolves each parameter by type from the function beans declared in this class. Adding
   * a function means adding a bean method, a parameter here and a put call below; otherwise it is
   * not reachable through this supplier.
   */
  @Bean
  public FunctionSupplier multiRecordsChatExecutionFunctions(
      QueryRecordsForMultiRecordsChatFunction queryRecordsForMultiRecordsChatFunction,
      CreateSystemPromptForMultiRecordsChatFunction createSystemPromptForMultiRecordsChatFunction,
      GetRecordTypeCountForMultiRecordsChatFunction getRecordTypeCountForMultiRecordsChatFunction,
      IsRegionSupportedForMultiRecordsChatFunction isRegionSupportedForMultiRecordsChatFunction,
      InvokeAnswerExplanationLLMFunction invokeAnswerExplanationLLMFunction,
      InvokeMultiRecordsChatPromptPipelineFunction invokeMultiRecordsChatPromptPipelineFunction) {
    // build() throws on duplicate keys, so every FN_ID in this map must be distinct, and a clash
    // surfaces as a startup failure of this bean.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(QueryRecordsForMultiRecordsChatFunction.FN_ID, queryRecordsForMultiRecordsChatFunction)
        .put(CreateSystemPromptForMultiRecordsChatFunction.FN_ID, createSystemPromptForMultiRecordsChatFunction)
        .put(GetRecordTypeCountForMultiRecordsChatFunction.FN_ID, getRecordTypeCountForMultiRecordsChatFunction)
        .put(IsRegionSupportedForMultiRecordsChatFunction.FN_ID, isRegionSupportedForMultiRecordsChatFunction)
        .put(InvokeAnswerExplanationLLMFunction.FN_ID, invokeAnswerExplanationLLMFunction)
        .put(InvokeMultiRecordsChatPromptPipelineFunction.FN_ID, invokeMultiRecordsChatPromptPipelineFunction)
        .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  public InvokeMultiRecordsChatPromptPipelineFunction invokeMultiRecordsChatPromptPipelineFunction(
      MultiRecordsChatPipeline promptPipeline, SafeTracer tracer) {
    return new InvokeMultiRecordsChatPromptPipelineFunction(promptPipeline, tracer);
  }

  /**
   * The query function takes both RecordTypeFetcher and RecordTypeFetcherByUuid, while the record
   * type count function below takes only RecordTypeFetcher.
   */
  @Bean
  public QueryRecordsForMultiRecordsChatFunction queryRecordsForMultiRecordsChatFunction(
      RecordTypeFetcher recordTypeFetcher, RecordTypeFetcherByUuid recordTypeFetcherByUuid) {
    return new QueryRecordsForMultiRecordsChatFunction(recordTypeFetcher, recordTypeFetcherByUuid);
  }

  @Bean
  public CreateSystemPromptForMultiRecordsChatFunction createSystemPromptForMultiRecordsChatFunction(
      ReactPromptManager reactPromptManager, MultiRecordsChatConfiguration configuration, RecordSchemaTextGenerator recordSchemaTextGenerator) {
    return new CreateSystemPromptForMultiRecordsChatFunction(reactPromptManager, configuration, recordSchemaTextGenerator);
  }

  @Bean
  public GetRecordTypeCountForMultiRecordsChatFunction getRecordTypeCountForMultiRecordsChatFunction(
      RecordTypeFetcher recordTypeFetcher) {
    return new GetRecordTypeCountForMultiRecordsChatFunction(recordTypeFetcher);
  }

  /**
   * The bean is named isRegionEnabledForMultiRecordsChatFunction while the supplier parameter is
   * named isRegionSupportedForMultiRecordsChatFunction; injection by type still finds it as long
   * as only one bean of this type exists.
   */
  @Bean
  public IsRegionSupportedForMultiRecordsChatFunction isRegionEnabledForMultiRecordsChatFunction(
      MultiRecordsChatRegionChecker multiRecordsChatRegionChecker) {
    return new IsRegionSupportedForMultiRecordsChatFunction(multiRecordsChatRegionChecker);
  }

  /**
   * Takes a SafeTracer just as the pipeline invoker does; each of the two functions opens its own
   * span per eval call.
   */
  @Bean
  public InvokeAnswerExplanationLLMFunction invokeAnswerExplanationLLMFunction(
      RetrieveLlmAnswerExplanation retrieveLlmAnswerExplanation, SafeTracer tracer) {
    return new InvokeAnswerExplanationLLMFunction(retrieveLlmAnswerExplanation, tracer);
  }
}
