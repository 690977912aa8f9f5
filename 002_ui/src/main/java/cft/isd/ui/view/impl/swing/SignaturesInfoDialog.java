/*
 * Shows a dialog with the signed document's details above the certificates of its signatures, with
 * an information icon and a single OK button. The document and certificate array are stored by the
 * constructor and used only in initComponents, which stacks the base class's HTML panel and
 * attachment box above a certificate box and then loads the document into the scene.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

class SignaturesInfoDialog extends DocumentInfoHolder {
    private DocumentInfo documentHandle;
    private CertificateInfo[] certificateInfos;

    public SignaturesInfoDialog(DocumentInfo documentInfo, CertificateInfo[] certInfos) {
        // The title comes from the language bundle, so it follows the language that is active when
        // the dialog is constructed.
        super(SksLanguage.getBundle().getString("TITLE_SIG_INFOS"), MB_ICON_INFORMATION, MB_OK);
        documentHandle = documentInfo;
        certificateInfos = certInfos;
    }

    @Override
    protected void initComponents() {
        // The base setup runs first, because the layout below places the inherited dialog's
        // content panel, HTML panel and attachInfoBox.
        super.initComponents();

        CertificateInfoBox certInfoBox = new CertificateInfoBox(dialog, certificateInfos);

        GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(contentLayout);
        // All three parts share one left-aligned column; the HTML panel may shrink to 0 or stretch
        // up to Short.MAX_VALUE, while the two boxes keep their own sizes.
        contentLayout.setHorizontalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addComponent(attachInfoBox)
                        .addComponent(certInfoBox));
        contentLayout.setVerticalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, contentLayout.createSequentialGroup()
                                .addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                                .addComponent(attachInfoBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(certInfoBox))
        );

        // The document is loaded only after the layout exists, so its content lands in panels that
        // are already placed.
        loadSceneContent(documentHandle);
    }
}
