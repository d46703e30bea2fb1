/*
 * Looks up chat text from a single resource bundle. The key-only form fixes the locale to
 * Locale.US, and the varargs form passes its parameters through to BundleUtils.getText with the
 * bundle and key.
 */
package com.torneno.multirecordschat.execution;

import com.torneno.util.BundleUtils;

import java.util.Locale;

public final class MultiRecordsChatTranslator {
    private static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.multi-records-chat.resources";
    private MultiRecordsChatTranslator() {}

    public static String getString(String key) {
        return getString(Locale.US, key);
    }

    public static String getString(Locale locale, String key) {
        return BundleUtils.getText(BundleUtils.getBundle(RESOURCE_BUNDLE, locale), key);
    }

    public static String getString(Locale locale, String key, Object... parameters) {
        return BundleUtils.getText(BundleUtils.getBundle(RESOURCE_BUNDLE, locale), key, parameters);
    }
}
