/*
 * Decides server trust for the HTTPS connections FileManagerClient opens. checkServerTrusted walks
 * the certificates ResourceResolver serves by index until none is left, and takes the first one
 * whose subject equals the leaf certificate's issuer and that passes checkCert. It then adds that
 * issuer to a growing list, rebuilds a platform trust manager from the whole list and lets that
 * manager make the final check of the chain. Client checks and accepted issuers are answered by
 * the rebuilt manager.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.security.sks.cert.ResourceResolver;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sksj.security.CertInfo;

import com.taltavia.tools.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKSJX509TrustManager implements X509TrustManager {

	private static final Logger logger = LoggerFactory.getLogger(SKSJX509TrustManager.class);
	/**
	 * Set only by reloadTrustManager; checkClientTrusted and getAcceptedIssuers delegate to it
	 * (getAcceptedIssuers answers none before it is set).
	 */
	private X509TrustManager trustManager;
	/**
	 * Issuer certificates accepted so far, with no duplicates by equals; every reload puts all of
	 * them into a new keystore, so the list grows for the life of this instance.
	 */
	private final List<Certificate> trustedCerts = new ArrayList<>();
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// An empty chain or auth type raises IllegalArgumentException rather than
		// CertificateException.
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("null or zero-length certificate chain");
		}
		
		if (authType == null || authType.length() == 0){
			throw new IllegalArgumentException("null or zero-length authentication type");
		}
		// Only the leaf certificate is matched against the trusted list here; the rest of the
		// chain is checked by the rebuilt manager.
		X509Certificate cert = chain[0];
		if(logger.isDebugEnabled()){
			logger.debug("CHECK for trusted cert for {}.[{}].[{}]", cert.getSerialNumber(), cert.getSubjectDN(), cert.getIssuerDN());
			String certBase64;
			String hash;
			try {
				// Debug-only dump of the certificate; if building CertInfo fails, empty strings
				// are logged and the check goes on.
				CertInfo certInfo = CertInfo.build(cert);
				certBase64 = certInfo.getCert();
				hash = certInfo.getFingerPrint().replaceAll(" ","");
			} catch (Exception ex){
				certBase64 = "";
				hash = "";
			}
			logger.debug("SHA-1:{}, base64:{}", hash, certBase64);
			logger.debug("{}", cert);
		}

		boolean isTrusted = false;
		X509Certificate issuerCertificate = null;
		
		// The search stops when getTrustedCert returns null or reading throws IOException. A
		// subject mismatch, a parse error or a failed checkCert moves on to the next index. For
		// example, if index 0 has another subject and index 1 matches and verifies, index 1
		// becomes the issuer.
		for(int i = 0; ; i++){
			byte[] crt;
			try {
				InputStream is = ResourceResolver.getTrustedCert(i);
				if (is == null) {
					break;
				}
				crt = IOUtils.toByteArray(is);
			} catch (IOException ex) {
				// a trusted certificate that can't be read ends the search
				break;
			}
			try {
				X509Certificate caCertificate = CertificateParser.parseCertificate(crt);
				Principal trCrtName = caCertificate.getSubjectDN();
				logger.debug("check for trusted cert [{}]", trCrtName);
				// Matching is by equality of the issuer and subject Principal objects.
				boolean trusted = cert.getIssuerDN().equals(trCrtName);
				if (!trusted) {
					logger.debug("certificate issuer and trusted subject mismatch");
					continue;
				}
				checkCert(chain[0], caCertificate);
				issuerCertificate = caCertificate;
				isTrusted = true;
				logger.debug("certificate trusted by [{}]", trCrtName);
				break;
			}catch(CertificateException | IOException ex){
				logger.error("ERROR: can't load certificate", ex);
			}
		}
		
        if (!isTrusted) {
            throw new CertificateException("Certificate for ssl connect is not trusted.");
        }
        logger.debug("[OK] Certificate for ssl connect is trusted.");
        // Errors inside the reload are ignored, which leaves the previously built manager in
        // place. The platform check that follows can still reject a chain whose issuer was found
        // above.
        addServerCertAndReload(issuerCertificate);
        trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager == null ? new X509Certificate[0] : trustManager.getAcceptedIssuers();
	}

	/**
	 * Unless the leaf is the trusted certificate itself, its signature is verified with the CA's
	 * public key. Its validity period is then checked against the current time, and either failure
	 * becomes a CertificateException.
	 */
	private void checkCert(X509Certificate cert, Certificate caCertificate) throws CertificateException{
		if(!cert.equals(caCertificate)){
			try {
				logger.debug("verify: <- ");
				logger.debug("verify: {}", caCertificate.getPublicKey());
                cert.verify(caCertificate.getPublicKey());
				logger.debug("verify: -> ");
			} catch (Exception e) {
				logger.debug("verify: Exception", e);
				throw  new CertificateException("Certificate not trusted: "+e.getMessage(), e);
			}
		}

		try {
			logger.debug("checkValidity: <- ");
			cert.checkValidity();
			logger.debug("checkValidity: -> ");
		} catch (Exception e) {
			throw  new CertificateException("Certificate not trusted. It has expired: "+e.getMessage());
		}
	}


	/**
	 * Fills a new keystore with all of trustedCerts, initialises a default-algorithm
	 * TrustManagerFactory with it and keeps the first X509TrustManager. If filling the keystore
	 * fails, ts becomes null and init(null) falls back to the platform's default trust store.
	 */
	private void reloadTrustManager() throws Exception {
		KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
		try{
			ts.load(null);
			for (final Certificate cert : trustedCerts) {
				// The keystore is rebuilt in full on every reload, so random UUID aliases only
				// need to be unique, not stable.
				ts.setCertificateEntry(UUID.randomUUID().toString(), cert);

				logger.trace("load cert in trust store [{}]", ((X509Certificate) cert).getSubjectDN());
			}
		} catch (Throwable ex) {
			logger.error("Failed to load cert in trust store [{}]", ex.getMessage());
			ts = null;
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);

		TrustManager[] tms = tmf.getTrustManagers();
		for (TrustManager tm : tms) {
			if (tm instanceof X509TrustManager) {
				trustManager = (X509TrustManager)tm;
				return;
			}
		}

		throw new NoSuchAlgorithmException("No X509TrustManager in TrustManagerFactory");
	}

	private void addServerCertAndReload(Certificate  cert) {
		try {
			// contains relies on Certificate.equals, so an issuer met again is not added a second
			// time, but the manager is still rebuilt.
			if (!trustedCerts.contains(cert)) {
				trustedCerts.add(cert);
			}
			reloadTrustManager();
		} catch (Exception ex) {
		}
	}
}
