/*
 * Builds a new ClaudeMessagesApiInvoker on each call. Every invoker shares the REST client,
 * configuration and tracer held by this factory. The prompt manager works out both the model id
 * and the temperature, each from an optional override, before the invoker is built.
 */
package com.torneno.multirecordschat.execution;

import com.torneno.calllanguagemodel.api.CallLanguageModelRestClient;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.claude.messages.ClaudeMessagesApiInvoker;
import com.torneno.multirecordschat.execution.exceptions.LlmInvokerConfigurationRuntimeException;
import com.torneno.multirecordschat.execution.exceptions.UnavailableModelException;
import com.torneno.multirecordschat.execution.prompt.PromptManager;
import com.torneno.tracing.SafeTracer;

public class LLMInvokerFactoryImpl implements LLMInvokerFactory{
  private final CallLanguageModelRestClient client;
  private final MultiRecordsChatConfiguration configuration;
  private final SafeTracer tracer;

  public LLMInvokerFactoryImpl(CallLanguageModelRestClient client, MultiRecordsChatConfiguration configuration, SafeTracer tracer) {
    this.client = client;
    this.configuration = configuration;
    this.tracer = tracer;
  }

  @Override
  public LLMInvoker createInvoker(String modelIdOverride, Float temperatureOverride, PromptManager promptManager,
                                  String systemPrompt) {
    String modelId;
    // The override is resolved by the prompt manager. A checked UnavailableModelException is
    // rethrown as an unchecked LlmInvokerConfigurationRuntimeException, so createInvoker declares
    // no checked exception.
    try {
      modelId = promptManager.getClaudeModelId(modelIdOverride);
    } catch (UnavailableModelException e) {
      throw new LlmInvokerConfigurationRuntimeException("The requested Claude model is not available.", e);
    }
    // A null override is passed straight on; RetrieveLlmAnswerExplanation always passes null here.
    float temperature = promptManager.getTemperature(temperatureOverride);
    return new ClaudeMessagesApiInvoker(
        promptManager,
        systemPrompt,
        client,
        configuration,
        tracer,
        modelId,
        temperature);
  }
}
