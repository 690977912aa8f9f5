package cft.isd.security.sks.req;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the crypto layer's certificate request data: the subject DN (from the certificate
 * in RFC 2253 form on re-registration), the paired flag and the extended key usage OIDs.
 */
public class CertificateRequestInfo {
    private final String subject;
    private boolean paired;
    private String ekuOIDs;

    public CertificateRequestInfo(String subjectDn) {
        this.subject = subjectDn;
    }

    public CertificateRequestInfo(X509Certificate cert) {
        this(cert.getSubjectX500Principal().getName());
    }

    public String getSubject() {
        return subject;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public String getEkuOIDs() {
        return ekuOIDs;
    }

    public void setEkuOIDs(String ekuOIDs) {
        this.ekuOIDs = ekuOIDs;
    }
}
