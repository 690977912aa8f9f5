/*
 * Loads the localization bundle for one language tag and reads its strings, where a multi-value
 * entry is one string joined by "::". newInstance only returns a bundle whose resolved locale
 * matches the requested tag.
 */
package cft.isd.ui.lang;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@SuppressWarnings("Duplicates")
class LangResourceBundle implements SksLanguageBundle {
    private static final String baseName = "cft/isd/ui/lang/localization";
    private static final String SPLITTER = "::";
    private ResourceBundle resourceBundle;

    public static SksLanguageBundle newInstance(final String languageTag) {
        ResourceBundle bundle = ResourceBundle.getBundle(baseName, (Locale.forLanguageTag(languageTag)));
        final SksLanguageBundle sksLanguageBundle = new LangResourceBundle(bundle);
        // ResourceBundle.getBundle quietly falls back to another locale when no exact bundle
        // exists. Comparing the resolved tag turns that fallback into a MissingResourceException,
        // so a request for "fr" that resolves to a different tag throws.
        if (!sksLanguageBundle.getLanguageTag().equalsIgnoreCase(languageTag)) {
            throw new MissingResourceException(
                    "Missing resource for SKS Language, key " + languageTag,
                    SksLanguageBundle.class.getName(),
                    languageTag
            );
        } else {
            return sksLanguageBundle;
        }
    }

    private LangResourceBundle(ResourceBundle bundle) {
        this.resourceBundle = bundle;
    }

    public String getLanguageTag() {
        return resourceBundle.getLocale().toLanguageTag();
    }

    public String getString(String key) {
        return resourceBundle.getString(key);
    }

    @Override
    public String[] getStringArray(String key) {
        // Splitting "a::b::c" gives ["a", "b", "c"], and a value with no "::" gives a one-element
        // array.
        return getString(key).split(SPLITTER);
    }

    public String getString(String key, int index) {
        // For "a::b", index 1 gives "b" and index 2 throws ArrayIndexOutOfBoundsException.
        return getStringArray(key)[index];
    }
}
