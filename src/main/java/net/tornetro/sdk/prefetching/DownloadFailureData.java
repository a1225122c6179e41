/*
 * Records the download-failure history of one resource as a failure score, last and next sniff
 * times, a failed-sniff count and a reason code. It is Serializable with a fixed serialVersionUID,
 * and it orders by lastSniff, most recent first, so sorting a list puts the newest failure at the
 * front.
 */
package net.tornetro.sdk.prefetching;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class DownloadFailureData implements Serializable, Comparable {

    public static final long serialVersionUID = 1031973152531072016L;
    public int failureScore;
    public long lastSniff;
    public long nextSniff;
    public int numberOfFailedSniffs;
    public int failureReason;

    public DownloadFailureData(int _failureScore, long _lastSniff, long _nextSniff, int _numberOfFailedSniffs, int _failureReason) {
        failureScore = _failureScore;
        lastSniff = _lastSniff;
        nextSniff = _nextSniff;
        numberOfFailedSniffs = _numberOfFailedSniffs;
        failureReason = _failureReason;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        DownloadFailureData anotherDownloadFailureData = (DownloadFailureData)another;
        // The arguments are swapped to give descending order: with this.lastSniff = 10 and
        // another.lastSniff = 20 the result is 1, so this instance sorts after the other. Passing
        // any other type fails with ClassCastException.
        return Long.compare(anotherDownloadFailureData.lastSniff, lastSniff);
    }
}
