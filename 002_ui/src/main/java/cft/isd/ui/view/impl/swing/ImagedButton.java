package cft.isd.ui.view.impl.swing;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Label showing the normal state of a ButtonImgBundle, and its hover state under the mouse.
 * Clicks are handled by the owner's mouse listeners.
 */
public class ImagedButton extends JLabel {
    private ButtonImgBundle bundle;

    public ImagedButton(ButtonImgBundle bundle) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setImage(bundle);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                showState(1);
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                showState(0);
            }
        });
    }

    /**
     * Null leaves the button without an image.
     */
    public void setImage(ButtonImgBundle bundle) {
        this.bundle = bundle;
        showState(0);
    }

    private void showState(int state) {
        setIcon(bundle != null ? new ImageIcon(bundle.getImage(state)) : null);
    }
}
