package net.tornetro.sdk.config.patch.vcdiff;

import com.davidehrmann.vcdiff.VCDiffDecoderBuilder;

import java.io.IOException;
import java.io.InputStream;

import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.config.patch.vcdiff.io.ByteArraySource;
import net.tornetro.sdk.config.patch.vcdiff.io.PatchOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Applies a VCDIFF (RFC 3284) patch to a source, handing on to com.davidehrmann.vcdiff.
 */
public class VcdiffDecoder {
    private final ByteArraySource source;
    private final InputStream delta;
    private final PatchOutputStream out;

    public VcdiffDecoder(ByteArraySource source, InputStream delta, PatchOutputStream out) {
        this.source = source;
        this.delta = delta;
        this.out = out;
    }

    public void decode() throws IOException, VcdiffException {
        byte[] patch = IOUtils.toByteArray(delta);
        try {
            VCDiffDecoderBuilder.builder().buildSimple().decode(source.getBytes(), patch, out);
        } catch (IOException | RuntimeException e) {
            throw new VcdiffException(e);
        }
    }
}
