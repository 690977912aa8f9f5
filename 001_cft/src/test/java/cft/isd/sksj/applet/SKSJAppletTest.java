/*
 * Runs the applet's init, start, stop and destroy against a fake page and checks what each step
 * leaves behind. A single dynamic proxy acts as both AppletStub and AppletContext. It answers
 * parameters from a map, returns itself as the context and records the URLs passed to
 * showDocument. After init the test checks the load callback, the skin colours and the upload
 * address. After destroy it checks that no security manager remains and the temporary folder is
 * gone. The finally block restores the skin, the address and the shared component, which the
 * applet changed.
 */
package cft.isd.sksj.applet;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.ui.view.api.SkinEditor;
import cft.isd.ui.view.skin.SkinManager;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 1 in the browser: the applet's life cycle with the page's parameters and callback. */
@SuppressWarnings("removal")
class SKSJAppletTest extends SksjTestBase {

    @Test
    void appletStartsAndStops() throws Exception {
        try {
            // Probe first, because setting the factory a second time in the same JVM throws an
            // Error.
            new URL("javascript:x()");
        } catch (MalformedURLException noHandler) {
            // the browser's part: javascript: URLs exist (the factory can be set once per JVM)
            URL.setURLStreamHandlerFactory(protocol -> "javascript".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    // Opening the URL is not expected, so any attempt fails loudly.
                    throw new UnsupportedOperationException();
                }
            } : null);
        }
        Map<String, String> parameters = Map.of("theme_color", "#336699", "text_color", "#fefefe",
                "trnmod", "http://127.0.0.1:8089/upload", "applet_loaded_callback", "onAppletLoaded");
        List<String> shown = new ArrayList<>();
        // Methods the switch does not name return null.
        Object page = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppletStub.class, AppletContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return parameters.get((String) args[0]);
                        case "getAppletContext": return proxy;
                        case "showDocument": shown.add(args[0].toString()); return null;
                        // isActive has no arguments, so it compares the proxy with itself and
                        // returns true. equals is true only for the same proxy.
                        case "isActive": case "equals": return proxy == (args == null ? proxy : args[0]);
                        case "hashCode": return 0;
                        default: return null;
                    }
                });
        // Kept so the finally block can restore it after the applet sets the page's value.
        String trnmod = sksj.getTRNMOD();
        SKSJApplet applet = new SKSJApplet();
        applet.setStub((AppletStub) page);
        try {
            applet.init();
            assertEquals(0, applet.getErrCode(), applet.getErrText());
            // init calls the page back exactly once, through showDocument, with the callback name
            // as a javascript: URL.
            assertEquals(List.of("javascript:onAppletLoaded()"), shown);
            assertEquals("#336699", SkinManager.getTitleBackground());
            assertEquals("#fefefe", SkinManager.getTitleForeground());
            assertEquals("http://127.0.0.1:8089/upload", applet.getTRNMOD());
            applet.start();
            assertEquals(sksj.getVersion(), applet.getVersion());
            applet.stop();
            applet.destroy();
            assertNull(System.getSecurityManager());
            assertFalse(Files.exists(Paths.get(SKSJMount.getTmpDir())));
        } finally {
            SkinManager.setTitleBackground(SkinEditor.TITLE_BACKGROUND);
            SkinManager.setTitleForeground(SkinEditor.TITLE_FOREGROUND);
            sksj.setTRNMOD(trnmod);
            // the applet's destroy stopped the crypto layer the shared component uses too
            sksj.destroy();
            sksj.init();
        }
    }
}
