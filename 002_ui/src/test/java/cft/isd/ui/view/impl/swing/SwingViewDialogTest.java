/*
 * Drives the Swing SksView end to end, as a user would. Each test first queues an answer with
 * answer(), which starts a thread that polls the open windows, and then makes the blocking view
 * call on the test thread; the queued action reads or fills the dialog's components and clicks or
 * closes it through the event queue. answer must come before the blocking call, because that call
 * only returns once the dialog is answered. Results are checked through the view's return values
 * and through 'seen', which the actions fill in the order they run.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.base.EmptyCertInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;


import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Dialogs are answered from another thread, as a user would: buttons clicked, windows closed.
 */
@Timeout(60)
class SwingViewDialogTest {
    private final SksView view = UIManager.getView();
    /**
     * The labels are read from the bundle when the test instance is built, so they follow the
     * language set at that time; click compares them with the button texts exactly.
     */
    private final String ok = text("OK"), cancel = text("CANCEL"), retry = text("RETRY");
    /**
     * Shared by the answering threads and the test thread, and never cleared between calls unless
     * a test does it, so one list can hold several dialogs in order.
     */
    private final List<String> seen = new ArrayList<>();

    private static String text(String key) {
        return SksLanguage.getBundle().getString(key);
    }

    /** Waits for the top-most showing dialog with buttons other than 'not', then answers it. */
    private static void answer(Window not, Consumer<Window> action) {
        // Polls up to 200 times, 100 ms apart, so about 20 seconds; if no dialog qualifies, the
        // thread ends without acting, and the blocking call then waits until the class timeout of
        // 60 seconds fails the test.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    // Skipping 'not' lets a nested answer find the new dialog over an open one,
                    // and skipping any dialog that owns a showing window sends the action to the
                    // top-most dialog, e.g. the error box rather than the keyboard beneath it.
                    if (w instanceof Dialog && w != not && w.isShowing() && !find(w, AbstractButton.class).isEmpty()
                            && Arrays.stream(w.getOwnedWindows()).noneMatch(Window::isShowing)) {
                        action.accept(w);
                        return;
                    }
                }
                sleep();
            }
        });
        // Marked daemon so that a thread still polling does not keep the JVM alive after the tests
        // end.
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep() {
        try {
            // An interrupt is ignored, so polling goes on.
            Thread.sleep(100);
        } catch (InterruptedException ignore) {
        }
    }

    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            // Walks the whole tree depth first, adding a match before its own children, so the
            // list follows the containers' component order; only components whose own visible flag
            // is set are kept.
            if (type.isInstance(child) && child.isVisible()) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    private static void click(Window w, String label) {
        for (AbstractButton b : find(w, AbstractButton.class)) {
            if (label.equals(b.getText())) {
                // The click is queued on the event dispatch thread, where Swing components are
                // handled, and the answering thread returns without waiting for it.
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        }
        // When no button has the label, the dialog is closed instead, so the blocking call still
        // returns and its result shows that the wrong path was taken.
        close(w);
    }

    private static void close(Window w) {
        // A WINDOW_CLOSING event acts like the window's close box, so the dialog runs its own
        // close handling rather than being disposed of directly.
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    /** Shows a message box, notes its buttons and whether an icon shows, presses 'label' (null closes). */
    private int messageBox(int uType, Object[] options, String label) {
        answer(null, w -> {
            find(w, AbstractButton.class).forEach(b -> seen.add(b.getText()));
            // Labels that are ImagedButton instances are left out, so "icon=true" only counts
            // other labels showing an icon.
            boolean icon = find(w, JLabel.class).stream().anyMatch(l -> !(l instanceof ImagedButton) && l.getIcon() != null);
            seen.add("icon=" + icon);
            if (label == null) close(w); else click(w, label);
        });
        return view.showMessageBox("text", "caption", uType, options);
    }

    @Test
    void messageBoxReturnsTheButtonPressed() {
        // The results are not button positions: OK answers 1, Cancel 2, Retry 4 and closing the
        // window 8. The buttons are noted in component order, so with 0x35 Retry comes before
        // Cancel.
        assertEquals(1, messageBox(0x40, null, ok));
        assertEquals(Arrays.asList(ok, "icon=true"), seen);
        seen.clear();
        assertEquals(2, messageBox(0x01, null, cancel));
        assertEquals(Arrays.asList(ok, cancel, "icon=false"), seen);
        seen.clear();
        assertEquals(4, messageBox(0x35, null, retry));
        assertEquals(Arrays.asList(retry, cancel, "icon=true"), seen);
        seen.clear();
        assertEquals(8, messageBox(0x31, null, null));
        assertEquals(Arrays.asList(ok, cancel, "icon=true"), seen);
    }

    @Test
    void givenOptionsAnswerOkAndCancel() {
        Object[] options = {"Yes", "No"};
        // Given options take the places of OK and Cancel: the first answers 1 and the second 2,
        // whatever their texts. With no clear between the calls, 'seen' holds both runs in order.
        assertEquals(1, messageBox(0x31, options, "Yes"));
        assertEquals(2, messageBox(0x31, options, "No"));
        assertEquals(Arrays.asList("Yes", "No", "icon=true", "Yes", "No", "icon=true"), seen);
    }

    @Test
    void virtualKeyboardValidatesBeforeClosing() {
        AcceptPrivateKeyView vk = view.createVirtualKeyboard();
        // The validator refuses an empty password, so the first Enter cannot close the keyboard
        // and an error dialog appears over it.
        vk.setValidator(() -> vk.getPassword().length > 0);
        vk.setValidationErrorMessage("empty");
        answer(null, w -> {
            click(w, "Enter");
            // the empty password is refused with an error dialog over the keyboard
            answer(w, error -> {
                seen.add("error");
                click(error, ok);
                // The keys are typed by clicking the keyboard's own buttons, whose texts are the
                // characters; the final Enter passes the validator and closes the keyboard, so
                // show() returns.
                for (String key : new String[]{"p", "1", "Enter"}) {
                    sleep();
                    click(w, key);
                }
            });
        });
        vk.show();
        // Only one error dialog was seen, so the second Enter was accepted.
        assertEquals(Arrays.asList("error"), seen);
        assertArrayEquals("p1".toCharArray(), vk.getPassword());
    }

    @Test
    void virtualKeyboardWipesPasswordsOnCancel() {
        AcceptPrivateKeyView vk = view.createVirtualKeyboard();
        // withInitialization adds the new-code and confirmation fields, which is why three
        // password fields are found.
        vk.withInitialization();
        List<JPasswordField> fields = new ArrayList<>();
        answer(null, w -> {
            fields.addAll(find(w, JPasswordField.class));
            fields.forEach(f -> f.setText("secret"));
            // Closing with filled fields counts as a cancel: each getter answers null, and each
            // field is emptied, as checked below.
            close(w);
        });
        vk.show();
        assertEquals(3, fields.size());
        assertNull(vk.getPassword());
        assertNull(vk.getInitialPassword());
        assertNull(vk.getConfirmPassword());
        fields.forEach(f -> assertEquals(0, f.getPassword().length));
    }

    @Test
    void otherDialogsReturnWhatTheUserChose() {
        AttachmentInfo attachment = new AttachmentInfo() {
            public String getName() { return "a.txt"; }
            public String getLocation() { return "file:/a.txt"; }
            public void open() { seen.add("open"); }
            public void save() { seen.add("save"); }
        };
        DocumentInfo document = new DocumentInfo() {
            public String getTransformedDocument() { seen.add("shown"); return "<html><body>doc</body></html>"; }
            public AttachmentInfo[] getAttachmentInfos() { return new AttachmentInfo[]{attachment}; }
            public void resolveAllAttachments() { }
        };
        // a document the user does not pick is still transformed, once, so its failure is recorded
        DocumentInfo unshowable = new DocumentInfo() {
            public String getTransformedDocument() { seen.add("failed"); throw new IllegalStateException(); }
            public AttachmentInfo[] getAttachmentInfos() { return null; }
            public void resolveAllAttachments() { }
        };
        answer(null, w -> {
            click(w, text("OPEN"));
            click(w, text("SAVE"));
            click(w, text("SIGN"));
        });
        // The action clicks Open and Save for the attachment and then Sign, which answers 1. The
        // order of 'seen' shows both documents were transformed before the attachment actions ran,
        // and that the throwing document did not stop the dialog.
        assertEquals(1, view.showSignatureConfirmDialog(new DocumentInfo[]{document, unshowable}));
        assertEquals(Arrays.asList("shown", "failed", "open", "save"), seen);

        answer(null, w -> click(w, ok));
        // OK on a list holding a single certificate answers 0.
        assertEquals(0, view.showCertificateChooserDialog(new CertificateInfo[]{new EmptyCertInfo()}));

        AcceptPrivateKeyView card = view.createAcceptCardView();
        card.withInitialization();
        answer(null, w -> {
            List<JPasswordField> fields = find(w, JPasswordField.class);
            // The fields are filled in find's tree order, so the first becomes the entered code
            // and the second the new code, as the assertions on getPassword and getInitialPassword
            // show.
            for (int i = 0; i < fields.size(); i++) fields.get(i).setText("pin" + i);
            click(w, ok);
        });
        card.show();
        assertArrayEquals("pin0".toCharArray(), card.getPassword());
        assertArrayEquals("pin1".toCharArray(), card.getInitialPassword());

        // The cancel button's text comes from the bundle key FileChooser.cancelButtonText; a
        // cancelled chooser answers null.
        answer(null, w -> click(w, text("FileChooser.cancelButtonText")));
        assertNull(view.showFileChooserDialog("a.txt", null));
    }
}
