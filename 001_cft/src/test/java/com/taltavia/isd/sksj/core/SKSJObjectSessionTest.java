/*
 * Exercises the shared SKSJObject from SksjTestBase against the real base directory given by
 * SKSJMount. The tests cover destroy and init, and when the last error is kept or cleared. They
 * also check that log levels are saved to config.xml and applied on the next init, that language
 * switches show in the scripted view's messages, and that a real Swing message box is pressed by a
 * helper thread. Title colours are checked on new title bars, and versions are read from
 * product.properties. Each test that changes global state (provider, log levels, language, view,
 * skin colours, files) restores it in a finally block.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.ScriptedView;
import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SkinEditor;
import cft.isd.ui.view.impl.swing.SwingView;
import cft.isd.ui.view.impl.swing.TitlebarPanel;
import cft.isd.ui.view.skin.SkinManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1-7 through SKSJObject: start and stop, last error, log levels, language, message box, colours, versions. */
class SKSJObjectSessionTest extends SksjTestBase {

    /**
     * Resolved once; every file the tests check or write lies under this directory.
     */
    private static final Path BASE = Paths.get(SKSJMount.getBaseDir());

    /** destroy and init again, as the page does on reload */
    private static void restart() {
        sksj.destroy();
        sksj.init();
        assertNoError();
    }

    @Test
    void startAndStop() {
        assertTrue(sksj.setProvider(4), sksj.getErrText());
        // After destroy the tmp directory is gone, and a call that needs an initialised object
        // throws InitFailedAtRuntime instead of recording an error.
        sksj.destroy();
        assertFalse(Files.exists(BASE.resolve("tmp")));
        assertThrows(SKSJException.InitFailedAtRuntime.class, sksj::getLanguage);
        sksj.init();
        assertNoError();
        for (String path : new String[]{"config.xml", "logs/SKSJLog.txt", "tmp", "templates"}) {
            assertTrue(Files.exists(BASE.resolve(path)), path);
        }
        // Init does not keep the provider chosen before destroy: 4 was set, 2 comes back.
        assertEquals("2", sksj.getCurrentProviderAttr(0));
    }

    /** Labelled calls reset the last error; the getters and unlabelled calls keep it; other exceptions become 1001. */
    @Test
    void lastErrorIsKeptUntilResetOrTheNextCall() {
        assertFalse(sksj.setProvider(12));
        assertTrue(sksj.getErrText().contains("12"), sksj.getErrText());
        // getVersion and repeated getErrCode calls keep 1007, while getLanguage clears the code to
        // 0.
        sksj.getVersion();
        assertEquals(1007, sksj.getErrCode());
        assertEquals(1007, sksj.getErrCode());
        sksj.getLanguage();
        assertEquals(0, sksj.getErrCode());

        // An unknown container name fails with 1001 and the name appears in the error text;
        // resetError then sets the code to 0 and the text to empty.
        sksj.setCardContainer("no such container");
        assertEquals(1001, sksj.getErrCode());
        assertTrue(sksj.getErrText().contains("no such container"), sksj.getErrText());
        sksj.resetError();
        assertEquals(0, sksj.getErrCode());
        assertEquals("", sksj.getErrText());
    }

    @Test
    void logLevelsStoredAndUsedAtNextStart() throws Exception {
        Path log = BASE.resolve("logs/SKSJLog.txt");
        try {
            sksj.setLogLevel4SKS("DEBUG");
            sksj.setLogLevel4FUN("3");
            assertNoError();
            Properties config = new Properties();
            try (InputStream in = Files.newInputStream(BASE.resolve("config.xml"))) {
                config.loadFromXML(in);
            }
            assertEquals("DEBUG", config.getProperty("sks.log.level"));
            assertEquals("3", config.getProperty("fun.log.level"));
            // Emptying the log first means any text found after the restart was written by the new
            // init at DEBUG level.
            Files.write(log, new byte[0]);
            restart();
            String written = new String(Files.readAllBytes(log), "UTF-8");
            assertTrue(written.contains("DEBUG") && written.contains("SKSJ initialization start"), written);
            // After the restart the FUN level is visible as the system property sks.fun.log.level.
            assertEquals("3", System.getProperty("sks.fun.log.level"));
        } finally {
            // The levels are written back and applied through a restart, so later tests start with
            // OFF and 0.
            sksj.setLogLevel4SKS("OFF");
            sksj.setLogLevel4FUN("0");
            restart();
        }
    }

    @Test
    void languageSwitchesDialogTexts() throws Exception {
        // an existing renewal file makes changeKeyPwd warn with a text of the language bundle
        Path renew = Paths.get(sksj.getKeyDir(), "prv_keyx_new.pfx");
        Files.write(renew, new byte[0]);
        try {
            assertTrue(sksj.setProvider(2), sksj.getErrText());
            sksj.setLanguage("en");
            assertEquals("en", sksj.getLanguage());
            // Each failing changeKeyPwd(0) shows one message through the scripted view, so
            // view.messages holds the English text and then the Russian one.
            assertFalse(sksj.changeKeyPwd(0));
            // An unknown tag fails with 1001 and leaves the previous language in force.
            sksj.setLanguage("xx");
            assertEquals(1001, sksj.getErrCode());
            assertEquals("en", sksj.getLanguage());
            sksj.setLanguage("ru");
            assertEquals("ru", sksj.getLanguage());
            assertFalse(sksj.changeKeyPwd(0));
            assertEquals(List.of("The password could not be changed", "Не удалось сменить пароль"), view.messages);
        } finally {
            Files.delete(renew);
            sksj.setLanguage("ru");
        }
    }

