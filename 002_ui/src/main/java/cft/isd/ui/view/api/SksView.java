/*
 * Toolkit-neutral set of dialogs that the UI layer can show. UIManager holds one implementation
 * and forwards its language calls to it. Most methods return an int result or a nullable File.
 */
package cft.isd.ui.view.api;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Provides methods to show elements of an interface
 */
public interface SksView {

    String getLanguageTag();

    void setForLanguageTag(String languageTag);

    int showMessageBox(String message, String title, int type, @Nullable Object[] options);

    /**
     * Returns a view for the caller to configure and then run with show.
     */
    AcceptPrivateKeyView createAcceptCardView();

    AcceptPrivateKeyView createVirtualKeyboard();

    void showCertificateInfoDialog(CertificateInfo certificateInfo);

    int showSignatureConfirmDialog(DocumentInfo[] targets);

    int showSignaturesInfoDialog(DocumentInfo target, CertificateInfo[] certificates, boolean showDocument);

    int showCertificateChooserDialog(CertificateInfo[] certificates);

    @Nullable
    File showDirectoryChooserDialog(@Nullable String startPath);

    @Nullable
    File showFileChooserDialog(@Nullable String fileName, @Nullable String currentDir);

    @Nullable
    File showFileSaverDialog(@Nullable String fileName, @Nullable String currentDir);
}
