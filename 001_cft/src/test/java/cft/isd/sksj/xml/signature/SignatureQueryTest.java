/*
 * Tests the signature queue, where documents and file URIs are queued and then signed either at
 * once or after a start that locks the queue. Both the direct methods and createSignatureEx with
 * command strings are covered. A FileManagerServer over a temporary folder serves the attached
 * files. Type d documents are confirmed and type a documents are not, so the size of the confirmed
 * array shows which entries were confirmed. Per-token error codes and the list status report
 * documents whose template or file could not be used.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.SksjTestBase;
import cft.isd.ui.UIManager;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.trnmod.FileManagerServer;

import static org.junit.jupiter.api.Assertions.*;

class SignatureQueryTest extends SksjTestBase {

    /**
     * Class-wide temporary folder, served by the file server started once in serve().
     */
    @TempDir
    static Path files;
    private static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 takes a free port. The two nulls give plain HTTP, where AttachmentsTest passes a
        // key store and password to get HTTPS.
        server = FileManagerServer.start(0, files.toFile(), null, null);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * For example, doc(1, "d") gives <doc document_type="d"><a>1</a></doc>.
     */
    private static String doc(int n, String type) {
        return "<doc document_type=\"" + type + "\"><a>" + n + "</a></doc>";
    }

    /** A file held by the file server, by its URI. */
    private static String file(String text) throws Exception {
        // The stored file is named text + ".txt" and holds text as its content.
        return stored(server, files, text + ".txt", text);
    }

    /**
     * A token with a file carries the manifest with Id metaData and one without must not have it;
     * both must verify.
     */
    private static void assertSigned(ISignedDataToken token, boolean withFile) {
        assertEquals(0, token.getError());
        assertEquals(withFile, token.getSignedDocument().contains("<Manifest Id=\"metaData\">"));
        assertTrue(sksj.verifySignature(token.getSignedDocument(), false), sksj.getErrText());
    }

    @Test
    void signsQueueConfirmedOnceAndOneByOne() throws Exception {
        installKey(2, "pwd15");
        // The document queued by ADD_TO_QUERY is dropped by CLEAR_QUERY, so the queue starts
        // empty.
        sksj.createSignatureEx("ADD_TO_QUERY", doc(9, "d"), 0);
        sksj.createSignatureEx("CLEAR_QUERY", null, 0);
        // Four additions give three tokens. The first and third tokens carry a manifest and the
        // second (type a) does not.
        sksj.addToSignatureQuery(doc(1, "d"));
        sksj.addToSignatureQuery(doc(2, "a"));
        sksj.addToSignatureQueryWithURI(doc(3, "d"), file("one"));
        sksj.addURIToSignatureQuery(file("two"), 0);
        ISignedDataList list = (ISignedDataList) sksj.createSignatureEx("SIGN_QUERY", null, 0);
        assertNoError();
        // Both type-d documents go to one confirmation call, so confirmed holds two.
        assertEquals(2, view.confirmed.length, "the documents of type d, confirmed at once");
        assertEquals(0, list.getStatus());
        List<ISignedDataToken> tokens = list.getSignedDataArray();
        assertEquals(3, tokens.size());
        assertSigned(tokens.get(0), true);
        assertSigned(tokens.get(1), false);
        assertSigned(tokens.get(2), true);

        // The same kind of queue is built through command strings. confirmed is reset to null to
        // see that SIGN_QUERY_START confirms again.
        sksj.createSignatureEx("ADD_TO_QUERY_WITH_URI", doc(4, "d"), file("three"));
        sksj.createSignatureEx("ADD_URI", file("four"), 0);
        sksj.createSignatureEx("ADD_TO_QUERY", doc(5, "d"), 0);
        view.confirmed = null;
        assertEquals(true, sksj.createSignatureEx("SIGN_QUERY_START", null, 0));
        assertEquals(2, view.confirmed.length);
        // While the queue is started, adding is refused with 1036.
        sksj.addToSignatureQuery(doc(6, "d"));
        assertEquals(1036, sksj.getErrCode(), "the queue is locked");
        assertSigned(sksj.signQueryByOne(1), false);
        assertSigned((ISignedDataToken) sksj.createSignatureEx("SIGN_QUERY_BY_1", null, 0), true);
        // After SIGN_QUERY_STOP adding works again.
        sksj.createSignatureEx("SIGN_QUERY_STOP", null, 0);
        sksj.addToSignatureQuery(doc(6, "d"));
        assertNoError();
        sksj.clearSignatureQuery();
        // SIGN_SINGLE signs one document outside the queue and returns its signed text.
        assertTrue(sksj.verifySignature((String) sksj.createSignatureEx("SIGN_SINGLE", doc(7, "d"), 0), false));
    }

    @Test
    void statusCountsDocumentsThatCouldNotBeShownOrFetched() throws Exception {
        installKey(2, "pwd15");
        // ShowingView transforms every shown document, so a missing template (none15.xsl) or a
        // file that cannot be fetched makes a document fail to show.
        XmlSignatureTest.ShowingView user = new XmlSignatureTest.ShowingView();
        UIManager.setView(user);
        try {
            sksj.clearSignatureQuery();
            sksj.addToSignatureQuery(doc(1, "d"));
            sksj.addToSignatureQuery(XmlSignatureTest.styled("none15.xsl?SHA-256=AAAA", doc(2, "d")));
            // The file id in the URI is replaced by 00, which the server does not hold.
            sksj.addToSignatureQueryWithURI(doc(3, "d"), file("gone").replaceAll("/f/\\w+", "/f/00"));
            sksj.addToSignatureQuery(doc(4, "d"));
            ISignedDataList list = sksj.signQuery();
            assertNoError();
            // Status 2 matches the two failed tokens: each has 1016 and no signed document, while
            // the other two are still signed.
            assertEquals(2, list.getStatus());
            List<ISignedDataToken> tokens = list.getSignedDataArray();
            assertSigned(tokens.get(0), false);
            assertEquals(1016, tokens.get(1).getError());
            assertNull(tokens.get(1).getSignedDocument());
            assertEquals(1016, tokens.get(2).getError());
            assertNull(tokens.get(2).getSignedDocument());
            assertSigned(tokens.get(3), false);
        } finally {
            // The shared view is restored even when an assertion fails.
            UIManager.setView(view);
        }
    }

    @Test
    void queueIsLockedWhileSigningOneByOne() throws Exception {
        installKey(2, "pwd15");
        sksj.clearSignatureQuery();
        // An empty queue gives null and 1015, and the unknown commands SIGN_ALL and null give
        // 1028.
        assertNull(sksj.signQuery());
        assertEquals(1015, sksj.getErrCode());
        assertNull(sksj.createSignatureEx("SIGN_ALL", null, 0));
        assertEquals(1028, sksj.getErrCode());
        assertNull(sksj.createSignatureEx(null, null, ""));
        assertEquals(1028, sksj.getErrCode());
        sksj.addToSignatureQuery(doc(1, "d"));
        // signQueryByOne before startSignQuery is refused with 1036.
        assertNull(sksj.signQueryByOne(0));
        assertEquals(1036, sksj.getErrCode(), "not started");
        // confirmAnswer 2 declines the confirmation, so signQuery and startSignQuery both stop
        // with 1000; 1 accepts.
        view.confirmAnswer = 2;
        assertNull(sksj.signQuery());
        assertEquals(1000, sksj.getErrCode());
        assertFalse(sksj.startSignQuery());
        assertEquals(1000, sksj.getErrCode());
        view.confirmAnswer = 1;
        assertTrue(sksj.startSignQuery());
        // Once the queue is started, clearing, adding a URI and whole-queue signing are refused
        // with 1036, and signQueryByOne(1) gives 1028.
        sksj.clearSignatureQuery();
        assertEquals(1036, sksj.getErrCode());
        sksj.addURIToSignatureQuery(file("late"), 0);
        assertEquals(1036, sksj.getErrCode());
        assertNull(sksj.signQuery());
        assertEquals(1036, sksj.getErrCode());
        assertNull(sksj.signQueryByOne(1));
        assertEquals(1028, sksj.getErrCode());
        // stopSignQuery empties the queue, so the next signQuery finds nothing (1015).
        sksj.stopSignQuery();
        assertNull(sksj.signQuery());
        assertEquals(1015, sksj.getErrCode(), "stop empties the queue");
    }
}
