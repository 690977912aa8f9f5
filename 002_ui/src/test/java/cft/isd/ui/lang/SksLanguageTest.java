/*
 * Tests the localization layer: switching the language through UIManager changes the texts
 * SksLanguage.getBundle() gives, an unknown tag throws and keeps the language as it was, the empty
 * bundle answers each key with the key itself, and the ru and en resources match in keys and in
 * the number of "::"-separated parts of each value.
 */
package cft.isd.ui.lang;

import cft.isd.ui.UIManager;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SksLanguageTest {

    @AfterEach
    void restore() {
        // The language is global state held by UIManager, so each test puts ru back; a test ending
        // on en would change the texts later tests read, such as the button labels in the Swing
        // dialog tests.
        UIManager.setLanguage("ru");
    }

    @Test
    void switchesLanguageAndKeepsCurrentOnUnknownTag() {
        UIManager.setLanguage("en");
        assertEquals("en", UIManager.getLanguage());
        assertEquals("Cancel", SksLanguage.getBundle().getString("CANCEL"));

        // No bundle exists for "xx", so setLanguage throws; the next assertion requires the
        // current language to stay "en", so the language may only change once its bundle has
        // loaded.
        assertThrows(MissingResourceException.class, () -> UIManager.setLanguage("xx"));
        assertEquals("en", UIManager.getLanguage());

        UIManager.setLanguage("ru");
        assertEquals("Отмена", SksLanguage.getBundle().getString("CANCEL"));
    }

    @Test
    void emptyBundleAnswersTheKey() {
        SksLanguageBundle bundle = new EmptyLangResourceBundle();
        assertEquals("SECURITY_COMPONENT", bundle.getString("SECURITY_COMPONENT"));
        // Arrays and indexed lookups also fall back to the key: getStringArray gives the key as
        // its first element, and index 1 of NEW_PWD gives "NEW_PWD", not a part of a value.
        assertEquals("MSG", bundle.getStringArray("MSG")[0]);
        assertEquals("NEW_PWD", bundle.getString("NEW_PWD", 1));
    }

    @Test
    void bothLanguagesHoldTheSameKeysAndArrayLengths() {
        ResourceBundle ru = ResourceBundle.getBundle("cft/isd/ui/lang/localization", Locale.forLanguageTag("ru"));
        ResourceBundle en = ResourceBundle.getBundle("cft/isd/ui/lang/localization", Locale.forLanguageTag("en"));
        assertEquals(ru.keySet(), en.keySet());
        for (String key : ru.keySet()) {
            // A value holding an array joins its parts with "::", so "A::B" splits into 2; each
            // key must split into the same count in both languages, or an index used by the code
            // would fail in one language only. The key is the failure message, naming the entry.
            assertEquals(ru.getString(key).split("::").length, en.getString(key).split("::").length, key);
        }
        // indexed by the code: NEW_PWD 0 (password) and 1 (PIN), four certificate columns
        assertEquals(2, ru.getString("NEW_PWD").split("::").length);
        assertEquals(4, ru.getString("SIG_INFOS_COLUMN_NAMES").split("::").length);
    }
}
