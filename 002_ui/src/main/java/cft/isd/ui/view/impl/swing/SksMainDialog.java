package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Image;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.jetbrains.annotations.Nullable;

/**
 * GeneralDialog with an icon by message type on the left, a client panel that subclasses fill
 * through getContentPanel, and a row of buttons at the bottom right.
 * Buttons come from the option type (MB_OK: OK; MB_OK_CANCEL: OK, Cancel; MB_RETRY_CANCEL: Retry,
 * Cancel; any other type: OK) unless option labels are given; then the first label acts as OK (1)
 * and the second as Cancel (2), further labels are not shown.
 */
public class SksMainDialog extends GeneralDialog {

    protected int messageType;
    protected int optionType;
    protected Object[] options;

    /**
     * Subclasses lay out their content here; GeneralDialog's content panel holds icon, this panel
     * and the buttons.
     */
    private JPanel clientPanel = new JPanel();

    public SksMainDialog(String title, int messageType, int optionType) {
        this(title, messageType, optionType, null);
    }

    public SksMainDialog(String title, int messageType, int optionType, @Nullable Object[] options) {
        setTitle(title);
        this.messageType = messageType;
        this.optionType = optionType;
        this.options = options;
    }

    @Override
    public JPanel getContentPanel() {
        return clientPanel;
    }

    /**
     * Icon file by message type: 0x20 question, 0x30 warning, 0x40 information, otherwise none.
     */
    private static Image getMessageIcon(int messageType) {
        switch (messageType) {
            case MB_ICON_QUESTION:
                return SkinResourceBundle.getImage("icon_question.png");
            case MB_ICON_WARNING:
                return SkinResourceBundle.getImage("icon_warning.png");
            case MB_ICON_INFORMATION:
                return SkinResourceBundle.getImage("icon_information.png");
            default:
                return null;
        }
    }

    private JButton[] createButtons() {
        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        boolean labelsGiven = options != null && options.length > 0;
        String[] labels;
        if (labelsGiven) {
            labels = new String[Math.min(options.length, 2)];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = String.valueOf(options[i]);
            }
        } else if (optionType == MB_OK_CANCEL) {
            labels = new String[]{languageBundle.getString("OK"), languageBundle.getString("CANCEL")};
        } else if (optionType == MB_RETRY_CANCEL) {
            labels = new String[]{languageBundle.getString("RETRY"), languageBundle.getString("CANCEL")};
        } else {
            labels = new String[]{languageBundle.getString("OK")};
        }

        JButton[] buttons = new JButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            buttons[i] = new JButton(labels[i]);
        }
        // Retry replaces OK only for the retry type without given labels.
        if (!labelsGiven && optionType == MB_RETRY_CANCEL) {
            buttons[0].addActionListener(e -> onRetry());
        } else {
            buttons[0].addActionListener(e -> onOk());
        }
        if (buttons.length > 1) {
            buttons[1].addActionListener(e -> onCancel());
        }
        return buttons;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        Image icon = getMessageIcon(messageType);
        JLabel iconLabel = new JLabel(icon != null ? new ImageIcon(icon) : null);
        iconLabel.setVisible(icon != null);

        JButton[] buttons = createButtons();
        // Enter presses the first button.
        dialog.getRootPane().setDefaultButton(buttons[0]);

        JPanel buttonPanel = new JPanel();
        GroupLayout buttonLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setAutoCreateGaps(true);
        GroupLayout.SequentialGroup buttonRow = buttonLayout.createSequentialGroup();
        GroupLayout.ParallelGroup buttonColumn = buttonLayout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        for (JButton button : buttons) {
            buttonRow.addComponent(button);
            buttonColumn.addComponent(button);
        }
        // Buttons share one width.
        buttonLayout.linkSize(buttons);
        buttonLayout.setHorizontalGroup(buttonRow);
        buttonLayout.setVerticalGroup(buttonColumn);

        GroupLayout layout = new GroupLayout(contentPanel);
        contentPanel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(iconLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(clientPanel, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
                        .addComponent(buttonPanel, GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(iconLabel)
                                .addComponent(clientPanel, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }
}
