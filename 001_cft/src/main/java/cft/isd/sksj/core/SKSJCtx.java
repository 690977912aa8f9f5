/*
 * Holds one session's crypto state: the chosen SKS provider, a private key with its X.509
 * certificate, and up to two cached keystore passwords, one per key usage. Its public methods
 * start and stop the SKS engine, pick a provider, load the key, generate PKCS#10 requests, install
 * returned certificates, export them, and build and check CMS data and certificate chains. A
 * provider must be set through setProvider or clean before the key, request and certificate
 * methods run, because they read it. Providers 2 and 11, and 4 with key carrier 0, use a PKCS12
 * file under the configured KEY_STORE directory and ask for passwords through SksjView dialogs.
 * The other providers use PKCS11 parameters. clear, clean and changeKeyDir drop the key, the
 * certificate and the cached passwords together.
 */
package cft.isd.sksj.core;

import cft.isd.security.sks.cert.SKSCertPathParameters;
import cft.isd.security.sks.cert.SKSCertPathValidatorResult;
import cft.isd.security.sks.consts.PARAM_NAMES;
import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sks.CertificateImporter;
import cft.isd.sks.FileSystemPKCS10RequestGenerator;
import cft.isd.sks.PKCS10RequestGenerator;
import cft.isd.sks.PKCS11CertImporter;
import cft.isd.sks.PKCS12CertImporter;
import cft.isd.sks.SmartCardPKCS10RequestGenerator;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.security.CertInfo;
import cft.isd.tools.StringUtils;
import cft.isd.tools.SystemUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.security.ProviderFactory;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;
import com.taltavia.isd.sks.security.provider.service.params.PKCS11Parameter;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sks.wrapper.EngineWrapper;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.core.PropertyObject;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The instance fields are shared by all methods. The key and certificate are written only by
 * setProvider, on its system-store branch, and by importKey. The request and import methods read
 * the password slots that loadStore and genRequestCert fill.
 */
@Slf4j
public class SKSJCtx {

    /**
     * Chosen once when the class loads. setProvider falls back to it after a failure, and
     * setDefaultProvider and clean install it.
     */
    private final static SKS_PROVIDER DEF_CSP = SystemUtils.isWinOS() ? SKS_PROVIDER.MS_RSA : SKS_PROVIDER.SUN;
    /**
     * Stays null until setProvider, setDefaultProvider or clean runs. changeKeyPwd, importKey and
     * validateCertsChain throw InitProviderException while it is null. genRequestCert,
     * genReRequestCert and putCert call it directly, so they need it set beforehand.
     */
    private SKSProvider provider = null;
    /**
     * Read through getKey, which throws NoKeyException instead of returning null.
     */
    private PrivateKey key = null;
    private X509Certificate cert = null;
    /**
     * Holds the system-store flag, the expected certificate hash and the keep-in-system-store
     * flag. setProvider, changeKeyPwd and importKey consult it.
     */
    private PropertyObject propertyObject = new PropertyObject();

    /**
     * Two slots, selected by idxKeyStorePswd. Slot 1 is for toSign == true and slot 0 for toSign
     * == false. Each slot holds a private copy of a password, or null when none is cached.
     */
    private char[][] keyStorePswd = new char[2][];

    private static int idxKeyStorePswd(boolean toSign) {
        return toSign ? 1 : 0;
    }

    /**
     * Stores a clone, so the caller may wipe its own array afterwards. Passing null empties the
     * slot.
     */
    private void setKeyStorePassword(boolean toSign, char[] pswd) {
        keyStorePswd[idxKeyStorePswd(toSign)] = pswd == null ? null : pswd.clone();
    }

    /**
     * Returns a fresh clone on every call, so the caller owns the result. Returns null when the
     * slot is empty.
     */
    private char[] getKeyStorePassword(boolean toSign) {
        return keyStorePswd[idxKeyStorePswd(toSign)] == null ? null : keyStorePswd[idxKeyStorePswd(toSign)].clone();
    }

    /**
     * Overwrites the array in place with zero chars; a null array is ignored.
     */
    private static void wipePassword(char[] p) {
        if (p != null) {
            Arrays.fill(p, (char) 0);
        }
    }

    private void clearPassword(boolean toSign) {
        char[] p = keyStorePswd[idxKeyStorePswd(toSign)];
        wipePassword(p);
        keyStorePswd[idxKeyStorePswd(toSign)] = null;
    }

    /**
     * Zero-fills both slots before dropping them, so the old arrays no longer hold the text.
     */
    private void clearPasswords() {
        for (int i = 0; i < 2; i++) {
            wipePassword(keyStorePswd[i]);
            keyStorePswd[i] = null;
        }
    }

