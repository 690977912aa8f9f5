package com.taltavia.appmod;

import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.XmlDsig;

import java.io.Writer;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.cft.web.xmlsig.attach.FileReference;

/**
 * Stand-in for the maker's XML signer. Writes the signed document format of the component:
 * Signature elements (XMLDSig as default namespace, Id SigN) whose SignedInfo references the
 * Object "mainData" holding the signed element, the Manifest "metaData" of the attachments and the
 * signature's own SignatureProperties "PropsN"; references are digests of the inclusive C14N
 * (omitting comments) of those elements, the signature value is made over the canonical SignedInfo
 * with the Signature that SignatureMethod's factory gives.
 */
public class XMLSigner {

    private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final String GOST_2012_256 = "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256";
    private static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
    private static final String GOSTR3411_2012_256 = "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256";

    /**
     * Writes, without XML declaration, one Signature per key (Sig0, Sig1, ...), then
     * {@code <Object Id="mainData">} with the source element written as Utils.nodeToString writes it,
     * then (with attachments) {@code <Manifest Id="metaData">} holding each attachment's manifest
     * URI and the digest of its local file. The meaning flag has no part in this format (the
     * component always passes false). Null digest/signature URIs take the key's defaults.
     */
    public void signDetached(Writer writer, Element source, PrivateKey[] keys, Certificate[] certificates,
                             FileReference[] attaches, boolean meaning, String xslUri,
                             List<SignatureProperty> properties, String digestUri, String signatureUri) throws Exception {
        String data = "<Object Id=\"mainData\">" + XmlDsig.toString(source) + "</Object>\n";
        StringBuilder manifest = new StringBuilder();
        if (attaches != null && attaches.length > 0) {
            String digest = digestUri(keys[0], digestUri);
            manifest.append("<Manifest Id=\"metaData\">");
            for (FileReference attach : attaches) {
                String uri = attach.getManifestUri() != null ? attach.getManifestUri() : attach.getRemoteUri();
                manifest.append("<Reference URI=\"").append(escape(uri)).append("\"><DigestMethod Algorithm=\"")
                        .append(digest).append("\"/><DigestValue>")
                        .append(base64(XmlDsig.digest(digest, Files.readAllBytes(attach.getLocalFile().toPath()))))
                        .append("</DigestValue></Reference>");
            }
            manifest.append("</Manifest>\n");
        }
        Element root = XmlDsig.parse("<Document>" + data + manifest + "</Document>");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            Element signature = sign(root, i, keys[i], (X509Certificate) certificates[i], xslUri, properties,
                    digestUri, signatureUri);
            out.append(XmlDsig.toString(signature)).append('\n');
        }
        writer.write(out.append(data).append(manifest).toString());
    }

    /**
     * Co-signature: writes the received Document element again with one more Signature (the next
     * free SigN) after the last one, over the same references; the xsl_uri of the first signature
     * is carried over.
     */
    public void addSignature(Writer writer, Element source, PrivateKey key, X509Certificate certificate,
                             List<SignatureProperty> properties, String digestUri, String signatureUri) throws Exception {
        Document document = XmlDsig.newDocumentBuilder().newDocument();
        Element root = (Element) document.importNode(source, true);
        document.appendChild(root);
        int n = 0;
        while (XmlDsig.findById(root, "Sig" + n) != null) {
            n++;
        }
        Node xsl = root.getElementsByTagNameNS("*", "xsl_uri").item(0);
        sign(root, n, key, certificate, xsl == null ? null : xsl.getTextContent(), properties, digestUri, signatureUri);
        writer.write(XmlDsig.toString(root));
    }

    /** Builds Signature SigN in root (after its last Signature child) and returns it. */
    private Element sign(Element root, int n, PrivateKey key, X509Certificate certificate, String xslUri,
                         List<SignatureProperty> properties, String digestUri, String signatureUri) throws Exception {
        String digest = digestUri(key, digestUri);
        String method = signatureUri != null ? signatureUri : isGost(key) ? GOST_2012_256 : RSA_SHA1;
        Document document = root.getOwnerDocument();
        Element signature = document.createElementNS(XmlDsig.NS, "Signature");
        signature.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", XmlDsig.NS);
        signature.setAttribute("Id", "Sig" + n);
        Element signedInfo = add(signature, "SignedInfo");
        add(signedInfo, "CanonicalizationMethod").setAttribute("Algorithm", XmlDsig.C14N);
        add(signedInfo, "SignatureMethod").setAttribute("Algorithm", method);
        Element value = add(signature, "SignatureValue");
        add(add(add(signature, "KeyInfo"), "X509Data"), "X509Certificate").setTextContent(base64(certificate.getEncoded()));
        Element props = add(add(signature, "Object"), "SignatureProperties");
        props.setAttribute("Id", "Props" + n);
        Element prop = add(props, "SignatureProperty");
        prop.setAttribute("Target", "#Sig" + n);
        if (xslUri != null) {
            add(prop, "xsl_uri").setTextContent(xslUri);
        }
        if (properties != null) {
            for (SignatureProperty p : properties) {
                Element e = add(prop, p.getName());
                if (p.getValue() != null) {
                    e.setTextContent(p.getValue());
                }
            }
        }
        List<Element> signatures = XmlDsig.children(root, "Signature");
        root.insertBefore(signature, signatures.isEmpty() ? root.getFirstChild()
                : signatures.get(signatures.size() - 1).getNextSibling());

        for (String id : new String[] {"mainData", "metaData", "Props" + n}) {
            Element target = XmlDsig.findById(root, id);
            if (target == null) {
                continue;
            }
            Element reference = add(signedInfo, "Reference");
            reference.setAttribute("URI", "#" + id);
            if ("Manifest".equals(target.getLocalName())) {
                reference.setAttribute("Type", XmlDsig.NS + "Manifest");
            }
            add(reference, "DigestMethod").setAttribute("Algorithm", digest);
            add(reference, "DigestValue").setTextContent(base64(XmlDsig.digest(digest, XmlDsig.c14n(target, XmlDsig.C14N))));
        }
        Signature signer = SignatureMethod.getInstance(method);
        signer.initSign(key);
        signer.update(XmlDsig.c14n(signedInfo, XmlDsig.C14N));
        value.setTextContent(base64(signer.sign()));
        return signature;
    }

    private static boolean isGost(PrivateKey key) {
        return key.getAlgorithm().toUpperCase().contains("GOST");
    }

    private static String digestUri(PrivateKey key, String digestUri) {
        return digestUri != null ? digestUri : isGost(key) ? GOSTR3411_2012_256 : SHA1;
    }

    private static Element add(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElementNS(XmlDsig.NS, name);
        parent.appendChild(e);
        return e;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
