/*
 * Looks up fields of a record type by name, comparing normalized forms of the requested name and
 * each field's schema-safe name, so "due date" matches "Due_Date".
 */
package com.torneno.multirecordschat.execution.formatter;

import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordField;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

class RecordTypeFieldFetcher {

    /**
     * Returns the first matching field in the record type's field order; when none match it
     * throws, naming both the requested field and the record type.
     */
    MultiRecordChatRecordField getField(String fieldName, MultiRecordChatRecordType recordType) throws RecordTypeFormattingException {
        return recordType.fields().stream().filter(field -> {
                    String normalizedSourceFieldName = QueryRecordTypeFormatterNormalizer.normalize(field.getSchemaSafeName());
                    String normalizedFieldName = QueryRecordTypeFormatterNormalizer.normalize(fieldName);
                    return normalizedFieldName.equals(normalizedSourceFieldName);
                })
                .findFirst()
                .orElseThrow(() -> new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.FIELD_NOT_FOUND_MESSAGE_FORMAT, fieldName, recordType.name())));
    }

    /**
     * Uses the same matching rule as getField, so a true result means getField will not throw for
     * the same inputs; keep the two predicates identical.
     */
    boolean contains(String fieldName, MultiRecordChatRecordType recordType) {
        return recordType.fields().stream().anyMatch(field -> {
            String normalizedSourceFieldName = QueryRecordTypeFormatterNormalizer.normalize(field.getSchemaSafeName());
            String normalizedFieldName = QueryRecordTypeFormatterNormalizer.normalize(fieldName);
            return normalizedFieldName.equals(normalizedSourceFieldName);
        });
    }
}
