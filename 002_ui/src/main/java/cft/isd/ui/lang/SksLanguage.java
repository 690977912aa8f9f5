/*
 * Holds the process-wide current language bundle, which starts as "ru" and is replaced by
 * setForLanguageTag.
 */
package cft.isd.ui.lang;

public class SksLanguage {
    private static final String DEFAULT_LANGUAGE = "ru";
    private static SksLanguageBundle sksLanguage;

    static {
        try {
            sksLanguage = LangResourceBundle.newInstance(DEFAULT_LANGUAGE);
        } catch (Throwable ex) {
            sksLanguage = new EmptyLangResourceBundle();
        }
    }

    public static SksLanguageBundle getBundle() {
        return sksLanguage;
    }

    public static String getLanguageTag() {
        return sksLanguage.getLanguageTag();
    }

    public static void setForLanguageTag(String languageTag) {
        // A tag that fails to load throws before the assignment, so the previous bundle stays in
        // effect.
        sksLanguage = LangResourceBundle.newInstance(languageTag);
    }
}
