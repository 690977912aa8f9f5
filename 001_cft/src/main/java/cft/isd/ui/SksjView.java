/*
 * Static helpers that fetch the current SksView from UIManager on each call and drive its dialogs:
 * message boxes, virtual-keyboard password entry, and signature confirmation and information.
 * Captions and validation messages come from the SksLanguage bundle. Password dialogs get a
 * validator lambda that reads the keyboard's fields and sets an error message when a check fails.
 * A signature confirmation that ends with anything other than ID_OK becomes an
 * OperationCancelledException, so callers stop by exception rather than by return value.
 */
package cft.isd.ui;

import cft.isd.sksj.security.CertInfo;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.SksDialog;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sksj.core.SKSJException;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SksjView {
    private static final Logger logger = LoggerFactory.getLogger(SksjView.class);

    public static void showWarning(String message) {
        // The caption is the SECURITY_COMPONENT bundle entry, as in both confirmWarning overloads.
        String lpCaption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        // The button pressed is discarded.
        int uType = SksDialog.MB_ICON_WARNING | SksDialog.MB_OK;
        SksView view = UIManager.getView();
        view.showMessageBox(message, lpCaption, uType, null);
    }

    public static boolean confirmWarning(String message) {
        String lpCaption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        int uType = SksDialog.MB_ICON_WARNING | SksDialog.MB_OK_CANCEL;
        SksView view = UIManager.getView();
        // Only ID_OK confirms. Cancel or any other result gives false.
        return SksDialog.ID_OK == view.showMessageBox(message, lpCaption, uType, null);
    }

    public static boolean confirmWarning(String message, Object[] options) {
        String lpCaption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
        int uType = SksDialog.MB_ICON_WARNING | SksDialog.MB_OK_CANCEL;
        SksView view = UIManager.getView();
        // The options go to the view unchanged, and still only ID_OK confirms.
        return SksDialog.ID_OK == view.showMessageBox(message, lpCaption, uType, options);
    }

    /**
     * Unlike the wrappers above, the caller picks the caption and the type flags and gets the raw
     * button id back.
     */
    public static int showMessageBox(String lpText, String lpCaption, int uType) {
        SksView view = UIManager.getView();
        return view.showMessageBox(lpText, lpCaption, uType, null);
    }

    public static char[] showAcceptInitialPassword() {
        SksView view = UIManager.getView();

        AcceptPrivateKeyView vk = view.createVirtualKeyboard();
        vk.setTitle(SksLanguage.getBundle().getString("TITLE_ACCEPT_INITIAL_PWD"));
        // Turning off the current-password field and turning on initialization leaves only the new
        // password and its confirmation.
        vk.withoutAcceptPassword();
        vk.withInitialization();
        // Checks run in order and stop at the first failure: new password empty gives the first
        // MSG0 string, confirmation empty gives MSG1, and a mismatch gives MSG2.
        vk.setValidator(() -> {
            char[] initialPassword = vk.getInitialPassword();
            char[] confirmPassword = vk.getConfirmPassword();
            if (isEmpty(initialPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG0")[0]);
                return false;
            }

            if (isEmpty(confirmPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG1"));
                return false;
            }

            if (isNotEquals(initialPassword, confirmPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG2"));
                return false;
            }

            return true;
        });
        vk.show();

        // Only the new password is returned; the confirmation was only needed for the equality
        // check.
        return vk.getInitialPassword();
    }

    public static char[] showAcceptPassword(String reason) {
        SksView view = UIManager.getView();

        AcceptPrivateKeyView vk = view.createVirtualKeyboard();
        vk.setTitle(SksLanguage.getBundle().getString("TITLE_ACCEPT_PWD"));
        vk.setAlertMessage(reason);
        // Only one check applies here: a password of length zero is refused with the first MSG
        // string.
        vk.setValidator(() -> {
            char[] password = vk.getPassword();
            if (isEmpty(password)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG")[0]);
                return false;
            }

            return true;
        });
        vk.show();

        return vk.getPassword();
    }

    public static char[][] showChangePassword(String reason) {
        SksView view = UIManager.getView();

        AcceptPrivateKeyView vk = view.createVirtualKeyboard();
        vk.setTitle(SksLanguage.getBundle().getString("TITLE_CHANGE_PWD"));
        vk.setAlertMessage(reason);
        vk.withInitialization();
        // Order of checks: current password (MSG), new password (MSG0), confirmation (MSG1), then
        // new against confirmation (MSG2).
        vk.setValidator(() -> {
            char[] password = vk.getPassword();
            char[] initialPassword = vk.getInitialPassword();
            char[] confirmPassword = vk.getConfirmPassword();

            if (isEmpty(password)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG")[0]);
                return false;
            }

            if (isEmpty(initialPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG0")[0]);
                return false;
            }

            if (isEmpty(confirmPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG1"));
                return false;
            }

            if (isNotEquals(initialPassword, confirmPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG2"));
                return false;
            }

            return true;
        });
        vk.show();

        // Index 0 holds the current password and index 1 holds the new one.
        return new char[][]{
                vk.getPassword(), vk.getInitialPassword()
        };
    }

    public static void showSignatureConfirmation(DataToken dataToken) throws SKSJException {
        // A token that cannot be displayed skips the signature dialog; it gets the attach
        // confirmation dialog instead, unless strong mode is disabled, in which case nothing is
        // shown.
        if (!dataToken.isDisplayable()) {
            if (!SKSJAttachHandler.DISABLE_STRONG_MODE) {
                logger.debug("show attach confirmation dialog");
                SKSJAttachHandler.showConfirmDialog();
            }
            return;
        }

        logger.debug("prepare signature confirmation dialog");
        // The double-brace form creates an anonymous subclass whose initializer adds the single
        // token.
        SksDocumentsHandle documentsHandle = new SksDocumentsHandle() {{
            add(dataToken);
        }};

        logger.debug("show signature confirmation dialog");
        SksView view = UIManager.getView();
        if (view.showSignatureConfirmDialog(documentsHandle.getDocumentInfos()) != SksDialog.ID_OK) {
            throw new SKSJException.OperationCancelledException();
        }
    }

    public static void showSignatureConfirmation(DataToken[] dataTokens) throws SKSJException {
        logger.debug("prepare signatureEx confirmation dialog");
        SksDocumentsHandle documentsHandle = new SksDocumentsHandle();
        // Tokens that cannot be displayed are skipped with no attach dialog, unlike the
        // single-token overload; for example, three tokens with one displayable give a dialog
        // listing one document.
        for (DataToken dataToken : dataTokens) {
            if (dataToken.isDisplayable()) {
                documentsHandle.add(dataToken);
            }
        }
        // When no token is displayable the method returns with no dialog, which counts as
        // confirmed.
        if (documentsHandle.getSize() == 0) {
            return;
        }

        logger.debug("show signatureEx confirmation dialog");
        SksView view = UIManager.getView();
        if (view.showSignatureConfirmDialog(documentsHandle.getDocumentInfos()) != SksDialog.ID_OK) {
            throw new SKSJException.OperationCancelledException();
        }
    }

    public static void showInfoAboutSignatures(DataToken dataToken, X509Certificate[] certificates, boolean showDocument) throws SKSJException {
        logger.debug("show info about signature");
        CertificateInfo[] certificateInfos = null;
        // With null certificates the view receives a null array rather than an empty one.
        if (certificates != null) {
            certificateInfos = new CertificateInfo[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                // A certificate that CertInfo.build rejects leaves null at its index, so positions
                // still match the certificates array.
                try {
                    certificateInfos[i] = CertInfo.build(certificates[i]);
                } catch (Exception e) {
                    certificateInfos[i] = null;
                }
            }
        }
        SksView view = UIManager.getView();
        // The document is shown only when the caller asks for it and the token is displayable.
        view.showSignaturesInfoDialog(dataToken, certificateInfos, showDocument && dataToken.isDisplayable());
    }

    private static boolean isEmpty(char[] code) {
        // True only for a non-null array of length zero; a null field is not treated as empty and
        // passes these checks.
        return code != null && Arrays.equals(code, new char[]{});
    }

    private static boolean isNotEquals(char[] code, char[] confirm) {
        // Arrays.equals treats two nulls as equal and one null as unequal, and compares contents
        // element by element.
        return !Arrays.equals(code, confirm);
    }
}
