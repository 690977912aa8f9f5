/*
 * Tests files attached to a signature. Chosen local files go to a TRNMOD upload URL, remote URIs
 * point at the file server, and local files can be paired with remote URIs. Both HTTP and HTTPS
 * are covered, with a server certificate signed by the test CA or a self-signed one. One signature
 * takes every queued file and empties the URI list. Verification fetches the files again, so a
 * changed stored file breaks it, and the shown attachments can be saved or opened. A message box
 * confirms the remote files of a document that is not shown, unless strong mode is disabled.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.TestPki;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.xml.signature.SKSJX509TrustManager;
import cft.isd.ui.view.api.AttachmentInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.trnmod.FileManagerServer;

import static org.junit.jupiter.api.Assertions.*;

class AttachmentsTest extends SksjTestBase {

    /**
     * Password for both the key store and its key entry.
     */
    private static final char[] PWD = "server".toCharArray();

    @TempDir
    static Path dir;

    /** A key store for the file server: a new key and a certificate for 127.0.0.1 naming the test CA as issuer, signed by signer (null: by its own key). */
    private static File serverKeyStore(PrivateKey signer) throws Exception {
        KeyPair keys = TestPki.rsaKeys();
        long now = System.currentTimeMillis();
        // The issuer is the test CA's name even when signer is null and the server's own key
        // signs. The certificate is valid from one minute before now to one day after, with the
        // current time in milliseconds as its serial.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(TestPki.CA, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L), new X500Name("CN=127.0.0.1"), keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert = TestPki.sign(builder, signer != null ? signer : keys.getPrivate());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) sets up an empty store before the entry is added.
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), PWD, new Certificate[]{cert});
        File file = Files.createTempFile(dir, "server", ".p12").toFile();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            store.store(out, PWD);
        }
        return file;
    }

    /**
     * Writes text to dir/local/name, creating the folder first, and returns the file.
     */
    private static File local(String name, String text) throws Exception {
        Path file = dir.resolve("local").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text).toFile();
    }

    @Test
    void uploadsSignsChecksOpensAndSavesFiles() throws Exception {
        Path httpFolder = dir.resolve("http");
        HttpServer http = FileManagerServer.start(0, httpFolder.toFile(), null, null);
        // The HTTPS server's certificate is signed by the CA key.
        HttpServer https = FileManagerServer.start(0, dir.resolve("https").toFile(), serverKeyStore(TestPki.CA_KEYS.getPrivate()), PWD);
        try {
            installKey(2, "pwd17");
            // Starts from an empty URI list.
            sksj.removeURI();
            sksj.setTRNMOD(url(http) + "/upload");
            assertEquals(url(http) + "/upload", sksj.getTRNMOD());
            // Each addFile sends the chosen file to the TRNMOD URL set at that moment: a.txt over
            // HTTP and later d.txt over HTTPS.
            view.chosenFile = local("a.txt", "first");
            assertTrue(sksj.addFile(), sksj.getErrText());
            String second = stored(http, httpFolder, "b.txt", "second");
            assertTrue(sksj.addURI(second), sksj.getErrText());
            String third = stored(http, httpFolder, "c.txt", "third");
            // A local file paired with a remote URI leaves the remote URI in the list.
            assertTrue(sksj.addLocalAndRemoteURI(local("c.txt", "third").toString(), third));
            sksj.setTRNMOD(url(https) + "/upload");
            view.chosenFile = local("d.txt", "fourth");
            assertTrue(sksj.addFile(), sksj.getErrText());
            assertEquals(4, sksj.getURIListSize());
            assertEquals(second, sksj.getURIElement(1));
            assertEquals(third, sksj.getURIElement(2), "the remote URI, not the local file");

            // All four attachments are confirmed, and signing empties the URI list.
            String signed = sksj.createSignature(DOC);
            assertNoError();
            assertEquals(4, view.confirmed[0].getAttachmentInfos().length);
            assertEquals(0, sksj.getURIListSize(), "the files go with one signature");
            assertTrue(sksj.verifySignature(signed, true), sksj.getErrText());
            // Names come in the order they were added. The second is saved to the chosen file and
            // the fourth is opened into the temporary folder.
            AttachmentInfo[] shown = view.shownDocument.getAttachmentInfos();
            assertEquals(List.of("a.txt", "b.txt", "c.txt", "d.txt"),
                    Arrays.stream(shown).map(AttachmentInfo::getName).collect(Collectors.toList()));
            view.chosenFile = dir.resolve("saved.txt").toFile();
            shown[1].save();
            assertEquals("second", Files.readString(view.chosenFile.toPath()));
            shown[3].open();
            assertEquals("fourth", Files.readString(Paths.get(SKSJMount.getTmpDir(), "d.txt")));

            // The regex strips everything up to /f/ and any query, which leaves the stored file
            // name; changing that file's content must fail verification.
            Files.writeString(httpFolder.resolve(second.replaceAll(".*/f/|\\?.*", "")), "changed");
            assertFalse(sksj.verifySignature(signed, false), "a changed stored file");
        } finally {
            http.stop(0);
            https.stop(0);
            // TRNMOD is reset to empty so later tests do not upload.
            sksj.setTRNMOD("");
        }
    }

    @Test
    void refusesFilesThatCannotBeReached() throws Exception {
        Path folder = dir.resolve("forged");
        // Self-signed certificate that names the test CA as its issuer.
        HttpServer forged = FileManagerServer.start(0, folder.toFile(), serverKeyStore(null), PWD);
        try {
            sksj.removeURI();
            // With no file chosen, addFile fails with 1000.
            assertFalse(sksj.addFile());
            assertEquals(1000, sksj.getErrCode(), "no file chosen");
            sksj.setTRNMOD(url(forged) + "/upload");
            view.chosenFile = local("e.txt", "e");
            // Uploading to or fetching from the forged server fails with 1001, and so does pairing
            // a missing local file.
            assertFalse(sksj.addFile());
            assertEquals(1001, sksj.getErrCode(), "a server certificate the trusted CA did not sign");
            assertFalse(sksj.addURI(stored(forged, folder, "e.txt", "e")));
            assertEquals(1001, sksj.getErrCode());
            assertFalse(sksj.addLocalAndRemoteURI(dir.resolve("none.txt").toString(), "http://127.0.0.1/f/none"));
            assertEquals(1001, sksj.getErrCode());
            // An empty local path is refused. Nothing was added, and a new trust manager lists no
            // accepted issuers.
            assertFalse(sksj.addLocalAndRemoteURI("", "http://127.0.0.1/f/none"));
            assertEquals(0, new SKSJX509TrustManager().getAcceptedIssuers().length, "before any server check");
            assertEquals(0, sksj.getURIListSize());
            assertNull(sksj.getURIElement(0));
        } finally {
            forged.stop(0);
            sksj.setTRNMOD("");
        }
    }

    @Test
    void filesOfAnUnshownDocumentAreConfirmedUnlessStrongModeIsOff() throws Exception {
        installKey(2, "pwd17");
        String file = local("g.txt", "g").toString();
        String doc = "<doc document_type=\"a\"><a>1</a></doc>";
        sksj.removeURI();
        // A bare file name as remote URI becomes the attachment name of the confirmed DOC.
        sksj.addLocalAndRemoteURI(file, "g.txt");
        assertNotNull(sksj.createSignature(DOC), sksj.getErrText());
        assertEquals(List.of("g.txt"), List.of(view.confirmed[0].getAttachmentInfos()[0].getName()), "a bare file name");
        // For the type a document, which is not shown, a message box asks about the http URI.
        // Answer 2 declines it, giving null, 1000 and an empty list.
        sksj.addLocalAndRemoteURI(file, "http://127.0.0.1/f/g");
        view.messageBoxAnswer = 2;
        assertNull(sksj.createSignature(doc));
        assertEquals(1000, sksj.getErrCode());
        assertTrue(view.messages.get(0).contains("http://127.0.0.1/f/g"), view.messages.toString());
        assertEquals(0, sksj.getURIListSize(), "declining drops the files");

        sksj.addLocalAndRemoteURI(file, "http://127.0.0.1/f/g");
        // With strong mode disabled no message box appears; it is turned back on in finally.
        sksj.disableAttachInfoStrongMode(true);
        try {
            view.messages.clear();
            assertNotNull(sksj.createSignature(doc));
            assertEquals(List.of(), view.messages);
        } finally {
            sksj.disableAttachInfoStrongMode(false);
        }
    }
}
