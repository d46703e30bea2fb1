/*
 * Indexes record types by normalized plural name so lookups ignore case, spaces, dots, underscores
 * and hyphens; the map is built once in the constructor and only read afterwards.
 */
package com.torneno.multirecordschat.execution.formatter;

import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RecordTypesByPluralName {
    private final Map<String, MultiRecordChatRecordType> map;

    public RecordTypesByPluralName(List<MultiRecordChatRecordType> availableRecordTypes) {
        this.map = createInitialMap(availableRecordTypes);
    }

    /**
     * When two plural names normalize to the same key, such as "Open Cases" and "open_cases", the
     * merge function keeps the one earlier in the list.
     */
    private static Map<String, MultiRecordChatRecordType> createInitialMap(List<MultiRecordChatRecordType> availableRecordTypes) {
        // keep old record type in the collision case
        return availableRecordTypes
                .stream()
                .collect(Collectors.toMap((recordType) -> {
                    return QueryRecordTypeFormatterNormalizer.normalize(recordType.pluralName());
                }, Function.identity(), (oldRecordType, newRecordType) -> oldRecordType));
    }

    /**
     * Normalizes the argument before lookup; on a miss it throws with the caller's unnormalized
     * name in the message rather than returning null.
     */
    public MultiRecordChatRecordType get(String recordTypePluralName) throws RecordTypeFormattingException {
        String normalizedRecordTypePluralName = QueryRecordTypeFormatterNormalizer.normalize(recordTypePluralName);
        return Optional.ofNullable(map.get(normalizedRecordTypePluralName))
                .orElseThrow(() -> new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.RECORD_TYPE_NOT_FOUND_MESSAGE_FORMAT, recordTypePluralName)));
    }

    /**
     * Non-throwing counterpart of get, using the same normalization.
     */
    public boolean contains(String recordTypePluralName) {
        String normalizedRecordTypePluralName = QueryRecordTypeFormatterNormalizer.normalize(recordTypePluralName);
        return map.containsKey(normalizedRecordTypePluralName);
    }

    int size() {
        return map.size();
    }
}
