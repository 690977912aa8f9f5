/*
 * Checks the crypto provider API: reading provider attributes by list index, switching the current
 * provider, and the error codes left when an index or id is refused. It also checks the key
 * carrier, which changes how provider 4 describes itself, the system information strings, and the
 * external key folder picked through the view's file chooser. All tests share one sksj instance
 * and one view. The key carrier, the system store flags and the external key folder are put back
 * after use.
 */
package cft.isd.sksj.core;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.config.SKSJ_CONFIG;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 8 (crypto providers) and 18 (CryptoPro and system). */
class ProvidersTest extends SksjTestBase {

    @Test
    void listsSwitchesAndResetsProviders() {
        String[] ids = {"0", "2", "4", "8"};
        // List index i yields the ids 0, 2, 4, 8 in that order through attribute 0, and attribute
        // 1 is the text description.
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], sksj.getProviderAttr(i, 0));
        assertEquals("RSA keys in PKCS#12 files", sksj.getProviderAttr(1, 1));
        // Index 4 is one past the last of the four entries, so the result is null with code 1007.
        // Attribute 2 gives 1011 instead.
        assertNull(sksj.getProviderAttr(ids.length, 0));
        assertEquals(1007, sksj.getErrCode());
        assertNull(sksj.getProviderAttr(0, 2));
        assertEquals(1011, sksj.getErrCode());

        // The error text is the assertion message, so a failed switch reports why.
        assertTrue(sksj.setProvider(8), sksj.getErrText());
        assertEquals("8", sksj.getCurrentProviderAttr(0));
        assertEquals("GOST R 34.10-2012 keys on the smart card", sksj.getCurrentProviderAttr(1));
        assertNull(sksj.getCurrentProviderAttr(2));
        assertEquals(1011, sksj.getErrCode());

        // Each pair is {id, expected code}: -1 and 12 expect 1007, while 11 and 5 expect 1008.
        // After every refusal provider 8 must still be current.
        for (int[] bad : new int[][]{{-1, 1007}, {12, 1007}, {11, 1008}, {5, 1008}}) {
            assertFalse(sksj.setProvider(bad[0]));
            assertEquals(bad[1], sksj.getErrCode(), "provider " + bad[0]);
            assertEquals("8", sksj.getCurrentProviderAttr(0), "a refused id keeps the current provider");
        }

        // clean() leaves no error and makes provider 2 current again.
        sksj.clean();
        assertNoError();
        assertEquals("2", sksj.getCurrentProviderAttr(0));
    }

    @Test
    void keyCarrierPicksTheCryptoProVariantAndSystemFactsAreGiven() {
        // The finally block restores carrier 0 even if an assertion fails, because a leftover
        // carrier changes provider 4's description, as the check after it shows.
        try {
            assertEquals(0, sksj.getKeyCarrier());
            sksj.setKeyCarrier(2);
            assertEquals(2, sksj.getKeyCarrier());
            assertTrue(sksj.setProvider(4), sksj.getErrText());
            assertEquals("4", sksj.getCurrentProviderAttr(0));
            assertEquals("GOST R 34.10-2012 keys on key carrier 2", sksj.getCurrentProviderAttr(1));
        } finally {
            sksj.setKeyCarrier(0);
        }
        // With carrier 0 back, provider 4 is described as keys in PKCS#12 files again.
        assertTrue(sksj.setProvider(4));
        assertEquals("GOST R 34.10-2012 keys in PKCS#12 files", sksj.getCurrentProviderAttr(1));
        assertEquals(1, sksj.getCryptoProInfo());
        // getSystemInfo(1) is exactly the os.name line, while getSystemInfo(0) is a longer text
        // that contains the java.version line.
        assertEquals("os.name=" + System.getProperty("os.name"), sksj.getSystemInfo(1));
        assertTrue(sksj.getSystemInfo(0).contains("java.version=" + System.getProperty("java.version")));

        // the Windows store settings are kept (their store branch runs on Windows only)
        sksj.useSystemStore(true);
        // Only the absence of an error is checked after these setters; the three settings are
        // switched back off right after.
        sksj.useSystemStoreByCertHash("00112233445566778899AABBCCDDEEFF00112233");
        sksj.keepKeyInSystemStore(true);
        assertNoError();
        sksj.useSystemStore(false);
        sksj.useSystemStoreByCertHash(null);
        sksj.keepKeyInSystemStore(false);
    }

    @Test
    void externalKeyDirIsChosenAndKept() throws Exception {
        // The previous folder is kept so the configuration value can be restored directly at the
        // end.
        String before = sksj.getExternalKeyDir();
        File dir = Files.createTempDirectory("extkeys").toFile();
        view.chosenFile = dir;
        sksj.changeExternalKeyDir();
        // The chosen folder is stored as its absolute path plus a trailing separator, e.g.
        // /tmp/extkeys1 becomes /tmp/extkeys1/.
        assertEquals(dir.getAbsolutePath() + File.separator, sksj.getExternalKeyDir());
        view.chosenFile = null;
        // With chosenFile null the chooser returns nothing, and the folder set before must stay.
        sksj.changeExternalKeyDir();
        assertEquals(dir.getAbsolutePath() + File.separator, sksj.getExternalKeyDir(), "a dismissed chooser keeps it");
        // Restored through the configuration entry, not the chooser.
        SKSJ_CONFIG.KEY_STORE_EX.set(before);
    }
}
