/*
 * Declares the one method through which callers obtain an LLMInvoker for a given prompt manager
 * and system prompt.
 */
package com.torneno.multirecordschat.execution;

import com.torneno.multirecordschat.execution.prompt.PromptManager;

public interface LLMInvokerFactory {
  LLMInvoker createInvoker(String modelIdOverride, Float temperatureOverride, PromptManager promptManager, String systemPrompt);
}
