package cft.isd.security.sks.cert;

import java.security.cert.CertPathParameters;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crypto layer's path building parameters: named values, of which
 * PARAM_NAMES.CERT2CHK (the certificate to build a path for) is read.
 */
public class SKSCertPathParameters implements CertPathParameters {
    private final Map<String, Object> params = new HashMap<>();

    public void setParameter(String name, Object value) {
        params.put(name, value);
    }

    public Object getParameter(String name) {
        return params.get(name);
    }

    @Override
    public Object clone() {
        SKSCertPathParameters copy = new SKSCertPathParameters();
        copy.params.putAll(params);
        return copy;
    }
}
