/*
 * A document's transformed text and its attachments, which can be resolved together.
 */
package cft.isd.ui.view.api;

public interface DocumentInfo {
    String getTransformedDocument();
    AttachmentInfo[] getAttachmentInfos();
    void resolveAllAttachments();
}
