/*
 * Placeholder CertificateInfo for when there is no real certificate. Every text and date getter
 * returns null and the status is INVALID.
 */
package cft.isd.ui.view.base;

import cft.isd.ui.view.api.CertificateInfo;

import java.util.Date;

public class EmptyCertInfo implements CertificateInfo {
    /**
     * Anyone who displays these fields must handle null, because every String and Date getter here
     * returns it.
     */
    @Override
    public String getSubjectCN() {
        return null;
    }

    @Override
    public String getIssuerCN() {
        return null;
    }

    @Override
    public Date getDateFrom() {
        return null;
    }

    @Override
    public Date getDateTo() {
        return null;
    }

    @Override
    public String getSubjectDN() {
        return null;
    }

    @Override
    public String getIssuerDN() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getSerial() {
        return null;
    }

    @Override
    public String getSignatureAlgorithm() {
        return null;
    }

    @Override
    public String getPublicKey() {
        return null;
    }

    @Override
    public String getPublicKeyAlgorithm() {
        return null;
    }

    @Override
    public String getPublicKeyLength() {
        return null;
    }

    @Override
    public String getSubjectKeyId() {
        return null;
    }

    @Override
    public String getFingerPrintAlgorithm() {
        return null;
    }

    @Override
    public String getFingerPrint() {
        return null;
    }

    /**
     * INVALID (-1) sets this placeholder apart from a VALID (0) or EXPIRED (1) certificate.
     */
    @Override
    public int getStatusId() {
        return INVALID;
    }
}
