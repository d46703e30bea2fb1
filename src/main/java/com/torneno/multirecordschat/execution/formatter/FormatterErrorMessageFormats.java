package com.torneno.multirecordschat.execution.formatter;

/**
 * Contains high-level error message formats for usage within the package.
 */
public final class FormatterErrorMessageFormats {

    /**
     * An error message format for when the record type could not be found from a reference found
     * in the string.
     */
    public static final String RECORD_TYPE_NOT_FOUND_MESSAGE_FORMAT =
        "Record type not found on the reference '%s'. Please reference the schema again to find "
            + "the appropriate record type.";

    /**
     * An error message format for when fields or relationships in the reference could not be found.
     */
    public static final String FIELDS_OR_RELATIONSHIPS_NOT_FOUND_MESSAGE_FORMAT =
        "Invalid field or relationship on the record type field reference '%s'. The root record "
            + "type was identified, but there was an issue identifying a following field or "
            + "relationship. Please reference the schema again to find the appropriate fields and "
            + "relationships.";

    /**
     * An error message for when a text field is filtered using a numeric value.
     */
    static final String NUMERIC_VALUE_ERROR = "You used a numeric value [%s] to filter a Text field [%s]. "
        + "Re-reference the schema to construct a filter with matching types";

    /**
     * An error message for when a numeric field is filtered using a text value.
     */
    static final String TEXT_VALUE_ERROR = "You used a text value [%s] to filter a numeric field [%s]. "
        + "Re-reference the schema to construct a filter with matching types";

    /**
     * The first %s is the field name and the second is the record type name.
     */
    public static final String FIELD_NOT_FOUND_MESSAGE_FORMAT = "Field '%s' not found on record type '%s'";

    /**
     * The arguments go in the same order as the field format: relationship name first, then record
     * type name.
     */
    public static final String RELATIONSHIP_NOT_FOUND_MESSAGE_FORMAT = "Relationship '%s' not found on record type '%s'";

    /**
     * Holds only static formats and is never instantiated.
     */
    private FormatterErrorMessageFormats() {
    }
}
