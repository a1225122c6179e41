package com.google.ads.interactivemedia.v3.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.impl.a.e;
import com.google.ads.interactivemedia.v3.impl.data.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImaImplTest {

    private final FrameLayout adContainer = new FrameLayout(RuntimeEnvironment.getApplication());
    private final x dispatcher = new x();

    @Test
    public void errorListenersAreNotifiedUntilRemoved() {
        ErrorListenerSupport support = new ErrorListenerSupport();
        AdErrorEvent event = new AdErrorEvent() { };
        List<String> heard = new ArrayList<>();
        support.addErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent e) {
                heard.add(e == event ? "first" : "?");
                support.removeErrorListener(this); // while the others are still to hear it
            }
        });
        support.addErrorListener(e -> heard.add(e == event ? "second" : "?"));

        support.notifyAdError(event);
        support.notifyAdError(event);

        assertEquals(Arrays.asList("first", "second", "second"), heard);
    }

    @Test
    public void displayContainerNamesItsCompanionSlotsOnce() {
        DisplayContainerImpl container = new DisplayContainerImpl();
        CompanionAdSlot top = new CompanionAdSlotImpl();
        CompanionAdSlot side = new CompanionAdSlotImpl();
        container.setAdContainer(adContainer);
        container.setCompanionSlots(Arrays.asList(top, null, side));

        Map<String, CompanionAdSlot> slots = container.getCompanionSlotMap();
        List<String> names = new ArrayList<>(slots.keySet());
        int n = Integer.parseInt(names.get(0).substring("compSlot_".length()));
        assertEquals(Arrays.asList("compSlot_" + n, "compSlot_" + (n + 1)), names);
        assertEquals(Arrays.asList(top, side), new ArrayList<>(slots.values()));
        assertSame(slots, container.getCompanionSlotMap());
        assertThrows(UnsupportedOperationException.class, () -> slots.put("compSlot_x", top));
    }

    @Test
    public void companionSlotIsFilledOnlyByAViewWithItsTag() {
        CompanionAdSlotImpl slot = new CompanionAdSlotImpl();
        slot.setContainer(adContainer);
        slot.setContainerTag("companion");
        View other = new View(adContainer.getContext());
        other.setTag("other");
        adContainer.addView(other);
        assertFalse(slot.isFilled());

        View companion = new View(adContainer.getContext());
        companion.setTag("companion");
        adContainer.addView(companion);
        assertTrue(slot.isFilled());
    }

    @Test
    public void contentTimeUpdateIsDispatchedOnlyWhenACuePointIsCrossed() {
        ContentTimeTracker tracker = new ContentTimeTracker(dispatcher, new TreeSet<>(Arrays.asList(10f, 20f)), "stream");
        VideoProgressUpdate past10 = new VideoProgressUpdate(15, 60);
        VideoProgressUpdate backBefore10 = new VideoProgressUpdate(5, 60);

        tracker.a(new VideoProgressUpdate(5, 60));
        tracker.a(past10);
        tracker.a(new VideoProgressUpdate(18, 60));
        tracker.a(new VideoProgressUpdate(30, -1)); // no duration yet: ignored
        tracker.a(null);
        tracker.a(backBefore10);

        assertEquals(2, dispatcher.dispatched.size());
        for (w message : dispatcher.dispatched) {
            assertEquals(w.b.contentTimeUpdate, message.channel);
            assertEquals(w.c.contentTimeUpdate, message.type);
            assertEquals("stream", message.sid);
        }
        assertSame(past10, dispatcher.dispatched.get(0).data);
        assertSame(backBefore10, dispatcher.dispatched.get(1).data);
    }

    @Test
    public void adsManagerUiPlaysLinearAdsInTheNativeUiAndForwardsItsEvents() throws AdError {
        DisplayContainerImpl container = new DisplayContainerImpl();
        container.setAdContainer(adContainer);
        assertThrows(AdError.class, () -> new AdsManagerUi("ad1", new z(null), dispatcher, container, adContainer.getContext()));
        AdsManagerUi ui = new AdsManagerUi("ad1", new z(w.a.nativeUi), dispatcher, container, adContainer.getContext());

        ui.playAd(new b(false));
        assertEquals(0, adContainer.getChildCount());
        b ad = new b(true);
        ui.playAd(ad);
        e renderer = dispatcher.renderers.get("ad1");
        assertSame(ad, renderer.shown);
        assertSame(renderer.root, adContainer.getChildAt(0));

        renderer.listener.a();
        renderer.listener.b();
        renderer.listener.c();
        List<w.c> types = new ArrayList<>();
        for (w message : dispatcher.dispatched) {
            assertEquals(w.b.videoDisplay, message.channel);
            assertEquals("ad1", message.sid);
            types.add(message.type);
        }
        assertEquals(Arrays.asList(w.c.skip, w.c.skipShown, w.c.click), types);
        VideoProgressUpdate update = new VideoProgressUpdate(3, 30);
        ui.a(update);
        assertSame(update, renderer.progress);

        ui.release();
        assertTrue(renderer.released);
        assertEquals(0, adContainer.getChildCount());
        assertNull(dispatcher.renderers.get("ad1"));
    }

    @Test
    public void adsManagerUiPlaysInAWebViewWhenTheSettingsSaySo() throws AdError {
        DisplayContainerImpl container = new DisplayContainerImpl();
        container.setAdContainer(adContainer);
        AdsManagerUi ui = new AdsManagerUi("ad2", new z(w.a.webViewUi), dispatcher, container, adContainer.getContext());

        ui.playAd(new b(true));
        assertTrue(adContainer.getChildAt(0) instanceof WebView);
        assertTrue(dispatcher.renderers.isEmpty());
        ui.release();
        assertEquals(0, adContainer.getChildCount());
    }

    @Test
    public void valueClassesAreEqualByValue() {
        assertEquals(new MarketAppInfo(3, "app.main"), new MarketAppInfo(3, "app.main"));
        assertEquals(new MarketAppInfo(3, "app.main").hashCode(), new MarketAppInfo(3, "app.main").hashCode());
        assertNotEquals(new MarketAppInfo(3, "app.main"), new MarketAppInfo(4, "app.main"));
        assertNotEquals(new MarketAppInfo(3, "app.main"), new MarketAppInfo(3, "app.other"));
        assertThrows(NullPointerException.class, () -> new MarketAppInfo(3, null));

        assertEquals(new TimedMetadataWithKeys("id3"), new TimedMetadataWithKeys("id3"));
        assertEquals(new TimedMetadataWithKeys("id3").hashCode(), new TimedMetadataWithKeys("id3").hashCode());
        assertNotEquals(new TimedMetadataWithKeys("id3"), new TimedMetadataWithKeys("id4"));
        assertThrows(NullPointerException.class, () -> new TimedMetadataWithKeys(null));
    }
}
