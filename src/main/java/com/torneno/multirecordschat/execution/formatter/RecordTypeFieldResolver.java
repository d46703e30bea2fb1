package com.torneno.multirecordschat.execution.formatter;

import static com.torneno.multirecordschat.execution.formatter.FormatterConstants.RECORD_TYPE_TAG_PATTERN;

import com.torneno.core.expr.Id;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordField;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordRelationship;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

/**
 * Turns a dotted record type reference into a record field Id by finding the root record type,
 * then walking relationships until a field is reached.
 */
class RecordTypeFieldResolver {

    private final RecordTypeFieldFetcher recordTypeFieldFetcher;
    private final RecordTypeRelationshipFetcher recordTypeRelationshipFetcher;

    RecordTypeFieldResolver() {
        this.recordTypeFieldFetcher = new RecordTypeFieldFetcher();
        this.recordTypeRelationshipFetcher = new RecordTypeRelationshipFetcher();
    }

    ResolvedRecordTypeField resolveFieldReference(String recordTypeFieldReferenceWithDomain, List<MultiRecordChatRecordType> availableRecordTypes) throws RecordTypeFormattingException {
        Matcher recordTypeFieldRefMatcher = RECORD_TYPE_TAG_PATTERN.matcher(recordTypeFieldReferenceWithDomain);
        if (!recordTypeFieldRefMatcher.matches()) {
            throw new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.RECORD_TYPE_NOT_FOUND_MESSAGE_FORMAT, recordTypeFieldReferenceWithDomain));
        }

        String recordTypeFieldReference = recordTypeFieldRefMatcher.group(1);
        RecordTypesByPluralName recordTypesByPluralName = new RecordTypesByPluralName(availableRecordTypes);
        // Collectors.toMap throws IllegalStateException if two available record types share a
        // UUID.
        Map<String, MultiRecordChatRecordType> availableRecordTypesByUuid = availableRecordTypes.stream()
                .collect(Collectors.toMap(MultiRecordChatRecordType::uuid, Function.identity()));
        // Relationship UUIDs are kept in path order, and the built Id follows that order.
        List<String> relationshipUuids = new ArrayList<>();
        Map<String, String> relationshipUuidsToNames = new HashMap<>();
        ArrayList<String> recordTypeParts = new ArrayList<>(Arrays.asList(recordTypeFieldReference.split("\\.")));

        // Set to 1 since we are checking the first part of the string to see if it matches a plural name
        int index = 1;
        int startOfNameIndex = 0;

        // Find the record type that is "plural.singular" OR "plural.plural.singular" OR "plural.plural.plural.singular" ...
        MultiRecordChatRecordType rootRecordType = null;
        MultiRecordChatRecordType prevRTInRTExpression = null;
        // Each iteration extends the current candidate name by one part. Names may therefore
        // contain dots, which normalization removes before comparison.
        while (index <= recordTypeParts.size()) {
            if (rootRecordType == null) {
                String pluralOrSingularRecordTypeName = String.join(".", recordTypeParts.subList(startOfNameIndex, index));
                if (recordTypesByPluralName.contains(pluralOrSingularRecordTypeName)) {
                    // We want to keep the root record type so we can generate the Id for the field name at the end
                    rootRecordType = recordTypesByPluralName.get(pluralOrSingularRecordTypeName);
                    // Everything after the root name starts a new candidate. For example,
                    // "Sales.Orders.fields.total" leaves "fields.total" starting at position 2.
                    startOfNameIndex = index;
                }
            } else if (isRelationshipOrField(recordTypeParts.get(startOfNameIndex))) { // this is because field/relationship is in the middle of the RT expression
                startOfNameIndex++;
            } else { // look for a field
                // A field is checked before a relationship, so a name used by both resolves as the
                // field and ends the walk. The shortest matching prefix wins over a longer name
                // that starts the same way.
                String fieldOrRelationshipName = String.join(".", recordTypeParts.subList(startOfNameIndex, index));

                // everything before this has been resolved, so we are looking for a field/relationship in the prevRecordType
                prevRTInRTExpression = prevRTInRTExpression == null ? rootRecordType : prevRTInRTExpression;

                // look for a field in the record type
                if (recordTypeFieldFetcher.contains(fieldOrRelationshipName, prevRTInRTExpression)) {
                    return handleFields(fieldOrRelationshipName, prevRTInRTExpression, rootRecordType, relationshipUuids, relationshipUuidsToNames);
                    // look for a relationship in the record type
                } else if (recordTypeRelationshipFetcher.contains(fieldOrRelationshipName, prevRTInRTExpression)) {
                    // Following a relationship moves the search to its target record type and
                    // starts a new candidate after it.
                    prevRTInRTExpression = handleRelationships(fieldOrRelationshipName, availableRecordTypesByUuid, prevRTInRTExpression, relationshipUuids, relationshipUuidsToNames);
                    startOfNameIndex = index; // go to the next item we will look for in the next loop iteration (if field/relationship is at the end, then we leave)
                }
            }
            index++;
        }

        // Reaching here means no field was found. The message says whether the root record type
        // was at least identified.
        if (rootRecordType != null) {
            throw new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.FIELDS_OR_RELATIONSHIPS_NOT_FOUND_MESSAGE_FORMAT, recordTypeFieldReference));
        } else {
            throw new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.RECORD_TYPE_NOT_FOUND_MESSAGE_FORMAT, recordTypeFieldReference));
        }
    }

    /**
     * Normally, we can use {@link RecordTypeFieldResolver#resolveFieldReference} which will run through the
     * logic for finding the root record type. However, it is possible that we already have the root record type,
     * so this method allows us to skip some of that work by passing in the rootRecordType and the startIndex.
     */
    ResolvedRecordTypeField resolveFieldReferenceWithRoot(String recordTypeFieldReference, List<MultiRecordChatRecordType> availableRecordTypes, MultiRecordChatRecordType rootRecordType, int startIndex) throws RecordTypeFormattingException {
        Map<String, MultiRecordChatRecordType> availableRecordTypesByUuid = availableRecordTypes.stream()
                .collect(Collectors.toMap(MultiRecordChatRecordType::uuid, Function.identity()));
        List<String> relationshipUuids = new ArrayList<>();
        Map<String, String> relationshipUuidsToNames = new HashMap<>();
        ArrayList<String> recordTypeParts = new ArrayList<>(Arrays.asList(recordTypeFieldReference.split("\\.")));
        MultiRecordChatRecordType prevRTInRTExpression = null;
        // Resolution begins at the part right after the root name. startIndex is the first
        // unresolved part, such as 2 for "Sales.Orders.fields.total".
        int index = startIndex + 1;
        while (index <= recordTypeParts.size()) {
            // Keyword segments are skipped here exactly as in resolveFieldReference.
            if (isRelationshipOrField(recordTypeParts.get(startIndex))) { // this is because field/relationship is in the middle of the RT expression
                startIndex++;
            } else { // look for a field
                String fieldOrRelationshipName = String.join(".", recordTypeParts.subList(startIndex, index));

                // everything before this has been resolved, so we are looking for a field/relationship in the prevRecordType
                prevRTInRTExpression = prevRTInRTExpression == null ? rootRecordType : prevRTInRTExpression;

                // look for a field in the record type
                if (recordTypeFieldFetcher.contains(fieldOrRelationshipName, prevRTInRTExpression)) {
                    return handleFields(fieldOrRelationshipName, prevRTInRTExpression, rootRecordType, relationshipUuids, relationshipUuidsToNames);
                // look for a relationship in the record type
                } else if (recordTypeRelationshipFetcher.contains(fieldOrRelationshipName, prevRTInRTExpression)) {
                    prevRTInRTExpression = handleRelationships(fieldOrRelationshipName, availableRecordTypesByUuid, prevRTInRTExpression, relationshipUuids, relationshipUuidsToNames);
                    startIndex = index; // go to the next item we will look for in the next loop iteration (if field/relationship is at the end, then we leave)
                }
            }
            index++;
        }

        // if we exit the while loop, then we did not resolve the fields/relationships, (since if we found the field or relationship we would have returned like above)
        throw new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.FIELDS_OR_RELATIONSHIPS_NOT_FOUND_MESSAGE_FORMAT, recordTypeFieldReference));
    }

    /**
     * Only the exact lowercase words "fields" and "relationships" count as keywords. Other casings
     * are treated as names.
     */
    private boolean isRelationshipOrField(String recordTypePart) {
        return "relationships".equals(recordTypePart) || "fields".equals(recordTypePart);
    }

    /**
     * Records the relationship in the path and returns its target record type from
     * availableRecordTypesByUuid. Throws when the target is not in that map.
     */
    private MultiRecordChatRecordType handleRelationships(String relationshipName, Map<String, MultiRecordChatRecordType> availableRecordTypesByUuid, MultiRecordChatRecordType prevRTInRTExpression, List<String> relationshipUuids, Map<String, String> relationshipUuidsToNames) throws RecordTypeFormattingException {
        MultiRecordChatRecordRelationship relationship = recordTypeRelationshipFetcher.getRelationship(relationshipName, prevRTInRTExpression);
        relationshipUuids.add(relationship.uuid());
        relationshipUuidsToNames.put(relationship.uuid(), relationship.name());
        MultiRecordChatRecordType targetRecordType = availableRecordTypesByUuid.get(relationship.targetRecordTypeUuid());
        if (targetRecordType == null) {
            throw new RecordTypeFormattingException(String.format("Record type not found on the relationship '%s'. Please reference the schema again to find the appropriate fields and relationships.", relationshipName));
        }
        return targetRecordType;
    }

    /**
     * The Id is rooted at the root record type, not the one holding the field. The path of crossed
     * relationships links the two.
     */
    private ResolvedRecordTypeField handleFields(String fieldName, MultiRecordChatRecordType prevRTInRTExpression, MultiRecordChatRecordType rootRecordType, List<String> relationshipUuids, Map<String, String> relationshipUuidsToNames) throws RecordTypeFormattingException {
        MultiRecordChatRecordField multiRecordChatRecordField = recordTypeFieldFetcher.getField(fieldName, prevRTInRTExpression);
        Id recordTypeFieldId = LiteralRecordFieldReference.asId(
                rootRecordType.uuid(),
                rootRecordType.name(),
                relationshipUuids,
                relationshipUuidsToNames,
                multiRecordChatRecordField.uuid(),
                multiRecordChatRecordField.name());
        return new ResolvedRecordTypeField(recordTypeFieldId, multiRecordChatRecordField);
    }
}
