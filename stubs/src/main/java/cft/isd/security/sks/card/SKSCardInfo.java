/*
 * Holds nine values fixed at construction and gives each back unchanged through its getter; none
 * is checked or derived.
 */
package cft.isd.security.sks.card;

/**
 * Stand-in for the smart card's description as the card layer reports it.
 */
public class SKSCardInfo {
    private final String readerName;
    private final String cardLabel;
    private final String serialNumber;
    private final String auxSerialNumber;
    private final int cardTypeIndex;
    private final int safeTouchPresent;
    private final String safeTouchInfo;
    private final int gostMaxKeyAlg;
    private final int gostMaxHashAlg;

    public SKSCardInfo(String readerName, String cardLabel, String serialNumber, String auxSerialNumber,
                       int cardTypeIndex, int safeTouchPresent, String safeTouchInfo, int gostMaxKeyAlg,
                       int gostMaxHashAlg) {
        this.readerName = readerName;
        this.cardLabel = cardLabel;
        this.serialNumber = serialNumber;
        this.auxSerialNumber = auxSerialNumber;
        this.cardTypeIndex = cardTypeIndex;
        this.safeTouchPresent = safeTouchPresent;
        this.safeTouchInfo = safeTouchInfo;
        this.gostMaxKeyAlg = gostMaxKeyAlg;
        this.gostMaxHashAlg = gostMaxHashAlg;
    }

    public String getReaderName() {
        return readerName;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAUXSerialNumber() {
        return auxSerialNumber;
    }

    public int getCardTypeIndex() {
        return cardTypeIndex;
    }

    /** 1 when SafeTouch is on, else 0 */
    public int isSafeTouchPresent() {
        return safeTouchPresent;
    }

    public String getSafeTouchInfo() {
        return safeTouchInfo;
    }

    /** largest GOST key size in bits */
    public int getGostMaxKeyAlg() {
        return gostMaxKeyAlg;
    }

    /** largest GOST hash size in bits */
    public int getGostMaxHashAlg() {
        return gostMaxHashAlg;
    }
}
