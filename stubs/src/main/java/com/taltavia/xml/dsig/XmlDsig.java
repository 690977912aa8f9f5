package com.taltavia.xml.dsig;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in part of the XML-signature library: what the signer and the verifier share. Inclusive
 * C14N hands on to Santuario; serialisation is the JDK's identity transform without XML
 * declaration (the form the component's own Utils.nodeToString writes).
 */
public final class XmlDsig {

    public static final String NS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String C14N = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;

    static {
        org.apache.xml.security.Init.init();
    }

    private XmlDsig() {
    }

    public static byte[] c14n(Node node, String algorithm) throws Exception {
        return Canonicalizer.getInstance(algorithm).canonicalizeSubtree(node);
    }

    public static byte[] digest(String digestUri, byte[] data) throws GeneralSecurityException {
        DigestMethod method = DigestMethod.getInstance(digestUri);
        method.write(data);
        return method.getDigest();
    }

    /** The element (root itself or a descendant) whose Id attribute is id, else null. */
    public static Element findById(Element root, String id) {
        if (id.equals(root.getAttribute("Id"))) {
            return root;
        }
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (id.equals(((Element) all.item(i)).getAttribute("Id"))) {
                return (Element) all.item(i);
            }
        }
        return null;
    }

    /** Child elements with that local name, in any namespace. */
    public static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /** Parses XML text and returns its document element. */
    public static Element parse(String xml) throws Exception {
        return newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public static String toString(Node node) throws Exception {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
