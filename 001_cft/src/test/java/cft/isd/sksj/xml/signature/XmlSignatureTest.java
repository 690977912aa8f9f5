/*
 * Tests XML signing and verification: RSA signing, GOST co-signing, detached tokens, refused
 * inputs, the hash algorithm chosen by name, and how documents are confirmed and shown through XSL
 * templates. Templates are checked by their SHA-256 digest in the template storage. They are
 * written straight into the storage folder and referenced from an xml-stylesheet instruction as
 * name?SHA-256=digest. ShowingView runs each shown document through its template, and
 * SignatureQueryTest also uses it along with storeTemplate and styled.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.ScriptedView;
import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XmlSignatureTest extends SksjTestBase {

    /** The user as the real dialogs treat him: every document shown is transformed through its XSL. */
    static class ShowingView extends ScriptedView {
        /**
         * The transformed text of each shown document in order, with null where the transform
         * threw.
         */
        final List<String> texts = new ArrayList<>();

        private void show(DocumentInfo document) {
            try {
                texts.add(document.getTransformedDocument());
            } catch (RuntimeException e) {
                texts.add(null); // the dialog shows its error page
            }
        }

        /**
         * Each target is transformed before the scripted answer is returned, so a failing template
         * shows up in texts without changing the answer.
         */
        @Override
        public int showSignatureConfirmDialog(DocumentInfo[] targets) {
            for (DocumentInfo document : targets) show(document);
            return super.showSignatureConfirmDialog(targets);
        }

        /**
         * The target is transformed only when the caller asks for the document to be shown.
         */
        @Override
        public int showSignaturesInfoDialog(DocumentInfo target, CertificateInfo[] certificates, boolean showDocument) {
            if (showDocument) show(target);
            return super.showSignaturesInfoDialog(target, certificates, showDocument);
        }
    }

    /** Puts a text template into the XSL storage and returns its reference "name?SHA-256=digest". */
    static String storeTemplate(String name, String body) throws Exception {
        // A stylesheet with text output whose root template is body. The digest is taken over
        // exactly these UTF-8 bytes and encoded as standard Base64, so any later change to the
        // written file breaks the reference.
        byte[] xsl = ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"/\">" + body + "</xsl:template></xsl:stylesheet>")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(Paths.get(SksjXslStorage.getPath(), name), xsl);
        return name + "?SHA-256=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(xsl));
    }

    /**
     * Puts an xml-stylesheet instruction with href set to reference before the document.
     */
    static String styled(String reference, String doc) {
        return "<?xml-stylesheet type=\"text/xsl\" href=\"" + reference + "\"?>" + doc;
    }

    private static String signatureValue(String signed) {
        // Takes the text from the opening tag up to, but not including, the closing tag, to check
        // that a co-signature keeps the first signature.
        return signed.substring(signed.indexOf("<SignatureValue>"), signed.indexOf("</SignatureValue>"));
    }

    @Test
    void signsWithRsaAndGostCoSignsDetachesAndVerifies() throws Exception {
        // Format 0 with provider 2 gives the rsa-sha1 signature method.
        sksj.setStandardXMLDSig(0);
        assertEquals(0, sksj.getStandardXMLDSig());
        installKey(2, "pwd14");
        String signed = sksj.createSignature(styled(storeTemplate("pay14.xsl", "Pay <xsl:value-of select=\"doc/a\"/>"), DOC));
        assertNoError();
        assertTrue(signed.contains("<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>"), signed);
        // The confirmed and the shown document both go through pay14.xsl, and DOC's a element is
        // 1, which gives "Pay 1".
        assertEquals("Pay 1", view.confirmed[0].getTransformedDocument());
        assertTrue(sksj.verifySignature(signed, true), sksj.getErrText());
        assertEquals("Test User", view.shownCertificates[0].getSubjectCN());
        assertEquals("Pay 1", view.shownDocument.getTransformedDocument());
        // A changed signed value must fail verification.
        assertFalse(sksj.verifySignature(signed.replace("<a>1</a>", "<a>2</a>"), false));

        // Provider 4's key signs next, and the finally block returns to provider 2.
        installKey(4, "pwd14g");
        try {
            // Co-signing the signed text keeps the RSA signature and adds a second one. Verifying
            // then shows two certificates: RSA first, then a non-RSA one.
            String cosigned = sksj.createSignature(signed, false);
            assertNoError();
            assertTrue(cosigned.contains(signatureValue(signed)), "the first signature stays");
            assertTrue(sksj.verifySignature(cosigned, true), sksj.getErrText());
            assertEquals(2, view.shownCertificates.length);
            assertEquals("RSA", view.shownCertificates[0].getPublicKeyAlgorithm());
            assertNotEquals("RSA", view.shownCertificates[1].getPublicKeyAlgorithm());

            // In a detached token the content is replaced by an ABSENT comment, and the token
            // alone does not verify.
            String detached = sksj.createSignature(DOC, true);
            assertNoError();
            assertTrue(detached.contains("<!-- ABSENT -->") && !detached.contains("<a>1</a>"), detached);
            assertFalse(sksj.verifySignature(detached, false), "a detached token does not verify");
        } finally {
            sksj.setProvider(2);
        }
    }

    @Test
    void refusesWhatCannotBeSigned() throws Exception {
        installKey(2, "pwd14");
        // Expected codes: an empty text gives 1015, an unclosed element 1013, a doc without
        // document_type 1020, and verifying an unsigned document 1017.
        assertNull(sksj.createSignature(""));
        assertEquals(1015, sksj.getErrCode());
        assertNull(sksj.createSignature("<doc>"));
        assertEquals(1013, sksj.getErrCode());
        assertNull(sksj.createSignature("<doc><a>1</a></doc>"));
        assertEquals(1020, sksj.getErrCode());
        assertFalse(sksj.verifySignature(DOC, false));
        assertEquals(1017, sksj.getErrCode());
        // an unknown XML_FORMAT id fails the signing, not the setting
        try {
            // Format 7 is stored as given, but signing then fails with 1028; the finally block
            // sets XML_FORMAT.OLD_SKSB back.
            sksj.setStandardXMLDSig(7);
            assertNoError();
            assertEquals(7, sksj.getStandardXMLDSig());
            assertNull(sksj.createSignature(DOC));
            assertEquals(1028, sksj.getErrCode(), sksj.getErrText());
        } finally {
            sksj.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        }
        // Declining the confirmation gives null and 1000.
        view.confirmAnswer = 2;
        assertNull(sksj.createSignature(DOC));
        assertEquals(1000, sksj.getErrCode());
    }

    @Test
    void hashAlgorithmIsChosenByNameAndKeptOnUnknownName() throws Exception {
        installKey(2, "pwd14");
        try {
            // sha512 is accepted, while SHA256 is refused with 1028 and leaves sha512 in force.
            // The signature therefore names xmlenc#sha512 and no sha1 digest.
            sksj.setHashAlgorithm("sha512");
            sksj.setHashAlgorithm("SHA256");
            assertEquals(1028, sksj.getErrCode());
            String signed = sksj.createSignature(DOC);
            assertTrue(signed.contains("xmlenc#sha512\"") && !signed.contains("#sha1\""), signed);
            assertTrue(sksj.verifySignature(signed, false));
            // An empty name returns to sha1, and the finally block resets with null.
            sksj.setHashAlgorithm("");
            assertTrue(sksj.createSignature(DOC).contains("xmldsig#sha1\""));
        } finally {
            sksj.setHashAlgorithm(null);
        }
    }

    @Test
    void documentIsConfirmedAndShownThroughItsCheckedTemplate() throws Exception {
        installKey(2, "pwd14");
        // Reset to null so a skipped confirmation stays visible as null.
        view.confirmed = null;
        String signedA = sksj.createSignature("<doc document_type=\"a\"><a>1</a></doc>");
        assertNull(view.confirmed, "a document of type a is signed unconfirmed");
        assertTrue(sksj.verifySignature(signedA, true));
        assertFalse(view.documentShown, "nor shown");
        // The windows-1251 declaration does not change the Java string, and the Cyrillic text
        // comes out as given.
        String declared = sksj.createSignature("<?xml version=\"1.0\" encoding=\"windows-1251\"?><doc document_type=\"a\"><a>Платёж</a></doc>");
        assertTrue(declared.contains("<a>Платёж</a>"), "the text is read as the characters given: " + declared);

        ShowingView user = new ShowingView();
        UIManager.setView(user);
        try {
            // Under ShowingView the confirmation records "View 1" in texts.
            String reference = storeTemplate("view14.xsl", "View <xsl:value-of select=\"doc/a\"/>");
            String signed = sksj.createSignature(styled(reference, DOC));
            assertEquals(List.of("View 1"), user.texts);
            // An href in single quotes is found as well.
            assertNotNull(sksj.createSignature(styled(reference, DOC).replace('"', '\'')), sksj.getErrText());
            assertEquals(List.of("View 1", "View 1"), user.texts, "the href in single quotes");
            // A reference to a template that is not in the storage means the document cannot be
            // shown, so it is not signed (1016).
            assertNull(sksj.createSignature(styled(reference.replace("view14", "none14"), DOC)));
            assertEquals(1016, sksj.getErrCode(), "a document that cannot be shown is not signed");

            // Rewriting view14.xsl makes its digest differ from the reference in signed.
            // Verification still passes, but with 1043, and the shown text is null because the
            // template is not used.
            storeTemplate("view14.xsl", "Changed");
            assertTrue(sksj.verifySignature(signed, true));
            assertEquals(1043, sksj.getErrCode(), "a changed template is not used");
            assertNull(user.texts.get(user.texts.size() - 1));
        } finally {
            UIManager.setView(view);
        }
    }
}
