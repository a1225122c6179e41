package com.google.ads.interactivemedia.v3.api.player;

/** Stand-in for the IMA SDK's video progress update (not served here): a time and a duration, in seconds. */
public class VideoProgressUpdate {

    private final float currentTime;
    private final float duration;

    public VideoProgressUpdate(float currentTime, float duration) {
        this.currentTime = currentTime;
        this.duration = duration;
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public float getDuration() {
        return duration;
    }
}
