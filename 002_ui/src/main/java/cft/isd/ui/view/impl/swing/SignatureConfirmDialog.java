/*
 * Builds the signing confirmation content: a document picker, the HTML view and the attachment
 * box, stacked top to bottom in the client panel. Picking an entry passes that document to
 * loadSceneContent. On setup the first document is loaded, and each of the others is transformed
 * once in advance.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.DocumentInfo;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.LayoutStyle;

/**
 * Shows the documents to be signed with their attachments; Sign returns 1, Cancel 2, close 8.
 * With more than one document a list above the document picks the one shown.
 */
class SignatureConfirmDialog extends DocumentInfoHolder {
    private DocumentInfo[] documentInfos;

    public SignatureConfirmDialog(DocumentInfo[] documentInfos) {
        super(SksLanguage.getBundle().getString("TITLE_SIG_CONFIRM"), MB_ICON_NO, MB_OK_CANCEL, new Object[]{
                SksLanguage.getBundle().getString("SIGN"), SksLanguage.getBundle().getString("CANCEL")});
        // A null array becomes empty, so the loops below run zero times and the first load gets
        // null.
        this.documentInfos = documentInfos != null ? documentInfos : new DocumentInfo[0];
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        SksLanguageBundle languageBundle = SksLanguage.getBundle();
        JComboBox<String> documentList = new JComboBox<>();
        for (int i = 0; i < documentInfos.length; i++) {
            // DOCUMENT_OF takes the 1-based position and the total, e.g. 2 and 3 for i = 1 of
            // three documents.
            documentList.addItem(String.format(languageBundle.getString("DOCUMENT_OF"), i + 1, documentInfos.length));
        }
        documentList.setVisible(documentInfos.length > 1);
        // Entries were added in array order, so the selected index is the array index. The
        // listener is attached after filling, so adding the first item does not trigger a load.
        documentList.addActionListener(e -> loadSceneContent(documentInfos[documentList.getSelectedIndex()]));

        GroupLayout contentLayout = new GroupLayout(super.getContentPanel());
        super.getContentPanel().setLayout(contentLayout);
        contentLayout.setHorizontalGroup(
                contentLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(documentList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addComponent(attachInfoBox));
        contentLayout.setVerticalGroup(
                contentLayout.createSequentialGroup()
                        .addComponent(documentList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(getHtmlPanel(), 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                        .addComponent(attachInfoBox));

        loadSceneContent(documentInfos.length > 0 ? documentInfos[0] : null);
        // The other documents are transformed once as well, so a failure is recorded in one never picked.
        for (int i = 1; i < documentInfos.length; i++) {
            // Exceptions are swallowed so one bad document does not keep the dialog from opening.
            try {
                documentInfos[i].getTransformedDocument();
            } catch (Exception ignore) {
            }
        }
    }
}
