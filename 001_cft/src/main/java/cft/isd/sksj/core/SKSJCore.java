/*
 * Exposes one entry object that passes configuration, provider choice, key and certificate
 * handling, smart-card operations, XML signing and CMS creation to a per-instance context, a card
 * controller and an XML signature queue, turning library failures into SKSJException subtypes.
 * Call init before any card or provider work, because it starts the engine and fetches the card
 * controller, and call destroy at the end. The signing paths share one flow: import key type 1 if
 * no key is loaded, read key and certificate from the context, check validity and then the chain,
 * and sign with the digest URI chosen by setHashAlgorithm. Attachments and the XML signature
 * standard are reached through static calls, and the last error is kept per thread.
 */
package cft.isd.sksj.core;

import cft.isd.security.sks.card.CardController;
import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.security.CardContainer;
import cft.isd.sksj.security.CardInfo;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.SKSJXmlSignature;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.StringUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.skin.SkinManager;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.security.ProviderFactory;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sks.wrapper.EngineWrapper;
import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.isd.sksj.logging.SecureLog;
import com.taltavia.tools.Base64;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKSJCore {
    private static final Logger logger = LoggerFactory.getLogger(SKSJCore.class);

    /**
     * Stays null until init runs; card methods called earlier dereference null, and the catch
     * blocks wrap the resulting NullPointerException in CardAcceptException.
     */
    private CardController cardController = null;
    private SKSJCtx ctx;
    /**
     * Holds the document queue filled by the add methods; signSingle, signAll and the start, byOne
     * and stop sequence all run on this one object, so queued state lasts between calls on the
     * same instance.
     */
    private SKSJXmlSignature sksjXmlSignature;
	/**
	 * Keys are matched case-sensitively, so "sha256" is accepted and "SHA256" is rejected; the
	 * gost and gostr spellings are aliases that resolve to the same URI.
	 */
	private Map<String, String> digestsMap = new HashMap<String, String>() {{
        put("md5", "http://www.w3.org/2000/01/xmldsig/md5");
        put("sha1", "http://www.w3.org/2000/09/xmldsig#sha1");
        put("sha256", "http://www.w3.org/2001/04/xmlenc#sha256");
        put("sha512", "http://www.w3.org/2001/04/xmlenc#sha512");
        put("gost3411", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
        put("gostr3411", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
        put("gost3411-2012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256");
        put("gostr34112012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256");
        put("gost3411-2012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512");
        put("gostr34112012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512");
    }};
	/**
	 * Null means no explicit digest was chosen; the value is passed as is to every signing call
	 * below.
	 */
	private String digestMethodUri = null;

    /**
     * Null or empty resets the choice to null. An unknown name throws IncorrectOptionException and
     * keeps the previous URI, e.g. after "sha1", a call with "sha-1" leaves the SHA-1 URI in
     * place.
     */
    public void setHashAlgorithm(String digest) throws SKSJException {
        if (digest == null || digest.length() == 0) {
            digestMethodUri = null;
            logger.debug("set default hash uri by appmod");
            return;
        }

        if (!digestsMap.containsKey(digest)) {
            logger.debug("skip, current hash uri " + digestMethodUri);
            throw new SKSJException.IncorrectOptionException(digest);
        }

        digestMethodUri = digestsMap.get(digest);
        logger.debug("new hash uri " + digestMethodUri);
    }

    /**
     * Public, and also set through markCertRequestAsPaired; read only when building initial and
     * re-registration certificate requests.
     */
    public boolean isPaired = false;

    /**
     * Only allocates the context and the signature queue; no engine work happens until init.
     */
    public SKSJCore() {
        ctx = new SKSJCtx();
        sksjXmlSignature = new SKSJXmlSignature();
    }


    /**
     * Order matters: the session and engine are set up before the card controller is fetched, and
     * the default provider is set last. A failure to apply the configured language is only logged
     * as a warning, so init goes on; exceptions from the other steps propagate.
     */
    public void init() throws SKSJException {
        SKSJMount.sessionSetup();
        SKSJMount.printLoggerInfo();

        ctx.initSKS();
        cardController = SKS.getCardController();
        try {
            UIManager.setLanguage(SKSJ_CONFIG.LANGUAGE.get());
        } catch (Throwable e) {
            logger.warn(e.getMessage());
        }
        logger.debug("LANG = [{}]", getLanguage());
        ctx.setDefaultProvider();
    }

    /**
     * Cleans up the session before terminating the engine in the context.
     */
    public void destroy() throws SKSJException {
        SKSJMount.sessionCleanup();
        if (ctx != null) ctx.terminateSKS();
    }


    /**
     * Each thread sees its own record, starting as an empty SKSJError, so an error stored on one
     * caller thread is invisible to other threads.
     */
    private static final ThreadLocal<SKSJError> lastError = ThreadLocal.withInitial(SKSJError::new);

    public static void resetLastError() {
        lastError.set(new SKSJError());
    }

    /**
     * Copies only the exception's code and message into a new record, then logs that record at
     * error level.
     */
    public static void setLastError(SKSJException ex) {
        long errCode = ex.getCode();
        String errText = ex.getMessage();

        SKSJError error = new SKSJError(errCode, errText);
        lastError.set(error);
        logger.error("Error {}", error);
    }

    public static SKSJError getLastError() {
        return lastError.get();
    }

    public void setLogLevel4SKS(String level) {
        SKSJ_CONFIG.SKS_LOG_LVL.set(level);
    }

    public void setLogLevel4FUN(String level) {
        SKSJ_CONFIG.FUN_LOG_LVL.set(level);
    }

    /**
     * UIManager is updated first; if it throws, neither the context nor the stored configuration
     * changes.
     */
    public void setLanguage(String lang) throws SKSJException {
        UIManager.setLanguage(lang);
        ctx.setLanguage(lang);
        SKSJ_CONFIG.LANGUAGE.set(lang);
    }

    public String getLanguage() {
        return UIManager.getLanguage();
    }

    public int showMessageBox(String lpText, String lpCaption, int uType) {
        return SksjView.showMessageBox(lpText, lpCaption, uType);
    }

    public String getVersion() {
        return SKSJMount.version;
    }

    public String getProductVersion() throws SKSJException {
        return SKSJMount.getProductVersion();
    }

    /*** PROVIDERS SERVICE METHODS ***/

    public boolean setProvider(int prv_id) throws SKSJException {
        // Accepts ids 0 through 11 inclusive; for example 12 or -1 fails here before any provider
        // lookup.
        if (prv_id < 0 || prv_id > 11)
            throw new SKSJException.IncorrectProviderIDException(prv_id);
        // The current key carrier takes part in the lookup along with the id, so a prior
        // setKeyCarrier call affects which provider is resolved.
        SKS_PROVIDER prov = SKS_PROVIDER.getInstance(prv_id, getKeyCarrier());

        // The three CPRO2 variants, compared by name, skip the installed-provider check; any other
        // provider must be in the installed list or UnsupportedProviderIDException is thrown.
        if (!prov.getName().equals(SKS_PROVIDER.CPRO2_I.getName())
                && !prov.getName().equals(SKS_PROVIDER.CPRO2_II.getName())
                && !prov.getName().equals(SKS_PROVIDER.CPRO2_III.getName())
                && !ProviderFactory.getInstallProvidersList().contains(prov))
            throw new SKSJException.UnsupportedProviderIDException(prv_id);

        return ctx.setProvider(prov);
    }

    public String getCurrentProviderAttr(int attr_type) throws SKSJException {
        return ctx.getCurrentProviderAttr(attr_type);
    }

    public String getProviderAttr(int num, int attr_type) throws SKSJException {
        return ctx.getProviderAttr(num, attr_type);
    }


    /***
     * KEY_CERT SERVICE METHODS
     ***/

    public void clean() throws SKSJException {
        ctx.clean();
    }

    public boolean importKey(int key_type) throws SKSJException {
        // key_type is passed through unchanged together with the configured key store directory.
        return ctx.importKey(key_type, getKeyDir());
    }

    public String getCert(int key_type) throws SKSJException {
        // -1 returns null without touching the context; any other value is ignored and the
        // context's current certificate is returned.
        if (key_type == -1) return null;
        return ctx.getCert();
    }

    /** формирует структуру данных с информацией о сертификате **/
    public ICertInfo getCertInfo(String cert) throws SKSJException {
        return ctx.getCertInfo(cert);
    }


    /**
     * Expects a Base64-encoded certificate and returns true or throws: parse errors become
     * CertificateException, an expired certificate becomes CertificateExpiredException, and any
     * other engine failure becomes CertChainValidatorException.
     */
    public boolean validateCertificateChain(String cert) throws SKSJException {
        X509Certificate crt;
        try {
            crt = CertificateParser.parseCertificate(Base64.decode(cert));
            logger.debug(crt.getSubjectDN().toString() + " by " + crt.getIssuerDN().toString());
        } catch (Exception ex) {
            throw new SKSJException.CertificateException(ex);
        }

        try {
            // The StringBuilder given to the engine is not read afterwards.
            EngineWrapper.validateCertificateChain(crt.getEncoded(), new StringBuilder());
            return true;
        } catch (EngineException.CertExpiredException ex) {
            throw new SKSJException.CertificateExpiredException();
        } catch (Exception ex) {
            throw new SKSJException.CertChainValidatorException(ex);
        }
    }

    public boolean exportCert() throws SKSJException {
        // Imports key type 1 when none is loaded, so the export runs against a loaded key or stops
        // with importKey's exception.
        if (!ctx.isKeyLoaded()) {
            logger.info("enforce import key for export cert, type 1");
            importKey(1);
        }

        String where = getKeyDir();
        logger.debug("export cert to [{}]", where);
        return ctx.exportCert(where);
    }

    public String getKeyDir() {
        return SKSJ_CONFIG.KEY_STORE.get();
    }

    public void changeKeyDir() {
        String dirName = SKSJ_CONFIG.KEY_STORE.get();
        SksView view = UIManager.getView();
        File file = view.showDirectoryChooserDialog(dirName);
        // A cancelled chooser gives null, which is passed to the context unchanged.
        ctx.changeKeyDir(file == null ? null : file.getAbsolutePath());
    }

    public Boolean checkKeyDir() {
        Path pfxPath = Paths.get(SKSJ_CONFIG.KEY_STORE.get());
        if (logger.isDebugEnabled()) {
            logger.debug("current pfx path is [{}]", pfxPath);
        }
        // Drops the root and keeps the directory names: "D:\keys\store" gives "keys\store", while
        // a bare root has zero names and gives "".
        String pfxParent = pfxPath.getNameCount() == 0 ? "" : pfxPath.subpath(0, pfxPath.getNameCount()).toString();
        if (logger.isDebugEnabled()) {
            logger.debug("relative pfx path is [{}]", pfxParent);
        }

        // When the configured location exists, no other roots are scanned and no prompt is shown.
        if (ctx.checkKeyDir(pfxPath.toString()))
            return true;

        if (logger.isInfoEnabled()) {
            logger.info("pfx file no exists");
        }

        // ищем тот же относительный путь на других корнях файловой системы
        for (File root : File.listRoots()) {
            // The configured root is skipped, compared case-insensitively; for a relative path
            // getRoot is null, String.valueOf makes it "null", and so no root is skipped.
            if (!String.valueOf(pfxPath.getRoot()).equalsIgnoreCase(root.toString())) {
                String path = Paths.get(root.toString(), pfxParent).toString();
                boolean exist = ctx.checkKeyDir(path);
                if (logger.isDebugEnabled()) {
                    logger.debug("look in [{}] - {}", path, exist);
                }
                // The first other root where the directory exists decides the result: the user is
                // asked to switch, consent updates the key directory and returns true, refusal
                // returns false without trying further roots.
                if (exist) {
                    String msg = String.format(SksLanguage.getBundle().getString("KEY_DIR_CHANGE"), path);
                    if (SksjView.confirmWarning(msg)) {
                        ctx.changeKeyDir(path);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        // Also reached when the directory exists under none of the other roots.
        return false;
    }

    public boolean changeKeyPwd(int type) throws SKSJException {
        return ctx.changeKeyPwd(type, getKeyDir());
    }


    /***
     * CARDS SERVICE METHODS
     ***/

    private boolean isSafeTouchPresent() throws SKSJException {

        // createSignature, signQuery and signQueryByOne all query this; the first two do so before
        // the certificate checks, so a card failure there shows up as CardAcceptException ahead of
        // any expiry error.
        try {
            return cardController.isSafeTouch();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void acceptCard() throws SKSJException {
        try {
            cardController.accept();
        } catch (OperationCanceledException e) {
            throw new SKSJException.OperationCancelledException();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void changePIN(int pinNumber) throws SKSJException {
        try {
            // 1 changes the PIN, 2 changes the PUC; any other number throws
            // IllegalArgumentException.
            switch (pinNumber) {
                case 1:
                    cardController.changePIN();
                    break;
                case 2:
                    cardController.changePUC();
                    break;
                default:
                    throw new SKSJException.IllegalArgumentException("Unsupported pin number [%s]", pinNumber);
            }
        } catch (SKSJException e) {
            throw e;
        } catch (EngineException.OperationCanceledException e) {
            throw new SKSJException.OperationCancelledException();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }

    }

    public void unblockPIN() throws SKSJException {
        try {
            cardController.unblockPIN();
        } catch (EngineException.OperationCanceledException e) {
            throw new SKSJException.OperationCancelledException();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }


    public String getCardType() throws SKSJException {
        try {
            return cardController.getCardType().getTypeName();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public ICardInfo getCardInfo() throws SKSJException {
        try {
            return new CardInfo(cardController.getCardInfo());
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    /**
     * Each library record is wrapped in CardInfo; an empty list from the controller yields an
     * empty result.
     */
    public List<ICardInfo> getCardsInfo() throws SKSJException {
        try {
            List<SKSCardInfo> list = cardController.getCardsInfoList();
            ArrayList<ICardInfo> cardInfos = new ArrayList<ICardInfo>();
            for (SKSCardInfo sksCardInfo: list)
                cardInfos.add(new CardInfo(sksCardInfo));
            return cardInfos;
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }


    public void setCardByHandle(int id, String serial) throws SKSJException {
        try {
            // The id is converted to a card product type inside the try, so a failure in that
            // conversion is also reported as CardAcceptException.
            SKS_CARD_PROD_TYPE sksCardProdType = SKS_CARD_PROD_TYPE.getInstance(id);
            cardController.setCardByHandle(sksCardProdType, serial);
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }

    }

    /**
     * Same wrapping as getCardsInfo, plus cancellation during enumeration mapped to
     * OperationCancelledException.
     */
    public List<ICardContainer> getCardContainers() throws SKSJException {
        try {
            List<SKSCardContainer> list = cardController.getCardContainers();
            ArrayList<ICardContainer> containers = new ArrayList<ICardContainer>();
            for (SKSCardContainer sksCardContainer: list)
                containers.add(new CardContainer(sksCardContainer));
            return containers;
        } catch (EngineException.OperationCanceledException e) {
            throw new SKSJException.OperationCancelledException();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    /**
     * Same conversion and error mapping as getCardContainers, reading the controller's other
     * container list.
     */
    public List<ICardContainer> getCryptoProContainers() throws SKSJException {
        try {
            List<SKSCardContainer> list = cardController.getCryptoProContainers();
            ArrayList<ICardContainer> containers = new ArrayList<ICardContainer>();
            for (SKSCardContainer sksCardContainer: list)
                containers.add(new CardContainer(sksCardContainer));
            return containers;
        } catch (EngineException.OperationCanceledException e) {
            throw new SKSJException.OperationCancelledException();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void setCardContainer(int id) throws SKSJException {
        try {
            cardController.setCardContainer(id);
        } catch (EngineException.OperationCanceledException e) {
            throw new SKSJException.OperationCancelledException();
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    /**
     * Unlike the numeric overload, this goes straight to SKS, bypasses the card controller and
     * wraps no exceptions.
     */
    public void setCardContainer(String name) {
        SKS.setContainer(name);
    }

    /**
     * id and flags go through unchanged; any failure, cancellation included, becomes
     * CardAcceptException.
     */
    public void deleteCardContainer(int id, int flags) throws SKSJException {
        try {
            cardController.deleteCardContainer(id, flags);
        } catch (Exception e) {
            throw new SKSJException.CardAcceptException(e);
        }
    }



    /***
     * CERTS SERVICE METHODS
     ***/

    private void setPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    /**
     * The flag stays on the instance until set again and applies to every later request from
     * genRequestCert and genReRegisterRequestCert.
     */
    public void markCertRequestAsPaired(boolean isPaired) {
        setPaired(isPaired);
    }

    public String genRequestCert(int flags, String subject, String ekuOIDs) throws SKSJException {
        return ctx.genRequestCert(flags, subject, getKeyDir(), isPaired, ekuOIDs);
    }

    public boolean putCert(int CType, String crt) throws SKSJException {
        // Any positive CType sends true; 0 or a negative value sends false.
        return ctx.putCert(CType > 0, crt);
    }


    public String genReRegisterRequestCert(int flags, String ekuOIDs) throws SKSJException {
        return ctx.genReRequestCert(flags, isPaired, ekuOIDs);
    }

    public boolean putReRegisteredCert(int CType, String crt) throws SKSJException {
        // Same CType mapping as putCert.
        return ctx.putReRegisteredCert(CType > 0, crt);
    }


    /***
     * XML Signatures
     ***/

    public boolean checkXsl(String name, String hash) {
        return SksjXslStorage.checkXsl(name, hash);
    }

    public void storeXsl(String xmls, String xsl) throws SKSJException {
        SksjXslStorage.storeXsl(xmls, xsl);
    }

    public void setStandardXMLDSig(int id) {
        // The standard is held through static calls on XmlSignatureWorker, so it is not tied to
        // this instance.
        XmlSignatureWorker.setStandardXMLDSig(id);
    }

    public int getStandardXMLDSig() {
        return XmlSignatureWorker.getStandardXMLDSig();
    }

    public String createSignature(String doc, boolean detached) throws SKSJException {
        // The document passes through SecureLog.parse before being logged, and only at trace
        // level.
        logger.trace("document = [{}]", SecureLog.parse(doc));
        // key inited
		if (!ctx.isKeyLoaded()) {
            logger.info("enforce import key for signature, type 1");
            importKey(1);
        }

        // get key parts
        int meaning = 0;
        PrivateKey key = ctx.getKey();
        X509Certificate cert = ctx.getCertificate();

        boolean isSafeTouchPresent = isSafeTouchPresent();

        // check validity
        if (!Utils.checkCertificateValidity(cert))
            throw new SKSJException.CertificateExpiredException();

        // Only a certificate that passed the validity check above reaches chain validation, whose
        // failures are wrapped as CertChainValidatorException.
        try {
            ctx.validateCertsChain(cert);
        } catch (Exception ex) {
            throw new SKSJException.CertChainValidatorException(ex);
        }

        // make command
        DataToken dataToken = DataToken.create(doc, SKSJAttachHandler.getAttaches());
        dataToken.setDetached(detached);
        // The digest URI may be null when setHashAlgorithm was never called or was reset.
        return sksjXmlSignature.signSingle(dataToken, key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    }

    public boolean verifySignature(String document, boolean showDocument) throws SKSJException {
        return XmlSignatureWorker.verifySignature(document, showDocument);
    }

    /**
     * The command is upper-cased before matching, so "sign_single" works. ADD_URI uses flag as the
     * URI index and SIGN_QUERY_BY_1 as the queue index; SIGN_SINGLE always signs attached.
     * Commands without a result return null, and null or unknown options throw
     * IncorrectOptionException.
     */
    public Object createSignatureEx(String options, String data, int flag) throws SKSJException {
        if (options == null) throw new SKSJException.IncorrectOptionException(null);

        switch (options.toUpperCase()) {
            case "ADD_TO_QUERY":
                addToSignatureQuery(data);
                break;
            case "ADD_URI":
                addURIToSignatureQuery(data, flag);
                break;
            case "CLEAR_QUERY":
                clearSignatureQuery();
                break;
            case "SIGN_QUERY":
                return signQuery();
            case "SIGN_SINGLE":
                return createSignature(data, false);
            case "SIGN_QUERY_START":
                return startSignQuery();
            case "SIGN_QUERY_BY_1":
                return signQueryByOne(flag);
            case "SIGN_QUERY_STOP":
                stopSignQuery();
                break;
            default:
                throw new SKSJException.IncorrectOptionException(options);
        }
        return null;
    }

    /**
     * Only ADD_TO_QUERY_WITH_URI is accepted here, with data2 used as the document's URI.
     */
    public Object createSignatureEx(String options, String data, String data2) throws SKSJException {
        if (options == null) throw new SKSJException.IncorrectOptionException(null);

        switch (options.toUpperCase()) {
            case "ADD_TO_QUERY_WITH_URI":
                addToSignatureQueryWithURI(data, data2);
                break;
            default:
                throw new SKSJException.IncorrectOptionException(options);
        }
        return null;
    }


    public void addToSignatureQuery(String data) throws SKSJException {
        sksjXmlSignature.addDocument(data);
    }

    public void addURIToSignatureQuery(String data, int index) throws SKSJException {
        sksjXmlSignature.addURI(data, index);
    }

    public void addToSignatureQueryWithURI(String data, String uri) throws SKSJException {
        sksjXmlSignature.addDocumentWithURI(data, uri);
    }


    public void clearSignatureQuery() throws SKSJException {
        sksjXmlSignature.clear();
    }


    /**
     * Signs the whole queue in one call with the same key import and certificate checks as
     * createSignature; the attachment list is not used on this path.
     */
    public ISignedDataList signQuery() throws SKSJException {
        // key inited
        if (!ctx.isKeyLoaded()) {
            logger.info("enforce import key for sign query, type 1");
            importKey(1);
        }

        // get key parts
        int meaning = 0;
        PrivateKey key = ctx.getKey();
        X509Certificate cert = ctx.getCertificate();

        boolean isSafeTouchPresent = isSafeTouchPresent();

        // check validity
        if (!Utils.checkCertificateValidity(cert))
            throw new SKSJException.CertificateExpiredException();

        try {
            ctx.validateCertsChain(cert);
        } catch (Exception ex) {
            throw new SKSJException.CertChainValidatorException(ex);
        }

        return sksjXmlSignature.signAll(key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    }

    /**
     * Imports the key and checks the certificate once, without the card query, so the following
     * signQueryByOne calls can skip those steps; returns the queue's start result.
     */
    public boolean startSignQuery() throws SKSJException {
        // key inited
        if (!ctx.isKeyLoaded()) {
            logger.info("enforce import key for start sign query by one, type 1");
            importKey(1);
        }

        X509Certificate cert = ctx.getCertificate();

        // check validity
        if (!Utils.checkCertificateValidity(cert)) {
            throw new SKSJException.CertificateExpiredException();
        }
        try {
            ctx.validateCertsChain(cert);
        } catch (Exception ex) {
            throw new SKSJException.CertChainValidatorException(ex);
        }
        return sksjXmlSignature.start();
    }

    /**
     * Does no key import and no certificate checks, relying on startSignQuery for both, so the
     * expected order is startSignQuery, then one call per index, then stopSignQuery. The card
     * query still runs on every call.
     */
    public ISignedDataToken signQueryByOne(int index) throws SKSJException {
        // get key parts
        int meaning = 0;
        PrivateKey key = ctx.getKey();
        X509Certificate cert = ctx.getCertificate();

        boolean isSafeTouchPresent = isSafeTouchPresent();

        return sksjXmlSignature.signByOne(index, key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    }

    public void stopSignQuery() throws SKSJException {
        sksjXmlSignature.stop();
    }


    /**
     * CMS & S/MIME
     **/

    public String createCMS(int flags, String data) throws SKSJException {
        // flags and data go to the context unchanged.
        return ctx.createCMS(flags, data);
    }


    /*** URI dialog (aka AppMod functionality) ***/

    public String getTRNMOD() {
        return SKSJAttachHandler.getTRNMOD();
    }

    public void setTRNMOD(String trnmod) {
        SKSJAttachHandler.setTRNMOD(trnmod);
    }

    public void disableAttachInfoStrongMode (boolean disableStrongMode) {
        // Writes a static field, so the setting applies to every instance at once.
        SKSJAttachHandler.DISABLE_STRONG_MODE = disableStrongMode;
    }


    public boolean addFile() throws SKSJException {
        return SKSJAttachHandler.addFile();
    }

    public boolean addURI(String remoteURI) throws SKSJException {
        return SKSJAttachHandler.addURI(remoteURI);
    }

    public boolean addLocalAndRemoteURI(String localURI, String remoteURI) throws SKSJException {
        return SKSJAttachHandler.addLocalAndRemoteURI(localURI, remoteURI);
    }

    public void removeURI() {
        SKSJAttachHandler.removeAttaches();
    }

    public String getURIElement(int index) {
        return SKSJAttachHandler.getAttachURI(index);
    }

    public int getURIListSize() {
        return SKSJAttachHandler.getNumberOfAttaches();
    }


    /*** External Signer Methods ***/

    public String getExternalKeyDir() {
        return SKSJ_CONFIG.KEY_STORE_EX.get();
    }

    public void changeExternalKeyDir() {
        String pfxPath = SKSJ_CONFIG.KEY_STORE_EX.get();
        SksView view = UIManager.getView();
        File file = view.showDirectoryChooserDialog(pfxPath);
        String dir = file == null ? null : file.getAbsolutePath();
        // The chosen path is normalized to backslashes with a trailing slash; a null result or one
        // equal to the stored value leaves the configuration unchanged.
        dir = StringUtils.sureFinSlashPresent(StringUtils.fillBackSlash(dir));
        if (dir != null && !pfxPath.equals(dir)) {
            SKSJ_CONFIG.KEY_STORE_EX.set(dir);
        }
    }

    public boolean createExternalSigner() {
        return false;
    }

    public boolean destroyExternalSigner() {
        return false;
    }

    public boolean getExternalSignerStatus() {
        return false;
    }

    public String signRequestCert(String request) {
        return null;
    }

    public String signRequestCertEx(String request) {
        return null;
    }


    /*** special method ***/

    public void setViewColor(int id, String color) {
        // 0 sets the title background, 1 the title foreground; any other id is ignored without
        // error.
        switch (id) {
            case 0:
                SkinManager.setTitleBackground(color);
                break;
            case 1:
                SkinManager.setTitleForeground(color);
                break;
        }
    }

    public int getKeyCarrier() {
        // The carrier is kept in the context and is read by setProvider during provider lookup.
        return ctx.getKeyCarrier();
    }
    public void setKeyCarrier(int keyCarrier) {
        ctx.setKeyCarrier(keyCarrier);
    }


    /*** Система ***/

    public int getCryptoProInfo() {
        return SKS.getCryptoProInfo();
    }

    public String getSystemInfo(int flags) {
        return SKS.getSystemInfo(flags);
    }

    public void useSystemStore(boolean systemStore) {
        ctx.useSystemStore(systemStore);
    }

    public void useSystemStoreByCertHash(String hash) {
        ctx.useSystemStoreByCertHash(hash);
    }

    public void keepKeyInSystemStore(boolean keyInSystemStore) {
        ctx.keepKeyInSystemStore(keyInSystemStore);
    }


}
