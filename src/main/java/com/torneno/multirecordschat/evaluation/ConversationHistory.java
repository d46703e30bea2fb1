/*
 * Holds the chat messages of one evaluation question and converts them to and from the script
 * dictionary form with a single "messages" key. Each message goes through ChatMessageMapper in
 * both directions, so toImmutableDictionary and fromMap are inverses of each other.
 */
package com.torneno.multirecordschat.evaluation;

import com.appian.copilot.consumer.models.ChatMessage;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.multirecordschat.ChatMessageMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public record ConversationHistory(List<ChatMessage> messages) {
    
    private static final String MESSAGES_KEY = "messages";
    
    public ImmutableDictionary toImmutableDictionary() {
        return ImmutableDictionary.of(
            MESSAGES_KEY, Type.LIST_OF_MAP.valueOf(
                messages.stream()
                    .map(ChatMessageMapper::toImmutableDictionary)
                    .toArray(ImmutableDictionary[]::new)
            )
        );
    }
    
    public static ConversationHistory fromMap(ImmutableDictionary map, AppianScriptContext context) {
        // castStorage turns the stored value into an array of dictionaries in the given script
        // context.
        ImmutableDictionary[] chatMessageDicts = Type.LIST_OF_MAP.castStorage(map.get(MESSAGES_KEY), context);
        // Collected into an ArrayList, so the record holds a mutable list.
        List<ChatMessage> messages = Arrays.stream(chatMessageDicts)
                .map(ChatMessageMapper::fromMap)
                .collect(Collectors.toCollection(ArrayList::new));
        return new ConversationHistory(messages);
    }

}
