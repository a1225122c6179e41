package net.tornetro.utils;

import java.util.zip.CRC32;

public class Checksums {
    public static CRC32 newCrc32() {
        return new CRC32();
    }
}
