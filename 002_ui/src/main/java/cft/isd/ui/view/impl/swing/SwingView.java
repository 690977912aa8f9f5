/*
 * Implements SksView with Swing dialogs: each dialog method builds a fresh dialog for that call
 * and returns its result, so no dialog is reused between calls. A static initializer, run once
 * when the class is first used, keeps the JavaFX runtime alive after its windows close, selects
 * GTK 3, applies the system look and feel and loads localized file chooser texts. Language changes
 * go through SksLanguage, and the chooser texts are reloaded afterwards so they follow the new
 * language.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.api.SksView;

import java.io.File;

import javafx.application.Platform;

import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class SwingView implements SksView {

    static {
        // Keeps the JavaFX runtime running after its last window closes, so a later document view
        // can still start in the same process.
        Platform.setImplicitExit(false);
        // Any failure here is swallowed. The look and feel and the chooser texts then stay at
        // their defaults.
        // The system look and feel loads GTK; JavaFX 21 (the document view) needs GTK 3 in the
        // same process, so GTK 2 must not be taken where both are installed.
        System.setProperty("jdk.gtk.version", "3");
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIFileChooserLanguageDecorator.setTexts(SksLanguage.getBundle());
        } catch (Throwable ignore) {
        }
    }


    @Override
    public String getLanguageTag() {
        return SksLanguage.getLanguageTag();
    }

    @Override
    public void setForLanguageTag(String languageTag) {
        SksLanguage.setForLanguageTag(languageTag);
        // The bundle is fetched after the language is switched, so the chooser receives the new
        // texts.
        UIFileChooserLanguageDecorator.setTexts(SksLanguage.getBundle());
    }

    @Override
    public int showMessageBox(String lpText, String lpCaption, int uType, @Nullable Object[] options) {
        try {
            // uType carries two fields: bits 4 to 7 select the message type and bits 0 to 3 the
            // option set; for example 0x23 gives messageType 0x20 and optionType 0x3, and bits
            // above 0xff are dropped.
            int messageType = uType & (0xf0);
            int optionType = uType & (0xf);
            SksMessageDialog dialog = new SksMessageDialog(lpText, lpCaption, messageType, optionType, options);
            return dialog.createAndShow();
        } catch (Throwable t) {
            // Any failure while building or showing the box, including an Error, is returned as 0
            // instead of being thrown to the caller.
            return 0;
        }
    }


    @Override
    public AcceptPrivateKeyView createAcceptCardView() {
        return new AcceptCardDialog();
    }

    @Override
    public AcceptPrivateKeyView createVirtualKeyboard() {
        // The dialog is only built here; the caller configures it through the AcceptPrivateKeyView
        // setters and displays it with show().
        return new VirtualKeyboardDialog();
    }

    @Override
    public void showCertificateInfoDialog(CertificateInfo certInfo) {
        CertificateInfoDialog dialog = new CertificateInfoDialog(certInfo);
        dialog.createAndShow();
    }

    @Override
    public int showSignatureConfirmDialog(DocumentInfo[] documentInfos) {
        SignatureConfirmDialog dialog = new SignatureConfirmDialog(documentInfos);
        return dialog.createAndShow();
    }

    @Override
    public int showSignaturesInfoDialog(DocumentInfo documentInfo, CertificateInfo[] certInfos, boolean showDocument) {
        SignaturesInfoDialog dialog = new SignaturesInfoDialog(documentInfo, certInfos);
        // Document visibility is set on the dialog before it is created and shown.
        dialog.setDocVisibility(showDocument);
        return dialog.createAndShow();
    }

    @Override
    public int showCertificateChooserDialog(CertificateInfo[] certInfos) {
        CertificateChooserDialog dialog = new CertificateChooserDialog(certInfos);
        // The value reported by the chooser's showDialog is returned unchanged.
        return dialog.showDialog();
    }

    @Nullable
    @Override
    public File showDirectoryChooserDialog(@Nullable String currentDir) {
        DirChooserDialog dialog = new DirChooserDialog();
        // The result is marked nullable, so callers must handle a null File.
        return dialog.showDialog(currentDir);
    }

    @Nullable
    @Override
    public File showFileChooserDialog(@Nullable String fileName, @Nullable String currentDir) {
        FileChooserDialog dialog = new FileChooserDialog();
        return dialog.showDialog(fileName, currentDir);
    }

    @Nullable
    @Override
    public File showFileSaverDialog(@Nullable String fileName, @Nullable String currentDir) {
        FileSaverDialog dialog = new FileSaverDialog();
        return dialog.showDialog(fileName, currentDir);
    }
}
