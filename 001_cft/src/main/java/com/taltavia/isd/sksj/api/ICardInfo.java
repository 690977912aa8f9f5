/*
 * Read-only view of a detected card: its reader, identity numbers and label, and its limits on
 * GOST key and hash algorithms.
 */
package com.taltavia.isd.sksj.api;

/**
 * Properties of a smart card.
 */
public interface ICardInfo {
    String getSerialNumber();

    String getAUXSerialNumber();

    int getCardTypeIndex();

    String getReaderName();

    String getCardLabel();

    int isSafeTouchPresent();

    String getSafeTouchInfo();

    int getGostMaxKeyAlg();

    int getGostMaxHashAlg();
}
