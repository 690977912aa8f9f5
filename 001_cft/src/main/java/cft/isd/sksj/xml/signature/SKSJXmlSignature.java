/*
 * Collects XML documents and their attachment URIs in a DocumentsQueueValidator, turns them into
 * DataToken arrays, shows them for confirmation through SksjView and signs them with
 * XmlSignatureWorker. start prepares and shows the tokens and then blocks the queue; stop unblocks
 * the queue and empties it. signAll rebuilds the tokens from the queue and empties the queue
 * afterwards, whether or not signing succeeds. signByOne signs from the array kept by the last
 * start or signAll, so one of those must run first; signSingle signs a token the caller supplies
 * and returns the signed document.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.ui.SksjView;

import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.SKSJException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SKSJXmlSignature {
	private static final Logger logger = LoggerFactory.getLogger(SKSJXmlSignature.class);

	private DocumentsQueueValidator documentsQueueValidator;
	/**
	 * Tokens built by the most recent start or signAll; signByOne indexes into this array.
	 */
	private DataToken[] dataTokens;

	public SKSJXmlSignature() {
		this.documentsQueueValidator = new DocumentsQueueValidator();
	}

	public void addDocument(String doc) throws SKSJException {
		documentsQueueValidator.addDocument(doc);
	}

	public void addDocumentWithURI(String doc, String uri) throws SKSJException {
		documentsQueueValidator.addDocumentWithURI(doc, uri);
	}

	public void addURI(String uri, int index) throws SKSJException {
		documentsQueueValidator.addURI(uri, index);
	}

	public void clear() throws SKSJException {
		documentsQueueValidator.clear();

	}

	/**
	 * Returns true whenever it does not throw; the queue stays blocked until stop.
	 */
	public boolean start() throws SKSJException {
		List<DocumentsQueueValidator.DocHolder> documentsQueue = documentsQueueValidator.getAll();

		//Here will be open signature form for data validation
		dataTokens = prepareData(documentsQueue);
		SksjView.showSignatureConfirmation(dataTokens);

		documentsQueueValidator.block();
		return true;
	}


	public void stop() throws SKSJException{
		documentsQueueValidator.unblock();
		documentsQueueValidator.clear();
	}

	public ISignedDataList signAll(PrivateKey key, X509Certificate x509Certificate, boolean isSafeTouchPresent, String version, int meaning, String digestMethodUri) throws SKSJException{
		List<DocumentsQueueValidator.DocHolder> documentsQueue = documentsQueueValidator.getAll();
		//Here will be open signature form for data validation
		dataTokens = prepareData(documentsQueue);
		SksjView.showSignatureConfirmation(dataTokens);
		try {
			return XmlSignatureWorker.createSignature(dataTokens, key, x509Certificate, isSafeTouchPresent, version, meaning, digestMethodUri);
		} finally {
			// The queue is emptied in finally, so this happens whether signing succeeds or throws;
			// dataTokens keeps the tokens just built.
			this.clear();
		}
	}

	public ISignedDataToken signByOne(int index, PrivateKey key, X509Certificate x509Certificate, boolean isSafeTouchPresent, String version, int meaning, String digestMethodUri) throws SKSJException{
		// The result is discarded; the token is taken from dataTokens, not from the queue, so
		// documents added after the last start or signAll are not seen here.
		documentsQueueValidator.get(index);
		return XmlSignatureWorker.createSignature(dataTokens[index], key, x509Certificate, isSafeTouchPresent, version, meaning, digestMethodUri);
	}


	public String signSingle(DataToken dataToken, PrivateKey key, X509Certificate x509Certificate, boolean isSafeTouchPresent, String version, int meaning, String digestMethodUri) throws SKSJException{
		SksjView.showSignatureConfirmation(dataToken);
		return XmlSignatureWorker.createSignature(dataToken, key, x509Certificate, isSafeTouchPresent, version, meaning, digestMethodUri).getSignedDocument();
	}

	/**
	 * Each DocHolder yields one DataToken at the same index, and its URIs become AttachmentTokens
	 * in the same order. For example, a document with two URIs gets an attachments array of length
	 * 2, while one with no URIs gets null rather than an empty array.
	 */
	private DataToken[] prepareData(List<DocumentsQueueValidator.DocHolder> documentsQueue) throws SKSJException {
		DataToken[] dataTokens = new DataToken[documentsQueue.size()];

		for (int i = 0; i < documentsQueue.size(); i++) {
			DocumentsQueueValidator.DocHolder docHolder = documentsQueue.get(i);
			AttachmentToken[] attachments;
			if (docHolder.getUris().size() == 0) {
				attachments = null;
			} else {
				attachments = new AttachmentToken[docHolder.getUris().size()];
				for (int j = 0; j < docHolder.getUris().size(); j++) {
					AttachmentToken fileReference = new AttachmentToken();
					fileReference.setRemoteUri(docHolder.getUris().get(j));
					attachments[j] = fileReference;
				}
			}
			dataTokens[i] = DataToken.create(docHolder.getDoc(), attachments);
		}
		return dataTokens;
	}
}