    /** The real Swing message box: the buttons and icon the type asks for, the button pressed comes back (the codes of each type: SwingViewDialogTest). */
    @Test
    void messageBoxReturnsPressedButton() {
        // Only this test uses the real Swing view; the finally block puts the scripted view back.
        UIManager.setView(new SwingView());
        try {
            String ok = SksLanguage.getBundle().getString("OK");
            String cancel = SksLanguage.getBundle().getString("CANCEL");
            List<String> shown = new ArrayList<>();
            // Pressing Cancel must return 2; the labels are recorded in component order, with the
            // icon added after the buttons.
            assertEquals(2, showAndPress(0x21, cancel, shown));
            assertEquals(List.of(ok, cancel, "icon"), shown);
        } finally {
            UIManager.setView(view);
        }
    }

    /** Shows a message box; a user thread records its button labels (and "icon") and presses one (not found: closes it). */
    private static int showAndPress(int type, String press, List<String> shown) {
        // Polls every 50 ms for up to 400 rounds, about 20 seconds, because showMessageBox blocks
        // the test thread until the dialog closes.
        Thread user = new Thread(() -> {
            for (int i = 0; i < 400; i++) {
                for (Window w : Window.getWindows()) {
                    // The first showing JDialog found is taken as the message box, and the thread
                    // ends after handling it.
                    if (w instanceof JDialog && w.isShowing()) {
                        List<Component> parts = new ArrayList<>();
                        collect(w, parts);
                        JButton pressed = null;
                        for (Component c : parts) {
                            if (c instanceof JButton) {
                                shown.add(((JButton) c).getText());
                                if (((JButton) c).getText().equals(press)) pressed = (JButton) c;
                            }
                        }
                        // A visible label with an icon counts only when it is outside the
                        // TitlebarPanel, so an icon in the title bar is not recorded.
                        if (parts.stream().anyMatch(c -> c instanceof JLabel && c.isVisible() && ((JLabel) c).getIcon() != null
                                && SwingUtilities.getAncestorOfClass(TitlebarPanel.class, c) == null)) {
                            shown.add("icon");
                        }
                        JButton button = pressed;
                        // The press or close runs on the event dispatch thread; pressed is copied
                        // into the effectively final button so the lambda can use it.
                        SwingUtilities.invokeLater(() -> {
                            if (button != null) button.doClick();
                            else w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so a helper still polling after a failed test does not keep the JVM running.
        user.setDaemon(true);
        user.start();
        return sksj.showMessageBox("Text of the message", "Caption", type);
    }

    /**
     * Depth-first with each parent before its children, so buttons are collected in container
     * order.
     */
    private static void collect(Container container, List<Component> parts) {
        for (Component c : container.getComponents()) {
            parts.add(c);
            if (c instanceof Container) collect((Container) c, parts);
        }
    }

    @Test
    void titleColoursUsedByLaterTitleBars() {
        try {
            // Index 0 sets the title background and 1 the foreground, as the new TitlebarPanel
            // shows; index 2 is set but not checked.
            sksj.setViewColor(0, "#102030");
            sksj.setViewColor(1, "#405060");
            sksj.setViewColor(2, "#ffffff");
            assertNoError();
            TitlebarPanel bar = new TitlebarPanel();
            assertEquals(new Color(0x102030), bar.getBackground());
            assertEquals(new Color(0x405060), bar.getForeground());
        } finally {
            // Restores the SkinEditor defaults so title bars built in later tests get the standard
            // colours.
            SkinManager.setTitleBackground(SkinEditor.TITLE_BACKGROUND);
            SkinManager.setTitleForeground(SkinEditor.TITLE_FOREGROUND);
        }
    }

    @Test
    void versions() throws Exception {
        Path file = BASE.resolve("product.properties");
        try {
            // Accepts either a dotted number or the placeholder x.x.x.
            assertTrue(sksj.getVersion().matches("\\d+\\.\\d+.*|x\\.x\\.x"), sksj.getVersion());
            // Without product.properties the product version is null and 1033 is recorded.
            assertNull(sksj.getProductVersion());
            assertEquals(1033, sksj.getErrCode());
            String longVersion = "7.1.2-" + "b".repeat(70);
            Files.write(file, ("product.version=" + longVersion + "\n").getBytes("ISO-8859-1"));
            // The 76-character value (6 for "7.1.2-" plus 70) comes back cut to its first 64
            // characters.
            assertEquals(longVersion.substring(0, 64), sksj.getProductVersion());
            // Clears the error so the 1033 checked below comes from the file that lacks
            // product.version.
            sksj.resetError();
            Files.write(file, "other=1\n".getBytes("ISO-8859-1"));
            assertNull(sksj.getProductVersion());
            assertEquals(1033, sksj.getErrCode());
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
