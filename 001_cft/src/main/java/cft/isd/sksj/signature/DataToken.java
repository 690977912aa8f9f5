/*
 * Parses an XML string into a DOM, and keeps the root, the stylesheet URI, the main-data text and
 * the flags that Utils reports on the root. For a signed document it builds the attachments from
 * the entries read out of the signature and ignores the array passed in; for any other document it
 * keeps that array as given. getTransformedDocument applies the stylesheet to the stored main-data
 * text. resolveAllAttachments resolves each attachment in turn.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.TransformerXML;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.DocumentInfo;

import com.taltavia.isd.sksj.core.SKSJException;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataToken implements DocumentInfo {
    private static final Logger logger = LoggerFactory.getLogger(DataToken.class);

    private String rawDocument;
    private boolean detached = false;
    private Document document;
    private Element root;
    private boolean displayable;
    private boolean signed;
    private boolean oldTypeXMLSigDoc;
    private String xslURI;
    private AttachmentToken[] attachmentTokens;
    /**
     * Stays empty until a transform fails, then holds the message of the most recent failure.
     */
    private String error = "";

    public String getRawDocument() {
        return rawDocument;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public boolean isDetached() {
        return detached;
    }

    public Document getDocument() {
        return document;
    }

    public Element getRootElement() {
        return root;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isOldTypeXMLSigDoc() {
        return oldTypeXMLSigDoc;
    }

    public String getXslURI() {
        return xslURI;
    }

    public AttachmentToken[] getAttaches() {
        return attachmentTokens;
    }

    public void setAttaches(AttachmentToken[] attaches) {
        this.attachmentTokens = attaches;
    }

    public String getError() {
        return error;
    }

    /**
     * Transforms rawDocument, which is the main-data part or the whole input when extraction
     * failed. A failure is stored in error, logged and rethrown unchecked.
     */
    @Override
    public String getTransformedDocument() {
        try{
            return TransformerXML.transformByXSL(rawDocument, xslURI);
        } catch (Exception ex) {
            error = "Failed to transform document - " + ex.getMessage();
            logger.error(error);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public AttachmentInfo[] getAttachmentInfos() {
        // Returns the stored array itself, which may be null.
        return attachmentTokens;
    }

    @Override
    public void resolveAllAttachments() {
        if (attachmentTokens == null || attachmentTokens.length == 0)
            return;

        for (AttachmentToken at : attachmentTokens) {
            // A failed resolution is stored in that token's message, so the loop goes on to the
            // next attachment.
            at.resolve();
        }
    }

    /**
     * Throws for null, empty or unparsable input before any field is filled in.
     */
    public static DataToken create(String doc, AttachmentToken[] attaches) throws SKSJException {
		DataToken dataToken = new DataToken();

		Document document = getDocumentFromString(doc);
		Element root = document.getDocumentElement();

		boolean isDisplayable = Utils.isConfirmRequired(root);
		boolean isSigned = Utils.signedDocument(root);
		boolean isOldTypeXMLSigDoc = Utils.oldTypeXMLSigDoc(root);
		String xslURI = Utils.getURI(document);

		try {
			// If extracting the main data throws TransformerException, the full input string is
			// kept instead.
			dataToken.rawDocument = Utils.nodeToString(Utils.getMainData(root));
		} catch (TransformerException ex) {
			// оставим полный документ
			dataToken.rawDocument = doc;
		}

		dataToken.document = document;
		dataToken.root = root;
		dataToken.displayable = isDisplayable;
		dataToken.signed = isSigned;
		dataToken.oldTypeXMLSigDoc = isOldTypeXMLSigDoc;
		dataToken.xslURI = xslURI;

		if (isSigned) {
			List<String[]> attachInfos = Utils.getUriFromSignedXml(root);
			// With no entries, attachmentTokens stays null, even though the document is signed.
			if (attachInfos.size() > 0) {
				dataToken.attachmentTokens = new AttachmentToken[attachInfos.size()];
				for (int i = 0; i < attachInfos.size(); ++i) {
					// Each entry is read positionally: [0] is the URI, [1] the digest algorithm
					// and [2] the declared digest value.
					String[] attachInfo = attachInfos.get(i);
					AttachmentToken attachmentToken = new AttachmentToken();
					attachmentToken.setRemoteUri(attachInfo[0]);
					attachmentToken.setDigestAlg(attachInfo[1]);
					attachmentToken.setDigestValue(attachInfo[2]);
					dataToken.attachmentTokens[i] = attachmentToken;
				}
			}
		} else {
			dataToken.attachmentTokens = attaches;
		}
		return dataToken;
	}

    private static Document getDocumentFromString(String doc) throws SKSJException {
        if (doc == null || doc.length() == 0) {
            throw new SKSJException.NoDocumentException();
        }
        try {
            return Utils.stringToDocument(doc);
        } catch (Throwable e) {
            throw new SKSJException.XMLParseException(e);
        }
    }

}
