/*
 * Reads the current wall-clock time and the default time zone's offset.
 */
package net.tornetro.sdk.utils;

import java.util.TimeZone;

import javax.inject.Inject;

public class SystemClock {

    @Inject
    SystemClock() {

    }

    /**
     * Offset of the default time zone from UTC in seconds at the current instant, including
     * daylight saving, e.g. UTC+2 gives 7200.
     */
    public int getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(currentTimeMillis()) / 1000;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
