/*
 * Collects up to three smart-card PINs in a Swing dialog: the current PIN, a new PIN and its
 * repeat. Callers configure it through the AcceptPrivateKeyView setters before show.
 * initComponents reads the texts, the alert and the two presence flags when it builds the content.
 * Rows 1 and 2 share one flag, so the new PIN and its confirmation are shown or hidden together.
 * After show returns, the getters read the password fields unless the dialog was left without OK.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;

/**
 * PIN entry for the smart card with OK and Cancel. withInitialization adds the new PIN and its
 * confirmation; withoutAcceptPassword hides the current PIN.
 */
final class AcceptCardDialog extends SksMainDialog implements AcceptPrivateKeyView {
    private static final int FIELD_WIDTH = 180;

    /**
     * Set when the dialog closes unconfirmed. The PIN getters then return null.
     */
    private boolean skipped = false;
    /**
     * Index 0 is the current PIN, 1 the new PIN and 2 its confirmation; the labels and presence
     * flags in initComponents use the same indexes.
     */
    private final JPasswordField[] pinFields = {new JPasswordField(), new JPasswordField(), new JPasswordField()};
    private String alertMessage;
    private String acceptCodeText;
    private String initialCodeText;
    private String confirmCodeText;
    private boolean acceptPasswordPresent = true;
    private boolean initialPasswordPresent = false;

    AcceptCardDialog() {
        super(SksLanguage.getBundle().getString("TITLE_ACCEPT_PIN"), MB_ICON_NO, MB_OK_CANCEL);
        setDialogIcon(SkinResourceBundle.getImage("logo_securityKey.png"));
        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        acceptCodeText = languageBundle.getString("ENTER_PIN");
        // The new-PIN label uses entry 1 of the NEW_PWD array in the language bundle.
        initialCodeText = languageBundle.getString("NEW_PWD", 1);
        confirmCodeText = languageBundle.getString("REPEAT_PIN");
    }

    @Override
    public void setAlertMessage(String message) {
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
        // JPasswordField.getPassword returns a new char array on each call, so each getter call
        // hands out a separate copy.
        return skipped ? null : pinFields[0].getPassword();
    }

    @Override
    public char[] getInitialPassword() {
        return skipped ? null : pinFields[1].getPassword();
    }

    @Override
    public char[] getConfirmPassword() {
        return skipped ? null : pinFields[2].getPassword();
    }

    @Override
    public void show() {
        super.createAndShow();

        // dialog not confirmed: wipe entered PINs
        if (returnStatus != ID_OK) {
            for (JPasswordField field : pinFields) {
                field.setText(null);
            }
            skipped = true;
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        JLabel[] labels = {new JLabel(acceptCodeText), new JLabel(initialCodeText), new JLabel(confirmCodeText)};
        boolean[] present = {acceptPasswordPresent, initialPasswordPresent, initialPasswordPresent};
        // The html prefix makes Swing draw the alert in bold red; when alertMessage is null the
        // label is hidden.
        JLabel errorMsg = new JLabel("<html><b>" + alertMessage);
        errorMsg.setForeground(Color.RED);
        errorMsg.setVisible(alertMessage != null);

        GroupLayout layout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(layout);
        layout.setAutoCreateGaps(true);
        GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup rows = layout.createSequentialGroup().addComponent(errorMsg);
        for (int i = 0; i < pinFields.length; i++) {
            // Hidden rows take no space.
            labels[i].setVisible(present[i]);
            pinFields[i].setVisible(present[i]);
            labelColumn.addComponent(labels[i]);
            // Fields are at least FIELD_WIDTH wide and may stretch with the dialog.
            fieldColumn.addComponent(pinFields[i], FIELD_WIDTH, FIELD_WIDTH, Short.MAX_VALUE);
            // Each row lines up label and field on their text baseline, and the field keeps its
            // preferred height.
            rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labels[i])
                    .addComponent(pinFields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }
        // Horizontally the alert spans the top, and below it labels and fields form two columns
        // side by side.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(errorMsg)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(labelColumn)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(fieldColumn))
        );
        // Vertically the alert comes first, then the three rows in index order.
        layout.setVerticalGroup(rows);
    }
}