    /**
     * Value 0 is the default. Together with provider id 4 it selects the PKCS12 file path in
     * importKey, genRequestCert, genReRequestCert and putCert; any other value sends id 4 to the
     * PKCS11 path.
     */
    private int keyCarrier = 0;

    public int getKeyCarrier() {
        return keyCarrier;
    }

    public void setKeyCarrier(int carrier) {
        keyCarrier = carrier;
    }

    /**
     * Delegates to the engine's global setting, so it applies beyond this instance.
     */
    public void setLanguage(String lang) {
        SKS.setLanguage(lang);
    }

    /**
     * Drops the provider along with the key, the certificate and both cached passwords. clean
     * calls it before resetting the engine.
     */
    void clear() {
        this.provider = null;
        clearKeyCert();
    }

    /**
     * Also called by changeKeyDir, so a key and passwords from the old directory are not used with
     * the new one.
     */
    private void clearKeyCert() {
        log.trace("clear key cert");
        this.key = null;
        this.cert = null;
        clearPasswords();
    }

    public PrivateKey getKey() throws SKSJException.NoKeyException {
        if (this.key == null) {
            throw new SKSJException.NoKeyException();
        }
        return this.key;
    }

    public X509Certificate getCertificate() throws SKSJException.NoCertificateException {
        if (this.cert == null) {
            throw new SKSJException.NoCertificateException();
        }
        return this.cert;
    }

    /**
     * Returns the DER encoding in Base64. An encoding failure is only logged and yields null, so
     * null here means the encoding failed, not that no certificate is loaded.
     */
    public String getCert() throws SKSJException {
        if (this.cert == null) {
            throw new SKSJException.NoCertificateException();
        }
        try {
            return Base64.getEncoder().encodeToString(getCertificate().getEncoded());
        } catch (CertificateEncodingException ex) {
            log.error(ex.getMessage());
            return null;
        }
    }

    public boolean isKeyLoaded() {
        return false;
    }

    /**
     * Read by setProvider, changeKeyPwd and importKey only when the provider id is 11 on Windows.
     * Set it before setProvider, which does the store scan.
     */
    public void useSystemStore(boolean systemStore) {
        propertyObject.setSystemStore(systemStore);
    }

    /**
     * When propertyObject reports the hash as valid, setProvider takes the first Windows-MY entry
     * whose fingerprint, with spaces removed, equals this hash ignoring case. It does not show the
     * chooser.
     */
    public void useSystemStoreByCertHash(String hash) {
        propertyObject.setCertHash(hash);
    }

    /**
     * Records the flag locally and also forwards it to the engine, so both keep the same value.
     */
    public void keepKeyInSystemStore(boolean keyInSystemStore) {
        propertyObject.setKeyInSystemStore(keyInSystemStore);
        SKS.setKeepKeyInWinStore(keyInSystemStore);
    }

    /**
     * Mounts the library directory first and then initialises the engine with the base and library
     * directories. Each failure type maps to its own SKSJException.
     */
    public void initSKS() throws SKSJException {
        log.debug("init SKS");
        SKSJMount.getSKSJAppletDir();
        final String baseDir = SKSJMount.getBaseDir();
        String libDir = SKSJMount.getLibDir(null);
        try {
            SKS.mount(libDir);
        } catch (AccessDeniedException ex) {
            throw new SKSJException.AccessDeniedException(ex);
        } catch (FileSystemException | SecurityException ex) {
            throw new SKSJException.FailureSetupException(ex);
        } catch (IOException ex) {
            if (log.isInfoEnabled()) {
                log.warn(ex.getMessage());
            }
        } catch (ProviderException ex) {
            throw new SKSJException.SKSInitException(ex);
        }
        try {
            SKS.init(baseDir, libDir);
        } catch (EngineException.UnsatisfiedLinkError ex) {
            throw new SKSJException.IncompatibleDllVersionException(ex);
        } catch (ProviderException ex) {
            throw new SKSJException.SKSInitException(ex);
        }
    }

    /**
     * A ProviderException during shutdown is logged and swallowed, so the caller never sees a
     * failure here.
     */
    public void terminateSKS() {
        try {
            SKS.terminate();
        } catch (ProviderException ex) {
            if (log.isInfoEnabled()) {
                log.warn("detect sks provider exception", ex);
            }
        }
    }

