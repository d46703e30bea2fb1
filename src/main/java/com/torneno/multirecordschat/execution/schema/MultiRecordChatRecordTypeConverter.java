/*
 * Converts in both directions between arrays of record type dictionaries and lists of record type
 * records, keeping element order, by applying fromMap or toImmutableDictionary to each element.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.ImmutableDictionary;

import java.util.Arrays;
import java.util.List;

public final class MultiRecordChatRecordTypeConverter {
    private MultiRecordChatRecordTypeConverter() {
    }

    public static List<MultiRecordChatRecordType> convert(ImmutableDictionary[] recordTypes) {
        return Arrays.stream(recordTypes)
                .map(MultiRecordChatRecordType::fromMap)
                .toList();
    }

    public static ImmutableDictionary[] convert(List<MultiRecordChatRecordType> recordTypes) {
        return recordTypes.stream().map(MultiRecordChatRecordType::toImmutableDictionary).toArray(ImmutableDictionary[]::new);
    }
}
