package com.torneno.multirecordschat.evaluation;

import com.torneno.calllanguagemodel.api.CallLanguageModelRestClient;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessage;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessageContent;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessagesRequest;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeMessagesResponse;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeRole;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Autograder component that uses an LLM to grade single response question 
 * answers on correctness.
 */
public class LLMAutograder {

  private static final String ANTHROPIC_VERSION = "bedrock-2023-05-31";
  private static final String LLM_FEATURE = "urn:intelligent-record-assistant:data-fabric-chat-evaluator";
  private static final String YES = "YES";

  private final AutograderPromptManager autograderPromptManager;
  private final CallLanguageModelRestClient callLanguageModelRestClient;
  private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;

  static final String QUESTION_TEMPLATE_KEY = "QUESTION";
  static final String EXPECTED_ANSWER_TEMPLATE_KEY = "EXPECTED_ANSWER";
  static final String ACTUAL_RESPONSE_TEMPLATE_KEY = "ACTUAL_RESPONSE";

  public LLMAutograder(AutograderPromptManager autograderPromptManager,
      CallLanguageModelRestClient callLanguageModelRestClient,
     MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
    this.autograderPromptManager = autograderPromptManager;
    this.callLanguageModelRestClient = callLanguageModelRestClient;
    this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
  }

  /**
   * Whether the LLM thinks the actual response for a single llm call of a query is
   * correct given the expected answer with the provided question.
   * @param question the question to be asked
   * @param expectedAnswer the expected ground truth answer
   * @param actualResponse the actual response from querying within app chat
   *                       with the question
   * @return true if the LLM has autograded the question as correct when comparing
   *     the expected answer to the actual generated chat answer, false otherwise
   * @throws ScriptException if there is an error building the autograder system prompt
   */
  public boolean isLlmCorrect(
      String question,
      String expectedAnswer,
      String actualResponse)
      throws ScriptException {
    // All three inputs must be non-null. Map.of rejects null values with a NullPointerException,
    // which is not a ScriptException and so is not caught by the executor's error path.
    String systemPrompt = getAutograderSystemPrompt(question, expectedAnswer, actualResponse);
    String llmResponse = getLlmResponse(systemPrompt);
    // Only an exact YES in any case passes. Replies such as "Yes." or "YES, correct" grade as
    // false.
    return YES.equalsIgnoreCase(llmResponse);
  }

  private String getAutograderSystemPrompt(
      String question,
      String expectedAnswer,
      String actualResponse
  ) throws ScriptException {
    // template key for getting the system prompt
    Map<String, String> templateMap = Map.of(
        QUESTION_TEMPLATE_KEY,    question,
        EXPECTED_ANSWER_TEMPLATE_KEY,    expectedAnswer,
        ACTUAL_RESPONSE_TEMPLATE_KEY,    actualResponse
    );
    return autograderPromptManager.getSystemPrompt(templateMap, null);
  }

  private String getLlmResponse(String systemPrompt) {
    // This user turn is fixed. The question, expected answer and actual response reach the model
    // only through the system prompt.
    String text = "Is the provided answer correct?";
    ClaudeMessagesRequest request = new ClaudeMessagesRequest(
        ANTHROPIC_VERSION,
        2,
        List.of(new ClaudeMessage(ClaudeRole.USER, List.of(new ClaudeMessageContent(text)))),
        new String[] {},
        autograderPromptManager.getDefaultTemperature(),
        systemPrompt);

    // The call is sent with this class's own feature URN and the configured Bedrock region. The
    // reply map is converted to the response DTO through a Gson JSON tree.
    Map<String, Object> responseMap = callLanguageModelRestClient
        .callLanguageModelProxy(
            autograderPromptManager.getDefaultClaudeModelId(),
            request.toMap(),
            LLM_FEATURE,
            multiRecordsChatConfiguration.getBedrockRegion())
        .getSuccessResponse(Map.class);

    Gson g = new Gson();
    ClaudeMessagesResponse claudeMessagesResponse =
        g.fromJson(g.toJsonTree(responseMap), ClaudeMessagesResponse.class);
    // Only the first content block is read. An empty content list throws
    // IndexOutOfBoundsException, and a null text becomes the string "null", which grades false.
    return String.valueOf(claudeMessagesResponse.content().get(0).text());
  }
}
