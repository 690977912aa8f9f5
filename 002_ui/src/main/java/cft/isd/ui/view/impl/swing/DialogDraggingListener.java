package cft.isd.ui.view.impl.swing;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Moves an undecorated dialog while the mouse is dragged over its handle (the title bar).
 */
public class DialogDraggingListener extends MouseAdapter {
    private final JDialog dialog;
    private Point pressPoint;

    private DialogDraggingListener(JDialog dialog) {
        this.dialog = dialog;
    }

    public static void setDraggable(JDialog dialog, JComponent handle) {
        DialogDraggingListener listener = new DialogDraggingListener(dialog);
        handle.addMouseListener(listener);
        handle.addMouseMotionListener(listener);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressPoint = e.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // The dialog follows the pointer, keeping the point grabbed under it.
        Point location = dialog.getLocation();
        dialog.setLocation(location.x + e.getX() - pressPoint.x, location.y + e.getY() - pressPoint.y);
    }
}
