/*
 * Rebuilds content by applying a VCDIFF delta to the last saved version of it. The saved bytes
 * serve as the decoder's source, the patch bytes as its delta stream, and the result collects in
 * an in-memory stream that is read and then closed.
 */
package net.tornetro.sdk.config.patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.tornetro.sdk.config.patch.vcdiff.VcdiffDecoder;
import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.config.patch.vcdiff.io.ByteArraySource;
import net.tornetro.sdk.config.patch.vcdiff.io.PatchOutputStream;
import net.tornetro.utils.AsyncResult;

import org.apache.commons.io.IOUtils;

public class BinaryPatcher {

    public static byte[] applyVcdiff(byte[] patchBytes, long fromVersion, AsyncResult<byte[]> prevItem) throws IOException, VcdiffException {
        if (prevItem == null || prevItem.value == null) {
            throw new IllegalStateException("Got patch, but there is no previous version saved");
        }

        else if (fromVersion != prevItem.version) {
            // The patch's start version must equal the saved version exactly; for example
            // fromVersion 7 against a saved version 6 stops here, before any decoding.
            throw new IllegalStateException("Got patch, but received version different from requested version");
        }

        PatchOutputStream patchedStream = new PatchOutputStream();
        final VcdiffDecoder vcdiffDecoder = new VcdiffDecoder(new ByteArraySource(prevItem.value), new ByteArrayInputStream(patchBytes), patchedStream);

        vcdiffDecoder.decode();

        byte[] bytes = patchedStream.getPatchedBytes();
        IOUtils.closeQuietly(patchedStream);

        return bytes;
    }
}
