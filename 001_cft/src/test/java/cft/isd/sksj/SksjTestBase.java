package cft.isd.sksj;

import cft.isd.ui.UIManager;

import com.taltavia.isd.sksj.core.SKSJObject;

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
     * Makes a signing key in a file of the provider through the component's own request, then
     * installs the test CA's certificate for it; the password is cached for later calls.
     */
    protected static void installFileKey(int provider, String password) throws Exception {
        assertTrue(sksj.setProvider(provider), sksj.getErrText());
        view.answer(null, password);
        String request = sksj.genRequestCert(1, "CN=Test User,O=Test Bank");
        assertNoError();
        assertTrue(sksj.putCert(1, TestPki.issue(request)), sksj.getErrText());
    }
}
