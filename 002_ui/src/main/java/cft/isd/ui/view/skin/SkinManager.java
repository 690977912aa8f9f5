package cft.isd.ui.view.skin;

import cft.isd.ui.view.api.SkinEditor;

/**
 * Title colours as hex RGB strings, read by every title bar created afterwards. They start at the
 * SkinEditor defaults; a string that is not a colour is kept as given and the title bar falls back
 * to its default when it parses it.
 */
public class SkinManager {
    private static String titleBackground = SkinEditor.TITLE_BACKGROUND;
    private static String titleForeground = SkinEditor.TITLE_FOREGROUND;

    public static String getTitleBackground() {
        return titleBackground;
    }

    public static void setTitleBackground(String color) {
        titleBackground = color;
    }

    public static String getTitleForeground() {
        return titleForeground;
    }

    public static void setTitleForeground(String color) {
        titleForeground = color;
    }
}
