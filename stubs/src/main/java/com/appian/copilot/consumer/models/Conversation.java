// Stand-in for the platform type: a chat's messages and its context values (see README.md).
package com.appian.copilot.consumer.models;

import java.util.List;
import java.util.Map;

public interface Conversation {
  List<ChatMessage> getMessages();

  /** The last message; null when there is none. */
  ChatMessage getLastMessage();

  boolean isLastMessageToUser();

  boolean isLastMessageFromUser();

  Map<String, String> getContext();

  void updateContext(String key, String value);
}
