package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.base.HtmlScene;

import java.awt.Dimension;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * HtmlScene hosted in a JFXPanel, so a Swing dialog can show HTML. All scene work runs on the
 * JavaFX thread; runLater keeps the order, so content loaded later finds the scene built.
 */
public class HtmlScene4javaFX extends HtmlScene {

    private final JFXPanel htmlPanel;

    public HtmlScene4javaFX() {
        // Creating the JFXPanel starts the JavaFX runtime.
        htmlPanel = new JFXPanel();
        // Without it the panel would ask for the web view's 10000x10000.
        htmlPanel.setPreferredSize(new Dimension(700, 500));
        // Waits for the scene: a dialog showing the panel while the JavaFX thread still builds it
        // can deadlock in JavaFX class initialisation.
        CountDownLatch built = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                htmlPanel.setScene(new Scene(createScene()));
            } finally {
                built.countDown();
            }
        });
        await(built);
    }

    public JComponent getHtmlPanel() {
        return htmlPanel;
    }

    /**
     * Blocks until the engine has taken the content, so a SpinDialog shows meanwhile.
     */
    @Override
    public void loadContent(String html) {
        CountDownLatch loaded = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                super.loadContent(html);
            } finally {
                loaded.countDown();
            }
        });
        await(loaded);
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Drops the scene on the JavaFX thread, then disposes the dialog on the Swing thread.
     */
    public void dispose(JDialog dialog) {
        Platform.runLater(() -> {
            htmlPanel.setScene(null);
            SwingUtilities.invokeLater(dialog::dispose);
        });
    }
}
