/*
 * Copies localized file chooser captions, tooltips and column headers from a language bundle into
 * the process-wide Swing defaults. The change is global, so later choosers, including those from
 * FileChooserDialog, show these texts.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguageBundle;

import javax.swing.UIManager;

/**
 * Puts the file chooser texts of the bundle into the Swing defaults; the bundle keys are the
 * UIManager keys. Choosers created afterwards use them.
 */
class UIFileChooserLanguageDecorator {
    /**
     * Each entry serves as both the bundle key and the UIManager key; a new text needs its key
     * here and in the bundle.
     */
    private static final String[] KEYS = {
            "FileChooser.openDialogTitleText", "FileChooser.saveDialogTitleText",
            "FileChooser.openButtonText", "FileChooser.saveButtonText", "FileChooser.cancelButtonText",
            "FileChooser.directoryOpenButtonText", "FileChooser.openButtonToolTipText",
            "FileChooser.saveButtonToolTipText", "FileChooser.cancelButtonToolTipText",
            "FileChooser.lookInLabelText", "FileChooser.saveInLabelText", "FileChooser.fileNameLabelText",
            "FileChooser.folderNameLabelText", "FileChooser.filesOfTypeLabelText",
            "FileChooser.upFolderToolTipText", "FileChooser.homeFolderToolTipText",
            "FileChooser.newFolderToolTipText", "FileChooser.listViewButtonToolTipText",
            "FileChooser.detailsViewButtonToolTipText", "FileChooser.acceptAllFileFilterText",
            "FileChooser.fileNameHeaderText", "FileChooser.fileSizeHeaderText",
            "FileChooser.fileDateHeaderText"
    };

    static void setTexts(SksLanguageBundle bundle) {
        for (String key : KEYS) {
            // Replaces whatever the look and feel set for this key.
            UIManager.put(key, bundle.getString(key));
        }
    }
}