    /**
     * num indexes the installed-provider list, and type selects the attribute: 0 gives the id as a
     * decimal string, 1 gives the info text. For example, num 0 and type 0, with a first provider
     * whose id is 4, return "4". A num outside 0..size-1 throws IncorrectProviderIDException.
     */
    public String getProviderAttr(int num, int type) throws SKSJException {
        try {
            List<SKS_PROVIDER> lst = ProviderFactory.getInstallProvidersList();
            if ((num < 0) || (num >= lst.size()))
                throw new SKSJException.IncorrectProviderIDException(num);
            String res;
            if (type == 0) {
                res = "" + lst.get(num).getId();
            } else if (type == 1) {
                res = lst.get(num).getInfo();
            } else {
                throw new SKSJException.ProviderAttributeTypeException();
            }
            return res;
        } catch (SKSJException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SKSJException.SKSUnexpectedException(ex);
        }
    }

    /**
     * Reads the engine's current provider, not this.provider, so the result can differ from what
     * setProvider stored. Attribute codes 0 and 1 mean the same as in getProviderAttr.
     */
    public String getCurrentProviderAttr(int attr_type) throws SKSJException {
        SKSProvider currentProvider = SKS.getCurrentProvider();
        if (currentProvider == null) {
            throw new SKSJException.InitProviderException(null);
        }
        if (attr_type == 0) {
            return "" + currentProvider.getSKSInfo().getId();
        } else if (attr_type == 1) {
            return currentProvider.getSKSInfo().getInfo();
        } else {
            throw new SKSJException.ProviderAttributeTypeException();
        }
    }

