package cft.isd.ui.view.impl.swing;

import java.awt.Color;

public class SwingUtil {

    /**
     * Parses "#rrggbb" (or any form Color.decode takes); null or an invalid string gives defColor.
     */
    public static Color hex2rgb(String colorStr, Color defColor) {
        try {
            return Color.decode(colorStr);
        } catch (Throwable ex) {
            return defColor;
        }
    }
}
