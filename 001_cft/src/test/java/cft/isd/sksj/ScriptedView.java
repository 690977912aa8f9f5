/*
 * Stands in for the user behind SksView. Each dialog returns a preset public field or the next
 * scripted password answer, and what was shown is stored in public fields for the tests to
 * inspect. Password dialogs are inner Keyboard objects, and each show takes one answer from the
 * shared passwords queue. The number of scripted answers must therefore match the number of
 * dialogs the component opens. Language calls are passed on to a SwingView, and the test base
 * clears the queues and resets the answers before each test.
 */
package cft.isd.sksj;

import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.api.Validator;
import cft.isd.ui.view.impl.swing.SwingView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The user at the dialogs: answers them from scripted answers and records what was shown. The
 * language calls go to a real SwingView.
 */
public class ScriptedView implements SksView {

    /** One answer to a password dialog: {password, new password, confirmation}; null = cancel. */
    public final Deque<char[][]> passwords = new ArrayDeque<>();
    /** Validation errors the dialogs reported. */
    public final List<String> validationErrors = new ArrayList<>();
    /**
     * Texts of message boxes and non-empty alert messages of password dialogs, in the order they
     * were shown.
     */
    public final List<String> messages = new ArrayList<>();
    /**
     * Returned by every message box, whatever its options.
     */
    public int messageBoxAnswer = 1;
    public int confirmAnswer = 1;
    /**
     * Index returned by the certificate chooser.
     */
    public int chooserAnswer = 0;
    /**
     * Returned by all three file and directory choosers.
     */
    public File chosenFile;
    /**
     * These fields record the arguments of the last document and certificate dialogs. The
     * certificate info dialog also sets shownCertificates, to a one-element array.
     */
    public DocumentInfo[] confirmed;
    public DocumentInfo shownDocument;
    public CertificateInfo[] shownCertificates;
    public boolean documentShown;

    /**
     * Used only for reading and setting the language tag.
     */
    private final SwingView languages = new SwingView();

    /** Scripts a password dialog answer. */
    public ScriptedView answer(String password, String newPassword) {
        // The new password fills both the new and the confirmation slot, so the confirmation
        // always matches. A null old password stands for a dialog that only sets a new password.
        char[] newPwd = newPassword == null ? null : newPassword.toCharArray();
        passwords.add(new char[][]{password == null ? null : password.toCharArray(), newPwd, newPwd});
        return this;
    }

    /**
     * With both passwords null, Keyboard.show returns at once and its getters give null.
     */
    public ScriptedView cancel() {
        passwords.add(new char[][]{null, null, null});
        return this;
    }

    @Override
    public String getLanguageTag() {
        return languages.getLanguageTag();
    }

    @Override
    public void setForLanguageTag(String languageTag) {
        languages.setForLanguageTag(languageTag);
    }

    @Override
    public int showMessageBox(String text, String caption, int optionType, Object[] options) {
        messages.add(text);
        return messageBoxAnswer;
    }

    @Override
    public AcceptPrivateKeyView createAcceptCardView() {
        return new Keyboard();
    }

    @Override
    public AcceptPrivateKeyView createVirtualKeyboard() {
        return new Keyboard();
    }

    @Override
    public void showCertificateInfoDialog(CertificateInfo certificateInfo) {
        shownCertificates = new CertificateInfo[]{certificateInfo};
    }

    @Override
    public int showSignatureConfirmDialog(DocumentInfo[] targets) {
        confirmed = targets;
        return confirmAnswer;
    }

    @Override
    public int showSignaturesInfoDialog(DocumentInfo target, CertificateInfo[] certificates, boolean showDocument) {
        shownDocument = target;
        shownCertificates = certificates;
        documentShown = showDocument;
        // Always 1, whatever was shown.
        return 1;
    }

    @Override
    public int showCertificateChooserDialog(CertificateInfo[] certificates) {
        shownCertificates = certificates;
        return chooserAnswer;
    }

    @Override
    public File showDirectoryChooserDialog(String startPath) {
        return chosenFile;
    }

    @Override
    public File showFileChooserDialog(String fileName, String currentDir) {
        return chosenFile;
    }

    @Override
    public File showFileSaverDialog(String fileName, String currentDir) {
        return chosenFile;
    }

    /** A password dialog that takes the next scripted answer, checked by its validator. */
    private class Keyboard implements AcceptPrivateKeyView {
        /**
         * Starts empty, so the getters give null before show is called.
         */
        private char[][] answer = new char[3][];
        private Validator validator;

        @Override public void setTitle(String text) { }
        /**
         * Empty and null alerts are skipped, so messages holds only the texts actually shown.
         */
        @Override public void setAlertMessage(String text) { if (text != null && !text.isEmpty()) messages.add(text); }
        @Override public void setAcceptPasswordText(String text) { }
        @Override public void setInitialPasswordText(String text) { }
        @Override public void setConfirmPasswordText(String text) { }
        @Override public void withInitialization() { }
        @Override public void withoutAcceptPassword() { }
        @Override public char[] getPassword() { return answer[0]; }
        @Override public char[] getInitialPassword() { return answer[1]; }
        @Override public char[] getConfirmPassword() { return answer[2]; }
        @Override public void setValidator(Validator validator) { this.validator = validator; }
        @Override public void setValidationErrorMessage(String text) { validationErrors.add(text); }

        @Override
        public void show() {
            // An empty queue throws here, so a test that scripts too few answers fails at the
            // dialog itself.
            char[][] next = passwords.poll();
            if (next == null) {
                throw new IllegalStateException("no scripted answer for a password dialog");
            }
            answer = next;
            // A cancel entry skips validation.
            if (answer[0] == null && answer[1] == null) {
                return;
            }
            // When the validator refuses the entry, all three answers are cleared. The component
            // then reads null for every password.
            if (validator != null && !validator.validate()) {
                answer = new char[3][];
            }
        }
    }
}
