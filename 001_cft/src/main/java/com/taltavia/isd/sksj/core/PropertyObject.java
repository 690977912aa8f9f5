package com.taltavia.isd.sksj.core;

/**
 * System key store settings: whether the system store is used, the hash of the certificate to
 * pick from it, and whether the key is kept in the store.
 */
public class PropertyObject {
    private boolean systemStore = false;
    private String certHash = null;
    private boolean keyInSystemStore = false;

    public boolean isSystemStore() {
        return systemStore;
    }

    public void setSystemStore(boolean systemStore) {
        this.systemStore = systemStore;
    }

    public String getCertHash() {
        return certHash;
    }

    public void setCertHash(String certHash) {
        this.certHash = certHash;
    }

    public void setKeyInSystemStore(boolean keyInSystemStore) {
        this.keyInSystemStore = keyInSystemStore;
    }

    /**
     * A SHA-1 fingerprint: 40 hex digits once spaces are removed, e.g. "AB 12 ...".
     */
    public boolean isValidCertHash() {
        return certHash != null && certHash.replaceAll(" ", "").matches("[0-9a-fA-F]{40}");
    }
}
