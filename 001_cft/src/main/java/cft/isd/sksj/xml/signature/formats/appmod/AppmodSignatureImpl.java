/*
 * Produces and checks XML signatures with XMLSigner and VerifyMS, after a static initializer
 * registers GOST digest URIs and a signature method factory. sign writes the signed XML into
 * memory as windows-1251, then replaceDoc cuts a detached document's raw text out of it. A token
 * that is not yet signed gets a detached signature wrapped in a Document element with a stan
 * attribute. verify fills the certificates and attachments fields and sets allCertsValid to true.
 * getCertificates then folds each certificate's validity into that flag, so isAllCertsValid
 * reflects the check only after verify and then getCertificates on the same instance.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.appmod.AFMSafetouchProperty;
import com.taltavia.appmod.SignatureProperty;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.cft.web.xmlsig.attach.FileReference;

public class AppmodSignatureImpl implements XMLSignature {

    private static final Logger logger = LoggerFactory.getLogger(AppmodSignatureImpl.class);

    static {
        // Each call maps an XML digest URI to a GOST algorithm name served by the GPK_GOST
        // provider, so a digestUri passed to sign can name these algorithms.
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr3411", "GOST3411",
                SKS_PROVIDER.GPK_GOST.getName());
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256", "GOST3411-2012-256",
                SKS_PROVIDER.GPK_GOST.getName());
        DigestMethod.addImplementation("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512", "GOST3411-2012-512",
                SKS_PROVIDER.GPK_GOST.getName());
        SignatureMethod.setFactory(new SKSSignatureMethodFactory());
    }

    /**
     * Both arrays start empty and are replaced by each successful verify; attachments becomes null
     * when the verifier reports no attachment list.
     */
    protected Certificate[] certificates = new Certificate[0];
    protected AttachmentToken[] attachments = new AttachmentToken[0];

    /**
     * Instances come only from newInstance.
     */
    private AppmodSignatureImpl() {
    }

    public static XMLSignature newInstance() {
        return new AppmodSignatureImpl();
    }

    @Override
    public String sign(final DataToken dataToken, PrivateKey key, X509Certificate certificate, boolean isSafeTouchPresent, final String version, final int signatureKind, final  String digestUri)
            throws SKSJException {
    	logger.debug("0 sign");
        String ret;
        try {
            // Output is written and read back as windows-1251, so the same charset must be used at
            // both ends.
            try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                try (Writer writer = new OutputStreamWriter(baos, "windows-1251")) {
                    XMLSigner signer = new XMLSigner();
                    Element source = dataToken.getRootElement();
                    String xsl = dataToken.getXslURI();
                    String signatureUri = null;
                    List<SignatureProperty> additionalSignerProperties = null;
                    // When set, an AFMSafetouchProperty with a null value is the only additional
                    // signer property; otherwise the list stays null.
                    if (isSafeTouchPresent) {
                        additionalSignerProperties = new ArrayList<SignatureProperty>();
                        additionalSignerProperties.add(new AFMSafetouchProperty((String) null));
                    }
                    // An already signed token goes through addSignature, and its result is
                    // returned without a Document wrapper.
                    if (dataToken.isSigned()) {
                        signer.addSignature(writer, source, key,
                                certificate, additionalSignerProperties, digestUri, signatureUri);
                        // The flush must come before reading baos. Without it, bytes still
                        // buffered in the writer are missing from the string.
                        writer.flush();
                        ret = replaceDoc(baos.toString("windows-1251"),
                                dataToken);
                    } else {
                        FileReference[] attaches = dataToken.getAttaches();
                        PrivateKey[] keys = new PrivateKey[] { key };
                        // This local array shadows the field, so signing never changes what
                        // getCertificates returns.
                        Certificate[] certificates = new Certificate[] { certificate };
                        signer.signDetached(writer, source, keys, certificates, attaches, signatureKind != 0,
                                xsl, additionalSignerProperties, digestUri, signatureUri);
                        SKSJAttachHandler.removeAttaches();
                        writer.flush();
                        // Example: with a stan value S from Utils.makeStanValue(version), the
                        // result is <Document stan="S">, a newline, the signed XML, then
                        // </Document>.
                        ret = String.format("<Document stan=\"%s\">\n%s</Document>", Utils.makeStanValue(version),
                                replaceDoc(baos.toString("windows-1251"), dataToken));
                    }
                    logger.trace("SIGNED DOCUMENT = [{}]", ret);
                }
            }
        } catch(EngineException.OperationCanceledException e){
            throw new SKSJException.OperationCancelledException();
        } catch (Throwable t) {
            logger.error("Error", t);
            return null;
        }
        logger.debug("1 sign");
        return ret;
    }

    /**
     * Example: for output "<a><doc/><sig/></a>" and raw document "<doc/>", a detached token gives
     * "<a><!-- ABSENT --><sig/></a>"; only the first occurrence is replaced. A token that is not
     * detached is returned unchanged.
     */
    private String replaceDoc(String res, DataToken dataToken) {
        if (dataToken.isDetached()) {
            if (logger.isInfoEnabled()) {
                logger.info("detached signed document");
            }
            StringBuilder sb = new StringBuilder(res);
            int start = sb.indexOf(dataToken.getRawDocument());
            int end = start + dataToken.getRawDocument().length();
            return sb.replace(start, end, "<!-- ABSENT -->").toString();
        } else {
            return res;
        }
    }

    @Override
    public boolean verify(DataToken dataToken, final DseFileResolver dseFileResolver) throws SKSJException {
        // An unsigned token is rejected before any field is touched, so earlier certificates and
        // attachments stay in place.
        if (!dataToken.isSigned()) {
            throw new SKSJException.NoSignatureException();
        }

        logger.debug("0 verify");
        // Set to true here and lowered only by getCertificates.
        allCertsValid = true;
        boolean ret = false;
        SKS.getCurrentProvider();
        try {

            VerifyMS verifier = new VerifyMS(dseFileResolver);
            verifier.verify(dataToken.getRootElement());

            ret = verifier.isValid();
            certificates = verifier.getCertificates();

            Vector<FileReference> attachFiles = verifier.getExtInf().getAttaches();
            int attachCount = attachFiles == null ? 0 : attachFiles.size();
            logger.debug("number of attachments {}", attachCount);
            // Example: a list of 2 files gives a 2-element array, while a null list leaves
            // attachments null rather than empty.
            attachments = attachFiles == null ? null : new AttachmentToken[attachCount];
            for (int i = 0;i < attachCount; i++) {
                attachments[i] = new AttachmentToken(attachFiles.elementAt(i));
            }
        } catch (Exception e) {
            throw new SKSJException.VerifySignatureException(e);
        }
        logger.debug("1 verify " + ret);
        return ret;
    }

    @Override
    public X509Certificate[] getCertificates() {
        // Each certificate is re-parsed from its encoding with the X.509 factory. An entry that
        // fails to encode, parse or check is left null in the result, and a failure before the
        // validity check leaves allCertsValid as it was.
        if (certificates == null) {
            return null;
        } else {
            X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
            for(int i = 0; i<certificates.length; i++){
                try (ByteArrayInputStream bais = new ByteArrayInputStream(certificates[i].getEncoded())) {
                    x509Certificates[i] = (X509Certificate) CertificateFactory.
                            getInstance("X.509").
                            generateCertificate(bais);
                    allCertsValid = allCertsValid && Utils.checkCertificateValidity(x509Certificates[i]);
                } catch (Exception e){
                    x509Certificates[i] = null;
                }
            }
            return x509Certificates;
        }
    }

    @Override
    public AttachmentToken[] getAttachments() {
        return attachments;
    }

	/**
	 * True after verify until getCertificates meets a certificate that
	 * Utils.checkCertificateValidity rejects; false before any verify.
	 */
	private boolean allCertsValid;
    @Override
    public boolean isAllCertsValid(){ return allCertsValid; }

}
