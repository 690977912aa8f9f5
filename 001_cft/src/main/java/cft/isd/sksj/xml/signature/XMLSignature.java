package cft.isd.sksj.xml.signature;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;

import com.taltavia.isd.sksj.core.SKSJException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A format of signed documents: signs a token and verifies a received one. The results of the
 * last verify are read through the getters.
 */
public interface XMLSignature {

    /**
     * @return the signed document
     */
    String sign(DataToken dataToken, PrivateKey key, X509Certificate certificate, boolean isSafeTouchPresent,
                String version, int signatureKind, String digestUri) throws SKSJException;

    boolean verify(DataToken dataToken, DseFileResolver dseFileResolver) throws SKSJException;

    X509Certificate[] getCertificates();

    AttachmentToken[] getAttachments();

    boolean isAllCertsValid();
}
