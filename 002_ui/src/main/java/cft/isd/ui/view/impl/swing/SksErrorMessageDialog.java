package cft.isd.ui.view.impl.swing;

/**
 * Warning with an OK button under the default title, e.g. a failed password validation.
 */
public class SksErrorMessageDialog extends SksMessageDialog {

    public SksErrorMessageDialog(String message) {
        // A null title keeps the localized default.
        super(message, null, MB_ICON_WARNING, MB_OK, null);
    }
}
