/*
 * Turns a list of chat record types into plain text for a system prompt. For each type it writes a
 * "RECORD_TYPE" header, then one line per visible field, then one line per relationship whose
 * target is also in the list. Fields that serve as a relationship's source are hidden unless they
 * are the primary key. Field type names are cached in a concurrent map keyed by core type, so one
 * instance can be shared across threads.
 */
package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.fields.InterchangeableRecordFieldTypes;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSchemaTextGeneratorImpl implements RecordSchemaTextGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(RecordSchemaTextGeneratorImpl.class);


    /**
     * These produce lines like "- customerId (T - Primary Key) : the buyer" or "- orders : T
     * relationship to Orders", where T is a type display name or relationship type text.
     */
    private final static String FIELD_STATEMENT_FORMAT = "- %s (%s)%s";
    private final static String RECORD_TYPE_STATEMENT_FORMAT = "RECORD_TYPE %s%s";
    private final static String RELATIONSHIP_STATEMENT_FORMAT = "- %s : %s relationship to %s";
    private final static String DESCRIPTION_STATEMENT_FORMAT = " : %s";
    private final static String FIELD_TYPE_STATEMENT_FORMAT = "%s%s";
    private final static String PRIMARY_KEY_STATEMENT_FORMAT = " - Primary Key";



    /**
     * The default locale is read only when a type is first cached. Later calls reuse that name
     * even if the default locale changes.
     */
    private final static Function<Type, String> TYPENAME_FOR_DISPLAY_FN = (Type type) -> TypenameForDisplay.typeToString(type, Locale.getDefault());

    private final Map<Type, String> appianTypeDisplayNames = Maps.newConcurrentMap();
    private final SafeTracer tracer;

    public RecordSchemaTextGeneratorImpl(SafeTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public String generateRecordSchemaForSystemPrompt(List<MultiRecordChatRecordType> availableRecordTypes) {
        try (CloseableSpan span = tracer.createCloseableSpan("Multi Records Chat generateRecordSchema")) {
            List<String> promptStrings = new ArrayList<>();
            try (CloseableSpan availableRecordTypesLoopSpan = tracer.createCloseableSpan("mrc:availableRecordTypesLoop")) {
                for (final MultiRecordChatRecordType sourceRecordType : availableRecordTypes) {
                    promptStrings.add(getRecordTypeStatement(sourceRecordType));


                    // Collected once per type. The field filter below then checks this list, which
                    // is linear in the number of relationships, once per field.
                    List<String> relationshipSourceFieldUuids = getRelationshipSourceFieldUuids(sourceRecordType);



                    // A field is dropped if it is the source of any relationship, unless it is a
                    // primary key. Example: a type with fields id (PK), customerId and name, and
                    // one relationship sourced on customerId, lists only id and name.
                    final String recordFieldPromptString =
                            sourceRecordType.fields().stream().filter(f -> f.isPrimaryKey() || !relationshipSourceFieldUuids.contains(f.uuid()))
                                    .map(this::getRecordFieldStatement).collect(Collectors.joining("\n"));
                    promptStrings.add(recordFieldPromptString);


                    final String recordRelationshipPromptString =
                            sourceRecordType.relationships().stream().map(r -> getRecordRelationshipStatement(r, availableRecordTypes))
                                    .filter(r -> !Strings.isNullOrEmpty(r))
                                    .collect(Collectors.joining("\n"));
                    promptStrings.add(recordRelationshipPromptString);
                }
            }
            return String.join("\n", promptStrings);
        }
    }

    private List<String> getRelationshipSourceFieldUuids(MultiRecordChatRecordType sourceRecordType) {
        return sourceRecordType.relationships().stream().map(MultiRecordChatRecordRelationship::sourceRecordTypeFieldUuid).collect(Collectors.toList());
    }

    private String getRecordRelationshipStatement(MultiRecordChatRecordRelationship relationship,
                                                  List<MultiRecordChatRecordType> availableTargetRecordTypes) {
        final String targetRecordTypeUuid = relationship.targetRecordTypeUuid();
        // Matches by UUID against the same list passed to the generator, so only types in the
        // prompt can appear as targets. The first match in list order wins.
        final Optional<MultiRecordChatRecordType> targetRecordType =
                availableTargetRecordTypes.stream().filter(
                        recordType -> targetRecordTypeUuid.equals(recordType.uuid())
                ).findFirst();

        // If the target record type is not available for the user return a blank statement
        if (targetRecordType.isPresent()) {
            return getRelationshipStatement(relationship, targetRecordType.get());
        } else {
            LOG.debug("Record Type[{}] not available for multi records chat for this user", relationship.targetRecordTypeUuid());
            return "";
        }
    }

    private String getRecordTypeStatement(MultiRecordChatRecordType recordType) {
        return String.format(RECORD_TYPE_STATEMENT_FORMAT,
                recordType.pluralName(),
                formatDescriptionStatement(recordType.description())
        );
    }

    private String getRecordFieldStatement(MultiRecordChatRecordField recordSourceField) {
        return String.format(FIELD_STATEMENT_FORMAT,
                recordSourceField.getSchemaSafeName(),
                getFieldTypeStatement(getRecordFieldType(recordSourceField, TYPENAME_FOR_DISPLAY_FN), recordSourceField.isPrimaryKey()),
                formatDescriptionStatement(recordSourceField.description())
        );
    }

    /**
     * Package-private and takes the naming function as a parameter. The cache is keyed only by
     * core type, so once an entry exists, a different function passed later is never applied to
     * that type.
     */
    String getRecordFieldType(MultiRecordChatRecordField recordSourceField, Function<Type, String> typenameForDisplayFn) {
        Type coreType = getCoreTypeForField(recordSourceField);
        return appianTypeDisplayNames.computeIfAbsent(coreType, typenameForDisplayFn::apply);
    }

    /**
     * QName.valueOf parses the field's type string, which may be in "{namespace}local" form.
     * USERNAME is returned before the interchangeable lookup, so it keeps its own display name.
     * Other types with an interchangeable entry are replaced by their core type, so equivalent
     * types share one cached name.
     */
    private Type getCoreTypeForField(MultiRecordChatRecordField recordSourceField) {
        Type fieldType = Type.getType(QName.valueOf(recordSourceField.type()));
        if (Type.USERNAME.equals(fieldType)) {
            return fieldType;
        }
        Optional<InterchangeableRecordFieldTypes> interchangeableRecordFieldTypesOpt = InterchangeableRecordFieldTypes.forType(fieldType.getTypeId());
        return interchangeableRecordFieldTypesOpt.isPresent() ? Type.getType(interchangeableRecordFieldTypesOpt.get().getCoreType()) : fieldType;
    }

    private String getFieldTypeStatement(String fieldType, boolean isPrimaryKey) {
        // The primary-key suffix is added inside the parentheses, after the type name.
        return String.format(FIELD_TYPE_STATEMENT_FORMAT,
                fieldType,
                isPrimaryKey ? PRIMARY_KEY_STATEMENT_FORMAT : ""
        );
    }

    private String getRelationshipStatement(MultiRecordChatRecordRelationship relationship, MultiRecordChatRecordType targetRecordType) {
        return String.format(RELATIONSHIP_STATEMENT_FORMAT,
                relationship.name(),
                relationship.typeDisplayText(),
                targetRecordType.pluralName()
        );
    }

    /**
     * A null or empty description yields no " : ..." suffix, so the line ends right after the name
     * or type.
     */
    private String formatDescriptionStatement(final String description) {
        return Strings.isNullOrEmpty(description) ? "" : String.format(DESCRIPTION_STATEMENT_FORMAT, description);
    }
}
