package com.taltavia.isd.sks.wrapper;

/**
 * Stand-in for the crypto engine's checked exception. The nested classes name the failures the
 * component tells apart.
 */
public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The user cancelled a dialog the engine opened. */
    public static class OperationCanceledException extends EngineException {
        public OperationCanceledException() {
            super("operation canceled");
        }
    }

    /** The engine's native part could not be loaded. */
    public static class UnsatisfiedLinkError extends EngineException {
        public UnsatisfiedLinkError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The private key could not be recovered (wrong password). */
    public static class UnrecoveryKeyException extends EngineException {
        public UnrecoveryKeyException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** No private key matches the certificate. */
    public static class NoKeyException extends EngineException {
        public NoKeyException(String message) {
            super(message);
        }
    }

    /** No chain from the certificate to a trusted certificate. */
    public static class CertChainBuildException extends EngineException {
        public CertChainBuildException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The certificate is out of its validity period. */
    public static class CertExpiredException extends EngineException {
        public CertExpiredException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
