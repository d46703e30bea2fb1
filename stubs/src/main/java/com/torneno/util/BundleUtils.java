// Stand-in for the platform type: localized texts from resource bundles (see README.md).
package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleUtils {
  private BundleUtils() {}

  public static ResourceBundle getBundle(String name, Locale locale) {
    return ResourceBundle.getBundle(name, locale);
  }

  /** The text as the bundle holds it. */
  public static String getText(ResourceBundle bundle, String key) {
    return bundle.getString(key);
  }

  /** The text with the parameters put in by MessageFormat in the bundle's locale. */
  public static String getText(ResourceBundle bundle, String key, Object... params) {
    return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(params);
  }
}
