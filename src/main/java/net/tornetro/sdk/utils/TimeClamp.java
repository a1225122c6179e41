/*
 * Caps a timestamp at the clock's current time, e.g. with now at 1000, 1500 becomes 1000 and 800
 * stays 800.
 */
package net.tornetro.sdk.utils;

public class TimeClamp {

    public static long clampToNow(SystemClock clock, long timeThatShouldBeInThePast) {
        long now = clock.currentTimeMillis();
        boolean isBackFromTheFuture = timeThatShouldBeInThePast > now;
        return isBackFromTheFuture ? now : timeThatShouldBeInThePast;
    }
}
