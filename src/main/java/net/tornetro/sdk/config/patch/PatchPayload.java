/*
 * Parses a UBJSON-encoded payload holding either a binary patch or a full copy of some content,
 * plus start and target versions and a checksum. The constructor reads every key up front;
 * isValidFor tells whether a saved item can take the payload, and decodeContent produces the final
 * bytes, going through BinaryPatcher for a patch and checking the checksum in both cases.
 */
package net.tornetro.sdk.config.patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.tornetro.sdk.cache.CachedContent;
import net.tornetro.sdk.config.patch.ubjson.UbjsonReader;
import net.tornetro.sdk.config.patch.vcdiff.error.VcdiffException;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.utils.AsyncResult;
import net.tornetro.utils.Checksum;

public class PatchPayload {

    /**
     * Expected checksum of the final bytes, compared with Checksum.calculate over those bytes and
     * toVersion.
     */
    private int hash;
    private long toVersion;
    private byte[] patchBytes;
    private byte[] fullBytes;
    private long fromVersion;
    private Map<String, List<String>> headers;


    /**
     * Empty input is refused with an IOException. The payload must be a counted UBJSON object,
     * each key followed by its value; a key seen twice keeps its last value.
     */
    public PatchPayload(byte[] ubjsonBytes, Map<String, List<String>> headers) throws IOException {
        patchBytes = null;
        fullBytes = null;
        if (ubjsonBytes.length > 0) {
            this.headers = headers;
            UbjsonReader reader = new UbjsonReader(new ByteArrayInputStream(ubjsonBytes));
            try {
                final int count = reader.readCount();
                for (int i = 0; i < count; i++) {
                    final String key = reader.readString();
                    switch (key) {
                        case "o":
                            int len = reader.readLength();
                            // allocate caps the declared length at the payload's total size before
                            // any buffer is created.
                            this.patchBytes = allocate(len, ubjsonBytes.length);
                            reader.read(this.patchBytes);
                            break;
                        case "d":
                            len = reader.readLength();
                            this.fullBytes = allocate(len, ubjsonBytes.length);
                            reader.read(this.fullBytes);
                            break;
                        case "f":
                            // Versions arrive as 32-bit ints and are widened without sign, so -1
                            // becomes 4294967295.
                            this.fromVersion = toUnsigned(reader.readInt());
                            break;
                        case "t":
                            this.toVersion = toUnsigned(reader.readInt());
                            break;
                        case "c":
                            this.hash = reader.readInt();
                            break;
                        default:
                            // Unknown keys are logged and their values skipped, so extra fields do
                            // not stop parsing.
                            Logger.w(Logger.LOG_PREFETCH, "UBJsonParser: unknown key", key);
                            reader.skipValue();
                            break;
                    }
                }
            } finally {
                // The reader is closed even when a read fails.
                reader.close();
            }
        }
        else {
            throw new IOException();
        }
    }

    /**
     * Rejects a negative length or one larger than the whole payload, e.g. 5000 against 1200
     * bytes, since no field can be longer than the input holding it.
     */
    private static byte[] allocate(int len, int available) throws IOException {
        if (len < 0 || len > available) {
            throw new IOException("Invalid length " + len + " for payload of " + available + " bytes");
        }
        return new byte[len];
    }

    public boolean hasPatch() {
        return this.patchBytes != null;
    }

    private long toUnsigned(int num) {
        return ((long)num) & 0xFFFFFFFFL;
    }

    public long getToVersion() {
        return toVersion;
    }

    public long getFromVersion() {
        return fromVersion;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    private void verifyHash(int hash, long version, byte[] bytes) throws IOException {
        int calculatedHash = Checksum.calculate(bytes, version);
        Logger.d("Prefetcher: Hash Good?", (calculatedHash == hash), "Calculated hash", calculatedHash, "expected hash", hash);
        if (calculatedHash != hash) {
            throw new IOException("Calculated hash " + calculatedHash + " does not match expected hash " + hash +
                    ". May happen for example inside a captive portal.");
        }
    }

    /**
     * A patch takes precedence when both patch and full bytes were sent. The checksum is checked
     * against the final bytes and toVersion either way, and a mismatch ends in an IOException
     * instead of returned bytes.
     */
    public byte[] decodeContent(String requestUrl, AsyncResult<byte[]> prevItem) throws IOException, VcdiffException {
        byte[] bytes;
        if (this.hasPatch()) {
            final long fromVersion = this.getFromVersion();
            bytes = BinaryPatcher.applyVcdiff(patchBytes, fromVersion, prevItem);
            Logger.d(requestUrl, "Got Binary Patch. fromVersion", fromVersion, "toVersion", this.getToVersion());
        }
        else {
            bytes = this.fullBytes;
            Logger.d(requestUrl, "Got Binary Full. toVersion", this.getToVersion());
        }
        this.verifyHash(this.hash, this.getToVersion(), bytes);

        return bytes;
    }

    /**
     * A full payload fits any saved state, even none; a patch needs a saved value whose version
     * equals fromVersion, the same checks BinaryPatcher makes when decoding.
     */
    public boolean isValidFor(CachedContent prevItem) {
        if (this.hasPatch() && (prevItem == null || prevItem.value == null || this.fromVersion != prevItem.version)) {
            return false;
        }
        return true;
    }
}
