/*
 * Keeps the whole card state in one Properties object that is written back to card.properties
 * after each change, while keys and certificates live as files in numbered container folders.
 * Container ids come only from properties named container.<id>.name, so a folder without such a
 * property is not listed. PIN checks go through verify, which restores the tries to 3 on success
 * and takes one off on failure. verify also sets the accepted flag: a wrong PIN clears it,
 * writeKey and writeCert require it, and login(null) asks only while it is unset. Dialog texts
 * come from the table, in English when SKS reports a language starting with "en", otherwise in
 * Russian.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.AcceptPrivateKeyView;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;
import com.taltavia.isd.sks.wrapper.EngineException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the smart card: one virtual card, kept in a folder so it stays plugged in between
 * runs: card.properties (reader, label, serial, type, PIN, PUC, tries left, SafeTouch, containers
 * and the current one) and per container &lt;id&gt;/&lt;slot&gt;.key (PKCS#8) and .cer (DER), slot
 * rsa_sign, rsa_keyx, gost_sign or gost_keyx. PIN 12345678 and PUC 87654321 at first; each wrong
 * PIN counts down the tries, at 0 the PIN is blocked until unblockPIN. The PIN accepted stays
 * accepted for this session. Codes are asked through UIManager.getView().createAcceptCardView().
 * The current container is the one selected, else the first; a key written to a card without
 * containers makes one.
 */
public class CardController {
    private static final Logger logger = LoggerFactory.getLogger(CardController.class);

    private static final String FILE = "card.properties";
    private static final int MAX_TRIES = 3;
    /** key slots in the order of deleteCardContainer's flags 1, 2, 4, 8 */
    private static final String[] SLOTS = {"rsa_sign", "rsa_keyx", "gost_sign", "gost_keyx"};
    private static final String[][] TEXTS = {
            {"ACCEPT", "Enter the card PIN", "Введите PIN-код карты"},
            {"CHANGE_PIN", "Change the card PIN", "Смена PIN-кода карты"},
            {"CHANGE_PUC", "Change the card PUC", "Смена PUC-кода карты"},
            {"UNBLOCK", "Unblock the card PIN", "Разблокировка PIN-кода карты"},
            {"PIN", "PIN", "PIN-код"},
            {"PUC", "PUC", "PUC-код"},
            {"NEW_PIN", "New PIN", "Новый PIN-код"},
            {"NEW_PUC", "New PUC", "Новый PUC-код"},
            {"CONFIRM", "Confirmation", "Подтверждение"},
            {"WRONG_PIN", "Wrong PIN, tries left: %d", "Неверный PIN-код, осталось попыток: %d"},
            {"WRONG_PUC", "Wrong PUC", "Неверный PUC-код"},
            {"BLOCKED", "The card PIN is blocked", "PIN-код карты заблокирован"},
            {"EMPTY", "Enter the code", "Введите код"},
            {"MISMATCH", "The new code and its confirmation differ", "Новый код и подтверждение не совпадают"}};

    private final File dir;
    private final Properties props = new Properties();
    private boolean accepted;

    public CardController(File dir) {
        this.dir = dir;
        File file = new File(dir, FILE);
        try {
            if (file.isFile()) {
                try (InputStream is = new FileInputStream(file)) {
                    props.load(is);
                }
            } else {
                props.setProperty("reader", "SKS Virtual Reader 0");
                props.setProperty("label", "SKS virtual card");
                props.setProperty("serial", String.format("%016X", new SecureRandom().nextLong()));
                props.setProperty("type", String.valueOf(SKS_CARD_PROD_TYPE.VIRTUAL.getId()));
                props.setProperty("pin", "12345678");
                props.setProperty("puc", "87654321");
                props.setProperty("tries", String.valueOf(MAX_TRIES));
                props.setProperty("safetouch", "false");
                save();
            }
        } catch (IOException | EngineException ex) {
            throw new ProviderException("virtual card in " + dir + ": " + ex.getMessage(), ex);
        }
    }

    public boolean isSafeTouch() {
        return Boolean.parseBoolean(props.getProperty("safetouch"));
    }

    public SKS_CARD_PROD_TYPE getCardType() {
        return SKS_CARD_PROD_TYPE.getInstance(Integer.parseInt(props.getProperty("type")));
    }

    public SKSCardInfo getCardInfo() {
        return new SKSCardInfo(props.getProperty("reader"), props.getProperty("label"), props.getProperty("serial"),
                props.getProperty("aux.serial", ""), getCardType().getId(), isSafeTouch() ? 1 : 0,
                props.getProperty("safetouch.info", ""), Integer.parseInt(props.getProperty("gost.maxkey", "256")),
                Integer.parseInt(props.getProperty("gost.maxhash", "256")));
    }

    public List<SKSCardInfo> getCardsInfoList() {
        return Collections.singletonList(getCardInfo());
    }

