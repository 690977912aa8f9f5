/*
 * Provides a browser applet that forwards each public call, unchanged, to one SKSJObject, while
 * the applet lifecycle installs and later removes a custom security manager. init() wraps the
 * JVM's current security manager in an SKSJSecurityManager and makes it the system one. It then
 * creates the SKSJObject, hands the applet to SKSJApplication and only then initializes the
 * object. destroy() reinstates the wrapped manager and destroys the object. Both fields are set
 * only in init(), so any forwarding method or destroy() called before init() fails with a
 * NullPointerException.
 */
package cft.isd.sksj.applet;

import cft.isd.sksj.base.SKSJApplication;

import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISKSJObject;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.SKSJObject;

import java.applet.Applet;
import java.util.List;

public class SKSJApplet extends Applet implements ISKSJObject {

    /**
     * Keeps the wrapper installed in init() so that destroy() can ask it for the manager it
     * replaced.
     */
    private SKSJSecurityManager sm;
    /**
     * Target of every delegating method below; created in init() and torn down in destroy().
     */
    private SKSJObject sksjObject;

    /**
     * Does nothing; all setup waits for init(), which the applet container calls after
     * construction.
     */
    public SKSJApplet() {
    }

    @Override
    public void init() {
        super.init();
        // getSecurityManager() returns null when no manager is installed, and that null is handed
        // to the wrapper as it is.
        sm = new SKSJSecurityManager(System.getSecurityManager());
        // Replaces the manager for the whole JVM, not just this applet, until destroy() runs; if
        // the current manager denies the setSecurityManager permission, a SecurityException is
        // thrown here and sksjObject stays null.
        System.setSecurityManager(sm);
        System.out.println("INIT APPLET");
        sksjObject = new SKSJObject();
        // Called between constructing the object and initializing it, so the object exists but is
        // not yet initialized when the applet is handed over.
        SKSJApplication.initializeApplet(this);
        sksjObject.init();
    }

    @Override
    public void start() {
        // Only logs; the SKSJObject is neither paused nor resumed, so its state carries over from
        // stop() to a later start().
        System.out.println("START APPLET");
    }

    @Override
    public void stop() {
        System.out.println("STOP APPLET");
    }

    @Override
    public void destroy() {
        super.destroy();
        // Restores the manager before destroying the object; if init() never ran, sm is null, this
        // line throws, and sksjObject is never destroyed.
        System.setSecurityManager(sm.getPreviousObject());
        System.out.println("DESTROY APPLET");
        sksjObject.destroy();
    }

    @Override
    public long getErrCode() {
        // Error code and text are read from the SKSJObject, and resetError() clears them there;
        // the applet holds no error state of its own.
        return sksjObject.getErrCode();
    }

    @Override
    public String getErrText() {
        return sksjObject.getErrText();
    }

    @Override
    public void resetError() {
        sksjObject.resetError();
    }

    @Override
    public void setLogLevel4SKS(String level) {
        // The level strings for both setters are passed through without any check in the applet.
        sksjObject.setLogLevel4SKS(level);
    }

    @Override
    public void setLogLevel4FUN(String level) {
        sksjObject.setLogLevel4FUN(level);
    }

    @Override
    public void setLanguage(String lang) {
        sksjObject.setLanguage(lang);
    }

    @Override
    public String getLanguage() {
        return sksjObject.getLanguage();
    }

    @Override
    public int showMessageBox(String lpText, String lpCaption, int uType) {
        // Returns the object's int result unchanged.
        return sksjObject.showMessageBox(lpText, lpCaption, uType);
    }

    @Override
    public void setViewColor(int wGroup, String color) {
        sksjObject.setViewColor(wGroup, color);
    }

    @Override
    public String getVersion() {
        return sksjObject.getVersion();
    }

    @Override
    public String getProductVersion() {
        return sksjObject.getProductVersion();
    }

    @Override
    public void clean() {
        sksjObject.clean();
    }

    @Override
    public String getProviderAttr(int prov_id, int attr) {
        // prov_id and attr are forwarded as raw ints; no range check happens in the applet.
        return sksjObject.getProviderAttr(prov_id, attr);
    }

    @Override
    public String getCurrentProviderAttr(int attr) {
        return sksjObject.getCurrentProviderAttr(attr);
    }

    @Override
    public boolean setProvider(int prov_id) {
        return sksjObject.setProvider(prov_id);
    }

    @Override
    public boolean importKey(int flags) {
        return sksjObject.importKey(flags);
    }

    @Override
    public String getCert(int flags) {
        return sksjObject.getCert(flags);
    }

    @Override
    public ICertInfo getCertInfo(String base64encCert) {
        return sksjObject.getCertInfo(base64encCert);
    }

    @Override
    public boolean validateCertificate(String certin) {
        return sksjObject.validateCertificate(certin);
    }

