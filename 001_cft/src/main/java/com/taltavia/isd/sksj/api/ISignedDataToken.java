package com.taltavia.isd.sksj.api;

/**
 * Result of signing one document: error code (0 on success), displayable flag and signed text.
 */
public interface ISignedDataToken {
    int getError();

    boolean isDisplayable();

    String getSignedDocument();
}
