/*
 * Read access to the localized strings of one language, including array-valued entries.
 */
package cft.isd.ui.lang;

public interface SksLanguageBundle {
    String getLanguageTag();

    String getString(String key);

    String[] getStringArray(String key);

    String getString(String key, int index);
}
