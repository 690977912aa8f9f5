package com.taltavia.xml.dsig;

import com.taltavia.tools.Base64;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.cft.web.xmlsig.attach.FileReference;
import ru.cft.web.xmlsig.attach.InputFileResolver;

/**
 * Stand-in for the XML-signature library's verifier of signed documents: checks every Signature
 * directly under the document element (its references, the manifest's files resolved through the
 * InputFileResolver, and the signature value over the canonical SignedInfo with the key of the
 * certificate it carries).
 */
public class VerifyMS {

    private static final Logger logger = LoggerFactory.getLogger(VerifyMS.class);

    /** What verify found besides validity: the attachments of the manifest. */
    public static class ExtInf {
        private Vector<FileReference> attaches;

        /** The resolved manifest references; null when the document has no manifest. */
        public Vector<FileReference> getAttaches() {
            return attaches;
        }
    }

    private final InputFileResolver resolver;
    private final List<X509Certificate> certificates = new ArrayList<>();
    private final ExtInf extInf = new ExtInf();
    private boolean valid;

    public VerifyMS(InputFileResolver resolver) {
        this.resolver = resolver;
    }

    /** Valid when there is at least one signature and every signature and digest checks out. */
    public void verify(Element root) throws Exception {
        certificates.clear();
        Map<String, FileReference> resolved = new LinkedHashMap<>();
        List<Element> signatures = XmlDsig.children(root, "Signature");
        boolean ok = !signatures.isEmpty();
        for (Element signature : signatures) {
            ok &= verifySignature(root, signature, resolved);
        }
        valid = ok;
        extInf.attaches = XmlDsig.findById(root, "metaData") == null ? null : new Vector<>(resolved.values());
    }

    private boolean verifySignature(Element root, Element signature, Map<String, FileReference> resolved) throws Exception {
        Element signedInfo = XmlDsig.children(signature, "SignedInfo").get(0);
        String c14n = XmlDsig.children(signedInfo, "CanonicalizationMethod").get(0).getAttribute("Algorithm");
        String method = XmlDsig.children(signedInfo, "SignatureMethod").get(0).getAttribute("Algorithm");
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(signature.getElementsByTagNameNS(XmlDsig.NS, "X509Certificate").item(0).getTextContent())));
        certificates.add(certificate);

        boolean ok = true;
        for (Element reference : XmlDsig.children(signedInfo, "Reference")) {
            ok &= checkReference(root, reference, resolved);
        }
        Signature verifier = SignatureMethod.getInstance(method);
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(XmlDsig.c14n(signedInfo, c14n));
        boolean signatureOk;
        try {
            signatureOk = verifier.verify(Base64.decode(XmlDsig.children(signature, "SignatureValue").get(0).getTextContent()));
        } catch (SignatureException e) {
            signatureOk = false;
        }
        logger.debug("signature [{}] by [{}]: value {}, references {}", signature.getAttribute("Id"),
                certificate.getSubjectX500Principal(), signatureOk, ok);
        return signatureOk && ok;
    }

    /** A "#id" reference: the digest of the element's C14N; for a manifest also each file's digest. */
    private boolean checkReference(Element root, Element reference, Map<String, FileReference> resolved) throws Exception {
        String uri = reference.getAttribute("URI");
        Element target = uri.startsWith("#") ? XmlDsig.findById(root, uri.substring(1)) : null;
        if (target == null) {
            logger.debug("reference [{}] not found", uri);
            return false;
        }
        boolean ok = digestMatches(reference, XmlDsig.c14n(target, XmlDsig.C14N));
        if ("Manifest".equals(target.getLocalName())) {
            for (Element fileRef : XmlDsig.children(target, "Reference")) {
                String fileUri = fileRef.getAttribute("URI");
                FileReference file = resolved.get(fileUri);
                if (file == null) {
                    file = resolver.resolve(fileUri);
                    resolved.put(fileUri, file);
                }
                ok &= digestMatches(fileRef, Files.readAllBytes(file.getLocalFile().toPath()));
            }
        }
        return ok;
    }

    private static boolean digestMatches(Element reference, byte[] data) throws Exception {
        String method = XmlDsig.children(reference, "DigestMethod").get(0).getAttribute("Algorithm");
        byte[] expected = Base64.decode(XmlDsig.children(reference, "DigestValue").get(0).getTextContent());
        boolean ok = MessageDigest.isEqual(expected, XmlDsig.digest(method, data));
        if (!ok) {
            logger.debug("digest mismatch for [{}]", reference.getAttribute("URI"));
        }
        return ok;
    }

    public boolean isValid() {
        return valid;
    }

    public X509Certificate[] getCertificates() {
        return certificates.toArray(new X509Certificate[0]);
    }

    public ExtInf getExtInf() {
        return extInf;
    }
}
