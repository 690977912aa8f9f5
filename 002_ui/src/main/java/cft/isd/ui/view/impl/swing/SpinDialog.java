package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Small busy dialog shown over the parent while run() works in another thread. spin() is called on
 * the Swing thread and returns when run() has finished.
 */
abstract class SpinDialog {
    private JDialog parent;

    SpinDialog(JDialog parent) {
        this.parent = parent;
    }

    protected abstract void run();

    public void spin() {
        JDialog spinDialog = new JDialog(parent, /*modal=*/true);
        spinDialog.setUndecorated(true);

        JLabel waitLabel = new JLabel(SksLanguage.getBundle().getString("WAIT"));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createLineBorder(new Color(0xe2e2e2), 2));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(waitLabel)
                        .addComponent(progressBar, 200, 200, 200)
        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(waitLabel)
                        .addComponent(progressBar)
        );
        spinDialog.getContentPane().add(panel);
        spinDialog.pack();
        spinDialog.setLocationRelativeTo(parent);

        // The dispose is queued behind this event, so it cannot come before setVisible below.
        Thread worker = new Thread(() -> {
            try {
                run();
            } finally {
                SwingUtilities.invokeLater(spinDialog::dispose);
            }
        }, "SpinDialog");
        worker.setDaemon(true);
        worker.start();
        spinDialog.setVisible(true);
    }
}
