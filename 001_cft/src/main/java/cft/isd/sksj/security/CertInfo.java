/*
 * Turns an X.509 certificate, given as an object or as encoded text, into display strings served
 * through ICertInfo and CertificateInfo. build computes every value at once through static helpers
 * and passes them in order to the private constructor. DNs are converted by DnConvertor.toIE,
 * algorithm names are mapped by OID_GOST, binary values are hex-encoded, and the fingerprint is a
 * SHA-1 digest of the DER bytes. The certificate object is kept in a transient field only for
 * getStatusId.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.consts.OID_GOST;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.security.sks.utils.dn.DnConvertor;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.utils.UIUtils;

import com.taltavia.isd.sksj.api.ICertInfo;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class CertInfo implements ICertInfo, CertificateInfo {

	private String version;
	private String serial;
	private String signatureAlgorithm;
	private String subjectDN;
	private String issuerDN;
	private String publicKey;
	private String publicKeyAlgorithm;
	private String publicKeyLength;
	private String subjectKeyId;
	private String fingerPrintAlgorithm;
	private String fingerPrint;
	private String cftCAStamp;
	private String cert;
	private Date dateFrom;
	private Date dateTo;
	static final String FINGER_PRINT_ALG = "SHA-1";

	transient private X509Certificate x509Certificate;

	public CertInfo(){
	}
	
	/**
	 * Version and key length are stored as text, so version 3 becomes "3" and a 2048-bit key
	 * becomes "2048". The fingerprint algorithm is always set to the SHA-1 constant.
	 */
	private CertInfo(String subjectDn_, String issuerDn_, Date dateFrom_, Date dateTo_,
			int version_, String serial_, String sgn_alg_, String key_alg_, int bits_,
			String key_, String subjectKeyId_, String fp_, String cftCAStamp_, X509Certificate cert_,
			String certInBase64_) {
		this.version = "" + version_;
		this.serial = serial_;
		signatureAlgorithm = sgn_alg_;
		issuerDN = issuerDn_;
		dateFrom = dateFrom_;
		dateTo = dateTo_;
		subjectDN = subjectDn_;
		publicKey = key_;
		publicKeyAlgorithm = key_alg_;
		publicKeyLength = "" + bits_;
		subjectKeyId = subjectKeyId_;
		fingerPrintAlgorithm = FINGER_PRINT_ALG;
		fingerPrint = fp_;
		cftCAStamp = cftCAStamp_;
		x509Certificate = cert_;
		cert = certInBase64_;
	}

	/**
	 * The arguments are positional and must stay in the constructor's parameter order. An
	 * exception from any helper propagates, so no partly filled object is returned.
	 */
	public static CertInfo build(X509Certificate crt) throws Exception {
		return new CertInfo(
				toFakturaX500Style(crt.getSubjectDN().getName()),
				toFakturaX500Style(crt.getIssuerDN().getName()),
				crt.getNotBefore(), crt.getNotAfter(),
				crt.getVersion(), getCertSerial(crt), getSigAlgName(crt), getPublicKeyAlgorithm(crt),
				getPublicKeyLength(crt), getPublicKey(crt), getSubjectKeyId(crt), getCertFingerPrint(crt),
				getCftCAStamp(crt),	crt, CertificateParser.getBase64(crt));
	}
	
	public static CertInfo build(String crt) throws Exception {
		// String.getBytes uses the platform default charset, so the text must be in a form
		// parseCertificate accepts as bytes.
		X509Certificate cert = CertificateParser.parseCertificate(crt.getBytes());
		return build(cert);
	}

	private static String toFakturaX500Style(String dn) {
		return DnConvertor.toIE(dn);
	}

	private static String getCertSerial(X509Certificate cert) throws Exception {
		// BigInteger.toByteArray is two's-complement, so a serial whose top bit is set gains a
		// leading zero byte. For example, serial 128 encodes as the two bytes 0x00 0x80.
		return UIUtils.encodeHex(cert.getSerialNumber().toByteArray());
	}

	private static String getSigAlgName(X509Certificate cert) {
		String alg = cert.getSigAlgName();
		return OID_GOST.getAlgorithm(alg);
	}

	private static String getPublicKeyAlgorithm(X509Certificate cert) {
		String alg = cert.getPublicKey().getAlgorithm();
		return OID_GOST.getAlgorithm(alg);
	}

	// RSA keys report the modulus bit length, other keys the length of their hex-encoded form
	private static int getPublicKeyLength(X509Certificate cert)
			throws Exception {
		// The cast itself picks the branch: any key that is not RSA throws ClassCastException and
		// falls through to the encoded-length path.
		try {
			return ((RSAPublicKey) cert.getPublicKey()).getModulus()
					.bitLength();
		} catch (ClassCastException ex) {
			return UIUtils.encodeHex(cert.getPublicKey().getEncoded())
					.length();
		}
	}

	private static String getPublicKey(X509Certificate cert) throws Exception {
		return UIUtils.encodeHex(cert.getPublicKey().getEncoded());
	}

	private static String getSubjectKeyId(X509Certificate cert)
			throws Exception {
		byte[] extension = cert
				.getExtensionValue("2.5.29.14");
		byte[] extVal = null;
		if (extension != null) {
			// 2.5.29.14 = OID for subjectKeyIdentifier
			extVal = new byte[extension.length - 4];
			System.arraycopy(extension, 4, extVal, 0, extVal.length);
		}
		return UIUtils.encodeHex(extVal);
	}

	private static String getCertFingerPrint(X509Certificate cert)
			throws Exception {
		MessageDigest md = MessageDigest.getInstance(FINGER_PRINT_ALG);
		byte[] der = cert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();
		return UIUtils.encodeHex(digest);
	}

	private static String getCftCAStamp(X509Certificate cert) {
		// A missing extension yields "". Otherwise the same 4-byte skip is applied, and the
		// remaining bytes are decoded with the platform default charset.
		byte[] extension = cert.getExtensionValue("2.16.840.1.113730.1.13");
		if (extension != null) {
			// skip the 4-byte header in front of the extension value
			byte[] extVal = new byte[extension.length - 4];
			System.arraycopy(extension, 4, extVal, 0, extVal.length);
			return new String(extVal);
		}
		return "";
	}
	
	/**
	 * Splits only on ", " and returns the first part starting with "CN=". For example, "CN=Test,
	 * O=Example" gives "Test", while "O=Example" has no CN and comes back whole.
	 */
	private String getCN(String dn)
	{
		String[] arr = dn.split(", ");
		for (String part: arr) {
			if (part.startsWith("CN="))
				return part.substring(3);
		}
		return dn;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public String getIssuerDN() {
		return issuerDN;
	}
	
	public String getSubjectCN() {
		return getCN(subjectDN);
	}

	public String getIssuerCN() {
		return getCN(issuerDN);
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public String getVersion() {
		return version;
	}

	public String getSerial() {
		return serial;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPublicKeyAlgorithm() {
		return publicKeyAlgorithm;
	}

	public String getPublicKeyLength() {
		return publicKeyLength;
	}

	public String getSubjectKeyId() {
		return subjectKeyId;
	}

	public String getFingerPrintAlgorithm() {
		return fingerPrintAlgorithm;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}

	public String getCftCAStamp() {
		return cftCAStamp;
	}

	public int getStatusId() {
		// Maps a valid certificate to 0 and an invalid one to 1. Only objects made by build carry
		// the certificate; the no-argument constructor and deserialization leave it null.
		return Utils.checkCertificateValidity(x509Certificate) ? 0 : 1;
	}

	public String getCert() {
		return cert;
	}
}
