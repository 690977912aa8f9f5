package com.taltavia.isd.sks.security;

/**
 * Stand-in for the crypto layer's unchecked cancel: the user closed a dialog the layer opened.
 */
public class OperationCanceledException extends RuntimeException {
    public OperationCanceledException() {
        super("operation canceled");
    }
}
