package cft.isd.security.sks.utils.dn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Stand-in for the crypto layer's DN formatting: "CN=..., O=..." in the order given, with short
 * names for the known attributes (also e-mail, INN, OGRN, SNILS), values unescaped.
 */
public final class DnConvertor {
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        String[][] names = {{"2.5.4.3", "CN"}, {"2.5.4.10", "O"}, {"2.5.4.11", "OU"}, {"2.5.4.6", "C"},
                {"2.5.4.7", "L"}, {"2.5.4.8", "ST"}, {"2.5.4.9", "STREET"}, {"2.5.4.12", "T"},
                {"2.5.4.4", "SN"}, {"2.5.4.42", "G"}, {"2.5.4.5", "SERIALNUMBER"},
                {"1.2.840.113549.1.9.1", "E"}, {"1.2.643.3.131.1.1", "INN"}, {"1.2.643.100.4", "INNLE"},
                {"1.2.643.100.1", "OGRN"}, {"1.2.643.100.5", "OGRNIP"}, {"1.2.643.100.3", "SNILS"}};
        for (String[] n : names) NAMES.put(n[0], n[1]);
    }

    private DnConvertor() {
    }

    public static String toIE(String dn) {
        if (dn == null) return null;
        X500Name name = new X500Name(BCStyle.INSTANCE, dn);
        List<String> parts = new ArrayList<>();
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                ASN1ObjectIdentifier type = atv.getType();
                String value = atv.getValue() instanceof ASN1String
                        ? ((ASN1String) atv.getValue()).getString() : IETFUtils.valueToString(atv.getValue());
                parts.add(NAMES.getOrDefault(type.getId(), type.getId()) + "=" + value);
            }
        }
        return String.join(", ", parts);
    }
}
