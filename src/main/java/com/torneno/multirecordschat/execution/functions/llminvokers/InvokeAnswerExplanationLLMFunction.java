/*
 * Expression function that takes a chat conversation and the position of an answer in it. It asks
 * RetrieveLlmAnswerExplanation for the conversation with that answer's explanation added, then
 * returns the messages as a list of maps built by ChatMessageMapper. Arguments are read by keyword
 * through a KeywordedFunctionHelper set up in the constructor. Each call runs inside a tracing
 * span and records an explanation-requested metric for the PROCESS_HQ source.
 */
package com.torneno.multirecordschat.execution.functions.llminvokers;

import com.appian.copilot.consumer.models.ChatMessage;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.ChatMessageMapper;
import com.torneno.multirecordschat.execution.RetrieveLlmAnswerExplanation;
import com.torneno.multirecordschat.metrics.MultiRecordsChatProductMetrics;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.List;

public class InvokeAnswerExplanationLLMFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "mrc_invokeAnswerExplanationLLM";

  /*
   * This function takes in a conversation and an index representing a question within the conversation.
   *
   * This function will:
   *   - get the response for the given question
   *   - generate the explanation for the response
   *   - return the list of ChatMessage CDT's updated with the explanation
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Built once in the constructor and bound to this function. It is transient, like the other
   * collaborators, so it is left out when the function is serialized and would be null in a
   * deserialized copy.
   */
  private final transient KeywordedFunctionHelper keywordHelper;
  private final static String CONVERSATION_PARAM = "conversation";
  private final static String ANSWER_MESSAGE_INDEX_PARAM = "answerMessageIndex";
  private final static String MODEL_ID_OVERRIDE_PARAM = "modelIdOverride";

  private final transient RetrieveLlmAnswerExplanation retrieveLlmAnswerExplanation;
  private final transient SafeTracer tracer;

  public InvokeAnswerExplanationLLMFunction(RetrieveLlmAnswerExplanation retrieveLlmAnswerExplanation,
                                            SafeTracer tracer) {
    this.retrieveLlmAnswerExplanation = retrieveLlmAnswerExplanation;
    this.tracer = tracer;
    // Declares conversation and answerMessageIndex as required and not null, and modelIdOverride
    // as optional.
    this.keywordHelper = KeywordedFunctionHelper.builder()
      .requiredNotNull(CONVERSATION_PARAM)
      .requiredNotNull(ANSWER_MESSAGE_INDEX_PARAM)
      .optional(MODEL_ID_OVERRIDE_PARAM)
      .build(this);
  }

  @Override
  public Value<ImmutableDictionary[]> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    try (CloseableSpan span = tracer.createCloseableSpan("MRC Invoke Answer Explanation LLM Function")) {
      // The metric is recorded before arguments are parsed, so calls with bad arguments still
      // count as requested explanations.
      MultiRecordsChatProductMetrics.recordExplanationRequested(MultiRecordsChatSource.PROCESS_HQ);

      KeywordedFunctionHelper.KeywordedParamMap keywordedMap = keywordHelper.toKeywordedMap(value);
      // The conversation is cast directly to ImmutableDictionary[]; a value stored in another form
      // throws ClassCastException here instead of a ScriptException.
      ImmutableDictionary[] thread = (ImmutableDictionary[]) keywordedMap.get(CONVERSATION_PARAM);
      int answerMessageIndex = keywordedMap.getInt(ANSWER_MESSAGE_INDEX_PARAM);
      String modelIdOverride = keywordedMap.getString(MODEL_ID_OVERRIDE_PARAM);

      // The answer index is 1-based
      int chatMessageIndex = answerMessageIndex - 1;
      // For example, an answerMessageIndex of 3 becomes list position 2. The modelIdOverride is
      // passed through exactly as read, whether or not the caller supplied it.
      List<ChatMessage> updatedChatMessages = retrieveLlmAnswerExplanation.getChatMessagesWithExplanation(thread, chatMessageIndex, modelIdOverride);

      // Return the updated chat messages as a list of maps
      ImmutableDictionary[] convertedConversation = updatedChatMessages.stream()
        .map(ChatMessageMapper::toImmutableDictionary)
        .toArray(ImmutableDictionary[]::new);

      return Type.LIST_OF_MAP.valueOf(convertedConversation);
    }
  }
}
