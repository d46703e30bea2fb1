package com.torneno.multirecordschat.execution.formatter;

import static com.torneno.multirecordschat.execution.formatter.FormatterConstants.RECORD_TYPE_TAG_PATTERN;

import com.torneno.core.expr.Id;
import com.torneno.expr.lor.records.LiteralRecordTypeReference;
import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Replaces each record type tag in a QRT with the UUID-based reference of its record type or
 * field.
 */
public class QueryRecordTypeUuidFormatter {

    private final SafeTracer tracer;
    private final RecordTypeFieldResolver recordTypeFieldResolver;

    public QueryRecordTypeUuidFormatter(SafeTracer tracer) {
        this.tracer = tracer;
        this.recordTypeFieldResolver = new RecordTypeFieldResolver();
    }

    /**
     * Inserts the UUIDs in a multi-record chat QRT.
     *
     * @param qrtString QRT with plural names of the record types.
     * @return QRT with UUIDs and names of the record types
     */
    public String insertUuids(String qrtString, List<MultiRecordChatRecordType> availableRecordTypes) throws RecordTypeFormattingException {
        // The span is closed even when a tag cannot be resolved. Any failure aborts the whole
        // string, so there is no partial result.
        try (CloseableSpan span = tracer.createCloseableSpan("Multi Records Chat insertUUIDs")) {
            StringBuilder result = new StringBuilder();

            Matcher matcher = RECORD_TYPE_TAG_PATTERN.matcher(qrtString);
            int previousEndIndex = 0;
            while (matcher.find()) {
                String replacedTag = getReplacedTag(matcher, availableRecordTypes);
                // Text between tags is copied unchanged. previousEndIndex marks the end of the
                // last tag written.
                result.append(qrtString, previousEndIndex, matcher.start());
                result.append(replacedTag);
                previousEndIndex = matcher.end();
            }
            // Copies the text after the last tag, or the whole input when there was no tag.
            result.append(qrtString.substring(previousEndIndex));
            return result.toString();
        }
    }

    private String getReplacedTag(Matcher matcher, List<MultiRecordChatRecordType> availableRecordTypes) throws RecordTypeFormattingException {
        String[] names = matcher.group(1).split("\\.");
        String recordTypeFieldReferenceWithDomain = matcher.group();
        Matcher recordTypeFieldRefMatcher = RECORD_TYPE_TAG_PATTERN.matcher(recordTypeFieldReferenceWithDomain);

        // The tag text alone must match the whole pattern, not just be found within a longer
        // string.
        if (!recordTypeFieldRefMatcher.matches()) {
            throw new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.RECORD_TYPE_NOT_FOUND_MESSAGE_FORMAT, recordTypeFieldReferenceWithDomain));
        }

        String recordTypeFieldReference = recordTypeFieldRefMatcher.group(1);
        RecordTypesByPluralName recordTypesByPluralName = new RecordTypesByPluralName(availableRecordTypes);
        ArrayList<String> recordTypeParts = new ArrayList<>(Arrays.asList(recordTypeFieldReference.split("\\.")));

        // Set to 1 since we are checking the first part of the string to see if it matches a plural name
        int index = 1;

        // Find the record type that is "plural.singular" OR "plural.plural.singular" OR "plural.plural.plural.singular" ...
        MultiRecordChatRecordType rootRecordType = null;
        // The shortest prefix that normalizes to a known plural name wins, so
        // "Sales.Orders.fields.total" resolves "Sales.Orders" at index 2.
        while (index <= recordTypeParts.size()) {
            String pluralOrSingularRecordTypeName = String.join(".", recordTypeParts.subList(0, index));
            if (recordTypesByPluralName.contains(pluralOrSingularRecordTypeName)) {
                // We want to keep the root record type so we can generate the Id for the field name at the end
                rootRecordType = recordTypesByPluralName.get(pluralOrSingularRecordTypeName);
                break;
            }
            index++;
        }

        if (rootRecordType == null) {
            throw new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.RECORD_TYPE_NOT_FOUND_MESSAGE_FORMAT, recordTypeFieldReference));
        }

        // When the record type name used every dot-separated part, such as "Sales.Orders" matching
        // at index 2 of 2 parts, the tag is a bare record type with no field.
        if (index==names.length) {
            // If index is at the last item, return the uuid of the found record type, since there is no field to resolve
            return formatRecordTypeRef(rootRecordType);
        }

        // Find the field/relationship references IF NECESSARY
        ResolvedRecordTypeField resolvedRecordTypeField = recordTypeFieldResolver.resolveFieldReferenceWithRoot(recordTypeFieldReference, availableRecordTypes, rootRecordType, index);

        // The field Id is built from the root record type plus any relationship path crossed on
        // the way.
        return formatRecordFieldReference(resolvedRecordTypeField.recordTypeFieldId());
    }

    private String formatRecordTypeRef(MultiRecordChatRecordType rootRecordType) {
        String recordTypeRefString = LiteralRecordTypeReference.asId(rootRecordType.uuid(), rootRecordType.name())
                .toStringWithOriginalDomain();
        // Drops the first and last character of the string form so the reference can sit inside
        // the surrounding QRT text.
        return recordTypeRefString.substring(1, recordTypeRefString.length() - 1);
    }

    private String formatRecordFieldReference(Id recordTypeFieldId) {
        String recordFieldRefString = recordTypeFieldId.toStringWithOriginalDomain();
        return recordFieldRefString.substring(1, recordFieldRefString.length() - 1);
    }
}
