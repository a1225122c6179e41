package net.tornetro.sdk.checksum;

import java.io.IOException;
import java.io.OutputStream;

import net.tornetro.sdk.utils.RangeSection;

/**
 * Only bytes whose stream offset lies within hashRange, both ends inclusive, feed the CRC; a null
 * range hashes every byte.
 */
public class RangeCrcOutputStream extends CrcOutputStream {
    private final RangeSection hashRange;

    public RangeCrcOutputStream(OutputStream wrappedStream, RangeSection hashRangeBytes) {
        super(wrappedStream);
        // an end of -1 is the end of the content
        this.hashRange = hashRangeBytes == null || hashRangeBytes.end != -1 ? hashRangeBytes
                : new RangeSection(hashRangeBytes.start, Long.MAX_VALUE);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // normal CRC
        if (hashRange == null ||
                (bytesWritten >= hashRange.start && bytesWritten <= hashRange.end)) {
            crc.update(oneByte);
        }

        super.write(oneByte);
    }

    /**
     * Example: range 10..19, bytesWritten 5, bufferStart 0, count 8. Relative range is 5..14,
     * hashed start is 5, end is min(14, 7) = 7, so 3 bytes at stream offsets 10..12 are hashed.
     */
    protected void updateChecksum(byte[] buffer, int bufferStart, int count) {
        int bufferHashStart;
        int bufferHashLength;
        boolean shouldUpdateChecksum;

        // normal CRC
        if (hashRange == null) {
            shouldUpdateChecksum = true;
            bufferHashStart = bufferStart;
            bufferHashLength = count;
        } else {
            // we need to adjust the hash range relative to the current offset
            RangeSection hashRangeRelativeToCurrentOffset = new RangeSection(
                    Math.max(hashRange.start - bytesWritten, 0L),
                    Math.max(hashRange.end - bytesWritten, -1L));

            // ensure we don't read more than the buffer has, but also:
            // - start: back down to buffer start (0) if the needed start is in the past
            bufferHashStart = bufferStart + (int)Math.min(Math.max(hashRangeRelativeToCurrentOffset.start, 0L), (long)count);
            // - end: back down to the end of the buffer if the needed end is in the past
            long bufferHashEnd = (long)bufferStart + (long)Math.min(hashRangeRelativeToCurrentOffset.end, count - 1);
            // calculate length based on the updated start/end
            bufferHashLength = (int)(bufferHashEnd + 1 - bufferHashStart);
            // A range already passed gives relative end -1, and a range beyond this buffer gives
            // start bufferStart + count; both leave a length of 0 or less, so nothing is hashed.
            shouldUpdateChecksum = (bufferHashLength > 0);
        }
        if (shouldUpdateChecksum) {
            crc.update(buffer, bufferHashStart, bufferHashLength);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Must run before super.write, which advances bytesWritten.
        updateChecksum(buffer, 0, buffer.length);
        super.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        updateChecksum(buffer, offset, count);
        super.write(buffer, offset, count);
    }
}
