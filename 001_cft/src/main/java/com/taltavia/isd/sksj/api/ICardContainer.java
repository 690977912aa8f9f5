package com.taltavia.isd.sksj.api;

/**
 * One key container of a smart card: which keys it holds and their certificates in Base64.
 */
public interface ICardContainer {
    int getId();

    String getRSASignCert();

    String getRSACryptCert();

    String getGOSTSignCert();

    String getGOSTCryptCert();

    boolean getRSASignKeyPresent();

    boolean getRSACryptKeyPresent();

    boolean getGOSTSignKeyPresent();

    boolean getGOSTCryptKeyPresent();

    String getName();
}
