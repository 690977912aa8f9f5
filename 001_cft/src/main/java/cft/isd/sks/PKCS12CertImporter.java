/*
 * Adds one X.509 certificate to a file-backed keystore from the SKS provider and writes the
 * keystore back to disk. The keystore is loaded from the caller's parameter, which must be an
 * FSLoadParameter naming a file. After the entry is set, the provider decides whether the result
 * goes to a new keystore file; if so, the old file is deleted once storing has succeeded.
 */
package cft.isd.sks;

import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKCS12CertImporter extends SKSCertificateImporter {

	private static final Logger logger = LoggerFactory.getLogger(PKCS12CertImporter.class);

	public PKCS12CertImporter(String algorithm, Provider provider) {
		super(algorithm, provider);
	}

	@Override
	public boolean engineImportCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		KeyStore store = KeyStore.getInstance(algorithm, prov);

		store.load(param);
		// A parameter of any other type fails here with ClassCastException, after load() has
		// already read it.
		File storeFile = ((FSLoadParameter) param).getFile();
		if (storeFile == null) {
			throw new IllegalStateException("simple set state of keystore to inited");
		}
		store.setCertificateEntry(null, cert);

		// a new keystore is written to the provider's keystore file, the original one is removed afterwards
		boolean update = prov.isNewKeystore(storeFile);
		FSStoreParameter parameter = new FSStoreParameter(1,
				update ? prov.getKeystoreFile(storeFile) : storeFile, param.getProtectionParameter(), true);
		store.store(parameter);

		if (update) {
			try {
				// Reached only after store() returned normally; a failed delete is swallowed and
				// the method still returns true.
				Files.deleteIfExists(storeFile.toPath());

			} catch (Exception ex) {
				if (logger.isDebugEnabled()) {
					logger.warn("can't delete " + storeFile);
				}
			}

		}
		return true;
	}

}