    /** the virtual card is the only one: any other type or serial is refused */
    public void setCardByHandle(SKS_CARD_PROD_TYPE type, String serial) throws EngineException {
        if (type != getCardType() || !props.getProperty("serial").equals(serial)) {
            throw new EngineException("no card " + type.getTypeName() + " with serial " + serial);
        }
    }

    public List<SKSCardContainer> getCardContainers() throws EngineException {
        List<SKSCardContainer> list = new ArrayList<>();
        for (int id : ids()) list.add(container(id));
        return list;
    }

    /** the containers holding a GOST key */
    public List<SKSCardContainer> getCryptoProContainers() throws EngineException {
        List<SKSCardContainer> list = new ArrayList<>();
        for (SKSCardContainer c : getCardContainers()) {
            if (c.getGOSTSignKeyPresent() || c.getGOSTCryptKeyPresent()) list.add(c);
        }
        return list;
    }

    public void setCardContainer(int id) throws EngineException {
        if (!ids().contains(id)) throw new EngineException("no container " + id);
        props.setProperty("current", String.valueOf(id));
        save();
    }

    /** unknown name: IllegalArgumentException */
    public void setCardContainer(String name) {
        for (int id : ids()) {
            if (props.getProperty(nameKey(id)).equals(name)) {
                try {
                    setCardContainer(id);
                } catch (EngineException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no container " + name);
    }

    /** flags pick the keys (1 RSA sign, 2 RSA exchange, 4 GOST sign, 8 GOST exchange); 0 removes the container */
    public void deleteCardContainer(int id, int flags) throws EngineException {
        if (!ids().contains(id)) throw new EngineException("no container " + id);
        login(null);
        for (int slot = 0; slot < SLOTS.length; slot++) {
            if (flags == 0 || (flags & (1 << slot)) != 0) {
                file(id, slot, ".key").delete();
                file(id, slot, ".cer").delete();
            }
        }
        if (flags == 0) {
            new File(dir, String.valueOf(id)).delete();
            props.remove(nameKey(id));
            if (String.valueOf(id).equals(props.getProperty("current"))) props.remove("current");
        }
        save();
        logger.info("container {} deleted, flags {}", id, flags);
    }

    /** asks the PIN until it is right; cancel: OperationCanceledException, blocked PIN: EngineException */
    public void accept() throws EngineException {
        if (askUntil("ACCEPT", null, false) == null) throw new OperationCanceledException();
    }

    public void changePIN() throws EngineException {
        props.setProperty("pin", askNew("CHANGE_PIN", "NEW_PIN", false));
        save();
    }

    public void changePUC() throws EngineException {
        props.setProperty("puc", askNew("CHANGE_PUC", "NEW_PUC", true));
        save();
    }

    /** asks the PUC and a new PIN; the tries start again */
    public void unblockPIN() throws EngineException {
        props.setProperty("pin", askNew("UNBLOCK", "NEW_PIN", true));
        props.setProperty("tries", String.valueOf(MAX_TRIES));
        save();
    }

    /**
     * For the key stores: a given PIN is checked (false when wrong); without one the card asks
     * for it unless it accepted its PIN in this session.
     */
    public boolean login(char[] pin) throws EngineException {
        if (pin != null) return verify(pin);
        if (!accepted) accept();
        return true;
    }

    /** {PKCS#8 key, DER certificate} of the current container's slot; nulls when absent */
    public byte[][] readKey(boolean gost, int keyUsage) throws EngineException {
        int id = current();
        if (id < 0) return new byte[2][];
        return new byte[][]{read(file(id, slot(gost, keyUsage), ".key")), read(file(id, slot(gost, keyUsage), ".cer"))};
    }

    /** a new key replaces the slot's key and drops its certificate */
    public void writeKey(boolean gost, int keyUsage, byte[] pkcs8) throws EngineException {
        if (!accepted) throw new EngineException("the card PIN is not accepted");
        int id = current();
        if (id < 0) {
            List<Integer> ids = ids();
            id = ids.isEmpty() ? 1 : ids.get(ids.size() - 1) + 1;
            props.setProperty(nameKey(id), "SKS-" + id);
            props.setProperty("current", String.valueOf(id));
            save();
        }
        write(file(id, slot(gost, keyUsage), ".key"), pkcs8);
        file(id, slot(gost, keyUsage), ".cer").delete();
    }

    public void writeCert(boolean gost, int keyUsage, byte[] der) throws EngineException {
        if (!accepted) throw new EngineException("the card PIN is not accepted");
        int id = current();
        if (id < 0 || !file(id, slot(gost, keyUsage), ".key").isFile()) throw new EngineException("no key on the card");
        write(file(id, slot(gost, keyUsage), ".cer"), der);
    }

    private boolean verify(char[] pin) throws EngineException {
        int tries = Integer.parseInt(props.getProperty("tries"));
        if (tries <= 0) throw new EngineException(text("BLOCKED"));
        accepted = new String(pin).equals(props.getProperty("pin"));
        props.setProperty("tries", String.valueOf(accepted ? MAX_TRIES : tries - 1));
        save();
        return accepted;
    }

    /** askUntil with a new code; the new code, cancel: EngineException.OperationCanceledException */
    private String askNew(String title, String newWhat, boolean puc) throws EngineException {
        char[][] codes = askUntil(title, newWhat, puc);
        if (codes == null) throw new EngineException.OperationCanceledException();
        return new String(codes[1]);
    }

    /**
     * Shows the card dialog (title and newWhat are TEXTS keys) until the PIN (puc: the PUC) is
     * right; with newWhat it also asks a new code and its confirmation. Returns {code, new code},
     * null on cancel.
     */
    private char[][] askUntil(String title, String newWhat, boolean puc) throws EngineException {
        String alert = "";
        while (true) {
            if (!puc && Integer.parseInt(props.getProperty("tries")) <= 0) throw new EngineException(text("BLOCKED"));
            AcceptPrivateKeyView view = UIManager.getView().createAcceptCardView();
            view.setTitle(text(title));
            view.setAlertMessage(alert);
            view.setAcceptPasswordText(text(puc ? "PUC" : "PIN"));
            if (newWhat != null) {
                view.withInitialization();
                view.setInitialPasswordText(text(newWhat));
                view.setConfirmPasswordText(text("CONFIRM"));
            }
            view.setValidator(() -> {
                String error = null;
                if (isEmpty(view.getPassword()) || newWhat != null && isEmpty(view.getInitialPassword())) {
                    error = text("EMPTY");
                } else if (newWhat != null && !Arrays.equals(view.getInitialPassword(), view.getConfirmPassword())) {
                    error = text("MISMATCH");
                }
                if (error != null) view.setValidationErrorMessage(error);
                return error == null;
            });
            view.show();
            char[] code = view.getPassword();
            if (code == null) return null;
            if (puc ? new String(code).equals(props.getProperty("puc")) : verify(code)) {
                return new char[][]{code, view.getInitialPassword()};
            }
            alert = puc ? text("WRONG_PUC") : String.format(text("WRONG_PIN"), Integer.parseInt(props.getProperty("tries")));
            logger.warn(alert);
        }
    }

    private static boolean isEmpty(char[] code) {
        return code == null || code.length == 0;
    }

    private static String text(String key) {
        String lang = SKS.getLanguage();
        boolean en = lang != null && lang.toLowerCase().startsWith("en");
        for (String[] t : TEXTS) {
            if (t[0].equals(key)) return en ? t[1] : t[2];
        }
        return key;
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("container.")) ids.add(Integer.valueOf(key.substring(10, key.lastIndexOf('.'))));
        }
        Collections.sort(ids);
        return ids;
    }

    private int current() {
        List<Integer> ids = ids();
        int id = Integer.parseInt(props.getProperty("current", "-1"));
        return ids.contains(id) ? id : ids.isEmpty() ? -1 : ids.get(0);
    }

    private static String nameKey(int id) {
        return "container." + id + ".name";
    }

    private static int slot(boolean gost, int keyUsage) {
        return (gost ? 2 : 0) + (keyUsage > 0 ? 0 : 1);
    }

    private File file(int id, int slot, String ext) {
        return new File(new File(dir, String.valueOf(id)), SLOTS[slot] + ext);
    }

    private SKSCardContainer container(int id) throws EngineException {
        boolean[] keys = new boolean[SLOTS.length];
        X509Certificate[] certs = new X509Certificate[SLOTS.length];
        for (int slot = 0; slot < SLOTS.length; slot++) {
            keys[slot] = file(id, slot, ".key").isFile();
            byte[] der = read(file(id, slot, ".cer"));
            try {
                certs[slot] = der == null ? null : CertificateParser.parseCertificate(der);
            } catch (CertificateException | IOException ex) {
                throw new EngineException("bad certificate on the card: " + ex.getMessage(), ex);
            }
        }
        return new SKSCardContainer(id, props.getProperty(nameKey(id)), keys, certs);
    }

    private static byte[] read(File file) throws EngineException {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException ex) {
            throw new EngineException("card read failed: " + ex.getMessage(), ex);
        }
    }

    private static void write(File file, byte[] data) throws EngineException {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), data);
        } catch (IOException ex) {
            throw new EngineException("card write failed: " + ex.getMessage(), ex);
        }
    }

    private void save() throws EngineException {
        try {
            Files.createDirectories(dir.toPath());
            try (OutputStream os = new FileOutputStream(new File(dir, FILE))) {
                props.store(os, "SKS virtual card");
            }
        } catch (IOException ex) {
            throw new EngineException("card write failed: " + ex.getMessage(), ex);
        }
    }
}
