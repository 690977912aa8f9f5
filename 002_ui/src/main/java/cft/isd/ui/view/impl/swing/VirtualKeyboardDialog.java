/*
 * Asks the user for a password, and optionally a new password and its repeat, in a white dialog
 * built on GeneralDialog with an on-screen keyboard that VirtualKeyboardConfig supplies. Callers
 * first set texts, an alert and which fields appear through the AcceptPrivateKeyView setters, then
 * call show(), then read the passwords. The three password fields live in config, with index 0 for
 * the current password, 1 for the new one and 2 for the repeat, together with the keyboard rows
 * that the layout places beneath them. Enter, pressed in the window or on the keyboard, confirms
 * through onOk; if the dialog does not end with OK, the fields are wiped and every password getter
 * returns null.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.Validator;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

final class VirtualKeyboardDialog extends GeneralDialog implements AcceptPrivateKeyView {

    private static final Font VK_FONT = new Font("Tahoma", Font.PLAIN, 12);
    private static final Color VK_FOREGROUND = Color.gray;

    /**
     * Set only in show() when the dialog ends without OK; it then makes all three getters return
     * null.
     */
    private boolean skipped = false;
    private VirtualKeyboardConfig config;
    private String alertMessage;
    private String acceptCodeText;
    private String initialCodeText;
    private String confirmCodeText;
    private boolean acceptPasswordPresent;
    private boolean initialPasswordPresent;


    VirtualKeyboardDialog() {
        setDialogIcon(SkinResourceBundle.getImage("logo_securityKey.png"));

        setCloseIcon(new ButtonImgBundle(SkinResourceBundle.getImage("vk_exit.png"), 1));
        hideCloseText(true);
        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        // Default label texts from the language bundle, which the setters below may replace before
        // the components are built.
        acceptCodeText = languageBundle.getString("ENTER_PWD");
        initialCodeText = languageBundle.getString("NEW_PWD", 0);
        confirmCodeText = languageBundle.getString("REPEAT_PWD");

        config = new VirtualKeyboardConfig();
        // The current-password row is shown and the new-password rows are hidden until
        // withInitialization or withoutAcceptPassword changes this.
        acceptPasswordPresent = true;
        initialPasswordPresent = false;
    }


    @Override
    public void setAlertMessage(String message) {
        // These values are read in initComponents, so calls made after the components are built do
        // not change the labels or the visible rows.
        alertMessage = message;
    }

    @Override
    public void setAcceptPasswordText(String text) {
        acceptCodeText = text;
    }

    @Override
    public void setInitialPasswordText(String text) {
        initialCodeText = text;
    }

    @Override
    public void setConfirmPasswordText(String text) {
        confirmCodeText = text;
    }

    @Override
    public void withInitialization() {
        initialPasswordPresent = true;
    }

    @Override
    public void withoutAcceptPassword() {
        acceptPasswordPresent = false;
    }

    @Override
    public char[] getPassword() {
        // The caller gets a clone, so wiping the returned array leaves config's copy untouched.
        return skipped ? null : config.getPassword().clone();
    }

    @Override
    public char[] getInitialPassword() {
        return skipped ? null : config.getInitialPassword().clone();
    }

    @Override
    public char[] getConfirmPassword() {
        return skipped ? null : config.getConfirmPassword().clone();
    }

    @Override
    public void setValidator(Validator validator) {
        super.setValidator(validator);
        // The validator goes to both the base dialog and the keyboard config, so both confirmation
        // paths can reach it.
        config.setValidator(validator);
    }

    @Override
    public void show() {
        // Blocks until the dialog closes; returnStatus then holds how it ended.
        super.createAndShow();

        // dialog not confirmed: wipe entered passwords
        if (returnStatus != ID_OK) {
            // Clearing all three fields, including hidden ones, leaves no entered text behind
            // after Cancel or close.
            config.pwdFields[0].setText(null);
            config.pwdFields[1].setText(null);
            config.pwdFields[2].setText(null);
            skipped = true;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        // Enter confirms while focus is anywhere inside the dialog, not only in a password field.
        dialog.getRootPane().registerKeyboardAction(
                e -> onOk(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        // Enter on the on-screen keyboard takes the same onOk path as the physical key.
        config.setEnterHandler(this::onOk);
        setRandomLocation(true);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // The title bar loses its skin colors here and uses gray text on white in bold Tahoma,
        // matching the white content panel.
        titlebarPanel.setTitleForeground(Color.GRAY);
        titlebarPanel.setTitleBackground(Color.WHITE);
        titlebarPanel.setTitleFont(new Font("Tahoma", Font.BOLD, 12));

        getContentPanel().setBackground(Color.WHITE);

        JLabel reason = new JLabel();
        JLabel passwordLabel = new JLabel();
        JLabel initialPasswordLabel = new JLabel();
        JLabel confirmPasswordLabel = new JLabel();

        final int lineGap = 1;


        passwordLabel.setFont(VK_FONT);
        passwordLabel.setForeground(VK_FOREGROUND);
        initialPasswordLabel.setFont(VK_FONT);
        initialPasswordLabel.setForeground(VK_FOREGROUND);
        confirmPasswordLabel.setFont(VK_FONT);
        confirmPasswordLabel.setForeground(VK_FOREGROUND);

        reason.setFont(VK_FONT);
        reason.setForeground(VK_FOREGROUND);

        // The bundle here supplies only the reason statement; the password label texts come from
        // the fields set earlier.
        SksLanguageBundle languageBundle = SksLanguage.getBundle();

        passwordLabel.setText(acceptCodeText);
        initialPasswordLabel.setText(initialCodeText);
        confirmPasswordLabel.setText(confirmCodeText);
        reason.setText(languageBundle.getString("REASON_STATEMENT"));

        // When alertMessage is null the text becomes "<html><b>null", but the label is hidden in
        // that case.
        JLabel errorMsg = new JLabel("<html><b>" + alertMessage);
        errorMsg.setFont(VK_FONT);
        errorMsg.setForeground(Color.RED);
        errorMsg.setVisible(alertMessage != null);

        // GroupLayout honors visibility by default, so hidden labels and fields take no space and
        // their rows collapse.
        passwordLabel.setVisible(acceptPasswordPresent);
        config.pwdFields[0].setVisible(acceptPasswordPresent);
        initialPasswordLabel.setVisible(initialPasswordPresent);
        config.pwdFields[1].setVisible(initialPasswordPresent);
        confirmPasswordLabel.setVisible(initialPasswordPresent);
        config.pwdFields[2].setVisible(initialPasswordPresent);

        GroupLayout layout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        // Labels form one left column and fields a right column that stretches up to
        // Short.MAX_VALUE; the error line, the keyboard columns from config and the reason text
        // follow in the same horizontal group.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(passwordLabel)
                                                        .addComponent(initialPasswordLabel)
                                                        .addComponent(confirmPasswordLabel)
                                        ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addComponent(config.pwdFields[2], GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                                .addComponent(config.pwdFields[1], GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                                .addComponent(config.pwdFields[0], GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
                                )
                                .addComponent(errorMsg)
                                .addGroup(config.getSequentialGroup(layout))
                                .addComponent(reason)
                        ))
        );

        // From top to bottom: the three baseline-aligned label and field rows, the error line with
        // 6 pixels on each side, the six keyboard rows 0 to 5 separated by 1-pixel gaps, then a
        // stretchable gap that pushes the reason text to the bottom.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(0)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(passwordLabel)
                                        .addComponent(config.pwdFields[0], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                )
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(initialPasswordLabel)
                                        .addComponent(config.pwdFields[1], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(confirmPasswordLabel)
                                        .addComponent(config.pwdFields[2], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(6)
                                .addComponent(errorMsg)
                                .addGap(6)


                                .addContainerGap(4, 4)
                                .addGroup(config.getParallelGroup(layout, 0))
                                .addContainerGap(lineGap, lineGap)
                                .addGroup(config.getParallelGroup(layout, 1))
                                .addContainerGap(lineGap, lineGap)
                                .addGroup(config.getParallelGroup(layout, 2))
                                .addContainerGap(lineGap, lineGap)
                                .addGroup(config.getParallelGroup(layout, 3))
                                .addContainerGap(lineGap, lineGap)
                                .addGroup(config.getParallelGroup(layout, 4))
                                .addContainerGap(lineGap, lineGap)
                                .addGroup(config.getParallelGroup(layout, 5))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 0, Short.MAX_VALUE)

                                .addComponent(reason)
                        )
        );
    }
}
