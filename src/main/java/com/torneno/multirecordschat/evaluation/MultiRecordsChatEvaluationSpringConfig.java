/*
 * Spring configuration that wires the evaluation components. The imported configurations provide
 * the language model client factory and the chat pipeline. EvaluatorExecutionHandler is built from
 * the interaction handler, which wraps the pipeline, and from LLMAutograder, which combines the
 * prompt manager, a language model client and the chat configuration.
 */
package com.torneno.multirecordschat.evaluation;

import com.torneno.calllanguagemodel.CallLanguageModelSpringConfig;
import com.torneno.calllanguagemodel.api.CallLanguageModelRestClientFactory;
import com.torneno.content.api.ContentApi;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.MultiRecordsChatExecutionSpringConfig;
import com.torneno.multirecordschat.execution.pipeline.MultiRecordsChatPipeline;
import com.torneno.security.auth.SecurityEscalator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({CallLanguageModelSpringConfig.class, MultiRecordsChatExecutionSpringConfig.class})
public class MultiRecordsChatEvaluationSpringConfig {

  @Bean
  public DocumentHandler documentDownloadHandler(
      ContentApi contentApi,
      SecurityEscalator securityEscalator) {
    // The DocumentHandler is constructed inside securityEscalator.runAsAdmin, and the bean is
    // whatever that call returns.
    return securityEscalator.runAsAdmin(() -> new DocumentHandler(contentApi));
  }

  @Bean
  public AutograderPromptManager autograderPromptManager() {
    return new AutograderPromptManager();
  }

  @Bean
  public LLMAutograder llmAutograder(
      AutograderPromptManager autograderPromptManager,
      CallLanguageModelRestClientFactory cllmRestClientFactory,
      MultiRecordsChatConfiguration configuration) {
    return new LLMAutograder(
        autograderPromptManager,
        cllmRestClientFactory.getCallLanguageModelRestClient("urn:not-configured"),
        configuration);
  }

  @Bean
  public EvaluationResultsStore evaluationResultsStore() {
    return new EvaluationResultsStore();
  }

  // Spring resolves these beans by dependency rather than by declaration order, so the interaction
  // handler can be declared after the bean that consumes it.
  @Bean
  public EvaluatorExecutionHandler evaluationExecutionHandler(
      EvaluationLlmInteractionHandler evaluationLlmInteractionHandler,
      LLMAutograder llmAutograder) {
    return new EvaluatorExecutionHandler(
        evaluationLlmInteractionHandler,
        llmAutograder);
  }

  @Bean
  public EvaluationLlmInteractionHandler evaluationLlmInteractionHandler(
      MultiRecordsChatPipeline pipeline) {
    return new EvaluationLlmInteractionHandler(pipeline);
  }
}
