package cft.isd.sks;

import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Keeps the new key on the smart card: the PKCS11 store writes it at once.
 */
public class SmartCardPKCS10RequestGenerator extends PKCS10RequestGenerator {

	public SmartCardPKCS10RequestGenerator(SKSProvider provider) {
		super(provider);
	}

	@Override
	protected void storeKey(PrivateKey key, int keyUsage, KeyStore.LoadStoreParameter param)
			throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("PKCS11", provider);
		// param is a PKCS11Parameter naming the key usage
		store.load(param);
		// the byte[] form: a key without a certificate chain (PKCS#8)
		store.setKeyEntry(null, key.getEncoded(), null);
	}
}
