package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.impl.a.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IMA SDK's internal message dispatcher (obfuscated `x`, not served here): keeps the native
 * renderers registered per ad id and records every message dispatched to it, where IMA would send it to its page.
 */
public class x {

    public final Map<String, e> renderers = new HashMap<>();
    public final List<w> dispatched = new ArrayList<>();

    public void a(String adId) {
        renderers.remove(adId);
    }

    public void a(e renderer, String adId) {
        renderers.put(adId, renderer);
    }

    public void b(w message) {
        dispatched.add(message);
    }
}
