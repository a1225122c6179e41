package net.tornetro.utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses HTTP dates (RFC 1123, RFC 850 and asctime) to milliseconds.
 */
public class DateParser {
    private static final String[] FORMATS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};

    /** @return the date in milliseconds, or -1 when there is none */
    public static long parseDate(String date) throws IOException {
        if (date == null) {
            return -1;
        }
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return parser.parse(date.trim()).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IOException("Unparseable date: " + date);
    }

    public static long parseDate(List<String> dates) throws IOException {
        return dates == null || dates.isEmpty() ? -1 : parseDate(dates.get(0));
    }
}
