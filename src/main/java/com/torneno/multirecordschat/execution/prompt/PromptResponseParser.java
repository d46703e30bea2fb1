package com.torneno.multirecordschat.execution.prompt;

import com.torneno.multirecordschat.execution.LLMSubMessage;
import com.torneno.multirecordschat.execution.exceptions.LLMResponseParseException;

import java.util.List;

/**
 * Parses the response of an LLM request into its sub-messages
 */
public interface PromptResponseParser {
    /**
     * Implementations report responses they cannot parse as LLMResponseParseException.
     */
    List<LLMSubMessage> parse(String response) throws LLMResponseParseException;
}
