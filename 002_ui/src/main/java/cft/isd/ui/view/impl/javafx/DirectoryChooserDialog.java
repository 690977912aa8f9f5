/*
 * Wraps a JavaFX DirectoryChooser behind DirectoryChooserView: callers set a starting folder, call
 * show, then read the result, which stays null until a folder is chosen.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.api.DirectoryChooserView;

import java.io.File;

import javafx.stage.DirectoryChooser;

public class DirectoryChooserDialog implements DirectoryChooserView {

    private File currentDirectory = null;
    private File selectedFile = null;

    public DirectoryChooserDialog() {
    }

    @Override
    public void setInitialDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    @Override
    public void show() {
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(currentDirectory);
        // Blocks until the chooser closes and returns null on cancel, which replaces any earlier
        // choice.
        selectedFile = directoryChooser.showDialog(null);
    }
    @Override
    public File getSelectedFile() {
        return selectedFile;
    }

}
