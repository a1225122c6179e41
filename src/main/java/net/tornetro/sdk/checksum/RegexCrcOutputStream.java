/*
 * Copies every written byte into an in-memory buffer as well as into the wrapped stream. The CRC
 * is worked out only when getChecksum is called: the buffered bytes are decoded with the given
 * encoding, the capture groups of every regex match are joined, and that text is re-encoded and
 * hashed. Only bytes written before the call are covered, so it belongs after the last write.
 */
package net.tornetro.sdk.checksum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tornetro.sdk.utils.Logger;

public class RegexCrcOutputStream extends CrcOutputStream {

    private final Pattern pattern;
    private final ByteArrayOutputStream buffer;
    private final String encoding;

    public RegexCrcOutputStream(OutputStream wrappedStream, String hashRegex, String encoding, int expectedSizeHint) {
        super(wrappedStream);
        // DOTALL lets the dot match line breaks, so the single group captures the whole text. An
        // empty text has no match and yields no bytes.
        pattern = Pattern.compile(hashRegex == null ? "(?s)(.+)" : hashRegex); // no regex: the whole text is hashed
        // A negative size would make the ByteArrayOutputStream constructor throw
        // IllegalArgumentException, so it falls back to 128.
        if (expectedSizeHint < 0) {
            expectedSizeHint = 128;
        }
        buffer = new ByteArrayOutputStream(expectedSizeHint);
        this.encoding = encoding;
    }

    @Override
    public void write(int oneByte) throws IOException {
        buffer.write(oneByte);
        super.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        this.buffer.write(buffer);
        super.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        this.buffer.write(buffer, offset, count);
        super.write(buffer, offset, count);
    }

    @Override
    public int getChecksum() {
        try {
            String text = buffer.toString(this.encoding);
            Matcher matcher = pattern.matcher(text);
            // collect the text captured by all group in the regex
            StringBuilder concatenatedMatches = new StringBuilder();
            while (matcher.find()) {
                // Groups are counted from 1, so group 0, the whole match, is left out. Example:
                // pattern id=(\d+) on id=12;id=34 yields the text 1234. An optional group that
                // took no part returns null, which append writes as the four characters null.
                for (int i=1; i <= matcher.groupCount(); i++) {
                    String group = matcher.group(i);
                    concatenatedMatches.append(group);
                }
            }
            byte[] bytes = concatenatedMatches.toString().getBytes(this.encoding);
            // An empty result is only logged; the update below then adds no bytes, and the CRC
            // keeps whatever it held.
            if (bytes.length == 0) {
                Logger.w(Logger.LOG_PREFETCH,
                        "CRC calculation with regex. The text did not match the regex - captive portal perhaps? Regex:",
                        pattern.pattern(), "text:", text);
            }
            crc.update(bytes);
        } catch (UnsupportedEncodingException e) {
            Logger.e(e, "Encoding is bad - this should not happen. Will cause a CRC mismatch. Encoding:",
                    this.encoding);
        }

        // Each call feeds the captured bytes into the shared CRC again before reading it.
        return super.getChecksum();
    }

    @Override
    public void close() throws IOException {
        buffer.close();
        super.close();
    }
}
