/*
 * Drives SKSJObject.invoke with JSON request strings of the form {"method":...,"params":[...]} and
 * checks the JSON answers. A successful call answers with a result member, and a bad message
 * answers with an error object holding exactly a code and a text. The static sksj instance from
 * SksjTestBase is shared by every test. A test that changes the provider sets it back to 2 in a
 * finally block, and the error left by one call is read back through getErrCode and getErrText.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.TestPki;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 19: the component's calls as JSON messages through SKSJObject.invoke. */
class SKSJObjectInvokeTest extends SksjTestBase {

    /**
     * Puts params inside the array brackets as written, so params must already be JSON text: 4 is
     * a number, "4" in quotes is a string, and an empty string gives no parameters.
     */
    private static String call(SKSJObject target, String method, String params) {
        return target.invoke("{\"method\":\"" + method + "\",\"params\":[" + params + "]}");
    }

    /**
     * Parses the answer as an error object and requires exactly two members, code and text, with
     * the text equal to the last error text of the shared instance.
     */
    private static void assertError(long code, String answer) {
        JsonObject error = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(code, error.get("code").getAsLong(), answer);
        assertEquals(error.get("text").getAsString(), sksj.getErrText());
        assertEquals(2, error.size(), answer);
    }

    @Test
    void callsByMessage() {
        try {
            assertEquals("{\"result\":\"" + sksj.getVersion() + "\"}", call(sksj, "getVersion", ""));
            assertEquals("{\"result\":true}", call(sksj, "setProvider", "4"));
            assertEquals("{\"result\":\"4\"}", call(sksj, "getCurrentProviderAttr", "0"));
            // Provider 12 is refused with a plain false result rather than an error object, and
            // the failure stays as the last error for the following getErrCode call.
            assertEquals("{\"result\":false}", call(sksj, "setProvider", "12"));
            assertEquals("{\"result\":1007}", call(sksj, "getErrCode", ""));
            assertEquals("{\"result\":null}", call(sksj, "resetError", ""));
        } finally {
            sksj.setProvider(2);
        }
    }

    @Test
    void badMessagesAnswerErrors() {
        assertError(1038, sksj.invoke("{\"method\":\"getVersion\",\"params\":["));
        assertError(1038, sksj.invoke("null"));
        assertError(1038, sksj.invoke(null));
        assertError(1038, call(sksj, "noSuchMethod", ""));
        assertError(1038, call(sksj, "setProvider", ""));
        assertError(1038, call(sksj, "setProvider", "\"4\""));
        assertError(1038, call(sksj, "setProvider", "[4]"));
        // A new SKSJObject that was never initialised refuses getLanguage with a different code,
        // yet still answers getVersion.
        SKSJObject fresh = new SKSJObject();
        assertError(1039, call(fresh, "getLanguage", ""));
        assertEquals("{\"result\":\"" + sksj.getVersion() + "\"}", call(fresh, "getVersion", ""));
    }

    /** The overload is picked by the JSON kind of each parameter. */
    @Test
    void overloadsChosenByJsonKind() {
        call(sksj, "setCardContainer", "9999");
        assertEquals(1031, sksj.getErrCode(), sksj.getErrText());
        call(sksj, "setCardContainer", "\"9999\"");
        assertEquals(1001, sksj.getErrCode(), sksj.getErrText());
        assertEquals("{\"result\":null}", call(sksj, "createSignatureEx", "\"CLEAR_QUERY\",\"\",0"));
        assertEquals(0, sksj.getErrCode());
        call(sksj, "createSignatureEx", "\"CLEAR_QUERY\",\"\",\"0\"");
        assertEquals(1028, sksj.getErrCode());
    }

    /** Objects answer with their fields; transient ones (the certificate object) are left out. */
    @Test
    void answersLeaveTransientFieldsOut() throws Exception {
        String cert = Base64.getEncoder().encodeToString(TestPki.CA.getEncoded());
        JsonObject info = JsonParser.parseString(call(sksj, "getCertInfo", "\"" + cert + "\"")).getAsJsonObject()
                .getAsJsonObject("result");
        assertNoError();
        assertTrue(info.get("subjectDN").getAsString().contains("Test CA"), info.toString());
        assertEquals(cert, info.get("cert").getAsString());
        assertFalse(info.has("x509Certificate"), info.toString());
    }
}
