package net.tornetro.utils;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * The hash of a content version: CRC32 over its bytes, then its version as 8 big-endian bytes.
 */
public class Checksum {
    public static int calculate(byte[] bytes, long version) {
        CRC32 crc = Checksums.newCrc32();
        crc.update(bytes);
        crc.update(ByteBuffer.allocate(8).putLong(version).array());
        return (int) crc.getValue();
    }
}
