package cft.isd.ui.view.impl.swing;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

import org.jetbrains.annotations.Nullable;

/**
 * Message box: the text beside the icon of the message type, buttons by option type or labels.
 */
public class SksMessageDialog extends SksMainDialog {
    /**
     * Text wider than this wraps onto further lines.
     */
    private static final int TEXT_WIDTH = 360;

    private String message;

    public SksMessageDialog(String message, String title, int messageType, int optionType, @Nullable Object[] options) {
        super(title, messageType, optionType, options);
        this.message = message;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // HTML lets the label wrap; the text is escaped so it shows as given, line breaks included.
        String text = String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\n", "<br>");
        JLabel messageLabel = new JLabel("<html><div style='width: " + TEXT_WIDTH + "px'>" + text + "</div></html>");

        GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(contentLayout);
        contentLayout.setHorizontalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(messageLabel)
        );
        contentLayout.setVerticalGroup(
                contentLayout.createSequentialGroup()
                        .addComponent(messageLabel)
        );
    }
}
