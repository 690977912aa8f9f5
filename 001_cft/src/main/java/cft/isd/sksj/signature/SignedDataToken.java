/*
 * Holds an error code, a displayable flag and the signed document text, set through the
 * constructor and only read afterwards.
 */
package cft.isd.sksj.signature;

import com.taltavia.isd.sksj.api.ISignedDataToken;

public class SignedDataToken implements ISignedDataToken {
	private int error;
	private boolean displayable;
	private String signedDocument;

	/**
	 * Leaves error at 0, displayable false and the document null.
	 */
	public SignedDataToken() {
	}

	public SignedDataToken(int error, boolean displayable, String signedDocument) {
		this.error = error;
		this.displayable = displayable;
		this.signedDocument = signedDocument;
	}

	@Override
	public int getError() {
		return error;
	}

	@Override
	public boolean isDisplayable() {
		return displayable;
	}

	@Override
	public String getSignedDocument() {
		return signedDocument;
	}
}
