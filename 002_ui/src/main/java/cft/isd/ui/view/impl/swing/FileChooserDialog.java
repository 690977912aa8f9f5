package cft.isd.ui.view.impl.swing;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.jetbrains.annotations.Nullable;

/**
 * Open dialog for one file; null when cancelled.
 */
public class FileChooserDialog {

    /**
     * A chooser in currentDir with fileName preselected (either may be null or empty). Its dialog
     * stays on top, like the dialogs it may be opened from.
     */
    static JFileChooser createChooser(@Nullable String fileName, @Nullable String currentDir) {
        JFileChooser chooser = new JFileChooser(currentDir) {
            @Override
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setAlwaysOnTop(true);
                return dialog;
            }
        };
        if (fileName != null && !fileName.isEmpty()) {
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
        }
        return chooser;
    }

    @Nullable
    public File showDialog(@Nullable String fileName, @Nullable String currentDir) {
        JFileChooser chooser = createChooser(fileName, currentDir);
        return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
