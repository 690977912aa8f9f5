package cft.isd.sksj;

import cft.isd.ui.UIManager;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.isd.sksj.core.SKSJObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One component for all tests, as a page holds one: started once with the scripted user and the
 * test CA trusted. HOME points under target/ (see the pom).
 */
public abstract class SksjTestBase {

    protected static final ScriptedView view = new ScriptedView();
    protected static final SKSJObject sksj = new SKSJObject();
    /** A document to sign, shown and confirmed (document_type "d"). */
    protected static final String DOC = "<doc document_type=\"d\"><a>1</a></doc>";

    @BeforeAll
    static void start() throws Exception {
        UIManager.setView(view);
        TestPki.trust();
        // the last error of the class before stays until a call resets it
        sksj.resetError();
        sksj.init();
        assertEquals(0, sksj.getErrCode(), sksj.getErrText());
    }

    @BeforeEach
    void resetUser() {
        view.passwords.clear();
        view.messages.clear();
        view.validationErrors.clear();
        view.messageBoxAnswer = 1;
        view.confirmAnswer = 1;
        view.chooserAnswer = 0;
        view.chosenFile = null;
        sksj.resetError();
    }

    /** Asserts that the last call left no error. */
    protected static void assertNoError() {
        assertEquals(0, sksj.getErrCode(), sksj.getErrText());
    }

    /**
     * Makes a signing key of the provider through the component's own request, in a file under
     * password (cached for later calls) or, with a null password, on the card; then installs the
     * test CA's certificate for it and returns that certificate.
     */
    protected static String installKey(int provider, String password) throws Exception {
        assertTrue(sksj.setProvider(provider), sksj.getErrText());
        if (password != null) {
            view.answer(null, password);
        }
        String request = sksj.genRequestCert(1, "CN=Test User,O=Test Bank");
        assertNoError();
        String cert = TestPki.issue(request);
        assertTrue(sksj.putCert(1, cert), sksj.getErrText());
        return cert;
    }

    /** The base URL of a file server. */
    protected static String url(HttpServer server) {
        return (server.getClass().getSimpleName().contains("Https") ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort();
    }

    /** Puts a file straight into a file server's folder; returns its download URI. */
    protected static String stored(HttpServer server, Path folder, String name, String text) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        Files.writeString(folder.resolve(id), text);
        return url(server) + "/f/" + id + "?localURI=" + name;
    }
}
