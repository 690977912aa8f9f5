/*
 * Runs SKSJApplet outside a browser by acting as both its stub and its context. main installs the
 * URL handler, builds the page from the command line, and then calls init, start, the two status
 * getters, stop and destroy in the order a browser would, before exiting. The applet's parameter
 * lookups go to the map filled from the arguments. Whatever the page has no value for, such as the
 * document and code bases, images, audio and streams, answers null or empty.
 */
import cft.isd.sksj.applet.SKSJApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the host page's part for SKSJApplet, as a browser with a Java plug-in did: parameters
 * come from name=value arguments, showDocument prints the URL it gets, and the javascript:
 * protocol has a handler so that applet_loaded_callback can be turned into a URL.
 *
 * java -cp "001_cft/target/sksj-1.0.0.jar:001_cft/target/lib/*" examples/AppletPage.java \
 *     trnmod=http://127.0.0.1:8089/upload applet_loaded_callback=onAppletLoaded
 */
@SuppressWarnings({"removal", "deprecation"})
public class AppletPage implements AppletStub, AppletContext {

    private final Map<String, String> parameters = new HashMap<>();
    private final Applet applet;

    private AppletPage(Applet applet, String[] args) {
        this.applet = applet;
        // Each argument is split at its first '=', so "a=b=c" gives key a and value "b=c", and a
        // repeated name keeps its last value. An argument without '=' makes indexOf answer -1 and
        // substring throw before init runs.
        for (String arg : args) {
            int eq = arg.indexOf('=');
            parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
    }

    public static void main(String[] args) {
        // The factory can be set only once per JVM. It answers null for other protocols, so the
        // JDK's own handlers still serve them. The handler only lets a javascript: URL be built;
        // opening one throws.
        URL.setURLStreamHandlerFactory(protocol -> "javascript".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                throw new UnsupportedOperationException("the page runs javascript: URLs");
            }
        } : null);
        SKSJApplet applet = new SKSJApplet();
        applet.setStub(new AppletPage(applet, args));
        applet.init();
        applet.start();
        System.out.println("getVersion: " + applet.getVersion());
        System.out.println("getErrCode: " + applet.getErrCode() + " getErrText: " + applet.getErrText());
        applet.stop();
        applet.destroy();
        // Exiting ends the JVM even if the applet left non-daemon threads running.
        System.exit(0);
    }

    @Override public boolean isActive() { return true; }
    @Override public URL getDocumentBase() { return null; }
    @Override public URL getCodeBase() { return null; }
    @Override public String getParameter(String name) { return parameters.get(name); }
    @Override public AppletContext getAppletContext() { return this; }
    @Override public void appletResize(int width, int height) { }

    @Override public AudioClip getAudioClip(URL url) { return null; }
    @Override public Image getImage(URL url) { return null; }
    // Whatever the name, the one applet is answered.
    @Override public Applet getApplet(String name) { return applet; }
    @Override public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    @Override public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    // The target is ignored.
    @Override public void showDocument(URL url, String target) { showDocument(url); }
    @Override public void showStatus(String status) { System.out.println("status: " + status); }
    @Override public void setStream(String key, InputStream stream) { }
    @Override public InputStream getStream(String key) { return null; }
    @Override public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
