/*
 * Checks what the component's PKCS#10 requests contain for each provider, key flag and paired
 * mode. The helper request selects a provider, sets paired mode, scripts one new password, asks
 * for a request, then checks its subject and that the request's own public key verifies its
 * signature. It returns the requested extensions, which the test compares across four requests.
 */
package cft.isd.sks;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.TestPki;

import java.io.File;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import static org.bouncycastle.asn1.x509.KeyUsage.*;
import static org.junit.jupiter.api.Assertions.*;

/** What a PKCS#10 request of the component asks for: subject, key usage, extended key usages, signature. */
class PKCS10RequestTest extends SksjTestBase {
    private static final String DN = "CN=Rule User,O=Test Bank,C=RU";

    /**
     * Each call consumes exactly one scripted password answer. The subjects are compared as
     * X500Principal objects and not as strings.
     */
    private static Extensions request(int provider, int flags, boolean paired, String ekus) throws Exception {
        assertTrue(sksj.setProvider(provider), sksj.getErrText());
        sksj.markCertRequestAsPaired(paired);
        // A null old password with a new one, because the request makes a new key and only asks
        // for its password.
        view.answer(null, "rule-pwd");
        String base64 = sksj.genRequestCert(flags, DN, ekus);
        assertNotNull(base64, sksj.getErrText());
        PKCS10CertificationRequest request = TestPki.request(base64);
        assertEquals(new X500Principal(DN), new X500Principal(request.getSubject().getEncoded()));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC")
                .build(request.getSubjectPublicKeyInfo())), "signed with the new key");
        return request.getRequestedExtensions();
    }

    @Test
    void requestAsksForTheKeyUsageOfTheKeyAndTheListedExtendedUsages() throws Exception {
        try {
            // Flag 1 with an extended-usage list separated by a comma, a semicolon and spaces. The
            // request carries them in the same order, including the OID that has no named
            // constant.
            Extensions sign = request(2, 1, false, "1.3.6.1.5.5.7.3.2,1.3.6.1.5.5.7.3.4; 1.3.6.1.5.5.7.3.1  1.2.643.2.2.34.6");
            assertEquals(new KeyUsage(digitalSignature | nonRepudiation), KeyUsage.fromExtensions(sign));
            assertArrayEquals(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection,
                            KeyPurposeId.id_kp_serverAuth, KeyPurposeId.getInstance(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.643.2.2.34.6"))},
                    ExtendedKeyUsage.fromExtensions(sign).getUsages());

            // Flag 0 gives key encipherment only and no extended usage for a null list. The key
            // goes to its own file, prv_keyx.pfx.
            Extensions exchange = request(2, 0, false, null);
            assertEquals(new KeyUsage(keyEncipherment), KeyUsage.fromExtensions(exchange));
            assertNull(ExtendedKeyUsage.fromExtensions(exchange));
            assertTrue(new File(sksj.getKeyDir(), "prv_keyx.pfx").isFile(), "the exchange key's file");

            // Provider 4 in paired mode adds key agreement even with flag 0, and an empty list
            // acts like null. Provider 2 paired with flag 1 adds key encipherment instead.
            Extensions paired = request(4, 0, true, "");
            assertEquals(new KeyUsage(digitalSignature | nonRepudiation | keyAgreement), KeyUsage.fromExtensions(paired));
            assertNull(ExtendedKeyUsage.fromExtensions(paired));
            assertEquals(new KeyUsage(digitalSignature | nonRepudiation | keyEncipherment),
                    KeyUsage.fromExtensions(request(2, 1, true, null)));
        } finally {
            // Paired mode stays on the shared component and would change the requests of later
            // tests.
            sksj.markCertRequestAsPaired(false);
        }
    }
}
