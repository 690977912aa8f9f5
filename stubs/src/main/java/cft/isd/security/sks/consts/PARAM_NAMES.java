package cft.isd.security.sks.consts;

/**
 * Stand-in for the crypto layer's parameter names of SKSCertPathParameters.
 */
public enum PARAM_NAMES {
    /** the certificate whose path is built */
    CERT2CHK("cert2chk");

    private final String name;

    PARAM_NAMES(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
