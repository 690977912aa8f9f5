package com.taltavia.appmod;

/**
 * Stand-in for the signer's SafeTouch property: marks a signature made with the card's
 * SafeTouch confirmation.
 */
public class AFMSafetouchProperty extends SignatureProperty {

    public AFMSafetouchProperty(String value) {
        super("afm_safetouch", value);
    }
}
