package cft.isd.sks;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Installs the certificate on the smart card: the card store writes the entry at once.
 */
public class PKCS11CertImporter extends SKSCertificateImporter {

	public PKCS11CertImporter(String algorithm, Provider provider) {
		super(algorithm, provider);
	}

	@Override
	public boolean engineImportCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		KeyStore store = KeyStore.getInstance(algorithm, prov);
		// param is a PKCS11Parameter naming the key usage whose key takes the certificate
		store.load(param);
		store.setCertificateEntry(null, cert);
		return true;
	}

}
