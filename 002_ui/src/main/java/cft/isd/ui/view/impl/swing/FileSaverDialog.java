package cft.isd.ui.view.impl.swing;

import java.io.File;

import javax.swing.JFileChooser;

import org.jetbrains.annotations.Nullable;

/**
 * Save dialog proposing fileName in currentDir; null when cancelled. Overwriting is for the caller
 * to confirm.
 */
public class FileSaverDialog {

    @Nullable
    public File showDialog(@Nullable String fileName, @Nullable String currentDir) {
        JFileChooser chooser = FileChooserDialog.createChooser(fileName, currentDir);
        return chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
