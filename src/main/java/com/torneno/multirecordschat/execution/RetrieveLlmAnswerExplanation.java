/*
 * Adds an LLM-written explanation to one answer in a stored chat thread. The messages from the
 * last user input up to the answer are put into the explanation system prompt, and a new invoker
 * is built for that prompt. A single fixed request is then sent. The reply is formatted, appended
 * to the answer text and audited.
 */
package com.torneno.multirecordschat.execution;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.ChatMessageMapper;
import com.torneno.multirecordschat.execution.claude.messages.dtos.ClaudeRole;
import com.torneno.multirecordschat.execution.formatter.UserFacingMessageFormatter;
import com.torneno.multirecordschat.execution.prompt.explanation.ExplanationPromptManager;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RetrieveLlmAnswerExplanation {
  /**
   * Compared with each stored message's "from" entry to find where the user's latest input begins.
   */
  public static final String USER_ROLE_NAME = ClaudeRole.USER.getRoleName();
  public  static final String FROM_KEY = "from";
  /**
   * Translated and passed to the auditor as the recorded input of the explanation request.
   */
  public static final String EXPLANATION_INPUT_KEY = "multiRecordsChat.chat.answerExplanation.linkText";

  private final LLMInvokerFactory llmInvokerFactory;
  private final ExplanationPromptManager explanationPromptManager;
  private final UserFacingMessageFormatter userFacingMessageFormatter;
  private final AiAuditor aiAuditor;

  public RetrieveLlmAnswerExplanation(
      LLMInvokerFactory llmInvokerFactory,
      ExplanationPromptManager explanationPromptManager,
      UserFacingMessageFormatter userFacingMessageFormatter,
      AiAuditor aiAuditor
  ) {
    this.llmInvokerFactory = llmInvokerFactory;
    this.explanationPromptManager = explanationPromptManager;
    this.userFacingMessageFormatter = userFacingMessageFormatter;
    this.aiAuditor = aiAuditor;
  }

  public List<ChatMessage> getChatMessagesWithExplanation(ImmutableDictionary[] thread, int answerMessageIndex, String modelIdOverride)
      throws ScriptException {
    List<ChatMessage> messagesSlice = getChatMessagesSinceLastUserInput(answerMessageIndex, thread);

    String systemPrompt = getAnswerExplanationSystemPrompt(messagesSlice);
    // The temperature override is null, so the prompt manager decides the temperature.
    LLMInvoker llmInvoker = llmInvokerFactory.createInvoker(modelIdOverride, null, explanationPromptManager, systemPrompt);

    List<ChatMessage> chatMessageArrayList = new ArrayList<>();
    // The history travels in the system prompt, so the only message sent is this fixed request.
    ChatMessage askChatMessage = new ChatMessage(ChatParticipant.SYSTEM, ChatParticipant.LLM,
        "Provide an explanation as described in the system prompt");
    chatMessageArrayList.add(askChatMessage);

    LLMResponse modelResponse = llmInvoker.invokeLLM(chatMessageArrayList, MultiRecordsChatSource.PROCESS_HQ);

    // The whole thread is mapped again, so the returned list keeps every message and only the one
    // at answerMessageIndex changes.
    List<ChatMessage> messagesAll = Arrays.stream(thread).map(ChatMessageMapper::fromMap).collect(Collectors.toList());
    String answerExplanation = userFacingMessageFormatter.format(modelResponse.getLastMessage().value());
    ChatMessage chatMessageToGetExplanation = messagesAll.get(answerMessageIndex);
    // The explanation follows the original text after a blank line, so "Total: 4" becomes "Total:
    // 4", an empty line, then the explanation. The sender, the recipient and the answer flag are
    // kept.
    String newLastMessageText = chatMessageToGetExplanation.getText() + "\n\n" + answerExplanation;

    ChatMessage enhancedChatMessage = new ChatMessage(
        chatMessageToGetExplanation.getFrom(),
        chatMessageToGetExplanation.getTo(),
        newLastMessageText,
        chatMessageToGetExplanation.getIsAnswerType());
    messagesAll.set(answerMessageIndex, enhancedChatMessage);

    aiAuditor.auditExecution(AiAuditor.Feature.COPILOT_FOR_DATA_FABRIC,
        null,
        MultiRecordsChatTranslator.getString(EXPLANATION_INPUT_KEY),
        answerExplanation
        );

    return messagesAll;
  }

  List<ChatMessage> getChatMessagesSinceLastUserInput(int answerMessageIndex, ImmutableDictionary[] thread) {
    int indexOfThreadBeginning = -1;

    // Walk back from the answer to the most recent message sent by the user
    for (int index = answerMessageIndex; index >= 0; index--) {
      ImmutableDictionary immutableDictionary = thread[index];
      String messageFrom = (String) immutableDictionary.getAtKey(FROM_KEY);
      if (USER_ROLE_NAME.equals(messageFrom)) {
        indexOfThreadBeginning = index;
        break;
      }
    }

    // The end index is exclusive, so the answer itself is left out. With the user message at 2 and
    // the answer at 5, elements 2, 3 and 4 are returned.
    ImmutableDictionary[] threadArraySlice = Arrays.copyOfRange(thread, indexOfThreadBeginning, answerMessageIndex);
    return Arrays.stream(threadArraySlice).map(ChatMessageMapper::fromMap).collect(Collectors.toList());
  }

  String getAnswerExplanationSystemPrompt(List<ChatMessage> messages) throws ScriptException {
    // Each message becomes one line made of the sender's participant name, a colon and a space,
    // and the message text. The lines are joined with newlines and used as the
    // CONVERSATION_HISTORY value.
    String conversationHistory =  messages.stream().map(cm -> cm.getFrom().getChatParticipantName() + ": " + cm.getText()).collect(Collectors.joining("\n"));
    Map<String, String> templateMap = Map.of("CONVERSATION_HISTORY", conversationHistory);

    return explanationPromptManager.getSystemPrompt(templateMap, null);
  }
}
