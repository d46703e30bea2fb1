/*
 * Converts chat messages to and from dictionaries keyed by the four constants below, so a message
 * can be stored as a dictionary and rebuilt later. toImmutableDictionary writes sender and
 * recipient as participant names, and fromMap passes those strings back to the ChatMessage
 * constructor.
 */
package com.torneno.multirecordschat;

import com.appian.copilot.consumer.models.ChatMessage;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class ChatMessageMapper {
    // Map Keys
    public static final String FROM_KEY = "from";
    public static final String TO_KEY = "to";
    public static final String TEXT_KEY = "text";
    public static final String IS_ANSWER_TYPE_KEY = "isAnswerType";

    private ChatMessageMapper() {}

    public static ChatMessage fromMap(ImmutableDictionary map) {
        // The flag is read as an Integer and only the value 1 counts as true, so 0 or 2 both give
        // false; a value that is not an Integer fails the cast, and a null one fails on unboxing.
        Integer isAnswerTypeInteger = (Integer)map.get(IS_ANSWER_TYPE_KEY).getValue();
        boolean isAnswerType = isAnswerTypeInteger == 1;
        return new ChatMessage(
                (String)map.get(FROM_KEY).getValue(),
                (String)map.get(TO_KEY).getValue(),
                (String)map.get(TEXT_KEY).getValue(),
                isAnswerType);
    }

    public static ImmutableDictionary toImmutableDictionary(ChatMessage message) {
        // The answer flag is written as Value.TRUE or Value.FALSE, which fromMap reads back
        // through its Integer check.
        return ImmutableDictionary.of(
                FROM_KEY, Type.STRING.valueOf(message.getFrom().getChatParticipantName()),
                TO_KEY, Type.STRING.valueOf(message.getTo().getChatParticipantName()),
                TEXT_KEY, Type.STRING.valueOf(message.getText()),
                IS_ANSWER_TYPE_KEY, message.getIsAnswerType() ? Value.TRUE : Value.FALSE
        );
    }
}
