// Stand-in for the platform type: a conversation over a list of messages and a context map
// (see README.md).
package com.appian.copilot.consumer.models;

import java.util.List;
import java.util.Map;

public class GenericConversation implements Conversation {
  /** The list given, not a copy, so subclasses add to it. */
  protected final List<ChatMessage> messages;
  private final Map<String, String> context;

  public GenericConversation(List<ChatMessage> messages, Map<String, String> context) {
    this.messages = messages;
    this.context = context;
  }

  @Override
  public List<ChatMessage> getMessages() {
    return messages;
  }

  @Override
  public ChatMessage getLastMessage() {
    return messages.isEmpty() ? null : messages.get(messages.size() - 1);
  }

  @Override
  public boolean isLastMessageToUser() {
    ChatMessage last = getLastMessage();
    return last != null && last.getTo() == ChatParticipant.USER;
  }

  @Override
  public boolean isLastMessageFromUser() {
    ChatMessage last = getLastMessage();
    return last != null && last.getFrom() == ChatParticipant.USER;
  }

  /** The map itself, not a copy. */
  @Override
  public Map<String, String> getContext() {
    return context;
  }

  @Override
  public void updateContext(String key, String value) {
    context.put(key, value);
  }
}
