package com.taltavia.isd.sks.security.consts;

/**
 * Stand-in for the crypto layer's key import mode: a store loaded with CRYPT_NOT_EXPORTABLE
 * refuses to be written out again.
 */
public enum IMPORT_KEY_MODE {
    CRYPT_EXPORTABLE,
    CRYPT_NOT_EXPORTABLE
}
