package cft.isd.sks;

import cft.isd.security.sks.req.CertificateRequestInfo;

import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Формирование запроса на сертификат в формате PKCS#10 для нового ключа. The key pair comes from
 * the provider's KeyPairGenerator and the request is signed through the provider's Signature;
 * the subclass keeps the private key in its store.
 */
public abstract class PKCS10RequestGenerator {

	private static final Logger logger = LoggerFactory.getLogger(PKCS10RequestGenerator.class);

	/**
	 * Ссылка на провайдер
	 */
	protected final SKSProvider provider;

	public PKCS10RequestGenerator(SKSProvider provider) {
		this.provider = provider;
	}

	/**
	 * Помещает закрытый ключ (без сертификата) в хранилище.
	 *
	 * @param key      закрытый ключ
	 * @param keyUsage 1 - ключ подписи, 0 - ключ обмена
	 * @param param    параметры загрузки хранилища
	 */
	protected abstract void storeKey(PrivateKey key, int keyUsage, KeyStore.LoadStoreParameter param)
			throws GeneralSecurityException, IOException;

	/**
	 * @param alg   алгоритм ключа: "RSA" или "GOST3410"
	 * @param spec  назначение ключа
	 * @param info  субъект, признак парного запроса и OID расширенного назначения ключа
	 * @param param параметры хранилища, в которое помещается ключ
	 * @return запрос на сертификат
	 */
	public Request generate(String alg, SKSKeyParameterSpec spec, CertificateRequestInfo info,
							KeyStore.LoadStoreParameter param)
			throws GeneralSecurityException, IOException, OperatorCreationException {
		KeyPair keyPair = KeyPairGenerator.getInstance(alg, provider).generateKeyPair();
		String sigAlg = "RSA".equals(alg) ? "SHA1withRSA" : "GOST3411-2012-256withECGOST3410-2012-256";
		logger.debug("request for {} key, usage {}, subject [{}]", alg, spec.getKeyUsage(), info.getSubject());

		// Назначение ключа: подпись (1), обмен (0), или оба для парного запроса
		int usage = 0;
		if (spec.getKeyUsage() == 1 || info.isPaired()) {
			usage |= KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		}
		if (spec.getKeyUsage() == 0 || info.isPaired()) {
			usage |= "RSA".equals(alg) ? KeyUsage.keyEncipherment : KeyUsage.keyAgreement;
		}
		ExtensionsGenerator extensions = new ExtensionsGenerator();
		extensions.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		List<KeyPurposeId> purposes = new ArrayList<>();
		if (info.getEkuOIDs() != null) {
			for (String oid : info.getEkuOIDs().split("[,; ]+")) {
				if (!oid.isEmpty()) {
					purposes.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oid)));
				}
			}
		}
		if (!purposes.isEmpty()) {
			extensions.addExtension(Extension.extendedKeyUsage, false,
					new ExtendedKeyUsage(purposes.toArray(new KeyPurposeId[0])));
		}

		JcaPKCS10CertificationRequestBuilder builder =
				new JcaPKCS10CertificationRequestBuilder(new X500Principal(info.getSubject()), keyPair.getPublic());
		builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		byte[] der = builder.build(new JcaContentSignerBuilder(sigAlg).setProvider(provider)
				.build(keyPair.getPrivate())).getEncoded();

		storeKey(keyPair.getPrivate(), spec.getKeyUsage(), param);
		return new Request(der);
	}

	/**
	 * Запрос PKCS#10 в кодировке DER.
	 */
	public static class Request {
		private final byte[] encoded;

		Request(byte[] encoded) {
			this.encoded = encoded;
		}

		/**
		 * @return запрос в кодировке Base64 (одной строкой)
		 */
		public String getFTCGPKBase64() {
			return Base64.getEncoder().encodeToString(encoded);
		}
	}
}
