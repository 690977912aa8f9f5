package cft.isd.sks;

import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Абстрактный класс для установки сертификатов в хранилище ключей
 */
public abstract class SKSCertificateImporter implements CertificateImporter, SKSProvider.Service {

	private static final Logger logger = LoggerFactory.getLogger(SKSCertificateImporter.class);

	/**
	 * Название алгоритма
	 */
	protected String algorithm;
	/**
	 * Ссылка на провайдер
	 */
	protected SKSProvider prov;

	/**
	 *
	 * @param algorithm   тип хранилища ключей
	 * @param provider    провайдер
	 */
	public SKSCertificateImporter(String algorithm, Provider provider) {
		// provider must be an SKSProvider. Any other Provider makes construction fail with
		// ClassCastException, before algorithm is set.
		this.prov = (SKSProvider) provider;
		this.algorithm = algorithm;
	}

	/**
	 *
	 * Метод, который должен быть реализован в наследниках
	 *
	 * @param cert                        сертификат
	 * @param param                       параметры загрузки хранилища
	 * @return результат помещения сертификата в хранилище
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	protected abstract boolean engineImportCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

	@Override
	public boolean importCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// A null certificate is rejected here, before any subclass code runs. param is handed on
		// unchecked, so each subclass decides what it accepts.
		if (cert == null) {
			throw new IllegalArgumentException("X509Certificate parameter has illegal value: null");
		}

		// The guard skips building the subject and issuer strings when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Import certificate to store (subject = %s, issuer = %s)", cert.getSubjectDN().getName(), cert.getIssuerDN().getName()));
		}

		// The subclass result is returned unchanged.
		return engineImportCertificate(cert, param);
	}
}
