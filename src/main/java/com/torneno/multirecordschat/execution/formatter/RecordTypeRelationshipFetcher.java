/*
 * Looks up a record type's relationships by normalized name. The field resolver calls contains to
 * decide whether a path segment is a relationship, then getRelationship to fetch it and move to
 * its target record type.
 */
package com.torneno.multirecordschat.execution.formatter;

import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordRelationship;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

public class RecordTypeRelationshipFetcher {

    /**
     * Matches relationship names after normalization, so "order_items" equals "Order Items". The
     * first match in declaration order wins, and no match throws.
     */
    public MultiRecordChatRecordRelationship getRelationship(String relationshipName, MultiRecordChatRecordType sourceRecordType) throws RecordTypeFormattingException {
        // The requested name is normalized once, outside the stream. Both sides must go through
        // the same normalizer or equal names would stop matching.
        String normalizedRelationshipName = QueryRecordTypeFormatterNormalizer.normalize(relationshipName);
        return sourceRecordType.relationships()
                .stream()
                .filter(r -> normalizedRelationshipName.equals(QueryRecordTypeFormatterNormalizer.normalize(r.name())))
                .findFirst()
                .orElseThrow(() -> new RecordTypeFormattingException(String.format(FormatterErrorMessageFormats.RELATIONSHIP_NOT_FOUND_MESSAGE_FORMAT, relationshipName, sourceRecordType.name())));
    }

    /**
     * Same matching as getRelationship, but returns false instead of throwing.
     */
    public boolean contains(String relationshipName, MultiRecordChatRecordType sourceRecordType) {
        String normalizedRelationshipName = QueryRecordTypeFormatterNormalizer.normalize(relationshipName);
        // This must keep the same matching rule as getRelationship, because the resolver calls
        // getRelationship only after contains returns true.
        return sourceRecordType.relationships()
                .stream()
                .anyMatch(r -> normalizedRelationshipName.equals(QueryRecordTypeFormatterNormalizer.normalize(r.name())));
    }
}
