/*
 * Holds the state of one multi-records chat: a mutable message list inherited from
 * GenericConversation, plus fixed record types, script context, source, schema text and a count of
 * model requests. Messages are appended in place through addMessage. copy and the with* methods
 * return new instances holding a fresh copy of the message list, so changing the schema text or
 * request count never alters the receiver. Equality and hashing cover messages, record types,
 * source and schema text only.
 */
package com.torneno.multirecordschat.execution;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.GenericConversation;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.metrics.MultiRecordsChatSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MultiRecordsChatConversation extends GenericConversation {

    private final List<MultiRecordChatRecordType> availableRecordTypes;
    private final AppianScriptContext appianScriptContext;
    private final MultiRecordsChatSource source;
    private final String schemaText;
    /**
     * Changed only by building a new instance through withLlmRequestsIncremented, since the field
     * is final.
     */
    private final int numLlmRequests;

    /**
     * Create initial multirecord chat conversation
     */
    public MultiRecordsChatConversation(
            List<ChatMessage> messages,
            List<MultiRecordChatRecordType> availableRecordTypes,
            AppianScriptContext appianScriptContext,
            MultiRecordsChatSource source
    ) {
        // A new conversation starts with empty schema text, zero model requests and, through the
        // delegated constructor, an empty context map.
        this(messages, availableRecordTypes, appianScriptContext, source, "", 0);
    }

    /**
     * Create multi record chat conversation with schema text already populated
     */
    private MultiRecordsChatConversation(
            List<ChatMessage> messages,
            List<MultiRecordChatRecordType> availableRecordTypes,
            AppianScriptContext appianScriptContext,
            MultiRecordsChatSource source,
            String schemaText,
            int numLlmRequests
    ) {
        super(messages, new HashMap<>());
        this.availableRecordTypes = availableRecordTypes;
        this.appianScriptContext = appianScriptContext;
        this.source = source;
        this.schemaText = schemaText;
        this.numLlmRequests = numLlmRequests;
    }

    private MultiRecordsChatConversation(
            List<ChatMessage> messages,
            Map<String, String> context,
            List<MultiRecordChatRecordType> availableRecordTypes,
            AppianScriptContext appianScriptContext,
            MultiRecordsChatSource source,
            String schemaText,
            int numLlmRequests
    ) {
        // Used by copy and the with* methods so the existing context carries over instead of being
        // reset to an empty map.
        super(messages, context);
        this.availableRecordTypes = availableRecordTypes;
        this.appianScriptContext = appianScriptContext;
        this.source = source;
        this.schemaText = schemaText;
        this.numLlmRequests = numLlmRequests;
    }

    public MultiRecordsChatConversation copy() {
        // The message list is copied so messages added to the copy leave this conversation
        // unchanged; the context from getContext and the record type list are passed along without
        // being copied here.
        return new MultiRecordsChatConversation(
                new ArrayList<>(messages),
                getContext(),
                availableRecordTypes,
                appianScriptContext,
                source,
                schemaText,
                numLlmRequests
        );
    }

    /**
     * Keeps the current request count and replaces only the schema text.
     */
    public MultiRecordsChatConversation withSchemaText(String schemaText) {
        return new MultiRecordsChatConversation(
                new ArrayList<>(messages),
                getContext(),
                availableRecordTypes,
                appianScriptContext,
                source,
                schemaText,
                numLlmRequests
        );
    }

    /**
     * Worked case: called on a conversation with count 2, it returns a new one with count 3 while
     * this one stays at 2.
     */
    public MultiRecordsChatConversation withLlmRequestsIncremented() {
        return new MultiRecordsChatConversation(
                new ArrayList<>(messages),
                getContext(),
                availableRecordTypes,
                appianScriptContext,
                source,
                schemaText,
                numLlmRequests + 1
        );
    }


    public List<MultiRecordChatRecordType> getAvailableRecordTypes() {
        return availableRecordTypes;
    }

    public AppianScriptContext getAppianScriptContext() {
        return appianScriptContext;
    }

    public MultiRecordsChatSource getSource() {
        return source;
    }

    public String getSchemaText() {
        return schemaText;
    }

    public int getNumLlmRequests() {
        return numLlmRequests;
    }

    public void addMessage(ChatMessage message) {
        // Mutates this instance in place, unlike the with* methods, so every holder of this object
        // sees the new message.
        messages.add(message);
    }

    /**
     * Scans the whole history, not just the last message, so a single earlier message to USER
     * makes this true.
     */
    public boolean containsMessageToUser() {
        return messages
                .stream()
                .anyMatch((message) -> ChatParticipant.USER.equals(message.getTo()));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MultiRecordsChatConversation other = (MultiRecordsChatConversation) obj;

        // The request count, context and script context are left out, so two conversations
        // differing only in how many model requests were made compare equal.
        return messages.equals(other.messages)
                && availableRecordTypes.equals(other.availableRecordTypes)
                && source.equals(other.source)
                && schemaText.equals(other.schemaText);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping equal objects' hash codes equal.
        return Objects.hash(messages, availableRecordTypes, source, schemaText);
    }
}
