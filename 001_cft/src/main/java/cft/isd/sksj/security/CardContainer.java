/*
 * Copies one card container's id, name, key-presence flags and four certificates (RSA and GOST,
 * each for signing and for encryption) from an SKSCardContainer into a flat object served through
 * ICardContainer. The converting constructor keeps each certificate twice: as an X509Certificate
 * in a transient field and as a Base64 string made by CertificateParser. If that encoding throws,
 * the string becomes "". The no-argument constructor and the setters let the object be filled
 * field by field instead. On that path the transient certificate objects stay null, and the
 * getters expose only the strings and flags.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.utils.CertificateParser;

import com.taltavia.isd.sksj.api.ICardContainer;

import java.security.cert.X509Certificate;

public class CardContainer implements ICardContainer {
	
	/**
	 * id of this container
	 */
	private int id;
	
	/**
	 *  existence of keys on this container
	 */
	private boolean rsaSignKeyPresent;
	private boolean rsaCryptKeyPresent;
	private boolean gostSignKeyPresent;
	private boolean gostCryptKeyPresent;

	/**
	 * certificates encoded in Base64
	 */
	private String rsaSignCert;
	private String rsaCryptCert;
	private String gostSignCert;
	private String gostCryptCert;
	
	private String name;

	/**
	 * certificates
	 */
	private transient X509Certificate rsaSignX509Cert;
	/**
	 * Like the field above, these are transient, so Java serialization drops them. A deserialized
	 * copy keeps only the Base64 strings and flags, and toString then prints "NO CERT" for every
	 * key.
	 */
	private transient X509Certificate rsaCryptX509Cert;
	private transient X509Certificate gostSignX509Cert;
	private transient X509Certificate gostCryptX509Cert;
	
	@SuppressWarnings("unused")
	public CardContainer() {
	}
	
	/**
	 * For each key, the X509 field is assigned before getBase64Cert reads it, so the string and
	 * the object always come from the same certificate read.
	 */
	public CardContainer(SKSCardContainer cardContainer) {
		this.id = cardContainer.getId();
		this.name = cardContainer.getName();
		
		this.rsaSignKeyPresent = cardContainer.getRSASignKeyPresent();
		this.rsaSignX509Cert = cardContainer.getRSASignCert();
		this.rsaSignCert = getBase64Cert(this.rsaSignX509Cert);
		
		this.rsaCryptKeyPresent = cardContainer.getRSACryptKeyPresent();
		this.rsaCryptX509Cert = cardContainer.getRSACryptCert();
		this.rsaCryptCert = getBase64Cert(this.rsaCryptX509Cert);
		
		this.gostSignKeyPresent = cardContainer.getGOSTSignKeyPresent();
		this.gostSignX509Cert = cardContainer.getGOSTSignCert();
		this.gostSignCert = getBase64Cert(this.gostSignX509Cert);
		
		this.gostCryptKeyPresent = cardContainer.getGOSTCryptKeyPresent();
		this.gostCryptX509Cert = cardContainer.getGOSTCryptCert();
		this.gostCryptCert = getBase64Cert(this.gostCryptX509Cert);
	}
	
	@Override
	public int getId() {
		return this.id;
	}
	@Override
	public String getRSASignCert() {
		return this.rsaSignCert;
	}
	@Override
	public String getRSACryptCert() {
		return this.rsaCryptCert;
	}
	@Override
	public String getGOSTSignCert() {
		return this.gostSignCert;
	}
	@Override
	public String getGOSTCryptCert() {
		return this.gostCryptCert;
	}
	@Override
	public boolean getRSASignKeyPresent() {
		return this.rsaSignKeyPresent;
	}
	@Override
	public boolean getRSACryptKeyPresent() {
		return this.rsaCryptKeyPresent;
	}
	@Override
	public boolean getGOSTSignKeyPresent() {
		return this.gostSignKeyPresent;
	}
	@Override
	public boolean getGOSTCryptKeyPresent() {
		return this.gostCryptKeyPresent;
	}
	@Override
	public String getName() {
		return this.name;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	@SuppressWarnings("unused")
	public void setRsaSignKeyPresent(boolean rsaSignKeyPresent) {
		this.rsaSignKeyPresent = rsaSignKeyPresent;
	}
	@SuppressWarnings("unused")
	public void setRsaCryptKeyPresent(boolean rsaCryptKeyPresent) {
		this.rsaCryptKeyPresent = rsaCryptKeyPresent;
	}
	@SuppressWarnings("unused")
	public void setGostSignKeyPresent(boolean gostSignKeyPresent) {
		this.gostSignKeyPresent = gostSignKeyPresent;
	}
	@SuppressWarnings("unused")
	public void setGostCryptKeyPresent(boolean gostCryptKeyPresent) {
		this.gostCryptKeyPresent = gostCryptKeyPresent;
	}
	/**
	 * Certificate setters replace only the Base64 string and leave the transient X509 object
	 * untouched, so toString can show a subject DN that belongs to a different certificate than
	 * the string.
	 */
	public void setRsaSignCert(String rsaSignCert) {
		this.rsaSignCert = rsaSignCert;
	}
	public void setRsaCryptCert(String rsaCryptCert) {
		this.rsaCryptCert = rsaCryptCert;
	}
	public void setGostSignCert(String gostSignCert) {
		this.gostSignCert = gostSignCert;
	}
	public void setGostCryptCert(String gostCryptCert) {
		this.gostCryptCert = gostCryptCert;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		// Each key line prints three parts: the presence flag, the subject DN of the cached X509
		// object (or "NO CERT"), and the Base64 string.
		return "CardContainer id = " + id + ": [\n" +
				"  name  = [" + name + "],\n" +
				"  rsa_sign_cert  = [" + rsaSignKeyPresent + "], [" + print(rsaSignX509Cert) + "], [" + rsaSignCert + "],\n" +
				"  rsa_keyx_cert  = [" + rsaCryptKeyPresent + "], [" + print(rsaCryptX509Cert) + "], [" + rsaCryptCert + "],\n" +
				"  gost_sign_cert = [" + gostSignKeyPresent + "], [" + print(gostSignX509Cert) + "], [" + gostSignCert + "],\n" +
				"  gost_keyx_cert = [" + gostCryptKeyPresent + "], [" + print(gostCryptX509Cert)+ "], [" + gostCryptCert + "]\n" +
				"]";
	}
	
	private String print(X509Certificate cert) {
		return cert == null ? "NO CERT" : cert.getSubjectDN().toString();
	}
	
	/**
	 * Catches every exception from CertificateParser.getBase64 and returns "", so the constructor
	 * never fails on a bad certificate. Callers cannot tell a failed encoding apart from an empty
	 * one.
	 */
	private String getBase64Cert(X509Certificate crt) {
		try {
			return CertificateParser.getBase64(crt);
		} catch (Exception e) {
			return "";
		}
	}
}