    /**
     * Returns true once the provider is set, except on the Windows system-store branch, which must
     * also pick a key. A user cancel propagates unchanged. Any other failure switches to DEF_CSP
     * and returns false.
     */
    public boolean setProvider(SKS_PROVIDER prov) {
        try {
            this.provider = ProviderFactory.getInstance(prov);
            log.info("provider id={} [{}]", this.provider.getSKSInfo().getId(), this.provider.getSKSInfo().getInfo());
            // Only provider id 11, with the system-store flag set and on Windows, reads the key
            // from the OS store. Every other case returns true right after the provider is
            // created.
            if (prov.getId() == 11 && propertyObject.isSystemStore() && SystemUtils.isWinOS()) {
                String certHash = propertyObject.getCertHash();
                log.info("system storage is used, hash [" + certHash + "]");
                KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                // A Windows-MY store must be loaded before use; it takes no stream and no
                // password.
                ks.load(null, null);
                ArrayList<CertificateInfo> certificateInfos = new ArrayList<>();
                ArrayList<X509Certificate> certs = new ArrayList<>();
                ArrayList<PrivateKey> keys = new ArrayList<>();
                for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    // A null result means the alias has only a certificate, so the alias is
                    // skipped.
                    PrivateKey prvKey = (PrivateKey) ks.getKey(alias, null);
                    if (prvKey != null) {
                        log.debug("alias " + alias + " contains key");
                        X509Certificate crt = (X509Certificate) ks.getCertificate(alias);
                        log.debug(crt.getPublicKey().getAlgorithm() + " " + crt.getSerialNumber() + "." + crt.getSubjectDN() + "." + crt.getIssuerDN());
                        // A certificate whose chain check throws for any reason is logged and
                        // skipped, so it can be neither matched nor offered.
                        try {
                            StringBuilder dn = new StringBuilder();
                            EngineWrapper.validateCertificateChain(crt.getEncoded(), dn);
                        } catch (Exception ex) {
                            log.warn(ex.getMessage());
                            continue;
                        }
                        CertInfo info = CertInfo.build(crt);
                        if (propertyObject.isValidCertHash()) {
                            // Fingerprints are compared without spaces and ignoring case, so a
                            // fingerprint "AB 12 CD" matches the hash "ab12cd".
                            String actual = info.getFingerPrint().replaceAll(" ", "");
                            boolean match = actual.equalsIgnoreCase(propertyObject.getCertHash());
                            log.debug("expected [" + propertyObject.getCertHash() + "], actual [" + actual + "], match " + match);
                            if (match) {
                                this.key = prvKey;
                                this.cert = crt;
                                return true;
                            }
                        } else {
                            log.info("+ " + crt.getSubjectDN());
                            certificateInfos.add(info);
                            keys.add(prvKey);
                            certs.add(crt);
                        }
                    }
                }
                int n = certificateInfos.size();
                log.debug(n + " number of entries");
                // No usable entry returns false. this.provider keeps the new provider, and the key
                // and certificate are left as they were.
                if (n == 0)
                    return false;
                // With exactly one candidate, index 0 is taken without a dialog. With two or more,
                // the chooser decides, and its -1 result means cancel.
                int selectedIndex = 0;
                if (n > 1) {
                    SksView view = UIManager.getView();
                    CertificateInfo[] cInfo = certificateInfos.toArray(new CertificateInfo[0]);
                    selectedIndex = view.showCertificateChooserDialog(cInfo);
                    log.debug(selectedIndex + " selected index");
                    if (selectedIndex == -1) {
                        throw new OperationCanceledException();
                    }
                }
                this.key = keys.get(selectedIndex);
                this.cert = certs.get(selectedIndex);
                log.info("Selected certificate [" + this.cert.getSubjectDN() + "]");
            }
            return true;
        } catch (OperationCanceledException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("setup provider failed: " + ex.getMessage());
            this.provider = ProviderFactory.getInstance(DEF_CSP);
            return false;
        }
    }

    void setDefaultProvider() {
        this.provider = ProviderFactory.getInstance(DEF_CSP);
    }

    /**
     * Clears all state first, then resets the engine and installs DEF_CSP. If SKS.clean throws,
     * the provider stays null.
     */
    public void clean() throws SKSJException {
        clear();
        try {
            SKS.clean();
            setDefaultProvider();
        } catch (ProviderException ex) {
            throw new SKSJException.UnexpectedErrorException(ex);
        }
    }

    /**
     * Re-encrypts the key file under a new password. It runs only for providers 11 and 2 outside
     * the system store, and only when no renew file exists. The old password opens the file, and
     * the store is then written back to the same file with the new one.
     */
    public boolean changeKeyPwd(int key_type, String pfxPath) throws SKSJException {
        if (this.provider == null) {
            throw new SKSJException.InitProviderException(null);
        }
        int cur_prov_id = provider.getSKSInfo().getId();
        if ((cur_prov_id == 11) && propertyObject.isSystemStore() && SystemUtils.isWinOS()) {
            log.warn("system storage is used");
            return false;
        }
        if (cur_prov_id != 11 && cur_prov_id != 2) {
            log.warn("incompatible provider id, " + cur_prov_id);
            return false;
        }

        // With true as the third argument, getKeystoreFile gives the renew file. A regular file
        // there blocks the change with a warning. A missing path or a directory does not.
        File keystoreRenew = provider.getKeystoreFile(key_type > 0, pfxPath, true);
        log.info("check renew pfx, {}", keystoreRenew);
        if (Files.exists(keystoreRenew.toPath()) && !Files.isDirectory(keystoreRenew.toPath())) {
            SksjView.showWarning(SksLanguage.getBundle().getString("CHANGE_PWD_ERR"));
            return false;
        }

        KeyStore store;
        try {
            store = KeyStore.getInstance("PKCS12", this.provider);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            throw new SKSJException.UnexpectedErrorException(ex);
        }
        File keystore = provider.getKeystoreFile(key_type > 0, pfxPath, false);
        log.info("load from pfx, {}", keystore);
        char[] new_pwd;
        // loadInitStore returns null for load failures other than a wrong password. A cancelled
        // dialog throws instead of returning.
        if ((new_pwd = loadInitStore(store, keystore, null)) == null) {
            return false;
        }

        log.info("store to pfx");
        KeyStore.LoadStoreParameter storeParam = new FSStoreParameter(key_type, keystore, new_pwd, true);
        try {
            store.store(storeParam);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SKSJException.UnexpectedErrorException(ex);
        }
    }

    /**
     * The dialog result is read as pwds[0] for the old password and pwds[1] for the new one. A
     * null old password means cancel and throws the unchecked OperationCanceledException.
     */
    private char[][] showInitPWDDialog(String error) {
        log.info("show change password");
        // показать диалог смены пароля, получить пароль или null при отказе
        char[][] pwds = SksjView.showChangePassword(error);
        if (pwds[0] == null) {
            throw new OperationCanceledException();
        }
        return pwds;
    }

    /**
     * A wrong password or an unrecoverable key reopens the dialog with the matching error text and
     * recurses. This repeats until the load succeeds, the user cancels, or another error gives
     * null. On success it returns the new password from the dialog.
     */
    private char[] loadInitStore(KeyStore store, File storefile, String reason) {
        try {
            // показать диалог и получить старый пароль и новый пароль
            char[][] pwds = showInitPWDDialog(reason);
            // Loads in CRYPT_EXPORTABLE mode, while loadStore uses CRYPT_NOT_EXPORTABLE.
            store.load(new FSLoadParameter(storefile, pwds[0], IMPORT_KEY_MODE.CRYPT_EXPORTABLE));
            return pwds[1];
        } catch (IOException ex) {
            if (ex.getCause() instanceof UnrecoverableKeyException) {
                log.warn(ex.getCause().getMessage());
                return loadInitStore(store, storefile, SksLanguage.getBundle().getString("ERROR_INVALID_PASSWORD"));
            } else if (ex.getCause() instanceof EngineException.UnrecoveryKeyException) {
                log.warn(ex.getCause().getMessage());
                return loadInitStore(store, storefile, SksLanguage.getBundle().getString("ERROR_UNRECOVERY_KEY"));
            } else {
                log.error("importKey IOException " + ex);
            }
        } catch (NoSuchAlgorithmException ex) {
            log.error("importKey NoSuchAlgorithmException");
        } catch (java.security.cert.CertificateException ex) {
            log.error("importKey CertificateException");
        } catch (IllegalStateException ex) {
            log.error("importKey IllegalStateException");
        }
        return null;
    }

    /**
     * Provider 11 on the Windows system store returns only whether setProvider already picked a
     * key. Other providers load a keystore and read this.key and this.cert from it. Returns false,
     * with both cleared, when loading fails for a reason other than a wrong password.
     */
    public boolean importKey(int key_type, String pfxPath) throws SKSJException {
        if (this.provider == null) {
            throw new SKSJException.InitProviderException(null);
        }
        int cur_prov_id = provider.getSKSInfo().getId();
        log.info("form the context of the key call, " + cur_prov_id + " csp");
        if ((cur_prov_id == 11) && propertyObject.isSystemStore() && SystemUtils.isWinOS()) {
            log.info("system storage is used");
            return this.key != null;
        }
        // A password cached by an earlier load or by genRequestCert is reused, so only the first
        // call for a key usage shows the dialog.
        char[] pwd = getKeyStorePassword(key_type > 0);
        String keystoreType = "PKCS11";
        // File providers get PKCS12. For example, id 4 with key carrier 1 stays on PKCS11 and
        // passes the cached password, possibly null, without a prompt.
        if (cur_prov_id == 2 || cur_prov_id == 11 || (cur_prov_id == 4 && getKeyCarrier() == 0)) {
            // запросить пароль, если он ещё не сохранён
            if (pwd == null)
                pwd = showPWDDialog("");
            keystoreType = "PKCS12";
        }
        log.info("importKey Получаем экземпляр KeyStore");
        KeyStore store;
        try {
            store = KeyStore.getInstance(keystoreType, this.provider);
        } catch (KeyStoreException ex) {
            throw new SKSJException.UnexpectedErrorException(ex);
        }
        File keystore = provider.getKeystoreFile(key_type > 0, pfxPath, false);
        log.info("importKey Загружаем параметры защиты, pfx=[{}]", keystore);
        // loadStore handles retries for a wrong password itself, so false here means some other
        // load failure.
        if (!loadStore(store, key_type > 0, keystore, pwd)) {
            this.key = null;
            this.cert = null;
            return false;
        }
        log.info("importKey Получаем ключ");
        try {
            this.key = (PrivateKey) store.getKey(null, null);
        } catch (KeyStoreException ex) {
            log.error("importKey KeyStoreException");
            throw new SKSJException.UnexpectedErrorException(ex);
        } catch (NoSuchAlgorithmException ex) {
            log.error("importKey NoSuchAlgorithmException");
            throw new SKSJException.UnexpectedErrorException(ex);
        } catch (UnrecoverableKeyException ex) {
            log.error("importKey UnrecoverableKeyException");
            throw new SKSJException.UnexpectedErrorException(ex);
        }
        log.info("importKey Получаем сертификат");
        try {
            this.cert = (X509Certificate) store.getCertificate(null);
        } catch (KeyStoreException ex) {
            log.error("importKey KeyStoreException");
            throw new SKSJException.UnexpectedErrorException(ex);
        }
        return true;
    }

    /**
     * Anything thrown by the dialog is printed and treated like a cancel. Both cases end in the
     * checked SKSJException.OperationCancelledException, unlike the unchecked exception in
     * showInitPWDDialog.
     */
    private char[] showPWDDialog(String error) throws SKSJException.OperationCancelledException {
        char[] pwd = null;
        log.info("Запрашиваем пароль");
        try {
            // показать диалог и получить пароль или null при отказе
            pwd = SksjView.showAcceptPassword(error);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (pwd == null) {
            throw new SKSJException.OperationCancelledException();
        }
        return pwd;
    }

    /**
     * On success the password is cached in the slot for toSign. On a wrong password or an
     * unrecoverable key, the slot is emptied, a new password is asked for, and the load is retried
     * recursively. Other failures return false and leave the slot unchanged.
     */
    private boolean loadStore(KeyStore store, boolean toSign, File storefile, char[] pswd) throws SKSJException {
        try {
            store.load(new FSLoadParameter(storefile, pswd, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE));
            // Cached only after a successful load, so a rejected password never reaches the slot.
            setKeyStorePassword(toSign, pswd);
            return true;
        } catch (IOException ex) {
            if (ex.getCause() instanceof UnrecoverableKeyException) {
                log.warn(ex.getCause().getMessage());
                // повторно запросить пароль
                pswd = showPWDDialog(SksLanguage.getBundle().getString("ERROR_INVALID_PASSWORD"));
                setKeyStorePassword(toSign, null);
                return loadStore(store, toSign, storefile, pswd);
            } else if (ex.getCause() instanceof EngineException.UnrecoveryKeyException) {
                log.warn(ex.getCause().getMessage());
                // повторно запросить пароль
                pswd = showPWDDialog(SksLanguage.getBundle().getString("ERROR_UNRECOVERY_KEY"));
                setKeyStorePassword(toSign, null);
                return loadStore(store, toSign, storefile, pswd);
            } else {
                log.error("importKey IOException " + ex);
            }
        } catch (NoSuchAlgorithmException ex) {
            log.error("importKey NoSuchAlgorithmException");
        } catch (java.security.cert.CertificateException ex) {
            log.error("importKey CertificateException");
        } catch (IllegalStateException ex) {
            log.error("importKey IllegalStateException");
        }
        return false;
    }

    /**
     * Generates a new key and returns a Base64 PKCS#10 request. File providers ask for an initial
     * password and target the keystore file under KEY_STORE. Other providers go through the
     * smart-card generator with PKCS11 parameters. For example, id 11 gives RSA in a file, and id
     * 8 gives GOST3410 on the card path.
     */
    public String genRequestCert(int flags, String subject, String keyDir, boolean isPaired,
                                 String ekuOIDs) throws SKSJException {
        SKSKeyParameterSpec paramSpec = new SKSKeyParameterSpec(flags);
        CertificateRequestInfo reqInfo = new CertificateRequestInfo(subject);
        reqInfo.setPaired(isPaired);
        reqInfo.setEkuOIDs(ekuOIDs);
        KeyStore.LoadStoreParameter storeParam;
        PKCS10RequestGenerator reqGen;
        int id = provider.getSKSInfo().getId();
        String alg;
        if (id == 2 || id == 11 || (id == 4 && getKeyCarrier() == 0x0)) {
            char[] pwd = SksjView.showAcceptInitialPassword();
            if (pwd == null)
                throw new SKSJException.OperationCancelledException();
            // Caches the password in the slot for key usage 1 or not-1 before generating. putCert
            // and importKey for that usage can then reuse it without prompting, even though the
            // password was never checked against a loaded store.
            setKeyStorePassword(paramSpec.getKeyUsage() == 1, pwd);
            alg = id == 4 ? "GOST3410" : "RSA";
            storeParam = new FSLoadParameter(
                    provider.getKeystoreFile(paramSpec.getKeyUsage() == 1, SKSJ_CONFIG.KEY_STORE.get(), false),
                    pwd, IMPORT_KEY_MODE.CRYPT_EXPORTABLE
            );
            reqGen = new FileSystemPKCS10RequestGenerator(provider);
        } else {
            // On the smart-card path only id 0 uses RSA; every other id uses GOST3410.
            alg = id == 0 ? "RSA" : "GOST3410";
            storeParam = new PKCS11Parameter(paramSpec.getKeyUsage());
            reqGen = new SmartCardPKCS10RequestGenerator(provider);
        }
        //  запрос на сертификат в формате PKCS#10
        String req;
        try {
            req = reqGen.generate(alg, paramSpec, reqInfo, storeParam).getFTCGPKBase64();
        } catch (Exception e) {
            throw new SKSJException.UnexpectedErrorException(e);
        }
        log.debug("Generated PKCS#10 request has value: \n" + req);
        return req;
    }

    /**
     * Builds the request from the loaded certificate instead of a subject string. It needs a prior
     * importKey or setProvider for this.cert. The file path shows no dialog, reuses the cached
     * password, and writes to the renew file.
     */
    public String genReRequestCert(int flags, boolean isPaired, String ekuOIDs) throws SKSJException {
        SKSKeyParameterSpec paramSpec = new SKSKeyParameterSpec(flags);
        CertificateRequestInfo reqInfo = new CertificateRequestInfo(this.cert);
        reqInfo.setPaired(isPaired);
        reqInfo.setEkuOIDs(ekuOIDs);

        KeyStore.LoadStoreParameter storeParam;
        PKCS10RequestGenerator reqGen;
        String type, alg;
        int id = provider.getSKSInfo().getId();

        // Uses the same provider split as genRequestCert, with the keystore type recorded for the
        // reload check below.
        if (id == 2 || id == 11 || (id == 4 && getKeyCarrier() == 0x0)) {
            alg = id == 4 ? "GOST3410" : "RSA";
            type = "PKCS12";
            storeParam = new FSLoadParameter(
                    provider.getKeystoreFile(paramSpec.getKeyUsage() == 1, SKSJ_CONFIG.KEY_STORE.get(), true),
                    getKeyStorePassword(paramSpec.getKeyUsage() == 1), IMPORT_KEY_MODE.CRYPT_EXPORTABLE
            );
            reqGen = new FileSystemPKCS10RequestGenerator(provider);
        } else {
            type = "PKCS11";
            alg = id == 0 ? "RSA" : "GOST3410";
            storeParam = new PKCS11Parameter(paramSpec.getKeyUsage());
            reqGen = new SmartCardPKCS10RequestGenerator(provider);
        }
        //  запрос на сертификат в формате PKCS#10
        String req;
        try {
            req = reqGen.generate(alg, paramSpec, reqInfo, storeParam).getFTCGPKBase64();
        } catch (Exception e) {
            throw new SKSJException.UnexpectedErrorException(e);
        }
        log.debug("Generated PKCS#10 request has value: \n" + req);

        try {
            // проверка загрузки обновлённого хранилища
            KeyStore store = KeyStore.getInstance(type, provider);
            store.load(new FSLoadParameter(
                    provider.getKeystoreFile(paramSpec.getKeyUsage() == 1, SKSJ_CONFIG.KEY_STORE.get(), true),
                    getKeyStorePassword(paramSpec.getKeyUsage() == 1)));
        } catch (Exception t) {
            throw new SKSJException.UnexpectedErrorException(t);
        }

        return req;
    }

    /**
     * Installs the certificate into the main keystore file; the false flag selects it in
     * getKeystoreFile.
     */
    public boolean putCert(boolean toSign, String crt) throws SKSJException {
        return putCert(toSign, crt, false);
    }

    /**
     * Installs the certificate into the renew file that genReRequestCert wrote.
     */
    public boolean putReRegisteredCert(boolean toSign, String crt) throws SKSJException {
        return putCert(toSign, crt, true);
    }

    /**
     * Decodes and parses the certificate first, so bad Base64 or DER fails with
     * CertificateException before any store is touched. The provider must already be set.
     */
    private boolean putCert(boolean toSign, String crt, boolean update) throws SKSJException {
        X509Certificate certx509;
        try {
            certx509 = CertificateParser.parseCertificate(Base64.getDecoder().decode(crt));
        } catch (Exception ex) {
            throw new SKSJException.CertificateException(ex);
        }

        CertificateImporter importer;
        KeyStore.LoadStoreParameter storeParam;
        try {
            int id = provider.getSKSInfo().getId();
            if (id == 2 || id == 11 || (id == 4 && getKeyCarrier() == 0x0)) {
                String pfxPath = SKSJ_CONFIG.KEY_STORE.get();
                // Run first so the password slot for toSign is filled, prompting if needed, before
                // the load parameter below reads it. It also reloads this.key and this.cert from
                // the main file.
                importKey((toSign ? 1 : 0), pfxPath);
                storeParam = new FSLoadParameter(
                        provider.getKeystoreFile(toSign, pfxPath, update),
                        getKeyStorePassword(toSign), IMPORT_KEY_MODE.CRYPT_EXPORTABLE
                );
                importer = new PKCS12CertImporter("PKCS12", provider);
            } else {
                // On the card path the key usage is 1 for signing and 0 otherwise.
                storeParam = new PKCS11Parameter(toSign ? 1 : 0);
                importer = new PKCS11CertImporter("PKCS11", provider);
            }
            importer.importCertificate(certx509, storeParam);
        } catch (SKSJException ex) {
            throw ex;
        } catch (Exception ex) {
            // An SKSJException of importKey (a cancelled password dialog) is passed on as is;
            // otherwise only the exception's cause is examined. A missing key and a chain-build
            // failure map to their own exceptions, and everything else becomes
            // UnexpectedErrorException.
            if (ex.getCause() instanceof EngineException.NoKeyException) {
                throw new SKSJException.KeyNoExistException(ex);
            } else if (ex.getCause() instanceof EngineException.CertChainBuildException) {
                throw new SKSJException.CertChainValidatorException(ex);
            } else {
                ex.printStackTrace();
                throw new SKSJException.UnexpectedErrorException(ex);
            }
        }
        return true;
    }

    /**
     * Writes Base64 text, not DER, to "sign.cer" inside pfxDir, with or without its trailing
     * separator: "C:\keys" and "C:\keys\" both give "C:\keys\sign.cer".
     */
    public boolean exportCert(String pfxDir) throws SKSJException {
        try {
            // With no certificate loaded, the NullPointerException from cert.getEncoded is also
            // caught by the Throwable clause and surfaces as CertificateException.
            FileUtils.writeByteArrayToFile(new File(pfxDir, "sign.cer"), Base64.getEncoder().encode(cert.getEncoded()));
            return true;
        } catch (Throwable ex) {
            throw new SKSJException.CertificateException(ex);
        }
    }

    /**
     * Decodes with com.taltavia.tools.Base64, not java.util.Base64.
     */
    public ICertInfo getCertInfo(String cert) throws SKSJException {
        try {
            return CertInfo.build(CertificateParser.parseCertificate(com.taltavia.tools.Base64.decode(cert)));
        } catch (Exception e) {
            throw new SKSJException.CertificateException(e);
        }
    }

    /**
     * The new path goes through two StringUtils helpers. The result is stored only when it is
     * non-null and differs from the current KEY_STORE value, and then the key, certificate and
     * cached passwords are dropped. An unchanged path keeps them.
     */
    public void changeKeyDir(String newPath) {
        String pfxPath = SKSJ_CONFIG.KEY_STORE.get();
        String dir = StringUtils.sureFinSlashPresent(StringUtils.fillBackSlash(newPath));
        if ((dir != null) && !pfxPath.equals(dir)) {
            if (log.isInfoEnabled()) {
                log.info("set pfx path to [{}]", dir);
            }
            SKSJ_CONFIG.KEY_STORE.set(dir);
            clearKeyCert();
        }
    }

    /**
     * Checks the given directory for prv_key.pfx without consulting KEY_STORE. Files.exists also
     * gives false when existence cannot be determined.
     */
    public boolean checkKeyDir(String pfxPath) {
        final String KEY_BASE = "prv_key.pfx";
        return Files.exists(Paths.get(pfxPath, KEY_BASE));
    }

    /**
     * Uses the engine's current provider, not this.provider. Only ids 8 and 4 are accepted; any
     * other id throws IncorrectOptionException before data is processed.
     */
    public String createCMS(int keyUsage, String data) throws SKSJException {
        SKSProviderSpi currentProvider = (SKSProviderSpi) SKS.getCurrentProvider();
        int providerID = currentProvider.getSKSInfo().getId();
        if ((providerID != 8) && (providerID != 4)) {
            throw new SKSJException.IncorrectOptionException("GOST crypto provider required, found " + providerID);
        }
        try {
            byte[] encoded = currentProvider.createCMS(keyUsage, data);
            // Base64 output is ASCII only, so decoding it with the platform charset gives the same
            // text on any platform.
            return new String(Base64.getEncoder().encode(encoded));
        } catch (Exception e) {
            throw new SKSJException.SignatureException(e);
        }
    }

    /**
     * Builds a PKIX path for cert with this.provider, then validates it with null parameters. The
     * result is cast to the SKS result type, and builder and validator exceptions propagate
     * unwrapped.
     */
    public SKSCertPathValidatorResult validateCertsChain(X509Certificate cert) throws
            NoSuchAlgorithmException,
            CertPathBuilderException,
            InvalidAlgorithmParameterException,
            CertPathValidatorException,
            SKSJException.InitProviderException {
        if (this.provider == null) {
            throw new SKSJException.InitProviderException(null);
        }
        // получаем объект класса CertPathBuilder
        log.debug("формируем объект класса CertPathBuilder");
        // Asks this.provider specifically, so a provider without a PKIX builder or validator fails
        // with NoSuchAlgorithmException instead of using another installed provider.
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", this.provider);

        // устанавливаем параметры сертификата
        log.debug("Устанавливаем параметры сертификата");
        SKSCertPathParameters buildParams = new SKSCertPathParameters();
        // The certificate to check travels as a named parameter under CERT2CHK rather than as a
        // standard PKIX target.
        buildParams.setParameter(PARAM_NAMES.CERT2CHK.getName(), cert);

        // устанавливаем объект для результатов работы
        log.debug("Устанавливаем объект для результатов работы");
        CertPathBuilderResult buildResult = builder.build(buildParams);

        // создаем CertPathValidator
        log.debug("Создаем CertPathValidator");
        CertPathValidator validator = CertPathValidator.getInstance("PKIX", this.provider);

        // запускаем проверку цепочки сертификатов
        log.debug("Запускаем проверку цепочки сертификатов");
        return (SKSCertPathValidatorResult) validator.validate(buildResult.getCertPath(), null);
    }

}
