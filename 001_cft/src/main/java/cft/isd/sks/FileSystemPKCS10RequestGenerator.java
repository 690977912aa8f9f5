package cft.isd.sks;

import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Keeps the new key in the PKCS12 file of the FSLoadParameter, under its password; the file holds
 * only the key until the certificate is put.
 */
public class FileSystemPKCS10RequestGenerator extends PKCS10RequestGenerator {

	public FileSystemPKCS10RequestGenerator(SKSProvider provider) {
		super(provider);
	}

	@Override
	protected void storeKey(PrivateKey key, int keyUsage, KeyStore.LoadStoreParameter param)
			throws GeneralSecurityException, IOException {
		FSLoadParameter fsParam = (FSLoadParameter) param;
		KeyStore store = KeyStore.getInstance("PKCS12", provider);
		// a new key replaces whatever the file held
		store.load(null);
		// the byte[] form: a key without a certificate chain (PKCS#8)
		store.setKeyEntry(null, key.getEncoded(), null);
		store.store(new FSStoreParameter(keyUsage, fsParam.getFile(), fsParam.getProtectionParameter(), true));
	}
}