    @Override
    public boolean exportCert() {
        return sksjObject.exportCert();
    }

    @Override
    public String getKeyDir() {
        return sksjObject.getKeyDir();
    }

    @Override
    public void changeKeyDir() {
        sksjObject.changeKeyDir();
    }

    @Override
    public Boolean checkKeyDir() {
        // Declared as a boxed Boolean, so a null from the object reaches the caller as is, and
        // unboxing it there would throw.
        return sksjObject.checkKeyDir();
    }

    @Override
    public boolean changeKeyPwd(int flags) {
        return sksjObject.changeKeyPwd(flags);
    }

    @Override
    public void acceptCard() {
        sksjObject.acceptCard();
    }

    @Override
    public void changePIN(int flags) {
        sksjObject.changePIN(flags);
    }

    @Override
    public void unblockPIN() {
        sksjObject.unblockPIN();
    }

    @Override
    public ICardInfo getCardInfo() {
        return sksjObject.getCardInfo();
    }

    @Override
    public List<ICardInfo> getCardsInfo() {
        return sksjObject.getCardsInfo();
    }

    @Override
    public void setCardByHandle(int id, String serial) {
        // Forwards both the int id and the serial string together, without checking either.
        sksjObject.setCardByHandle(id, serial);
    }

    @Override
    public List<ICardContainer> getCardContainers() {
        return sksjObject.getCardContainers();
    }

    @Override
    public List<ICardContainer> getCryptoProContainers() {
        return sksjObject.getCryptoProContainers();
    }

    @Override
    public void setCardContainer(int index) {
        // Overloads choose a container by int index or by String; each goes straight to the
        // matching object overload.
        sksjObject.setCardContainer(index);
    }

    @Override
    public void setCardContainer(String container) {
        sksjObject.setCardContainer(container);
    }
    
    @Override
    public void deleteCardContainer(int id, int flags) {
        sksjObject.deleteCardContainer(id, flags);
    }

    @Override
    public void markCertRequestAsPaired(boolean isPaired) {
        sksjObject.markCertRequestAsPaired(isPaired);
    }

    @Override
    public String genRequestCert(int flags, String dn) {
        // The two-argument form forwards to the object's two-argument method, not to the
        // three-argument form with a default ekuOIDs.
        return sksjObject.genRequestCert(flags, dn);
    }

    @Override
    public String genRequestCert(int flags, String dn, String ekuOIDs) {
        return sksjObject.genRequestCert(flags, dn, ekuOIDs);
    }

    @Override
    public boolean putCert(int flags, String base64encCert) {
        return sksjObject.putCert(flags, base64encCert);
    }

    @Override
    public String genReRegisterRequestCert(int flags) {
        // Same pairing as genRequestCert: each overload maps to the object overload of the same
        // shape.
        return sksjObject.genReRegisterRequestCert(flags);
    }

    @Override
    public String genReRegisterRequestCert(int flags, String ekuOIDs) {
        return sksjObject.genReRegisterRequestCert(flags, ekuOIDs);
    }

    @Override
    public boolean putReRegisteredCert(int flags, String base64encCert) {
        return sksjObject.putReRegisteredCert(flags, base64encCert);
    }

    @Override
    public boolean checkXsl(String uri, String hash) {
        // Both uri and hash are passed on unchanged; the result comes from the object.
        return sksjObject.checkXsl(uri, hash);
    }

    @Override
    public void storeXsl(String uri, String xsl) {
        sksjObject.storeXsl(uri, xsl);
    }

    @Override
    public void setStandardXMLDSig(int flags) {
        // Flags are stored in the object, not here; getStandardXMLDSig reads them back from there.
        sksjObject.setStandardXMLDSig(flags);
    }

    @Override
    public int getStandardXMLDSig() {
        return sksjObject.getStandardXMLDSig();
    }

    @Override
    public void setHashAlgorithm(String algorithm) {
        sksjObject.setHashAlgorithm(algorithm);
    }

    @Override
    public String createSignature(String base64encData, boolean detached) {
        // Maps one-to-one onto the object's two-argument method.
        return sksjObject.createSignature(base64encData, detached);
    }

    @Override
    public String createSignature(String base64encData) {
        // Fixes detached to false and calls the object's two-argument method, so
        // createSignature(data) behaves like createSignature(data, false).
        return sksjObject.createSignature(base64encData, false);
    }

    @Override
    public boolean verifySignature(String base64encData) {
        return sksjObject.verifySignature(base64encData);
    }

    @Override
    public boolean verifySignature(String base64encData, boolean showDocument) {
        // Unlike createSignature, both verifySignature overloads forward to object overloads of
        // the same shape.
        return sksjObject.verifySignature(base64encData, showDocument);
    }

    @Override
    public Object createSignatureEx(String type, String base64encFileName, int options) {
        return sksjObject.createSignatureEx(type, base64encFileName, options);
    }

