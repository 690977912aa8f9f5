package cft.isd.ui.view.skin;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Images of the skin, kept as resources of this package.
 */
public class SkinResourceBundle {

    /**
     * A missing or unreadable image gives null, so static icon fields never break class
     * initialization.
     */
    public static BufferedImage getImage(String name) {
        try {
            return ImageIO.read(SkinResourceBundle.class.getResource(name));
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * The URL as a string, the form JavaFX ImageView takes; null when the image is missing.
     */
    public static String getImageURL(String name) {
        URL url = SkinResourceBundle.class.getResource(name);
        return url != null ? url.toExternalForm() : null;
    }
}
