/*
 * Base for dialogs that show a transformed document in an HTML panel alongside an attachment list.
 * With document display on, the dialog is set to WIDTH pixels wide and 80% of the screen height;
 * loadSceneContent always fills the attachment box but fills the HTML panel only when display is
 * on, loading it later on the event thread through a spin dialog.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.DocumentInfo;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

abstract class DocumentInfoHolder extends SksMainDialog {
    protected static int WIDTH = 750;

    public DocumentInfoHolder(String title, int messageType, int optionType) {
        super(title, messageType, optionType);
        // Field initializers run before this body, so htmlScene already exists when
        // setDocVisibility uses it.
        setDocVisibility(true);
    }

    public DocumentInfoHolder(String title, int messageType, int optionType, @Nullable Object[] options) {
        super(title, messageType, optionType, options);
        setDocVisibility(true);
    }

    protected HtmlScene4javaFX htmlScene = new HtmlScene4javaFX();
    protected AttachmentInfoBox attachInfoBox = new AttachmentInfoBox();

    private boolean docVisibility;

    public void setDocVisibility(boolean visibility) {
        docVisibility = visibility;
        htmlScene.getHtmlPanel().setVisible(docVisibility);
        if (docVisibility) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // On a 1080-pixel-high screen this gives 864.
            int height = (int) (screenSize.height * 0.8);
            setSize(WIDTH, height);
        } else {
            // Clearing the stored size lets the dialog's packed preferred size decide.
            setPreferredSize();
        }
    }

    protected void loadSceneContent(DocumentInfo documentInfo) {
        attachInfoBox.setAttachmentInfos(documentInfo != null ? documentInfo.getAttachmentInfos() : null);

        if (!docVisibility) {
            return;
        }
        super.titlebarPanel.hideResizeButton(false);

        String transformedDoc;
        try {
            transformedDoc = documentInfo != null ? documentInfo.getTransformedDocument() : null;
        } catch (Exception e) {
            // If producing the document throws, a centered localized error page is loaded instead.
            transformedDoc = "<html><body style='color: black; text-align: center; margin-top: 40px; font: bold 16px Consolas;'>" +
                    SksLanguage.getBundle().getString("DISPLAY_ERROR_TEXT") + "</body></html>";
        }
        String finalTransformedDoc = transformedDoc;
        SwingUtilities.invokeLater(() -> new SpinDialog(dialog) {
            @Override
            protected void run() {
                htmlScene.loadContent(finalTransformedDoc);
            }
        }.spin());

    }

    protected JComponent getHtmlPanel() {
        return htmlScene.getHtmlPanel();
    }

    @Override
    protected void dispose() {
        // Hands the dialog to the HTML scene's dispose and does not call the base dispose.
        htmlScene.dispose(dialog);
    }

}
