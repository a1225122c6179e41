package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/** Stand-in for the IMA SDK's internal progress-listener holder (obfuscated `ab`, not served here). */
public class ab {

    public interface b {
        void a(VideoProgressUpdate videoProgressUpdate);
    }
}
