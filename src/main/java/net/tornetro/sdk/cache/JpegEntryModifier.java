package net.tornetro.sdk.cache;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.DeviceInfo;

/**
 * Watermarks cached JPEGs as they are served: a comment segment (COM) naming the SDK and the device goes in after the
 * start-of-image marker, so the image still decodes.
 */
@Singleton
public class JpegEntryModifier implements CacheModifier {
    @Inject DeviceInfo deviceInfo;

    @Inject
    public JpegEntryModifier() {
    }

    @Override
    public boolean appliesTo(String url, String contentType) {
        String lower = url.toLowerCase();
        return "image/jpeg".equalsIgnoreCase(contentType) || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    @Override
    public byte[] modify(String url, byte[] content) {
        if (content.length < 2 || (content[0] & 0xFF) != 0xFF || (content[1] & 0xFF) != 0xD8) {
            return content;
        }
        byte[] comment = ("tornetro " + deviceInfo.getDeviceId()).getBytes(Charset.forName("UTF-8"));
        int segmentLength = comment.length + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + segmentLength + 2);
        out.write(content, 0, 2);
        out.write(0xFF);
        out.write(0xFE);
        out.write(segmentLength >> 8);
        out.write(segmentLength & 0xFF);
        out.write(comment, 0, comment.length);
        out.write(content, 2, content.length - 2);
        return out.toByteArray();
    }
}
