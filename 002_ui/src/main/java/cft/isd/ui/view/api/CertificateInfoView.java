/*
 * Marker type with no methods for a certificate info view.
 */
package cft.isd.ui.view.api;

public interface CertificateInfoView {
}
