/*
 * Represents one relationship from a record type to a target record type and field. It is read
 * from a dictionary or from a record relationship definition, and written back to a dictionary.
 * fromMap and toReturnMap use the same six keys, so a map written by toReturnMap can be read back
 * by fromMap.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

import java.util.Map;

public record MultiRecordChatRecordRelationship(
        String uuid,
        String name,
        String typeDisplayText,
        String sourceRecordTypeFieldUuid,
        String targetRecordTypeUuid,
        String targetRecordTypeFieldUuid
) {

    private static final String UUID_KEY = "uuid";
    private static final String NAME_KEY = "name";
    private static final String TYPE_DISPLAY_TEXT_KEY = "typeDisplayText";
    private static final String SOURCE_RECORD_TYPE_FIELD_UUID_KEY = "sourceRecordTypeFieldUuid";
    private static final String TARGET_RECORD_TYPE_UUID_KEY = "targetRecordTypeUuid";
    private static final String TARGET_RECORD_TYPE_FIELD_UUID_KEY = "targetRecordTypeFieldUuid";

    /**
     * Unlike the field record, keys are not checked for presence here; each get result goes
     * straight to SafeIndexer.getString.
     */
    public static MultiRecordChatRecordRelationship fromMap(ImmutableDictionary relationshipMap) {
        return new MultiRecordChatRecordRelationship(
                SafeIndexer.getString(relationshipMap.get(UUID_KEY)),
                SafeIndexer.getString(relationshipMap.get(NAME_KEY)),
                SafeIndexer.getString(relationshipMap.get(TYPE_DISPLAY_TEXT_KEY)),
                SafeIndexer.getString(relationshipMap.get(SOURCE_RECORD_TYPE_FIELD_UUID_KEY)),
                SafeIndexer.getString(relationshipMap.get(TARGET_RECORD_TYPE_UUID_KEY)),
                SafeIndexer.getString(relationshipMap.get(TARGET_RECORD_TYPE_FIELD_UUID_KEY))
        );
    }

    /**
     * The relationship type is kept only as its display text, so the type itself cannot be
     * recovered from this record.
     */
    public static MultiRecordChatRecordRelationship fromRecordRelationship(ReadOnlyRecordRelationship recordRelationship) {
        return new MultiRecordChatRecordRelationship(
                recordRelationship.getUuid(),
                recordRelationship.getRelationshipName(),
                recordRelationship.getRelationshipType().getDisplayText(),
                recordRelationship.getSourceRecordTypeFieldUuid(),
                recordRelationship.getTargetRecordTypeUuid(),
                recordRelationship.getTargetRecordTypeFieldUuid());
    }

    /**
     * Every component is written as a string value under the same key fromMap reads.
     */
    public ImmutableDictionary toReturnMap() {
        return ImmutableDictionary.of(Map.ofEntries(
                Map.entry(UUID_KEY, Type.STRING.valueOf(uuid)),
                Map.entry(NAME_KEY, Type.STRING.valueOf(name)),
                Map.entry(TYPE_DISPLAY_TEXT_KEY, Type.STRING.valueOf(typeDisplayText)),
                Map.entry(SOURCE_RECORD_TYPE_FIELD_UUID_KEY, Type.STRING.valueOf(sourceRecordTypeFieldUuid)),
                Map.entry(TARGET_RECORD_TYPE_UUID_KEY, Type.STRING.valueOf(targetRecordTypeUuid)),
                Map.entry(TARGET_RECORD_TYPE_FIELD_UUID_KEY, Type.STRING.valueOf(targetRecordTypeFieldUuid))));
    }

}
