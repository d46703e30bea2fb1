/*
 * Represents a record type as the chat sees it: its names, description, fields and relationships.
 * It is built either from a nested dictionary, whose fields and relationships lists are parsed by
 * the field and relationship records, or from a replicated record type. The replicated path keeps
 * only the fields the logged-in user may see. toImmutableDictionary writes the same nested layout
 * that fromMap reads.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record MultiRecordChatRecordType(
        String uuid,
        String name,
        String pluralName,
        String description,
        List<MultiRecordChatRecordField> fields,
        List<MultiRecordChatRecordRelationship> relationships
) {

    private static final String NAME_KEY = "name";
    private static final String PLURAL_NAME_KEY = "pluralName";
    private static final String DESCRIPTION_KEY = "description";
    private static final String FIELDS_KEY = "fields";
    private static final String RELATIONSHIPS_KEY = "relationships";
    private static final String UUID_KEY = "uuid";

    /**
     * The fields and relationships entries are read as lists of maps and parsed in order; a field
     * map missing any key makes MultiRecordChatRecordField.fromMap throw IllegalArgumentException,
     * which aborts the whole conversion.
     */
    public static MultiRecordChatRecordType fromMap(ImmutableDictionary recordTypeMap) {
        return new MultiRecordChatRecordType(
                SafeIndexer.getString(recordTypeMap.get(UUID_KEY)),
                SafeIndexer.getString(recordTypeMap.get(NAME_KEY)),
                SafeIndexer.getString(recordTypeMap.get(PLURAL_NAME_KEY)),
                SafeIndexer.getString(recordTypeMap.get(DESCRIPTION_KEY)),
                Arrays.stream(SafeIndexer.getListOfMap(recordTypeMap.get(FIELDS_KEY))).map(MultiRecordChatRecordField::fromMap).toList(),
                Arrays.stream(SafeIndexer.getListOfMap(recordTypeMap.get(RELATIONSHIPS_KEY))).map(MultiRecordChatRecordRelationship::fromMap).toList());
    }

    /**
     * Uses the record type's own plural name.
     */
    public static MultiRecordChatRecordType fromReplicatedRecordType(SupportsReadOnlyReplicatedRecordType replicatedRecordType,
                                                                     FieldSecurityService fieldSecurityService) {
        return fromReplicatedRecordTypeWithNameOverride(replicatedRecordType, replicatedRecordType.getPluralName(), fieldSecurityService);
    }

    /**
     * The given plural name replaces the record type's own, so a caller can present it under
     * another name; every other value comes from the record type.
     */
    public static MultiRecordChatRecordType fromReplicatedRecordTypeWithNameOverride(SupportsReadOnlyReplicatedRecordType replicatedRecordType,
                                                                                     String recordTypePluralName,
                                                                                     FieldSecurityService fieldSecurityService) {

        // A null field list yields an empty list; fields the field security service hides from the
        // logged-in user are dropped, and the remaining fields keep their order.
        List<MultiRecordChatRecordField> multiRecordChatRecordFields = Optional.ofNullable(replicatedRecordType.getRecordFieldsReadOnly())
                .stream()
                .flatMap(Collection::stream)
                .filter(field -> fieldSecurityService.isFieldVisibleForLoggedInUser(replicatedRecordType, field))
                .map(MultiRecordChatRecordField::fromRecordSourceField)
                .toList();

        // Relationships get no visibility filter; a null list yields an empty list.
        List<MultiRecordChatRecordRelationship> multiRecordChatRecordRelationships = Optional.ofNullable(replicatedRecordType.getRecordRelationshipCfgsReadOnly())
                .stream()
                .flatMap(Collection::stream)
                .map(MultiRecordChatRecordRelationship::fromRecordRelationship)
                .toList();

        return new MultiRecordChatRecordType(
                replicatedRecordType.getUuid(),
                replicatedRecordType.getName(),
                recordTypePluralName,
                replicatedRecordType.getDescription(),
                multiRecordChatRecordFields,
                multiRecordChatRecordRelationships);
    }

    /**
     * Fields and relationships are written as lists of maps in list order, matching what fromMap
     * reads.
     */
    public ImmutableDictionary toImmutableDictionary() {
        return ImmutableDictionary.of(Map.ofEntries(
                Map.entry(UUID_KEY, Type.STRING.valueOf(uuid)),
                Map.entry(NAME_KEY, Type.STRING.valueOf(name)),
                Map.entry(PLURAL_NAME_KEY, Type.STRING.valueOf(pluralName)),
                Map.entry(DESCRIPTION_KEY, Type.STRING.valueOf(description)),
                Map.entry(FIELDS_KEY, Type.LIST_OF_MAP.valueOf(fields.stream()
                                .map(MultiRecordChatRecordField::toImmutableDictionary)
                                .toArray(ImmutableDictionary[]::new))),
                Map.entry(RELATIONSHIPS_KEY, Type.LIST_OF_MAP.valueOf(relationships.stream()
                                .map(MultiRecordChatRecordRelationship::toReturnMap)
                                .toArray(ImmutableDictionary[]::new)))));
    }

    /**
     * Returns the first field whose uuid equals the argument, or empty; fieldUuid must be non-null
     * because equals is called on it.
     */
    public Optional<MultiRecordChatRecordField> getRecordFieldByUuid(String fieldUuid) {
        return fields.stream()
                .filter(recordField -> fieldUuid.equals(recordField.uuid()))
                .findFirst();
    }

    /**
     * Returns the same list as the fields component.
     */
    public List<MultiRecordChatRecordField> getRecordTypeFields() {
        return fields;
    }
}
