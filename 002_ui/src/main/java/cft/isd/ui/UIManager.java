/*
 * Static access point for one shared, replaceable SksView. Language calls are forwarded to
 * whichever view is current, while title colours go to SkinManager whatever the view.
 */
package cft.isd.ui;

import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.impl.swing.SwingView;
import cft.isd.ui.view.skin.SkinManager;

public final class UIManager {
    /**
     * Starts as a SwingView and setView rejects null, so getView never returns null.
     */
    private static SksView sksView = new SwingView();

    public static SksView getView() {
        return sksView;
    }

    public static void setView(final SksView view) {
        // Refusing null here keeps the language methods from failing later on a null view.
        if (view == null) {
            throw new NullPointerException("SksView cannot be null");
        }
        UIManager.sksView = view;
    }

    public static String getLanguage() {
        return sksView.getLanguageTag();
    }

    public static void setLanguage(String languageTag) {
        sksView.setForLanguageTag(languageTag);
    }

    public static void setTitleBackground(String color) {
        SkinManager.setTitleBackground(color);
    }

    public static void setTitleForeground(String color) {
        SkinManager.setTitleForeground(color);
    }
}
