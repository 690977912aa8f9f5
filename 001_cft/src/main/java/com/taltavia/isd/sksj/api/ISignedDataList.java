package com.taltavia.isd.sksj.api;

import java.util.List;

/**
 * Result of signing a queue: the number of failed documents and the result per document.
 */
public interface ISignedDataList {
    int getStatus();

    List<ISignedDataToken> getSignedDataArray();
}
