/*
 * Spring configuration that wires the execution layer of the multi-record chat: the LLM invoker
 * factory, the action executor, the ReAct conversation manager, the region checker, the
 * answer-explanation service, both pipeline stages, the stage factory and the pipeline. The
 * imported configurations supply the REST client factory, chat configuration, formatters, prompt
 * managers, schema helpers and tracer that these beans take as parameters. A single
 * LLMInvokerFactory bean is injected into the explanation service, both stages and the stage
 * factory, so all of them share its REST client.
 */
package com.torneno.multirecordschat.execution;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.calllanguagemodel.CallLanguageModelSpringConfig;
import com.torneno.calllanguagemodel.api.CallLanguageModelRestClientFactory;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.MultiRecordsChatConfigurationSpringConfig;
import com.torneno.multirecordschat.execution.formatter.MultiRecordsChatFormatterSpringConfig;
import com.torneno.multirecordschat.execution.formatter.QueryRecordTypeFormatter;
import com.torneno.multirecordschat.execution.formatter.UserFacingMessageFormatter;
import com.torneno.multirecordschat.execution.llmaction.LLMActionExecutor;
import com.torneno.multirecordschat.execution.llmaction.LLMActionResponseFactory;
import com.torneno.multirecordschat.execution.pipeline.MultiRecordsChatPipeline;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageFactory;
import com.torneno.multirecordschat.execution.pipeline.PipelineStageFactoryImpl;
import com.torneno.multirecordschat.execution.pipeline.ReactPromptingStage;
import com.torneno.multirecordschat.execution.pipeline.SchemaReductionStage;
import com.torneno.multirecordschat.execution.prompt.MultiRecordsChatPromptSpringConfig;
import com.torneno.multirecordschat.execution.prompt.PromptManagerProvider;
import com.torneno.multirecordschat.execution.prompt.PromptManagerProviderImpl;
import com.torneno.multirecordschat.execution.prompt.explanation.ExplanationPromptManager;
import com.torneno.multirecordschat.execution.prompt.react.ReactPromptManager;
import com.torneno.multirecordschat.execution.prompt.schemareduction.SchemaReductionPromptManager;
import com.torneno.multirecordschat.execution.schema.MultiRecordsChatSchemaSpringConfig;
import com.torneno.multirecordschat.execution.schema.RecordSchemaTextGenerator;
import com.torneno.multirecordschat.execution.schema.SchemaReductionRecordTypeExtractor;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({CallLanguageModelSpringConfig.class,
    MultiRecordsChatConfigurationSpringConfig.class,
    MultiRecordsChatFormatterSpringConfig.class,
    MultiRecordsChatPromptSpringConfig.class,
    MultiRecordsChatSchemaSpringConfig.class,
    TracingSpringConfig.class})
public class MultiRecordsChatExecutionSpringConfig {

  // The client identifier is a fixed literal and is not read from MultiRecordsChatConfiguration.
  // The configuration bean is passed to the factory separately and goes on to each invoker.
  @Bean
  public LLMInvokerFactory llmInvokerFactory(CallLanguageModelRestClientFactory callLanguageModelRestClientFactory,
                                             MultiRecordsChatConfiguration multiRecordsChatConfiguration, SafeTracer tracer) {
    // One REST client is created here and shared by every invoker this factory builds.
    return new LLMInvokerFactoryImpl(
        callLanguageModelRestClientFactory.getCallLanguageModelRestClient("urn:not-configured"),
        multiRecordsChatConfiguration,
        tracer);
  }

  // A stateless factory with no dependencies; the action executor below is its only consumer in
  // this configuration.
  @Bean
  public LLMActionResponseFactory llmActionResponseFactory() {
    return new LLMActionResponseFactory();
  }

  // The executor runs the record queries the LLM asks for. It draws on the RuleRepository and
  // builds its results with the response factory.
  @Bean
  public LLMActionExecutor llmActionExecutor(LLMActionResponseFactory llmActionResponseFactory, RuleRepository ruleRepository) {
    return new LLMActionExecutor(llmActionResponseFactory, ruleRepository);
  }

  // A singleton used by both the ReAct stage and the stage factory. Its fields are all injected
  // and final, and each call works on the conversation passed in.
  @Bean
  public ReactConversationManager reactConversationManager(
      LLMActionExecutor llmActionExecutor, QueryRecordTypeFormatter queryRecordTypeFormatter,
      UserFacingMessageFormatter userFacingMessageFormatter,
      MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
    return new ReactConversationManager(llmActionExecutor, queryRecordTypeFormatter, userFacingMessageFormatter, multiRecordsChatConfiguration);
  }

