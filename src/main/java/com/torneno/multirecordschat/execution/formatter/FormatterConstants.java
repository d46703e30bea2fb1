package com.torneno.multirecordschat.execution.formatter;

import java.util.regex.Pattern;

/**
 * Contains all constants used to format the record type query string.
 */
public final class FormatterConstants {

    /**
     * The "relationships" map key in the persisted property data of the fetch details object for a
     * get multiple records node.
     */
    public static final String RECORD_RELATIONSHIP_PROPERTY_KEY = "relationships";

    /**
     * The "fields" map key in the persisted property data of the fetch details object for a get
     * multiple records node.
     */
    public static final String RECORD_FIELD_PROPERTY_KEY = "fields";

    /**
     * The starting string for a record type reference.
     */
    public static final String RECORD_TYPE_BANG = "recordType!";

    /**
     * The acceptable characters for a record type name.
     */
    public static final String RECORD_TYPE_NAME_FORMAT = "[a-zA-Z0-9 ._\\-!@#$%^&*('`\"]";

    /**
     * The valid characters when referencing a field or relationship on a record type.
     */
    public static final String FIELD_OR_RELATIONSHIP_FORMAT = "[a-zA-Z0-9_\\- ]+";

    /**
     * A UUID that has hyphens and starts and ends with braces. There can be only [0-9a-f]
     * characters within these braces.
     */
    public static final String UUID_FORMAT =
        "\\{[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}}";

    /**
     * A pattern of a record type tag.
     */
    public static final Pattern RECORD_TYPE_TAG_PATTERN = Pattern
        .compile(RECORD_TYPE_BANG + "(" + RECORD_TYPE_NAME_FORMAT + "+(?:\\."
            + FIELD_OR_RELATIONSHIP_FORMAT + ")*)(?<!')", Pattern.CASE_INSENSITIVE);

    /**
     * A pattern of a record type tag that can contain either names or UUIDs.
     */
    public static final Pattern RECORD_TYPE_TAG_WITH_UUIDS_PATTERN =
        Pattern
            .compile(
                RECORD_TYPE_BANG + "((?:"
                    + UUID_FORMAT + "|" + RECORD_TYPE_NAME_FORMAT
                    + "|\\{" + FIELD_OR_RELATIONSHIP_FORMAT + "})+)",
                Pattern.CASE_INSENSITIVE);

    /**
     * A pattern for a record type tag that has UUIDs and surrounding single quotes.
     */
    public static final Pattern RECORD_TYPE_TAG_WITH_UUIDS_AND_QUOTES_PATTERN =
        Pattern.compile("'" + RECORD_TYPE_TAG_WITH_UUIDS_PATTERN + "'", Pattern.CASE_INSENSITIVE);

    /**
     * Only static constants live here, so the constructor is private to prevent instantiation. The
     * patterns above are built by concatenating these strings, so changing a character class here
     * changes every pattern that embeds it, including the quoted pattern that embeds another
     * compiled pattern's text.
     */
    private FormatterConstants() {
    }
}
