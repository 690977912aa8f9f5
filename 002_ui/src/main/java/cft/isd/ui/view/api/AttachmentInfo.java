/*
 * Names and locates one attachment, and can open or save it.
 */
package cft.isd.ui.view.api;

public interface AttachmentInfo {
    String getName();
    String getLocation();
    void open();
    void save();
}
