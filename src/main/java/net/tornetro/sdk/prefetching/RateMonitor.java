/*
 * Decides whether a download is advancing fast enough. Callers set a start size and a start time,
 * then pass the current size and time to checkRate. It returns false once the average rate since
 * the start has been below minimalRate on maxBelowCount consecutive checks.
 */
package net.tornetro.sdk.prefetching;

import net.tornetro.sdk.utils.Logger;

class RateMonitor{
    protected final int minimalRate;
    protected final int maxBelowCount;

    protected int belowRateCount;

    private long startTime;
    private long startSize;



    public RateMonitor(int minimalRateThreshold, int maxCountBelowThreshold) {
        minimalRate = minimalRateThreshold;
        maxBelowCount = maxCountBelowThreshold;

        //Initializes anything that is state holding to (re)initialize
        startSize = 0;
        belowRateCount = 0;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public void setStartSize(long lastSize) {
        this.startSize = lastSize;
    }

    /**
     * Compares size*8 with minimalRate*time, so no division is needed, and skips any check within
     * 100 time units of the start. Example: with minimalRate 500, time 200 and size 10000, 80000 <
     * 100000, so this counts as a below-rate hit.
     */
    public boolean checkRate(long currentSize, long currentTime) {
        long size = currentSize - startSize;
        long time = currentTime - startTime;

        if (time > 100) {
            if (size * 8 < minimalRate * time) {
                belowRateCount ++;
                Logger.i(Logger.LOG_PREFETCH, "Prefetcher: advance rate is", (size * 8 / time), "kbps, which is BELOW", minimalRate, " for", belowRateCount, "times");
                if(belowRateCount >= maxBelowCount){
                    Logger.i(Logger.LOG_PREFETCH, "Prefetcher: ABORTING!! Below minimal rate", minimalRate, "kbps for", maxBelowCount, "times");
                    return false;
                }
            } else {
                belowRateCount = 0;
            }
        }

        return true;
    }
}
