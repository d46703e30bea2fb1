/*
 * Rewrites user-facing text so "record type" wording reads as "dataset": format wraps the message
 * in a small mutable applier, runs the replacement step, then reads back the result.
 */
package com.torneno.multirecordschat.execution.formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserFacingMessageFormatter {

    public String format(String userFacingMessage) {
        UserFacingMessageFormatApplier formatApplier = new UserFacingMessageFormatApplier(userFacingMessage);
        return formatApplier
                .replaceRecordTypeWithDataset()
                .getString();
    }

    private static final class UserFacingMessageFormatApplier {
        private String userFacingMessage;

        private UserFacingMessageFormatApplier(String userFacingMessage) {
            this.userFacingMessage = userFacingMessage;
        }

        /**
         * Runs two passes; the singular pattern cannot match "record types" because \b fails
         * before the trailing s, so plurals survive the first pass and become "datasets" in the
         * second.
         */
        private UserFacingMessageFormatApplier replaceRecordTypeWithDataset() {
            // Compile the patterns
            Pattern recordTypePattern = Pattern.compile("\\brecord\\s*type\\b", Pattern.CASE_INSENSITIVE);
            // The \s* also matches the joined form, so "recordtypes" and "record  types" are
            // replaced too.
            Pattern recordTypesPattern = Pattern.compile("\\brecord\\s*types\\b", Pattern.CASE_INSENSITIVE);
            StringBuilder result = new StringBuilder();

            // Find and replace "record type"
            Matcher recordTypeMatcher = recordTypePattern.matcher(userFacingMessage);
            while (recordTypeMatcher.find()) {
                String match = recordTypeMatcher.group();
                // Case comes only from the first character: "Record Type" and "RECORD TYPE" both
                // give "Dataset", while "record Type" gives "dataset".
                String replacement = Character.isUpperCase(match.charAt(0)) ? "Dataset" : "dataset";
                recordTypeMatcher.appendReplacement(result, replacement);
            }
            recordTypeMatcher.appendTail(result);
            userFacingMessage = result.toString();
            // Clearing the builder is required, otherwise the second pass would append after the
            // first pass's text.
            result.setLength(0); // Reset for reuse

            // Find and replace "record types"
            Matcher recordTypesMatcher = recordTypesPattern.matcher(userFacingMessage);
            while (recordTypesMatcher.find()) {
                String match = recordTypesMatcher.group();
                String replacement = Character.isUpperCase(match.charAt(0)) ? "Datasets" : "datasets";
                recordTypesMatcher.appendReplacement(result, replacement);
            }
            recordTypesMatcher.appendTail(result);
            userFacingMessage = result.toString();
            return this;
        }

        private String getString() {
            return userFacingMessage;
        }
    }
}
