/*
 * Certificate fields for display, plus a status code to compare with VALID, EXPIRED and INVALID.
 */
package cft.isd.ui.view.api;

import java.util.Date;

public interface CertificateInfo {
    String getSubjectCN();

    String getIssuerCN();

    Date getDateFrom();

    Date getDateTo();

    String getSubjectDN();

    String getIssuerDN();

    String getVersion();

    String getSerial();

    String getSignatureAlgorithm();

    String getPublicKey();

    String getPublicKeyAlgorithm();

    String getPublicKeyLength();

    String getSubjectKeyId();

    String getFingerPrintAlgorithm();

    String getFingerPrint();

    /**
     * These are the values getStatusId returns. INVALID is the only negative one.
     */
    int VALID = 0;
    int EXPIRED = 1;
    int INVALID = -1;

    int getStatusId();
}
