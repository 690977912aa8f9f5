/*
 * Takes a provider 2 file key through request, installation and renewal, and checks the error
 * codes putCert sets for certificates it refuses. Every step works on the shared component. The
 * scripted password answers are counted: the first test scripts one and expects no further dialog,
 * because the password is cached after the request.
 */
package cft.isd.sksj.core;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.TestPki;

import java.io.File;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 12 (certificate request) for a file key, and the certificates putCert refuses. */
class CertRequestTest extends SksjTestBase {

    @Test
    void requestsInstallsAndReRegistersAFileKey() throws Exception {
        assertTrue(sksj.setProvider(2), sksj.getErrText());
        view.answer(null, "req-pwd");
        String request = sksj.genRequestCert(1, "CN=Request User,O=Test Bank");
        assertNoError();
        // Flag 1 makes a signing key, written to prv_key.pfx in the key folder.
        assertTrue(new File(sksj.getKeyDir(), "prv_key.pfx").isFile());
        String cert = TestPki.issue(request);
        assertTrue(sksj.putCert(1, cert), sksj.getErrText());
        assertTrue(sksj.importKey(1), sksj.getErrText());
        assertEquals(cert, sksj.getCert(1));

        // Renewal keeps the subject but makes a new key, stored in prv_key_new.pfx until its
        // certificate is put.
        String again = sksj.genReRegisterRequestCert(1);
        assertNoError();
        File renew = new File(sksj.getKeyDir(), "prv_key_new.pfx");
        assertTrue(renew.isFile());
        PKCS10CertificationRequest parsed = TestPki.request(again);
        assertEquals(TestPki.request(request).getSubject(), parsed.getSubject(), "the certificate's subject");
        assertNotEquals(TestPki.request(request).getSubjectPublicKeyInfo(), parsed.getSubjectPublicKeyInfo(), "a new key");
        String renewed = TestPki.issue(again);
        assertTrue(sksj.putReRegisteredCert(1, renewed), sksj.getErrText());
        assertFalse(renew.exists(), "the renewal file replaces the old key file");
        assertTrue(sksj.importKey(1), sksj.getErrText());
        assertEquals(renewed, sksj.getCert(1));
        // Renewal and re-import needed no password beyond the first answer.
        assertTrue(view.passwords.isEmpty());
    }

    @Test
    void putCertRefusesACertificateWithoutItsKeyOrTrustedChain() throws Exception {
        assertTrue(sksj.setProvider(2), sksj.getErrText());
        // Two requests open two new-password dialogs. The second key replaces the first, so a
        // certificate for the first no longer matches the key.
        view.answer(null, "put-pwd").answer(null, "put-pwd");
        String replaced = sksj.genRequestCert(1, "CN=Replaced,O=Test Bank");
        String current = sksj.genRequestCert(1, "CN=Current,O=Test Bank");
        // The codes are 1022 for the replaced key's certificate, 1032 for an untrusted issuer and
        // 1029 for text that is not a certificate.
        assertFalse(sksj.putCert(1, TestPki.issue(replaced)));
        assertEquals(1022, sksj.getErrCode());
        assertFalse(sksj.putCert(1, TestPki.rogue(current)));
        assertEquals(1032, sksj.getErrCode());
        assertFalse(sksj.putCert(1, "not a certificate"));
        assertEquals(1029, sksj.getErrCode());
        // clean drops the cached password, so the next putCert asks for it again.
        sksj.clean();
        view.cancel();
        assertFalse(sksj.putCert(1, TestPki.issue(current)));
        assertEquals(1000, sksj.getErrCode(), "the password dialog cancelled");
        // Gives the existing key's password and no new one.
        view.answer("put-pwd", null);
        assertTrue(sksj.putCert(1, TestPki.issue(current)), sksj.getErrText());
    }
}
