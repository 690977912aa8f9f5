package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.api.Action;
import cft.isd.ui.view.api.Validator;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPasswordField;

/**
 * The password fields (current, new, confirmation) and six rows of on-screen keys of the virtual
 * keyboard. A key types into the password field that last had the focus (the keys never take it);
 * Enter calls the enter handler. Rows 0 to 4 hold twelve characters each, row 5 Shift, Space,
 * Backspace and Enter.
 */
class VirtualKeyboardConfig {
    private static final String[] ROWS = {
            "1234567890-=", "qwertyuiop[]", "asdfghjkl;'\\", "zxcvbnm,./<>", "!@#$%^&*()_+"
    };
    private static final int KEY_WIDTH = 30;
    private static final int KEY_HEIGHT = 24;
    private static final int WIDE_KEY_WIDTH = 76;
    private static final int KEY_GAP = 1;
    private static final Font KEY_FONT = new Font("Tahoma", Font.PLAIN, 12);

    final JPasswordField[] pwdFields = {new JPasswordField(), new JPasswordField(), new JPasswordField()};

    private final JButton[][] keys = new JButton[ROWS.length + 1][];
    private JPasswordField activeField;
    private boolean shift = false;
    private Action enterHandler;

    VirtualKeyboardConfig() {
        for (JPasswordField field : pwdFields) {
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    activeField = field;
                }
            });
        }
        for (int row = 0; row < ROWS.length; row++) {
            keys[row] = new JButton[ROWS[row].length()];
            for (int i = 0; i < keys[row].length; i++) {
                JButton key = createKey(String.valueOf(ROWS[row].charAt(i)));
                key.addActionListener(e -> type(key.getText()));
                keys[row][i] = key;
            }
        }
        JButton shiftKey = createKey("Shift");
        shiftKey.addActionListener(e -> onShift());
        JButton spaceKey = createKey(" ");
        spaceKey.addActionListener(e -> type(" "));
        JButton backspaceKey = createKey("\u2190");
        backspaceKey.addActionListener(e -> onBackspace());
        JButton enterKey = createKey("Enter");
        enterKey.addActionListener(e -> onEnter());
        keys[ROWS.length] = new JButton[]{shiftKey, spaceKey, backspaceKey, enterKey};
    }

    private static JButton createKey(String text) {
        JButton key = new JButton(text);
        key.setFont(KEY_FONT);
        key.setMargin(new Insets(0, 0, 0, 0));
        // Keys never take the focus, so it stays in the password field being typed into.
        key.setFocusable(false);
        return key;
    }

    char[] getPassword() {
        return pwdFields[0].getPassword();
    }

    char[] getInitialPassword() {
        return pwdFields[1].getPassword();
    }

    char[] getConfirmPassword() {
        return pwdFields[2].getPassword();
    }

    /**
     * Nothing to do here: Enter goes to the handler, whose onOk runs the validator.
     */
    void setValidator(Validator validator) {
    }

    void setEnterHandler(Action enterHandler) {
        this.enterHandler = enterHandler;
    }

    /**
     * The field last focused, or else the first one shown.
     */
    private JPasswordField getTargetField() {
        if (activeField != null && activeField.isShowing()) {
            return activeField;
        }
        for (JPasswordField field : pwdFields) {
            if (field.isVisible()) {
                return field;
            }
        }
        return pwdFields[0];
    }

    private void type(String text) {
        getTargetField().replaceSelection(text);
    }

    private void onBackspace() {
        JPasswordField field = getTargetField();
        int position = field.getCaretPosition();
        if (position > 0) {
            field.setSelectionStart(position - 1);
            field.setSelectionEnd(position);
            field.replaceSelection("");
        }
    }

    /**
     * Toggles letter keys between lower and upper case.
     */
    private void onShift() {
        shift = !shift;
        for (int row = 0; row < ROWS.length; row++) {
            for (JButton key : keys[row]) {
                key.setText(shift ? key.getText().toUpperCase() : key.getText().toLowerCase());
            }
        }
    }

    private void onEnter() {
        if (enterHandler != null) {
            enterHandler.execute();
        }
    }

    /**
     * Horizontal group of all keys: rows 0 to 4 as a grid of columns, row 5 below with Space taking
     * the rest of the width.
     */
    GroupLayout.SequentialGroup getSequentialGroup(GroupLayout layout) {
        GroupLayout.SequentialGroup columns = layout.createSequentialGroup();
        for (int i = 0; i < keys[0].length; i++) {
            if (i > 0) {
                columns.addGap(KEY_GAP);
            }
            GroupLayout.ParallelGroup column = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
            for (int row = 0; row < ROWS.length; row++) {
                column.addComponent(keys[row][i], KEY_WIDTH, KEY_WIDTH, KEY_WIDTH);
            }
            columns.addGroup(column);
        }
        JButton[] specialKeys = keys[ROWS.length];
        GroupLayout.SequentialGroup lastRow = layout.createSequentialGroup()
                .addComponent(specialKeys[0], WIDE_KEY_WIDTH, WIDE_KEY_WIDTH, WIDE_KEY_WIDTH)
                .addGap(KEY_GAP)
                .addComponent(specialKeys[1], 0, KEY_WIDTH, Short.MAX_VALUE)
                .addGap(KEY_GAP)
                .addComponent(specialKeys[2], WIDE_KEY_WIDTH, WIDE_KEY_WIDTH, WIDE_KEY_WIDTH)
                .addGap(KEY_GAP)
                .addComponent(specialKeys[3], WIDE_KEY_WIDTH, WIDE_KEY_WIDTH, WIDE_KEY_WIDTH);
        return layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(columns)
                .addGroup(lastRow));
    }

    /**
     * Vertical group of one row's keys, row 0 to 5.
     */
    GroupLayout.ParallelGroup getParallelGroup(GroupLayout layout, int row) {
        GroupLayout.ParallelGroup group = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        for (JButton key : keys[row]) {
            group.addComponent(key, KEY_HEIGHT, KEY_HEIGHT, KEY_HEIGHT);
        }
        return group;
    }
}
