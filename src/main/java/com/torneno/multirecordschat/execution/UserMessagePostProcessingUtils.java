package com.torneno.multirecordschat.execution;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;

public final class UserMessagePostProcessingUtils {
    public static final String CLARIFICATION_REMINDER = "Ask for clarification if you need it, but you don't have to.";

    private UserMessagePostProcessingUtils() {}

    /**
     * Does nothing unless the last message is from the user and addressed to LLM.
     */
    public static void splitUserMessageAddingClarificationReminder(MultiRecordsChatConversation conversation) {
        if (conversation.isLastMessageFromUser()){

            // The index is taken before anything is appended, so set replaces the user's message
            // and the reminder lands right after it.
            int lastMessageIndex = conversation.getMessages().size() - 1;
            ChatMessage lastMessage = conversation.getLastMessage();

            /*
                Split the last chat message into two separate messages:
                the user's text is re-addressed to the system, and the same text
                followed by a clarification reminder is sent from the system to the model.
            */
            if (ChatParticipant.LLM.equals(lastMessage.getTo())) {
                ChatMessage newUserMessage = new ChatMessage(ChatParticipant.USER, ChatParticipant.SYSTEM, lastMessage.getText());
                conversation.getMessages().set(lastMessageIndex, newUserMessage);
                conversation.addMessage(
                        new ChatMessage(
                                ChatParticipant.SYSTEM,
                                ChatParticipant.LLM,
                                lastMessage.getText() + "\n" + CLARIFICATION_REMINDER
                        )
                );
            }
        }
    }
}
