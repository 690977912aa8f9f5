package cft.isd.sksj.xml.signature;

/**
 * Formats of signed documents, by the id setStandardXMLDSig takes.
 */
public enum XML_FORMAT {
    /**
     * The default format, signed by AppmodSignatureImpl.
     */
    OLD_SKSB(0);

    private final int id;

    XML_FORMAT(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