    @Override
    public Object createSignatureEx(String type, String base64encFileName, String options) {
        // options arrives either as an int or as a String, and each type selects the object
        // overload with the same signature.
        return sksjObject.createSignatureEx(type, base64encFileName, options);
    }

    @Override
    public void addToSignatureQuery(String base64encFileName) {
        sksjObject.addToSignatureQuery(base64encFileName);
    }

    @Override
    public void addURIToSignatureQuery(String base64encURI, int index) {
        // The index is forwarded unchecked, so any bounds handling happens inside the object.
        sksjObject.addURIToSignatureQuery(base64encURI, index);
    }

    @Override
    public void addToSignatureQueryWithURI(String base64encFileName, String base64encURI) {
        sksjObject.addToSignatureQueryWithURI(base64encFileName, base64encURI);
    }

    @Override
    public void clearSignatureQuery() {
        sksjObject.clearSignatureQuery();
    }

    @Override
    public ISignedDataList signQuery() {
        // Signs the whole queue in one call, as an alternative to the start, sign-by-index and
        // stop sequence below.
        return sksjObject.signQuery();
    }

    @Override
    public boolean startSignQuery() {
        return sksjObject.startSignQuery();
    }

    @Override
    public ISignedDataToken signQueryByOne(int index) {
        // The applet keeps no cursor of its own; index handling and any required start/stop
        // pairing live in the object.
        return sksjObject.signQueryByOne(index);
    }

    @Override
    public void stopSignQuery() {
        sksjObject.stopSignQuery();
    }

    @Override
    public String createCMS(int type, String base64encData) {
        return sksjObject.createCMS(type, base64encData);
    }

    @Override
    public String getTRNMOD() {
        return sksjObject.getTRNMOD();
    }

    @Override
    public void setTRNMOD(String trnmod) {
        // The trnmod string is forwarded unchanged; getTRNMOD reads the value back from the
        // object.
        sksjObject.setTRNMOD(trnmod);
    }

    @Override
    public void disableAttachInfoStrongMode(boolean disableStrongMode) {
        sksjObject.disableAttachInfoStrongMode(disableStrongMode);
    }

    @Override
    public boolean addFile() {
        // The URI list is held in the object; these methods only forward calls and results.
        return sksjObject.addFile();
    }
    
    @Override
    public boolean addURI(String remoteURI) {
        return sksjObject.addURI(remoteURI);
    }
    
    @Override
    public boolean addLocalAndRemoteURI(String localURI, String remoteURI) {
        return sksjObject.addLocalAndRemoteURI(localURI, remoteURI);
    }

    @Override
    public void removeURI() {
        sksjObject.removeURI();
    }

    @Override
    public String getURIElement(int index) {
        // The index is forwarded unchecked; getURIListSize gives the size of the list the object
        // holds.
        return sksjObject.getURIElement(index);
    }

    @Override
    public int getURIListSize() {
        return sksjObject.getURIListSize();
    }

    public String getExternalKeyDir() {
        return sksjObject.getExternalKeyDir();
    }

    public void changeExternalKeyDir() {
        sksjObject.changeExternalKeyDir();
    }

    public boolean createExternalSigner() {
        return sksjObject.createExternalSigner();
    }

    public boolean destroyExternalSigner() {
        return sksjObject.destroyExternalSigner();
    }

    public boolean getExternalSignerStatus() {
        return sksjObject.getExternalSignerStatus();
    }

    /**
     * Returns the object's string result as is; signRequestCertEx differs only in the object
     * method it calls.
     */
    public String signRequestCert(String request) {
        return sksjObject.signRequestCert(request);
    }
    
    public String signRequestCertEx(String request) {
        return sksjObject.signRequestCertEx(request);
    }
    
    
    @Override
    public int getKeyCarrier() {
        return sksjObject.getKeyCarrier();
    }

    @Override
    public void setKeyCarrier(int keyCarrier) {
        // The int is forwarded unchanged; getKeyCarrier reads the value back from the object.
        sksjObject.setKeyCarrier(keyCarrier);
    }
    
    @Override
    public int getCryptoProInfo() {
        return sksjObject.getCryptoProInfo();
    }
    
    @Override
    public String getSystemInfo(int idx) {
        return sksjObject.getSystemInfo(idx);
    }

    @Override
    public void useSystemStore(boolean systemStore) {
        // Two ways to turn on the system store: a plain flag here, or a certificate hash in the
        // next method; both are forwarded unchecked.
        sksjObject.useSystemStore(systemStore);
    }

    @Override
    public void useSystemStoreByCertHash(String certHash) {
        sksjObject.useSystemStoreByCertHash(certHash);
    }

    public void keepKeyInSystemStore(boolean keepKeyInStore) {
        // No @Override here either; the flag is forwarded to the object like every other call in
        // this class.
        sksjObject.keepKeyInSystemStore(keepKeyInStore);
    }
}
