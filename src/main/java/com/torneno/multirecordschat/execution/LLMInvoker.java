package com.torneno.multirecordschat.execution;

import com.appian.copilot.consumer.models.ChatMessage;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.List;

/**
 * Sends a list of chat messages to a language model. Implementations come from LLMInvokerFactory,
 * which sets the model id, temperature and system prompt before they are used.
 */
public interface LLMInvoker {

  /** Invoke the LLM with a list of chat messages.
   * Errors relating to data from the calling process (i.e. {@link ChatMessage}) should be thrown as {@link ScriptException}.
   * All other errors should be communicated via the {@link LLMResponse}.
   *
   * @param messages The chat messages to send.
   * @param source Which part of Multi Records Chat is being called.
   * @return The LLM response.
   * @throws ScriptException An error related to process-related data.
   */
  LLMResponse invokeLLM(List<ChatMessage> messages, MultiRecordsChatSource source) throws ScriptException;
}
