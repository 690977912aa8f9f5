/*
 * Covers the key and certificate jobs on the shared component. These include reloading a key after
 * clean, describing, validating and exporting its certificate, choosing and checking a key folder,
 * changing a key's password, and signing CMS data. Keys come from the test base, which requests a
 * key, has the test CA issue its certificate and installs it. The scripted password queue and the
 * recorded messages serve as evidence of how many dialogs appeared and which passwords were
 * refused. Tests that move the key folder set it back to the base folder, because that setting
 * outlives the test.
 */
package cft.isd.sksj.core;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.TestPki;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.ui.lang.SksLanguage;

import com.taltavia.isd.sksj.api.ICertInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 9 (key and certificate), 10 (key folder) and 16 (CMS), and the password rules under them. */
class KeyCertTest extends SksjTestBase {

    /**
     * The exact text shown for a refused password, read from the language bundle so it follows the
     * current language.
     */
    private static String invalidPassword() {
        return SksLanguage.getBundle().getString("ERROR_INVALID_PASSWORD");
    }

    @Test
    void importsDescribesValidatesAndExportsTheCertificate() throws Exception {
        // Points the key store back at the base folder, which another test may have changed.
        SKSJ_CONFIG.KEY_STORE.set(SKSJMount.getBaseDir());
        installKey(2, "cert-pwd");
        // After clean no key is loaded, so getCert returns null and sets 1014.
        sksj.clean();
        assertNull(sksj.getCert(1), "clean forgets the key");
        assertEquals(1014, sksj.getErrCode());
        view.answer("cert-pwd", null);
        assertTrue(sksj.importKey(1), sksj.getErrText());
        assertTrue(view.passwords.isEmpty(), "clean forgets the password");
        // The queue is already empty, so this passes only if no dialog opens.
        assertTrue(sksj.importKey(1), "the password is asked once");
        String cert = sksj.getCert(1);
        assertNotNull(cert, sksj.getErrText());
        assertNull(sksj.getCert(-1));
        ICertInfo info = sksj.getCertInfo(cert);
        assertEquals("Test User", info.getSubjectCN());
        assertEquals("Test CA", info.getIssuerCN());
        assertEquals("2048", info.getPublicKeyLength());
        // The fingerprint is SHA-1 of the DER, written as upper-case hex pairs separated by
        // spaces. For example, bytes 0x0a and 0xff become "0A FF".
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(cert));
        assertEquals(HexFormat.ofDelimiter(" ").withUpperCase().formatHex(sha1), info.getFingerPrint());
        assertTrue(sksj.validateCertificate(cert), sksj.getErrText());

