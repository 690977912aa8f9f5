package cft.isd.sksj;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SmokeTest extends SksjTestBase {
    @Test
    void signsAndVerifies() throws Exception {
        installFileKey(2, "secret1");
        String signed = sksj.createSignature("<doc document_type=\"d\"><a>1</a></doc>");
        assertNoError();
        assertNotNull(signed);
        assertTrue(sksj.verifySignature(signed, false), sksj.getErrText());
        installFileKey(4, "secret2");
        String signed2 = sksj.createSignature("<doc document_type=\"d\"><a>2</a></doc>");
        assertNoError();
        assertTrue(sksj.verifySignature(signed2, false), sksj.getErrText());
        assertFalse(sksj.verifySignature(signed2.replace("<a>2</a>", "<a>3</a>"), false));
    }
}
