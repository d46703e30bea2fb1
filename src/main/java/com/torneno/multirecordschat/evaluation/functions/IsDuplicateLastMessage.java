/*
 * Checks whether a message repeats the conversation's latest one. eval reads the conversation
 * argument as a list of maps, and getLastMessage turns each map into a chat message and wraps them
 * in a conversation. The last message's text is then compared with the message argument, and the
 * outcome is returned as a boolean value.
 */
package com.torneno.multirecordschat.evaluation.functions;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.multirecordschat.ChatMessageMapper;
import com.torneno.multirecordschat.execution.MultiRecordsChatConversation;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Returns true when the given message text equals the text of the last message in the
 * conversation.
 */
public class IsDuplicateLastMessage extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "isDuplicateLastMessage";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Arguments are read by position, so this order must match CONVERSATION_INDEX and MESSAGE_INDEX.
   */
  private static final String[] KEYWORDS = new String[] { "conversation", "message" };
  private static final int CONVERSATION_INDEX = 0;
  private static final int MESSAGE_INDEX = 1;

  public IsDuplicateLastMessage() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly two arguments are required, because the minimum and maximum are both the keyword
    // count.
    check(value, KEYWORDS.length, KEYWORDS.length);

    String lastMessage = getLastMessage(value, context);
    // For example, a last message "Show cases" checked against "Show cases " with a trailing space
    // gives false.
    String messageToCheck = Type.STRING.castStorage(value[MESSAGE_INDEX], context);

    // The comparison is exact, so case and whitespace differences count as different messages.
    if (lastMessage.equals(messageToCheck)) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    } else {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
  }

  /**
   * Messages keep the order in which the maps arrive, so the final map in the list supplies the
   * compared text.
   */
  private static String getLastMessage(Value[] value, AppianScriptContext context) {
    ImmutableDictionary[] thread = Type.LIST_OF_MAP.castStorage(value[CONVERSATION_INDEX], context);
    // Record types are passed as an empty list because only the last message's text is read.
    MultiRecordsChatConversation existingConversation = new MultiRecordsChatConversation(Arrays.stream(thread)
      .map(ChatMessageMapper::fromMap)
      .collect(Collectors.toCollection(ArrayList::new)), new ArrayList<>(), context, MultiRecordsChatSource.DATA_FABRIC_CHAT_FIELD);
    return existingConversation.getLastMessage().getText();
  }
}
