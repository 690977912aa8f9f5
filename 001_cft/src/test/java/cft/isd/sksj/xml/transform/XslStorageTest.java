/*
 * Tests the XSL template storage. checkXsl finds a template by name in the storage folder only
 * when its digest matches the SHA-256 reference. storeXsl refuses a template whose signature does
 * not come from the expected key, and the storage file stays as it was. Templates are signed
 * through an ordinary signature that pairs a local copy with a remote URI. The file name in that
 * URI is the storage name checked afterwards.
 */
package cft.isd.sksj.xml.transform;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.base.SKSJMount;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The expected XSL signer is the fixed "FTC XSL worker" certificate of SksjXslStorage, whose key no
 * test can hold: storing is seen refused for the test CA's signer; finding works on a template put
 * into the storage folder.
 */
class XslStorageTest extends SksjTestBase {

    /**
     * Minimal stylesheet whose root template outputs T; digests are taken over its UTF-8 bytes.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\">T</xsl:template></xsl:stylesheet>";

    private static String sha256(byte[] data) throws Exception {
        // Returns "SHA-256=" followed by the Base64 digest. The prefix is 8 characters long, which
        // substring(8) drops below.
        return "SHA-256=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A document signed by the test user with the template as its manifest attachment at remoteUri. */
    private static String signTemplate(String remoteUri) throws Exception {
        // Written to the temporary folder as xsl13.tmp and paired with remoteUri, so the signature
        // lists the template as an attachment.
        Path local = Files.write(Paths.get(SKSJMount.getTmpDir(), "xsl13.tmp"), XSL.getBytes(StandardCharsets.UTF_8));
        assertTrue(sksj.addLocalAndRemoteURI(local.toString(), remoteUri), sksj.getErrText());
        String signed = sksj.createSignature(DOC);
        assertNoError();
        return signed;
    }

    @Test
    void findsStoredTemplateAndRefusesOtherSigner() throws Exception {
        byte[] xsl = XSL.getBytes(StandardCharsets.UTF_8);
        Files.write(Paths.get(SksjXslStorage.getPath(), "t13.xsl"), xsl);
        // The same name and digest are found, while an absent name is not.
        assertTrue(sksj.checkXsl("t13.xsl", sha256(xsl)));
        assertFalse(sksj.checkXsl("absent13.xsl", sha256(xsl)));

        installKey(2, "pwd13");
        // Signed by the test user's key rather than the expected signer, so it is refused with
        // 1018 and s13.xsl is not written.
        sksj.storeXsl(signTemplate("http://127.0.0.1/xsl/s13.xsl"), XSL);
        assertEquals(1018, sksj.getErrCode());
        assertEquals("Шаблон подписан не тем ключом", sksj.getErrText());
        assertFalse(Files.exists(Paths.get(SksjXslStorage.getPath(), "s13.xsl")));
    }

    @Test
    void templateMustMatchNameHashAndStorage() throws Exception {
        byte[] xsl = XSL.getBytes(StandardCharsets.UTF_8);
        Files.write(Paths.get(SksjXslStorage.getPath(), "t13.xsl"), xsl);
        // A wrong digest, a null digest and an unknown algorithm name all fail.
        assertFalse(sksj.checkXsl("t13.xsl", sha256("other".getBytes())));
        assertFalse(sksj.checkXsl("t13.xsl", null));
        assertFalse(sksj.checkXsl("t13.xsl", "NO-SUCH-ALG=" + sha256(xsl).substring(8)));
        Files.write(Paths.get(SKSJMount.getSKSJAppletDir(), "outside13.xsl"), xsl);
        // A relative path leading out of the storage folder is not followed.
        assertFalse(sksj.checkXsl("../outside13.xsl", sha256(xsl)), "only the storage folder is searched");

        installKey(2, "pwd13");
        String signed = signTemplate("http://127.0.0.1/xsl/t13.xsl");
        // A text other than the signed template is not stored. The matching text still fails with
        // 1018, and t13.xsl keeps its bytes.
        sksj.storeXsl(signed, XSL.replace(">T<", ">X<"));
        assertArrayEquals(xsl, Files.readAllBytes(Paths.get(SksjXslStorage.getPath(), "t13.xsl")), "another template is not stored");
        sksj.storeXsl(signed, XSL);
        assertEquals(1018, sksj.getErrCode());
        assertTrue(sksj.checkXsl("t13.xsl", sha256(xsl)), "the stored template stays");
        // An unsigned document gives 1017.
        sksj.storeXsl("<doc document_type=\"d\"/>", XSL);
        assertEquals(1017, sksj.getErrCode());
    }
}
