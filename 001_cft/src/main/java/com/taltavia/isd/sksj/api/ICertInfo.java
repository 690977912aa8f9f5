/*
 * Getters only. Most values are Strings, including the version, serial and key length; the
 * validity bounds are Dates and the status is an int id.
 */
package com.taltavia.isd.sksj.api;

import java.util.Date;

/**
 * Display-ready description of a certificate.
 */
public interface ICertInfo {
    String getSubjectDN();

    String getIssuerDN();

    String getSubjectCN();

    String getIssuerCN();

    Date getDateFrom();

    Date getDateTo();

    String getVersion();

    String getSerial();

    String getSignatureAlgorithm();

    String getPublicKey();

    String getPublicKeyAlgorithm();

    String getPublicKeyLength();

    String getSubjectKeyId();

    String getFingerPrintAlgorithm();

    String getFingerPrint();

    String getCftCAStamp();

    int getStatusId();

    String getCert();
}