  // Receives the same three prompt manager beans that the stages and the explanation service use,
  // so its check covers the default models those beans request.
  @Bean
  public MultiRecordsChatRegionChecker multiRecordsChatRegionChecker(
      SchemaReductionPromptManager schemaReductionPromptManager,
      ReactPromptManager reactPromptManager,
      ExplanationPromptManager explanationPromptManager) {
    return new MultiRecordsChatRegionChecker(schemaReductionPromptManager, reactPromptManager, explanationPromptManager);
  }

  // Uses the shared invoker factory with the explanation prompt manager, and records each
  // explanation through AiAuditor.
  @Bean
  public RetrieveLlmAnswerExplanation retrieveLlmAnswerExplanation(
      LLMInvokerFactory llmInvokerFactory,
      ExplanationPromptManager explanationPromptManager,
      UserFacingMessageFormatter userFacingMessageFormatter,
      AiAuditor aiAuditor) {
    return new RetrieveLlmAnswerExplanation(llmInvokerFactory, explanationPromptManager, userFacingMessageFormatter, aiAuditor);
  }

  // Built with the schema-reduction prompt manager. Besides the shared invoker factory and tracer,
  // it needs the schema text generator and the record-type extractor.
  @Bean
  public SchemaReductionStage schemaReductionStage(
      MultiRecordsChatConfiguration multiRecordsChatConfiguration,
      RecordSchemaTextGenerator recordSchemaTextGenerator,
      SchemaReductionPromptManager schemaReductionPromptManager,
      LLMInvokerFactory llmInvokerFactory,
      SchemaReductionRecordTypeExtractor recordTypeExtractor,
      SafeTracer tracer
  ) {
    return new SchemaReductionStage(multiRecordsChatConfiguration,
        recordSchemaTextGenerator,
        schemaReductionPromptManager,
        llmInvokerFactory,
        recordTypeExtractor,
        tracer
        );
  }

  // Takes the ReAct prompt manager and the shared ReactConversationManager, whose
  // runLLMInteraction carries out the LLM loop.
  @Bean
  public ReactPromptingStage reactPromptingStage(
      MultiRecordsChatConfiguration multiRecordsChatConfiguration,
      LLMInvokerFactory llmInvokerFactory,
      ReactPromptManager reactPromptManager,
      ReactConversationManager reactConversationManager,
      SafeTracer tracer
  ) {
    return new ReactPromptingStage(multiRecordsChatConfiguration,
        llmInvokerFactory,
        reactPromptManager,
        reactConversationManager,
        tracer);
  }

  // Spring still registers this bean even though the method is package-private. The provider gets
  // only the ReAct and schema-reduction prompt managers, not the explanation one.
  @Bean
  PromptManagerProvider promptManagerProvider(ReactPromptManager reactPromptManager, SchemaReductionPromptManager schemaReductionPromptManager) {
    return new PromptManagerProviderImpl(reactPromptManager, schemaReductionPromptManager);
  }

  // Unlike the two stage beans, the stage factory receives no prompt manager here.
  // PipelineStageFactoryImpl is given every other dependency those stages take.
  @Bean
  public PipelineStageFactory pipelineStageFactory(
      MultiRecordsChatConfiguration multiRecordsChatConfiguration,
      LLMInvokerFactory llmInvokerFactory,
      ReactConversationManager reactConversationManager,
      RecordSchemaTextGenerator recordSchemaTextGenerator,
      SchemaReductionRecordTypeExtractor recordTypeExtractor,
      SafeTracer tracer
      ) {
    return new PipelineStageFactoryImpl(
        multiRecordsChatConfiguration,
        llmInvokerFactory,
        reactConversationManager,
        recordSchemaTextGenerator,
        recordTypeExtractor,
        tracer
    );
  }

  // The pipeline receives the two singleton stage beans directly, along with the auditor.
  @Bean
  public MultiRecordsChatPipeline multiRecordsChatPipeline(
      SchemaReductionStage schemaReductionStage,
      ReactPromptingStage reactPromptingStage,
      AiAuditor aiAuditor) {
    return new MultiRecordsChatPipeline(
        schemaReductionStage,
        reactPromptingStage,
        aiAuditor
    );
  }

}
