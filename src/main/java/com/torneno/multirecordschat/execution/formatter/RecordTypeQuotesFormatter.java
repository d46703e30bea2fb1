package com.torneno.multirecordschat.execution.formatter;

import static com.torneno.multirecordschat.execution.formatter.FormatterConstants.RECORD_TYPE_BANG;
import static com.torneno.multirecordschat.execution.formatter.FormatterConstants.RECORD_TYPE_TAG_WITH_UUIDS_AND_QUOTES_PATTERN;
import static com.torneno.multirecordschat.execution.formatter.FormatterConstants.RECORD_TYPE_TAG_WITH_UUIDS_PATTERN;

import java.util.regex.Matcher;

/**
 * Normalizes quoting of UUID record type references so each whole reference is single-quoted and
 * its inner parts are not.
 */
public class RecordTypeQuotesFormatter {

    public String formatQuotes(String qrtString) {
        // Quotes are added first so that the second pass, which matches quoted references, sees
        // every reference.
        String formattedQrtString = addSingleQuotesAroundReferences(qrtString);
        return removeQuotesAroundNamesInReferences(formattedQrtString);
    }

    /**
     * Helper function to add single quotes around the record type field/relationship references.
     *
     * @param qrtString string with {recordType!1234-567.}, and with or without single quotes around field/relationship references
     * @return updated string with {'recordType!1234-567'}.
     */
    String addSingleQuotesAroundReferences(String qrtString) {
        // The lookbehinds skip references already preceded by or ending with a single quote, so
        // those are left as they are.
        return qrtString.replaceAll("(?<!')" + RECORD_TYPE_TAG_WITH_UUIDS_PATTERN + "(?<!')", "'recordType!$1'");
    }

    /**
     * Removes the quotes around the individual dot-separated parts of each quoted record type reference,
     * keeping the single quotes around the whole reference.
     *
     * @return the input string with the quotes inside the record type references removed
     */
    String removeQuotesAroundNamesInReferences(String input) {
        StringBuilder result = new StringBuilder();
        Matcher matcher = RECORD_TYPE_TAG_WITH_UUIDS_AND_QUOTES_PATTERN.matcher(input);

        int previousEndIndex = 0;
        while (matcher.find()) {
            String[] referencesWithoutQuotes = removeQuotes(matcher.group(1).split("\\."));
            String recordTypeFieldReferenceWithDomain = RECORD_TYPE_BANG + String.join(".", referencesWithoutQuotes);
            result.append(input, previousEndIndex, matcher.start());
            result.append("'");
            result.append(recordTypeFieldReferenceWithDomain);
            result.append("'");

            previousEndIndex = matcher.end();
        }
        result.append(input.substring(previousEndIndex));
        return result.toString();
    }

    private static String[] removeQuotes(String[] input) {
        // Loop through each item and remove the surrounding quotes, if any
        for (int i = 0; i < input.length; i++) {
            if (isSurroundedByQuotes(input[i])) {
                // Mutates the split array in place, so 'Order Date' becomes Order Date. A part
                // must start and end with the same quote character.
                input[i] = input[i].substring(1, input[i].length() - 1);
            }
        }
        return input;
    }

    private static boolean isSurroundedByQuotes(String input) {
        String[] quoteOptions = {"'", "\"", "`"};
        for (String quoteOption : quoteOptions) {
            if (input.startsWith(quoteOption) && input.endsWith(quoteOption)) {
                return true;
            }
        }
        return false;
    }
}
