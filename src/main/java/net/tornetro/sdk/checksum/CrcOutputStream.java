/*
 * Passes every write straight to the wrapped stream and keeps a running count of the bytes
 * written. It never updates the CRC itself; subclasses do that in their write overrides.
 * Subclasses that use bytesWritten as an offset read it before calling the super write, because
 * that call advances it.
 */
package net.tornetro.sdk.checksum;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import net.tornetro.utils.Checksums;

public abstract class CrcOutputStream extends OutputStream {
    private final OutputStream wrapped;

    protected final CRC32 crc;

    protected long bytesWritten = 0;

    public CrcOutputStream(OutputStream wrappedStream) {
        this.wrapped = wrappedStream;
        crc = Checksums.newCrc32();
    }

    @Override
    public void write(int oneByte) throws IOException {
        wrapped.write(oneByte);
        bytesWritten ++;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        wrapped.write(buffer);
        bytesWritten += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        wrapped.write(buffer, offset, count);
        bytesWritten += count;
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    @Override
    public void flush() throws IOException {
        wrapped.flush();
    }

    /**
     * The CRC32 value is an unsigned 32-bit number held in a long. The int cast keeps the same
     * bits, so values above 2147483647 come back negative.
     */
    public int getChecksum() {
        return (int)crc.getValue();
    }

}
