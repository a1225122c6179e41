package net.tornetro.sdk.config.patch.vcdiff.error;

/**
 * A VCDIFF patch that cannot be applied.
 */
public class VcdiffException extends Exception {
    public VcdiffException(String message) {
        super(message);
    }

    public VcdiffException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
