/*
 * Parses a web color string; any failure falls back to the default, which is parsed unguarded.
 */
package cft.isd.ui.view.impl.javafx;

import javafx.scene.paint.Color;

public class JavaFxUtil {


    public static Color hex2rgb(String colorStr, String defColor) {
        try {
            return Color.web(colorStr);
        }
        catch (Throwable ex) {
        }
        return Color.web(defColor);
    }
}
