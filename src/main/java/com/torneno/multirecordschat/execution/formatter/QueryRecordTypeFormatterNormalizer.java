/*
 * Canonicalizes names for comparison: null becomes empty, letters are lowercased, and spaces,
 * dots, underscores and hyphens are dropped.
 */
package com.torneno.multirecordschat.execution.formatter;

public final class QueryRecordTypeFormatterNormalizer {
    private QueryRecordTypeFormatterNormalizer() {
    }

    public static String normalize(String referenceName) {
        if (referenceName == null) {
            return "";
        }
        return referenceName.toLowerCase().replaceAll("[ ._-]", "");
    }
}
