/*
 * Represents one record field in the chat's schema. It is built either from a dictionary with
 * string keys or from a record source field, and can be turned back into a dictionary with the
 * same keys. fromMap and toImmutableDictionary share the key constants, so a dictionary written by
 * one can be read by the other.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.Map;
import java.util.function.Function;

public record MultiRecordChatRecordField(
        String uuid,
        String name,
        String displayName,
        String type,
        String description,
        boolean isPrimaryKey
) {

    /**
     * These key names define both the format that is read and the one that is written, so renaming
     * one changes both.
     */
    private static final String UUID_KEY = "uuid";
    private static final String NAME_KEY = "name";
    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String TYPE_KEY = "type";
    private static final String DESCRIPTION_KEY = "description";
    private static final String IS_PRIMARY_KEY_KEY = "isPrimaryKey";

    /**
     * All six keys must be present; otherwise getMapEntryValue throws IllegalArgumentException
     * naming the first missing key in constructor order, starting with uuid.
     */
    public static MultiRecordChatRecordField fromMap(ImmutableDictionary recordTypeFieldMap) {
        return new MultiRecordChatRecordField(
                getMapEntryValue(recordTypeFieldMap, UUID_KEY, SafeIndexer::getString),
                getMapEntryValue(recordTypeFieldMap, NAME_KEY, SafeIndexer::getString),
                getMapEntryValue(recordTypeFieldMap, DISPLAY_NAME_KEY, SafeIndexer::getString),
                getMapEntryValue(recordTypeFieldMap, TYPE_KEY, SafeIndexer::getString),
                getMapEntryValue(recordTypeFieldMap, DESCRIPTION_KEY, SafeIndexer::getString),
                getMapEntryValue(recordTypeFieldMap, IS_PRIMARY_KEY_KEY, Value::booleanValue));
    }

    /**
     * The source field's record id flag becomes isPrimaryKey.
     */
    public static MultiRecordChatRecordField fromRecordSourceField(ReadOnlyRecordSourceField recordSourceField) {
        return new MultiRecordChatRecordField(
                recordSourceField.getUuid(),
                recordSourceField.getFieldName(),
                recordSourceField.getDisplayName(),
                recordSourceField.getType(),
                recordSourceField.getDescription(),
                recordSourceField.getIsRecordId());
    }

    /**
     * isPrimaryKey is written as a boolean value and every other component as a string, matching
     * the extractors fromMap uses.
     */
    public ImmutableDictionary toImmutableDictionary() {
        return ImmutableDictionary.of(Map.ofEntries(
                Map.entry(UUID_KEY, Type.STRING.valueOf(uuid)),
                Map.entry(NAME_KEY, Type.STRING.valueOf(name)),
                Map.entry(DISPLAY_NAME_KEY, Type.STRING.valueOf(displayName)),
                Map.entry(TYPE_KEY, Type.STRING.valueOf(type)),
                Map.entry(DESCRIPTION_KEY, Type.STRING.valueOf(description)),
                Map.entry(IS_PRIMARY_KEY_KEY, Type.getBooleanValue(isPrimaryKey))));
    }

    /**
     * Prefers the display name; a displayName of "" or null with name "amount" yields "amount".
     */
    public String getSchemaSafeName() {
        return Strings.isNullOrEmpty(displayName) ? name : displayName;
    }

    /**
     * Only key presence is checked; the extractor decides how the stored value is read.
     */
    private static <T> T getMapEntryValue(ImmutableDictionary recordTypeFieldMap, String key, Function<Value, T> retrieveValueFunction) {
        if (recordTypeFieldMap.containsKey(key)) {
            return retrieveValueFunction.apply(recordTypeFieldMap.get(key));
        }
        throw new IllegalArgumentException("Missing key: " + key);
    }
}
