package com.taltavia.isd.sks.security.consts;

/**
 * Stand-in for the crypto layer's smart card product types; the virtual card is of type VIRTUAL.
 */
public enum SKS_CARD_PROD_TYPE {
    UNKNOWN(0, "Unknown"),
    VIRTUAL(1, "SKS virtual card");

    private final int id;
    private final String typeName;

    SKS_CARD_PROD_TYPE(int id, String typeName) {
        this.id = id;
        this.typeName = typeName;
    }

    public static SKS_CARD_PROD_TYPE getInstance(int id) {
        for (SKS_CARD_PROD_TYPE t : values()) {
            if (t.id == id) return t;
        }
        throw new IllegalArgumentException("unknown card type " + id);
    }

    public int getId() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }
}
