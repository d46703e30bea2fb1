package com.torneno.multirecordschat.execution.schema;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Helper class with safe methods for accessing internal data
 * fetched/sourced from internal APIs. These methods are safeguards to
 * prevent null pointer access.
 */
final class SafeIndexer {

    private SafeIndexer() { /* Util class */ }

    static String getString(final Value value) {
        // A missing, null or non-string value yields "", never null.
        if (value == null || value.isNull() || !Type.isType(Type.STRING, value.getType())) {
            return "";
        }
        return (String) value.getValue();
    }

    static ImmutableDictionary[] getListOfMap(final Value value) {
        // Any other input yields an empty array, so callers can loop without a null check.
        if (value == null || value.isNull() || !Type.isType(Type.LIST_OF_MAP, value.getType())) {
            return new ImmutableDictionary[0];
        }
        return (ImmutableDictionary[]) value.getValue();
    }
}
