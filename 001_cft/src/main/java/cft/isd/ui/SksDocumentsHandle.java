package cft.isd.ui;

import cft.isd.sksj.signature.DataToken;
import cft.isd.ui.view.api.DocumentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents collected for one signature confirmation dialog, in the order they were added.
 */
public class SksDocumentsHandle {
    private final List<DataToken> documents = new ArrayList<>();

    public void add(DataToken dataToken) {
        documents.add(dataToken);
    }

    public int getSize() {
        return documents.size();
    }

    public DocumentInfo[] getDocumentInfos() {
        return documents.toArray(new DocumentInfo[0]);
    }
}
