/*
 * Builds the multi-records chat evaluation functions and reactions from injected collaborators. It
 * registers four expression functions with a FunctionSupplier, keyed by each function's FN_ID. The
 * initialize function writes results by job UUID and the poll function reads them back by the same
 * UUID, so both must be wired to the same EvaluationResultsStore.
 */
package com.torneno.multirecordschat.evaluation.functions;

import com.torneno.content.api.ContentApi;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.FeatureToggleClient;
import com.torneno.multirecordschat.evaluation.DocumentHandler;
import com.torneno.multirecordschat.evaluation.EvaluationResultsStore;
import com.torneno.multirecordschat.evaluation.EvaluatorExecutionHandler;
import com.torneno.multirecordschat.evaluation.MultiRecordsChatEvaluationSpringConfig;
import com.torneno.multirecordschat.execution.MultiRecordsChatExecutionSpringConfig;
import com.torneno.multirecordschat.execution.llmaction.LLMActionExecutor;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Importing these configurations puts their beans into the same context, where they can satisfy
 * the method parameters in this class.
 */
@Configuration
@Import({MultiRecordsChatEvaluationSpringConfig.class, MultiRecordsChatExecutionSpringConfig.class})
public class MultiRecordsChatEvaluationFunctionsSpringConfig {
  // Only the four functions put in this map are exposed through the supplier; the two reaction
  // beans below are created separately and are not part of it.
  @Bean
  public FunctionSupplier multiRecordsChatEvaluationFunctions(InitializeDataFabricChatEvaluationFunction initializeDataFabricChatEvaluationFunction,
                                                               IsDuplicateLastMessage isDuplicateLastMessage,
                                                              PollDataFabricChatEvaluationResultsFunction pollDataFabricChatEvaluationResultsFunction,
                                                              GetPromptFromDocumentFunction getPromptFromDocumentFunction
  ) {
    // Guava's builder rejects duplicate keys, so two functions sharing an FN_ID make build() throw
    // when the context starts.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(InitializeDataFabricChatEvaluationFunction.FN_ID, initializeDataFabricChatEvaluationFunction)
        .put(IsDuplicateLastMessage.FN_ID, isDuplicateLastMessage)
        .put(PollDataFabricChatEvaluationResultsFunction.FN_ID, pollDataFabricChatEvaluationResultsFunction)
        .put(GetPromptFromDocumentFunction.FN_ID, getPromptFromDocumentFunction)
        .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  public IsDuplicateLastMessage isDuplicateLastMessage () {
    return new IsDuplicateLastMessage();
  }

  @Bean
  public GetDataFabricChatEvaluationQuestionsReaction getDataFabricChatEvaluationQuestionsReaction(FeatureToggleClient featureToggleClient,
                                                                                                   DocumentHandler documentHandler,
                                                                                                   LLMActionExecutor llmActionExecutor) {
    return new GetDataFabricChatEvaluationQuestionsReaction(featureToggleClient, documentHandler, llmActionExecutor);
  }

  @Bean
  public InitializeDataFabricChatEvaluationFunction initializeDataFabricChatEvaluationFunction(FeatureToggleClient featureToggleClient,
                                                                                                EvaluatorExecutionHandler evaluatorExecutionHandler,
                                                                                                EvaluationResultsStore evaluationResultsStore) {
    return new InitializeDataFabricChatEvaluationFunction(featureToggleClient, evaluatorExecutionHandler, evaluationResultsStore);
  }

  @Bean
  public PollDataFabricChatEvaluationResultsFunction pollDataFabricChatEvaluationResultsFunction(FeatureToggleClient featureToggleClient,
                                                                                                 EvaluationResultsStore evaluationResultsStore) {
    return new PollDataFabricChatEvaluationResultsFunction(featureToggleClient, evaluationResultsStore);
  }

  @Bean
  CreateEvaluationResultsCsvReaction createEvaluationResultsCsvReaction(FeatureToggleClient featureToggleClient,
                                                                        DocumentHandler documentHandler) {
    return new CreateEvaluationResultsCsvReaction(featureToggleClient, documentHandler);
  }

  @Bean
  GetPromptFromDocumentFunction getPromptFromDocumentFunction(ContentApi contentApi) {
    return new GetPromptFromDocumentFunction(contentApi);
  }
  
}
