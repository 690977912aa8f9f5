/*
 * Shows a modal certificate list with OK and Cancel and reports which row was picked. The
 * constructor builds the list box with row 0 preselected; showDialog runs the base dialog and maps
 * its status to an index.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.CertificateInfo;

import javax.swing.GroupLayout;

public class CertificateChooserDialog extends SksMainDialog {
    protected static int WIDTH = 750;

    private CertificateInfoBox certInfoBox;

    public CertificateChooserDialog(CertificateInfo[] certInfos) {
        super(SksLanguage.getBundle().getString("TITLE_CHOOSE_CERT"), MB_ICON_NO, MB_OK_CANCEL);

        certInfoBox = new CertificateInfoBox(dialog, certInfos, 0);
    }

    public int showDialog() {
        int status = super.createAndShow();
        // Returns the row last recorded by the list box on OK, and -1 for Cancel or any other
        // closing status.
        return status == ID_OK ? certInfoBox.getSelectedIndex() : -1;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(contentLayout);

        // Horizontally the box prefers WIDTH (750) pixels and may shrink to 0 or grow to
        // Short.MAX_VALUE; vertically it prefers its own preferred height with the same bounds.
        contentLayout.setHorizontalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(certInfoBox, 0, WIDTH, Short.MAX_VALUE)
        );
        contentLayout.setVerticalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                contentLayout.createSequentialGroup()
                                        .addComponent(certInfoBox, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        )
        );
    }
}
