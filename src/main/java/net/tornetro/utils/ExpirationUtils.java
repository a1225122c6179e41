package net.tornetro.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * When a response expires, from its (lower-case) headers: Cache-Control max-age, else Expires against Date.
 */
public class ExpirationUtils {

    /** @return the max-age in seconds, or -1 when there is none */
    public static long parseMaxAge(String cacheControl) {
        for (String directive : cacheControl.split(",")) {
            String[] nameAndValue = directive.trim().split("=", 2);
            if (nameAndValue[0].equalsIgnoreCase("max-age") && nameAndValue.length == 2) {
                try {
                    return Long.parseLong(nameAndValue[1].trim().replace("\"", ""));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * @return when a response with this Cache-Control expires, in milliseconds: now with no-cache or no-store,
     * now plus max-age, or -1 when it does not say
     */
    public static long parseCacheControl(String cacheControl) {
        String directives = cacheControl.toLowerCase();
        if (directives.contains("no-cache") || directives.contains("no-store")) {
            return System.currentTimeMillis();
        }
        long maxAge = parseMaxAge(cacheControl);
        return maxAge >= 0 ? System.currentTimeMillis() + maxAge * 1000 : -1;
    }

    /** @return when the response expires, in milliseconds; 0 when its headers give no expiry */
    public static long getExpiry(Map<String, List<String>> headers) throws IOException {
        List<String> cacheControl = headers.get("cache-control");
        if (cacheControl != null && !cacheControl.isEmpty()) {
            long expiry = parseCacheControl(cacheControl.get(0));
            if (expiry >= 0) {
                List<String> age = headers.get("age");
                return age == null || age.isEmpty() ? expiry : expiry - Long.parseLong(age.get(0).trim()) * 1000;
            }
        }
        long expires = DateParser.parseDate(headers.get("expires"));
        if (expires < 0) {
            return 0;
        }
        long date = DateParser.parseDate(headers.get("date"));
        return date < 0 ? expires : System.currentTimeMillis() + (expires - date);
    }
}
