package com.torneno.multirecordschat.execution.formatter;

import com.torneno.multirecordschat.execution.exceptions.RecordTypeFormattingException;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for formatting a valid query record type string.
 */
public class QueryRecordTypeFormatter {

    private static final Logger LOG = LoggerFactory.getLogger(QueryRecordTypeFormatter.class);

    private final QueryRecordTypeUuidFormatter queryRecordTypeUuidFormatter;
    private final QueryRecordTypeDateFormatter queryRecordTypeDateFormatter;
    private final RecordTypeQuotesFormatter recordTypeQuotesFormatter;
    private final QueryFilterFormatter queryFilterFormatter;

    /**
     * Creates a new instance.
     */
    public QueryRecordTypeFormatter(
        QueryRecordTypeUuidFormatter queryRecordTypeUuidFormatter,
        QueryRecordTypeDateFormatter queryRecordTypeDateFormatter) {
        this.queryRecordTypeUuidFormatter = queryRecordTypeUuidFormatter;
        this.queryRecordTypeDateFormatter = queryRecordTypeDateFormatter;
        this.recordTypeQuotesFormatter = new RecordTypeQuotesFormatter();
        this.queryFilterFormatter = new QueryFilterFormatter();
    }

    /**
     * Each step sees the previous step's output. Quote fixing precedes date casting and filter
     * checks, which find tags by name. UUIDs are inserted only after those, because the name-based
     * tag pattern does not match braces. Single quotes are converted last, so tags are still
     * recognised by their leading quote.
     */
    public String format(
        String qrtString,
        List<MultiRecordChatRecordType> availableRecordTypes) throws RecordTypeFormattingException {
        // A fresh applier per call holds the intermediate string, so this shared formatter keeps
        // no per-call state.
        QueryRecordTypeFormatApplier formatApplier = new QueryRecordTypeFormatApplier(
            queryRecordTypeUuidFormatter,
            queryRecordTypeDateFormatter,
            recordTypeQuotesFormatter,
            queryFilterFormatter,
            qrtString,
            availableRecordTypes);

        return formatApplier
            .replaceQRTWithMRCVersion()
            .removeNewLineCharacters()
            .removeDataIndexingIfPresent()
            .escapeDoubleQuotesCorrectly()
            .replaceBracketsWithCurlyBraces()
            .replaceIsNotNullWithNotNull()
            .formatQuotesAroundRecordReferences()
            .castDateQueryFilterValues()
            .replaceQueryFilterOperatorForNumericValues()
            .insertUuids()
            .useDoubleQuotesForStringLiterals()
            .getString();

    }

    /**
     * A nested class that contains all methods used to format the query record type string. This
     * class is responsible for applying each transformation one by one. On construction, all of the
     * available record types are embedded within the formatter, which helps us find the exact
     * record type match of the tags. Each method performs the transformation and returns the same
     * instance for method chaining.
     */
    private static final class QueryRecordTypeFormatApplier {

        private final QueryRecordTypeUuidFormatter queryRecordTypeUuidFormatter;
        private final QueryRecordTypeDateFormatter queryRecordTypeDateFormatter;
        private final RecordTypeQuotesFormatter recordTypeQuotesFormatter;
        private final QueryFilterFormatter queryFilterFormatter;
        private String qrtString;

        private final List<MultiRecordChatRecordType> availableRecordTypes;

        private QueryRecordTypeFormatApplier(
            QueryRecordTypeUuidFormatter queryRecordTypeUuidFormatter,
            QueryRecordTypeDateFormatter queryRecordTypeDateFormatter,
            RecordTypeQuotesFormatter recordTypeQuotesFormatter,
            QueryFilterFormatter queryFilterFormatter,
            String qrtString,
            List<MultiRecordChatRecordType> availableRecordTypes) {
            this.queryRecordTypeUuidFormatter = queryRecordTypeUuidFormatter;
            this.queryRecordTypeDateFormatter = queryRecordTypeDateFormatter;
            this.recordTypeQuotesFormatter = recordTypeQuotesFormatter;
            this.queryFilterFormatter = queryFilterFormatter;
            this.qrtString = qrtString;
            this.availableRecordTypes = availableRecordTypes;
        }

        /**
         * Plain replace of every occurrence, but only with this exact spelling and no space before
         * the parenthesis.
         */
        private QueryRecordTypeFormatApplier replaceQRTWithMRCVersion() {
            String queryRecordTypeString = "a!queryRecordType(";
            String mrcQueryRecordTypeString = "a!multirecordschat_queryRecordType(";
            this.qrtString = this.qrtString.replace(queryRecordTypeString, mrcQueryRecordTypeString);
            return this;
        }

        private QueryRecordTypeFormatApplier removeNewLineCharacters() {
            // Removes the two-character sequence backslash-n, not actual newline characters.
            this.qrtString = this.qrtString.replace("\\n", "");
            return this;
        }

        private QueryRecordTypeFormatApplier removeDataIndexingIfPresent() {
            // Every ").data" becomes ")", wherever it appears, including inside string literals.
            String dataIndex = ").data";

            // Remove any .data subscript following a closing parenthesis.
            this.qrtString = this.qrtString.replace(dataIndex, ")");
            return this;
        }

