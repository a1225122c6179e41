package net.tornetro.sdk.config.patch.ubjson;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the UBJSON (Universal Binary JSON) a patch payload is: a counted object {#&lt;count&gt; whose keys are
 * length-prefixed UTF-8, and whose values are integers (i, U, I, l) or byte arrays [$U#&lt;length&gt;.
 */
public class UbjsonReader {
    private final DataInputStream in;

    public UbjsonReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    private void expect(char marker) throws IOException {
        int read = in.readUnsignedByte();
        if (read != marker) {
            throw new IOException("UBJSON: expected '" + marker + "' but found '" + (char) read + "'");
        }
    }

    /** An object's entry count. */
    public int readCount() throws IOException {
        expect('{');
        expect('#');
        return readInt();
    }

    /** An object key. */
    public String readString() throws IOException {
        byte[] bytes = new byte[readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /** The length of a byte array, whose bytes read() then reads. */
    public int readLength() throws IOException {
        expect('[');
        expect('$');
        expect('U');
        expect('#');
        return readInt();
    }

    public void read(byte[] bytes) throws IOException {
        in.readFully(bytes);
    }

    public int readInt() throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case 'i':
                return in.readByte();
            case 'U':
                return in.readUnsignedByte();
            case 'I':
                return in.readShort();
            case 'l':
                return in.readInt();
            default:
                throw new IOException("UBJSON: not an integer marker '" + (char) marker + "'");
        }
    }

    /** Skips a value that is not read: an integer or a byte array. */
    public void skipValue() throws IOException {
        in.mark(1);
        boolean array = in.readUnsignedByte() == '[';
        in.reset();
        if (array) {
            in.skipBytes(readLength());
        } else {
            readInt();
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
