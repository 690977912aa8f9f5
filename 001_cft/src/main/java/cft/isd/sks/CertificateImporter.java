package cft.isd.sks;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Установка сертификата в хранилище ключей
 */
public interface CertificateImporter {

	/**
	 * @param cert   сертификат
	 * @param param  параметры загрузки хранилища
	 * @return результат помещения сертификата в хранилище
	 */
	boolean importCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}
