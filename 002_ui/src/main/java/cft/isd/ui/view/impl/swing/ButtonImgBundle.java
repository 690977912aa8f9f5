package cft.isd.ui.view.impl.swing;

import java.awt.image.BufferedImage;

/**
 * A sprite cut into equal states stacked vertically: state 0 is normal, state 1 (if present) is
 * hover. A 16x32 sprite with 2 states gives two 16x16 images.
 */
public class ButtonImgBundle {
    private final BufferedImage[] states;

    public ButtonImgBundle(BufferedImage image, int count) {
        states = new BufferedImage[count];
        int h = image.getHeight() / count;
        for (int i = 0; i < count; i++) {
            states[i] = image.getSubimage(0, i * h, image.getWidth(), h);
        }
    }

    /**
     * A state the sprite does not hold gives the normal one.
     */
    public BufferedImage getImage(int state) {
        return state < states.length ? states[state] : states[0];
    }
}
