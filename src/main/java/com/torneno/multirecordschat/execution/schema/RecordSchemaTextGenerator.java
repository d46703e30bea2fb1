/*
 * Renders a list of record types as schema text for a system prompt.
 */
package com.torneno.multirecordschat.execution.schema;

import java.util.List;

public interface RecordSchemaTextGenerator {
    String generateRecordSchemaForSystemPrompt(List<MultiRecordChatRecordType> recordTypeList);
}
