package net.tornetro.sdk.config.patch.vcdiff.io;

import java.io.ByteArrayOutputStream;

/**
 * Where a patched content is written.
 */
public class PatchOutputStream extends ByteArrayOutputStream {
    public byte[] getPatchedBytes() {
        return toByteArray();
    }
}
