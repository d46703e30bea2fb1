// Stand-in for the platform type: a party of a chat (see README.md).
package com.appian.copilot.consumer.models;

import com.google.gson.annotations.SerializedName;

public enum ChatParticipant {
  @SerializedName("user") USER("user"),
  @SerializedName("llm") LLM("llm"),
  @SerializedName("system") SYSTEM("system");

  private final String chatParticipantName;

  ChatParticipant(String chatParticipantName) {
    this.chatParticipantName = chatParticipantName;
  }

  public String getChatParticipantName() {
    return chatParticipantName;
  }

  @Override
  public String toString() {
    return chatParticipantName;
  }
}