        private QueryRecordTypeFormatApplier escapeDoubleQuotesCorrectly() {
            // Example: \" becomes "", so no backslash-escaped double quotes reach the quote
            // conversion step.
            String escapedDoubleQuotation = "\\\"";
            String properlyEscapedDoubleQuotation = "\"\"";
            this.qrtString =
                    this.qrtString.replace(escapedDoubleQuotation, properlyEscapedDoubleQuotation);
            return this;
        }

        private QueryRecordTypeFormatApplier replaceBracketsWithCurlyBraces() {
            // Every [ and ] becomes a brace, including those inside string literals.
            this.qrtString = this.qrtString.replace("[", "{").replace("]", "}");
            return this;
        }

        private QueryRecordTypeFormatApplier replaceIsNotNullWithNotNull() {
            // Only this exact spacing and quote style is rewritten.
            String isNotNull = "operator: \"is not null\"";
            String notNull = "operator: \"not null\"";

            this.qrtString = this.qrtString.replace(isNotNull, notNull);
            return this;
        }

        private QueryRecordTypeFormatApplier formatQuotesAroundRecordReferences() {
            this.qrtString = this.recordTypeQuotesFormatter.formatQuotes(this.qrtString);
            return this;
        }

        private QueryRecordTypeFormatApplier insertUuids() throws RecordTypeFormattingException {
            this.qrtString = this.queryRecordTypeUuidFormatter.insertUuids(this.qrtString, availableRecordTypes);
            return this;
        }

        private QueryRecordTypeFormatApplier castDateQueryFilterValues() throws RecordTypeFormattingException {
            this.qrtString = this.queryRecordTypeDateFormatter.castDateQueryFilterValues(this.qrtString, availableRecordTypes);
            return this;
        }

        public QueryRecordTypeFormatApplier replaceQueryFilterOperatorForNumericValues() throws RecordTypeFormattingException {
            this.qrtString = this.queryFilterFormatter.formatQueryFilters(this.qrtString, availableRecordTypes);
            return this;
        }

        /**
         * Walks the string tracking whether it is inside a literal. Single-quoted literals become
         * double-quoted unless the quote is followed by recordType!, which keeps its single
         * quotes. A backslash before the opening quote is dropped when the new quote differs.
         * Example: 'it\'s' becomes "it's".
         */
        private QueryRecordTypeFormatApplier useDoubleQuotesForStringLiterals() {
            StringBuilder updated = new StringBuilder();
            // '\0' in both means the walk is not inside a literal.
            char newQuote = '\0';
            char openingQuote = '\0';

            for (int i = 0; i < qrtString.length(); i++) {
                char currentChar = this.qrtString.charAt(i);

                // if we're not currently in a string, and the character is a single or double quote,
                if (openingQuote == '\0' && (currentChar == '"' || currentChar == '\'')) {
                    if (currentChar == '\'') {
                        // If we encounter a single quote, then we're starting a new string.
                        // Replace the single quote with our `newQuote`.
                        openingQuote = '\'';

                        // We need to double-check if we're starting to parse a record type tag.
                        // Record type tags keep their surrounding single quotes.
                        if (qrtString.startsWith(FormatterConstants.RECORD_TYPE_BANG, i + 1)) {
                            newQuote = '\'';
                        } else {
                            newQuote = '"';
                        }
                    } else {
                        // Otherwise, simply continue.
                        // This means that when we have a clean string like:
                        // "example text"
                        // we will maintain that formatting.
                        newQuote = '"';
                        openingQuote = '"';
                    }
                    updated.append(newQuote);

                } else if (openingQuote == currentChar) {
                    // Here, we're in a string, and we've encountered a quotation mark. If our
                    // current character is the same as the opening quotation mark,
                    // then we are finished parsing the string. Append the quotation and reset
                    // the opening quotation.
                    updated.append(newQuote);
                    newQuote = '\0';
                    openingQuote = '\0';
                } else if (currentChar == '"' && newQuote == '"') {
                    // A double quote inside a single-quoted literal is doubled to escape it in
                    // the new double quotes, unless it is doubled already.
                    updated.append("\"\"");
                    if (i + 1 < qrtString.length() && qrtString.charAt(i + 1) == '"') {
                        i++;
                    }
                } else {

                    // A trailing backslash ends the step with qrtString as it was before this
                    // step, which also keeps the charAt(i + 1) lookahead below in range.
                    if (currentChar == '\\' && i + 1 >= qrtString.length()) {
                        LOG.error(
                            "When parsing the a!queryRecordType the string ended with `\\`,"
                                + " returning the unmodified string");
                        return this;
                    }

                    // Here, we may be inside a single-quote/double-quotation string;
                    // escaping will matter a bit more here.
                    // We will handle escaping by doing an in-place check to see
                    // whether the next character is the opening quote for the current string.

                    // However, we can't simply remove the slash. We need to be concrete with
                    // our parsed expression. If the expression has a quotation as part of the
                    // string, it will still need to remain. Only escapes for quotations
                    // will get removed.
                    if (currentChar == '\\'
                        && qrtString.charAt(i + 1) == openingQuote
                        && qrtString.charAt(i + 1) != newQuote) {

                        // We have an escape scenario. To escape, we consume the character
                        // that follows, unless it is the same as the new quote.
                        updated.append(qrtString.charAt(i + 1));

                        // Skip next iteration.
                        i++;
                    } else {

                        // Not an escaped quotation, so append the character as-is.
                        updated.append(currentChar);
                    }
                }
            }

            this.qrtString = updated.toString();

            return this;
        }

        private String getString() {
            return this.qrtString;
        }
    }
}
