package com.google.ads.interactivemedia.v3.impl.a;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.x;

/**
 * Stand-in for the IMA SDK's internal native ad renderer (obfuscated `a.e`, not served here): a plain root view,
 * the ad shown and the last progress update kept; its listener is what the ad UI calls on skip, skip shown and click.
 */
public class e {

    public interface a {
        void a();

        void b();

        void c();
    }

    public final View root;
    public a listener;
    public Ad shown;
    public VideoProgressUpdate progress;
    public boolean released;

    public e(Context context, d model, x dispatcher, String adId) {
        this.root = new FrameLayout(context);
    }

    public void a(a listener) {
        this.listener = listener;
    }

    public View a() {
        return root;
    }

    public void a(Ad ad) {
        shown = ad;
    }

    public void a(VideoProgressUpdate update) {
        progress = update;
    }

    public void b() {
        released = true;
    }
}
