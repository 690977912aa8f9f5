/*
 * Keeps a queue of documents, each with its own list of URIs, guarded by a two-state mode. While
 * sign-by-one mode is off, documents and URIs can be added, the queue cleared and read in bulk.
 * After block turns the mode on, those calls throw AccessDeniedException, and only get by index is
 * allowed until unblock.
 */
package cft.isd.sksj.xml.signature;

import com.taltavia.isd.sksj.core.SKSJException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DocumentsQueueValidator {
	private static final Logger logger = LoggerFactory.getLogger(DocumentsQueueValidator.class);

	private List<DocHolder> documentsQueue;

	DocumentsQueueValidator() {
		this.documentsQueue = new ArrayList<>();
	}

	public void addDocument(String doc) throws SKSJException {
		validatePermission();
		this.documentsQueue.add(new DocHolder(doc));
	}

	public void addURI(String uri, int index) throws SKSJException {
		validatePermission();
		// The index must name an existing holder; out of range, this throws an unchecked
		// IndexOutOfBoundsException, unlike get.
		this.documentsQueue.get(index).addURI(uri);
	}

	public void addDocumentWithURI(String doc, String uri) throws SKSJException {
		validatePermission();
		this.documentsQueue.add(new DocHolder(doc).addURI(uri));
	}

	public void clear() throws SKSJException {
		validatePermission();
		this.documentsQueue.clear();
	}

	/**
	 * An empty queue throws NoDocumentException; otherwise the live list is returned, not a copy.
	 */
	public List<DocHolder> getAll() throws SKSJException {
		validatePermission();
		if (this.documentsQueue.size() == 0) {
			throw new SKSJException.NoDocumentException();
		}
		return this.documentsQueue;
	}

	/**
	 * Works only in sign-by-one mode; an out-of-range index becomes IncorrectOptionException.
	 */
	public DocHolder get(int index) throws SKSJException {
		checkSignByOneMode();
		try {
			return this.documentsQueue.get(index);
		} catch (IndexOutOfBoundsException ex) {
			throw new SKSJException.IncorrectOptionException(ex.getMessage());
		}
	}

	/**
	 * Starts false, so the queue is open for filling until block is called.
	 */
	private boolean startSignQueueByOne = false;

	public void block() {
		logger.debug("start SignQueueByOne");
		this.startSignQueueByOne = true;
	}

	public void unblock() {
		logger.debug("stop SignQueueByOne");
		this.startSignQueueByOne = false;
	}

	private void validatePermission() throws SKSJException {
		logger.debug("validate permission");
		if (this.startSignQueueByOne) {
			throw new SKSJException.AccessDeniedException("Not acceptable state, start SIGN_BY_ONE mode");
		}
	}

	private void checkSignByOneMode() throws SKSJException {
		logger.debug("check SignByOneMode");
		if (!this.startSignQueueByOne) {
			throw new SKSJException.AccessDeniedException("Not acceptable state, require SIGN_BY_ONE mode");
		}
	}

	public static class DocHolder {
		private String doc;
		private List<String> uris;

		DocHolder(String doc) {
			this.uris = new ArrayList<>();
			this.doc = doc;
		}

		public String getDoc() {
			return this.doc;
		}

		public List<String> getUris() {
			return this.uris;
		}

		/**
		 * Returns the same holder so that a call can be chained, as addDocumentWithURI does.
		 */
		public DocHolder addURI(String uri) {
			this.uris.add(uri);
			return this;
		}
	}
}
