/*
 * Drives the virtual smart card through several operations. These are accepting it by PIN,
 * selecting it by type index and serial, and creating key containers by installing GOST and RSA
 * keys. They also include deleting single keys or whole containers, renewing certificates through
 * re-registration requests, and changing, blocking and unblocking the PIN. The scripted view takes
 * queued PIN answers and records messages and password prompts, and the tests count those lists to
 * see how often the code had to ask again. The card is shared, so each test ends by setting
 * provider 2 or by unblocking with the original PUC and PIN.
 */
package cft.isd.sksj.core;

import cft.isd.sksj.SksjTestBase;
import cft.isd.sksj.TestPki;

import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 11 (smart card, the virtual one) and job 12 (certificate request) for keys on the card. */
class SmartCardTest extends SksjTestBase {
    /**
     * PIN and PUC of the virtual card; the PIN test changes both and sets them back.
     */
    static final String PIN = "12345678", PUC = "87654321";

    /** accepts the PIN and removes every container, as a fresh card */
    private static void freshCard() {
        // clean() first, then one PIN answer for acceptCard, then every container is deleted with
        // mode 0, which removes a whole container as the first test shows.
        sksj.clean();
        view.answer(PIN, null);
        sksj.acceptCard();
        assertNoError();
        for (ICardContainer c : sksj.getCardContainers()) sksj.deleteCardContainer(c.getId(), 0);
        assertNoError();
    }

    @Test
    void acceptsTheCardAndManagesItsContainers() throws Exception {
        ICardInfo card = sksj.getCardInfo();
        assertEquals("SKS virtual card", sksj.getCardType());
        // The serial from getCardInfo must match the first entry of getCardsInfo.
        assertEquals(card.getSerialNumber(), sksj.getCardsInfo().get(0).getSerialNumber());
        sksj.setCardByHandle(card.getCardTypeIndex(), card.getSerialNumber());
        assertNoError();
        // A wrong PIN is queued ahead of the right one in freshCard, so acceptCard is refused once
        // and shows one message with the tries left (2).
        view.answer("00000000", null);
        freshCard();
        assertEquals(1, view.messages.size(), "a wrong PIN is asked again");
        assertTrue(view.messages.get(0).contains("2"), "tries left: " + view.messages);

        // Installing provider 8 (GOST) and then provider 0 (RSA) gives one container that holds
        // both signing keys and no GOST encryption key.
        String gost = installKey(8, null);
        installKey(0, null);
        List<ICardContainer> list = sksj.getCardContainers();
        assertEquals(1, list.size());
        ICardContainer c = list.get(0);
        assertTrue(c.getGOSTSignKeyPresent() && c.getRSASignKeyPresent() && !c.getGOSTCryptKeyPresent());
        assertEquals(gost, c.getGOSTSignCert());
        // The CryptoPro container list shows the same container id.
        assertEquals(c.getId(), sksj.getCryptoProContainers().get(0).getId());
        // A container can be selected by id or by name.
        sksj.setCardContainer(c.getId());
        sksj.setCardContainer(c.getName());
        assertNoError();

        // Mode 4 removes only the GOST signing key, so the CryptoPro list empties while the RSA
        // key stays; mode 0 then removes the rest.
        sksj.deleteCardContainer(c.getId(), 4);
        assertTrue(sksj.getCryptoProContainers().isEmpty(), "the GOST signing key is gone");
        assertTrue(sksj.getCardContainers().get(0).getRSASignKeyPresent());
        sksj.deleteCardContainer(c.getId(), 0);
        assertTrue(sksj.getCardContainers().isEmpty());
        assertNoError();
        assertTrue(sksj.setProvider(2));
    }

    @Test
    void requestsAndReRegistersKeysOnTheCard() throws Exception {
        freshCard();
        // The same round runs for GOST (8) and then RSA (0): import key 1, request a
        // re-registration, issue it through TestPki, store the renewed certificate and check that
        // a new import returns it.
        for (int provider : new int[]{8, 0}) {
            String cert = installKey(provider, null);
            assertTrue(sksj.importKey(1), sksj.getErrText());
            assertEquals(cert, sksj.getCert(1));
            String again = sksj.genReRegisterRequestCert(1);
            assertNoError();
            String renewed = TestPki.issue(again);
            assertTrue(sksj.putReRegisteredCert(1, renewed), sksj.getErrText());
            assertTrue(sksj.importKey(1), sksj.getErrText());
            assertEquals(renewed, sksj.getCert(1), "provider " + provider);
        }
        assertTrue(sksj.setProvider(2));
    }

    @Test
    void pinIsChangedBlockedAndUnblocked() {
        try {
            // answer(old, new) feeds both prompts of a change. The first call sets 11112222. The
            // second call first offers the old PIN, which is refused once, and then changes the
            // PIN back.
            view.answer(PIN, "11112222");
            sksj.changePIN(1);
            assertNoError();
            view.answer(PIN, PIN).answer("11112222", PIN);
            sksj.changePIN(1);
            assertNoError();
            assertEquals(1, view.messages.size(), "the old PIN is refused after the change");

            // changePIN(2) sets the PUC to 11223344. unblockPIN then offers the old PUC, which is
            // refused, and then the new one; the count of 2 includes the refusal recorded earlier.
            view.answer(PUC, "11223344");
            sksj.changePIN(2);
            view.answer(PUC, PIN).answer("11223344", PIN);
            sksj.unblockPIN();
            assertNoError();
            assertEquals(2, view.messages.size(), "the old PUC is refused after the change");
            // PUC set back to its original value.
            view.answer("11223344", PUC);
            sksj.changePIN(2);

            // Three wrong PINs block the card with 1031. The next acceptCard fails with the same
            // code and no new prompt, and the password list is cleared before unblocking.
            view.answer("1", null).answer("2", null).answer("3", null);
            sksj.acceptCard();
            assertEquals(1031, sksj.getErrCode(), "blocked after three wrong PINs");
            view.answer(PIN, null);
            sksj.acceptCard();
            assertEquals(1031, sksj.getErrCode(), "a blocked PIN is not asked");
            assertEquals(1, view.passwords.size());
            view.passwords.clear();
            view.answer(PUC, PIN);
            sksj.unblockPIN();
            view.answer(PIN, null);
            sksj.acceptCard();
            assertNoError();

            // A cancelled prompt gives 1000. changePIN accepts only 1 (PIN) and 2 (PUC), so 3
            // gives 1030.
            view.cancel();
            sksj.acceptCard();
            assertEquals(1000, sksj.getErrCode());
            sksj.changePIN(3);
            assertEquals(1030, sksj.getErrCode(), "PIN 1 or PUC 2 only");
            // An unknown serial is refused with 1031 as well.
            sksj.setCardByHandle(sksj.getCardInfo().getCardTypeIndex(), "no such serial");
            assertEquals(1031, sksj.getErrCode());
        } finally {
            // Unblocking with the original PUC and PIN in finally keeps a failure midway from
            // leaving the shared card blocked.
            view.passwords.clear();
            view.answer(PUC, PIN);
            sksj.unblockPIN();
        }
    }
}
