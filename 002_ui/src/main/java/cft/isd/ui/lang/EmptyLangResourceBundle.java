package cft.isd.ui.lang;

/**
 * Fallback bundle used when no localization can be loaded: every key is answered with the key
 * itself, so dialogs still show something readable.
 */
class EmptyLangResourceBundle implements SksLanguageBundle {

    /**
     * No language is loaded, so the tag is empty.
     */
    public String getLanguageTag() {
        return "";
    }

    public String getString(String key) {
        return key;
    }

    @Override
    public String[] getStringArray(String key) {
        return new String[]{key};
    }

    /**
     * Any index gives the key, so callers that index into an array never fail.
     */
    public String getString(String key, int index) {
        return key;
    }
}
