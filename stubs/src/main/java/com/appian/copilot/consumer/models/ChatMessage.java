// Stand-in for the platform type: one message of a chat (see README.md).
package com.appian.copilot.consumer.models;

import java.util.Arrays;
import java.util.Objects;

public class ChatMessage {
  private final ChatParticipant from;
  private final ChatParticipant to;
  private final String text;
  private final boolean isAnswerType;

  public ChatMessage(ChatParticipant from, ChatParticipant to, String text) {
    this(from, to, text, false);
  }

  public ChatMessage(ChatParticipant from, ChatParticipant to, String text, boolean isAnswerType) {
    this.from = from;
    this.to = to;
    this.text = text;
    this.isAnswerType = isAnswerType;
  }

  /** Participants by their names ("user", "llm", "system"). */
  public ChatMessage(String from, String to, String text, boolean isAnswerType) {
    this(participant(from), participant(to), text, isAnswerType);
  }

  private static ChatParticipant participant(String name) {
    return Arrays.stream(ChatParticipant.values())
        .filter(participant -> participant.getChatParticipantName().equals(name))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No chat participant named " + name));
  }

  public ChatParticipant getFrom() {
    return from;
  }

  public ChatParticipant getTo() {
    return to;
  }

  public String getText() {
    return text;
  }

  public boolean getIsAnswerType() {
    return isAnswerType;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ChatMessage other)) {
      return false;
    }
    return from == other.from && to == other.to && Objects.equals(text, other.text) && isAnswerType == other.isAnswerType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(from, to, text, isAnswerType);
  }
}
