// Stand-in for the platform type: what a chat pipeline audits and how it words it
// (see README.md).
package com.appian.copilot.consumer.bridge;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.Conversation;

import java.util.function.Function;

public class AuditConfig {
  private final AiAuditor.Feature feature;
  /** The design object the audit is about; none (null) for a feature-wide audit. */
  private final String objectUuid;
  private final Function<Conversation, String> inputFormatter;

  /** A feature-wide audit whose input is the text of the conversation's last message. */
  public AuditConfig(AiAuditor.Feature feature) {
    this(feature, null, AuditConfig::lastMessageText);
  }

  private AuditConfig(AiAuditor.Feature feature, String objectUuid, Function<Conversation, String> inputFormatter) {
    this.feature = feature;
    this.objectUuid = objectUuid;
    this.inputFormatter = inputFormatter;
  }

  /** A builder starting from this configuration. */
  public Builder builder() {
    return new Builder(this);
  }

  public AiAuditor.Feature getFeature() {
    return feature;
  }

  public String getObjectUuid() {
    return objectUuid;
  }

  public String getInput(Conversation conversation) {
    return inputFormatter.apply(conversation);
  }

  public String getOutput(ChatMessage message) {
    return text(message);
  }

  private static String lastMessageText(Conversation conversation) {
    return conversation == null ? null : text(conversation.getLastMessage());
  }

  private static String text(ChatMessage message) {
    return message == null ? null : message.getText();
  }

  public static final class Builder {
    private final AiAuditor.Feature feature;
    private final String objectUuid;
    private Function<Conversation, String> inputFormatter;

    private Builder(AuditConfig from) {
      this.feature = from.feature;
      this.objectUuid = from.objectUuid;
      this.inputFormatter = from.inputFormatter;
    }

    public Builder inputFormatter(Function<Conversation, String> inputFormatter) {
      this.inputFormatter = inputFormatter;
      return this;
    }

    public AuditConfig build() {
      return new AuditConfig(feature, objectUuid, inputFormatter);
    }
  }
}
