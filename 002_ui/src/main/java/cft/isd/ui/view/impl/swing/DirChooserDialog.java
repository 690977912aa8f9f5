/*
 * Shows a folder chooser with a localized title and returns the picked folder, or null on cancel.
 * It reuses the shared chooser factory, so it opens on top.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;

import java.io.File;

import javax.swing.JFileChooser;

import org.jetbrains.annotations.Nullable;

/**
 * Folder chooser starting in currentDir; null when cancelled.
 */
public class DirChooserDialog {

    @Nullable
    public File showDialog(@Nullable String currentDir) {
        // No file name is preselected; a null currentDir starts in the user's default folder.
        JFileChooser chooser = FileChooserDialog.createChooser(null, currentDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(SksLanguage.getBundle().getString("TITLE_CHOOSE_DIR"));
        return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
