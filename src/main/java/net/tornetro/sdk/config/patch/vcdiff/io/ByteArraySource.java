package net.tornetro.sdk.config.patch.vcdiff.io;

/**
 * The source (dictionary) a VCDIFF patch applies to.
 */
public class ByteArraySource {
    final byte[] bytes;

    public ByteArraySource(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
