/*
 * Set the initial directory, call show, then read the selected file.
 */
package cft.isd.ui.view.api;

import java.io.File;

public interface DirectoryChooserView {
    void setInitialDirectory(File directory);
    void show();
    File getSelectedFile();
}