        String appletDir = SKSJMount.getBaseDir();
        Path exported = Paths.get(appletDir, "sign.cer");
        Files.deleteIfExists(exported);
        assertTrue(sksj.exportCert(), sksj.getErrText());
        assertEquals(cert, Files.readString(exported));
        // The file must be inside the base folder. A name joined to the folder path without a
        // separator must not exist.
        assertFalse(Files.exists(Paths.get(appletDir + "sign.cer")), "not beside the key folder");
    }

    @Test
    void validateCertificateRefusesUntrustedExpiredAndBrokenOnes() throws Exception {
        assertTrue(sksj.setProvider(2));
        view.answer(null, "chain-pwd");
        String request = sksj.genRequestCert(1, "CN=Chain User,O=Test Bank");
        // The codes are 1032 for an untrusted issuer, 1026 for a certificate whose validity ended
        // a day earlier and 1029 for a short Base64 string that is not a certificate.
        assertFalse(sksj.validateCertificate(TestPki.rogue(request)));
        assertEquals(1032, sksj.getErrCode());
        // The expired certificate is valid from three days ago until one day ago.
        long day = 86400000L, now = System.currentTimeMillis();
        String expired = Base64.getEncoder().encodeToString(
                TestPki.issue(request, new Date(now - 3 * day), new Date(now - day)).getEncoded());
        assertFalse(sksj.validateCertificate(expired));
        assertEquals(1026, sksj.getErrCode());
        assertFalse(sksj.validateCertificate("AAAA"));
        assertEquals(1029, sksj.getErrCode());
    }

    @Test
    void wrongPasswordIsAskedAgainAndNeverKept() throws Exception {
        installKey(2, "right-pwd");
        sksj.clean();
        // The wrong password is refused with one message, then the cancel ends the import with
        // 1000.
        view.answer("wrong-pwd", null).cancel();
        assertFalse(sksj.importKey(1));
        assertEquals(1000, sksj.getErrCode());
        assertEquals(List.of(invalidPassword()), view.messages);
        view.answer("right-pwd", null);
        assertTrue(sksj.importKey(1), sksj.getErrText());
        assertTrue(view.passwords.isEmpty());
        // Had the refused password been cached, the next import would have failed without a dialog
        // and added a second message.
        assertEquals(1, view.messages.size(), "the refused password was not cached");
    }

    @Test
    void keyFolderIsChosenCheckedAndItsPasswordChanged() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        try {
            view.chosenFile = dir;
            // The chosen folder is stored with a trailing separator. An empty folder fails
            // checkKeyDir until a key file is written into it.
            sksj.changeKeyDir();
            assertEquals(dir.getAbsolutePath() + File.separator, sksj.getKeyDir());
            assertFalse(sksj.checkKeyDir());
            installKey(2, "old-pwd");
            assertTrue(new File(dir, "prv_key.pfx").isFile());
            assertTrue(sksj.checkKeyDir());

            // Old and new password are given in one dialog.
            view.answer("old-pwd", "new-pwd");
            assertTrue(sksj.changeKeyPwd(1), sksj.getErrText());
            sksj.clean();
            // After clean the old password is refused once, then the new one loads the key.
            view.answer("old-pwd", null).answer("new-pwd", null);
            assertTrue(sksj.importKey(1), sksj.getErrText());
            assertTrue(view.passwords.isEmpty());
            assertEquals(List.of(invalidPassword()), view.messages, "the old password is refused");
            view.chosenFile = Files.createTempDirectory("keys").toFile();
            sksj.changeKeyDir();
            assertNull(sksj.getCert(1), "a new folder drops the loaded key");
        } finally {
            SKSJ_CONFIG.KEY_STORE.set(SKSJMount.getBaseDir());
        }
    }

    @Test
    void changeKeyPwdAsksAgainForAWrongOldPasswordAndRefusesOtherKeys() throws Exception {
        installKey(2, "pwd-a");
        // The first answer's wrong old password is refused with one message, and the dialog is
        // shown again with the second answer.
        view.answer("pwd-x", "pwd-b").answer("pwd-a", "pwd-b");
        assertTrue(sksj.changeKeyPwd(1), sksj.getErrText());
        assertEquals(List.of(invalidPassword()), view.messages, "a wrong old password is asked again");
        assertTrue(sksj.setProvider(4));
        // With provider 4 the call fails before any dialog, so no scripted answer is used.
        assertFalse(sksj.changeKeyPwd(1), "files of provider 2 only");
        assertTrue(view.passwords.isEmpty());
        // Switches back to provider 2 for the tests that follow.
        assertTrue(sksj.setProvider(2));
    }

    @Test
    void createsCmsWithTheGostKeyOnly() throws Exception {
        // The CMS carries its content, and the signature is checked with the embedded certificate
        // that matches the signer id.
        installKey(4, "cms-pwd");
        String cms = sksj.createCMS(1, "payload");
        assertNotNull(cms, sksj.getErrText());
        CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(cms));
        assertEquals("payload", new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
        assertEquals("1.2.643.7.1.1.2.2", signer.getDigestAlgOID(), "GOST R 34.11-2012 256");
        assertTrue(sksj.importKey(1));
        // The embedded certificate is the one that was installed.
        assertEquals(sksj.getCert(1), Base64.getEncoder().encodeToString(cert.getEncoded()));

        assertTrue(sksj.setProvider(2));
        // A provider 2 key gives no CMS: null, with code 1028.
        assertNull(sksj.createCMS(1, "payload"));
        assertEquals(1028, sksj.getErrCode());
    }
}
