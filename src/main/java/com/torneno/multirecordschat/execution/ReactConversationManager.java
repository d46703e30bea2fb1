/*
 * Runs the LLM loop of one chat turn. It sends the conversation to the LLM, appends the raw reply,
 * and then acts on the reply's last sub-message: it answers the user, asks for clarification, runs
 * a record query or reminds the model. The loop ends when a handler reports that the conversation
 * is finished, on an unrecoverable error, or after the configured maximum number of calls. The
 * handlers add messages to the conversation passed to them, and only their boolean result reaches
 * the loop.
 */
package com.torneno.multirecordschat.execution;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.multirecordschat.MultiRecordsChatConfiguration;
import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.formatter.QueryRecordTypeFormatter;
import com.torneno.multirecordschat.execution.formatter.UserFacingMessageFormatter;
import com.torneno.multirecordschat.execution.llmaction.LLMActionExecutor;
import com.torneno.multirecordschat.execution.llmaction.LLMActionResponse;
import com.torneno.multirecordschat.execution.llmaction.RecordQueryErrorResponse;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReactConversationManager {
  private static final Logger LOG = LoggerFactory.getLogger(ReactConversationManager.class);
  /**
   * Wraps text sent back to the LLM, so a query result of "3 rows" is sent as
   * "<system-observation>3 rows</system-observation>".
   */
  static final String SYSTEM_OBSERVATION_TEMPLATE = "<system-observation>%s</system-observation>";
  private final LLMActionExecutor llmActionExecutor;
  private final QueryRecordTypeFormatter queryRecordTypeFormatter;
  private final UserFacingMessageFormatter userFacingMessageFormatter;
  private final MultiRecordsChatConfiguration multiRecordsChatConfiguration;

  public ReactConversationManager(
      LLMActionExecutor llmActionExecutor, QueryRecordTypeFormatter queryRecordTypeFormatter,
      UserFacingMessageFormatter userFacingMessageFormatter,
      MultiRecordsChatConfiguration multiRecordsChatConfiguration) {
    this.llmActionExecutor = llmActionExecutor;
    this.queryRecordTypeFormatter = queryRecordTypeFormatter;
    this.userFacingMessageFormatter = userFacingMessageFormatter;
    this.multiRecordsChatConfiguration = multiRecordsChatConfiguration;
  }

  public MultiRecordsChatConversation runLLMInteraction(MultiRecordsChatConversation existingConversation,
                                                        LLMInvoker llmInvoker)
      throws ScriptException {
    MultiRecordsChatConversation conversation = existingConversation.copy();
    // With a maximum of 3, at most three LLM calls are made. If none of them ends the interaction,
    // the max-repetitions handler runs on the final conversation. With a maximum of zero, no call
    // is made at all.
    for (int i = 0; i < multiRecordsChatConfiguration.getMaxNumberOfRepetitions(); i++) {

      // The source comes from the caller's conversation. The messages come from the working
      // conversation, which includes the observations added in earlier iterations.
      LLMResponse modelResponse = llmInvoker.invokeLLM(conversation.getMessages(), existingConversation.getSource());
      // The returned conversation replaces the local one, and every later message is added to it.
      conversation = conversation.withLlmRequestsIncremented();

      LOG.debug("LLM responded with: {}", modelResponse.getRawResponse());

      boolean shouldEndInteraction = handleLLMResponse(conversation, modelResponse);
      if (shouldEndInteraction) {
        return conversation;
      }
    }

    LLMResponseHandlingUtils.handleMaxRepetitionsExceededError(conversation);
    return conversation;
  }

  /**
   * Returns true when the loop must stop. A successful reply stops it only when the last message
   * is addressed to the user. A post-processing failure records the raw reply and the error, then
   * lets the loop call the LLM again. Every other failure ends the interaction.
   */
  private boolean handleLLMResponse(MultiRecordsChatConversation conversation, LLMResponse modelResponse) {
    if (modelResponse.isSuccess()) {
      LLMResponseHandlingUtils.addRawLLMResponse(conversation, modelResponse);
      addSystemResponse(conversation, modelResponse);
      if (conversation.isLastMessageToUser()) {
        LOG.debug("Interaction is complete or terminated early");
        return true;
      }
    } else {
      // The HTTP failure is checked before the max-tokens case, so a failed request is always
      // reported as an HTTP error.
      if (!modelResponse.postProcessingFailed()) {
        if (modelResponse.httpRequestFailed()) {
          LLMResponseHandlingUtils.handleUnrecoverableHttpError(conversation, modelResponse);
          return true;
        } else {
          if (modelResponse.isMaxTokensReached()) {
            LLMResponseHandlingUtils.handleMaxTokensReached(conversation);
            return true;
          }
          LLMResponseHandlingUtils.handleUnrecoverableError(conversation);
          return true;
        }
      } else {
        LLMResponseHandlingUtils.addRawLLMResponse(conversation, modelResponse);
        LLMResponseHandlingUtils.handlePostProcessingError(conversation, modelResponse);
      }
    }
    return false;
  }


  /**
   * ANSWER and CLARIFY both go to the user, but only ANSWER sets the answer flag. THOUGHT sends a
   * reminder to the LLM, so the loop continues. Types not listed add nothing here.
   */
  private void addSystemResponse(MultiRecordsChatConversation conversation, LLMResponse modelResponse) {
    LLMSubMessage lastLLMMessage = modelResponse.getLastMessage();
    switch (lastLLMMessage.type()) {
      case QUERY_RECORD_TYPE -> addQueryRecordTypeResponse(conversation, lastLLMMessage);
      case ANSWER -> conversation.addMessage(new ChatMessage(
          ChatParticipant.SYSTEM, ChatParticipant.USER, userFacingMessageFormatter.format(lastLLMMessage.value()), true));
      case CLARIFY -> conversation.addMessage(new ChatMessage(
          ChatParticipant.SYSTEM, ChatParticipant.USER, userFacingMessageFormatter.format(lastLLMMessage.value())));
      case THOUGHT -> conversation.addMessage(new ChatMessage(
          ChatParticipant.SYSTEM, ChatParticipant.LLM,
          "Remember that responses should end with either an answer, clarify or record-query"));
      default -> {
      }
    }
  }

  /**
   * A query that the formatter rejects is reported back to the LLM in US English inside the
   * observation wrapper and is never executed.
   */
  private void addQueryRecordTypeResponse(MultiRecordsChatConversation conversation, LLMSubMessage lastLLMMessage) {
    String formattedQuery;
    try {
      formattedQuery = queryRecordTypeFormatter.format(lastLLMMessage.value(), conversation.getAvailableRecordTypes());

    } catch (RecordTypeFormattingException e) {
      RecordQueryErrorResponse error = new RecordQueryErrorResponse(e, Locale.US);
      conversation.addMessage(new ChatMessage(
          ChatParticipant.SYSTEM, ChatParticipant.LLM,
          String.format(SYSTEM_OBSERVATION_TEMPLATE, error.getString(conversation.getSource()))));
      return;
    }
    // The formatted query is recorded as a system-to-system message before it runs.
    conversation.addMessage(new ChatMessage(
        ChatParticipant.SYSTEM, ChatParticipant.SYSTEM, formattedQuery));

    LLMActionResponse llmActionResponse = llmActionExecutor.executeLLMAction(
        formattedQuery,
        conversation.getAppianScriptContext(),
        conversation.getAvailableRecordTypes(),
        conversation.getSource()
    );

    // A continuable result goes back to the LLM as an observation. Otherwise the result text is
    // addressed to the user and becomes the conversation's last message.
    if (llmActionResponse.isContinuable()) {
      conversation.addMessage(new ChatMessage(
          ChatParticipant.SYSTEM, ChatParticipant.LLM,
          String.format(SYSTEM_OBSERVATION_TEMPLATE, llmActionResponse.getString(conversation.getSource()))));
    } else {
      conversation.addMessage(new ChatMessage(
          ChatParticipant.SYSTEM, ChatParticipant.USER, llmActionResponse.getString(conversation.getSource())));
    }
  }
}
