/*
 * showMessageBox opens an XDialog, waits in showAndWait until it is closed, and then returns 0 in
 * every case.
 */
package cft.isd.ui.view.impl.javafx;

import cft.isd.ui.view.api.CertificateInfo;

import org.jetbrains.annotations.Nullable;

public class JavaFxView {

    public int showMessageBox(String message, String title, int messageType, int optionType, @Nullable Object[] options) {
        XDialog xDialog = new XDialog("xxx");

        xDialog.showAndWait();

        return 0;
    }

    void showCertificateInfoDialog(CertificateInfo certInfo) {

    }
}
