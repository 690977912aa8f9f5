package cft.isd.sksj.xml.signature;

import cft.isd.sksj.SksjTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The XML_FORMAT ids setStandardXMLDSig takes: an unknown one fails the signing, not the setting. */
class SignatureFormatTest extends SksjTestBase {

    @Test
    void unknownFormatFailsSigning() throws Exception {
        installFileKey(2, "format1");
        try {
            sksj.setStandardXMLDSig(7);
            assertNoError();
            assertEquals(7, sksj.getStandardXMLDSig());
            assertNull(sksj.createSignature("<doc document_type=\"d\"><a>1</a></doc>"));
            assertEquals(1028, sksj.getErrCode(), sksj.getErrText());
        } finally {
            sksj.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        }
        assertEquals(0, sksj.getStandardXMLDSig());
        assertNotNull(sksj.createSignature("<doc document_type=\"d\"><a>1</a></doc>"), sksj.getErrText());
    }
}
