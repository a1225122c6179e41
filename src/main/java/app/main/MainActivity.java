package app.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.prirerel.woorldssdk.PrirerelSDK;
import com.prirerel.woorldssdk.client.ExtendedData;
import com.prirerel.woorldssdk.client.PrirerelData;
import com.prirerel.woorldssdk.client.WoorldInfo;
import com.vellaza.ads.VellazaBannerAdView;

import im.spot.sdk.SpotIm;
import net.tornetro.sdk.api.IPageLoadEvents;
import net.tornetro.sdk.viewer.TornetroViewer;
import im.spot.sdk.SpotImView;
import tv.veldebex.sdk.view.VeldeBexView;
import tv.veldebex.sdk.view.VeldeBexViewDelegate;

/** The launcher: its content holds the SDKs' views. */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private VellazaBannerAdView bannerAdView;
    private VeldeBexView veldeBexView;
    private PrirerelSDK prirerelSDK;
    private TornetroViewer tornetroViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        bannerAdView = new VellazaBannerAdView(this, bannerSize(), getResources().getInteger(R.integer.vellaza_space_id));
        content.addView(bannerAdView);
        bannerAdView.load();
        Log.i(TAG, "Vellaza banner loading for space " + getResources().getInteger(R.integer.vellaza_space_id));

        SpotImView spotImView = SpotIm.sharedInstance().getSpotimView();
        spotImView.setPostId(getString(R.string.spot_post_id));
        content.addView(spotImView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Log.i(TAG, "Spot.IM conversation for post " + getString(R.string.spot_post_id));

        veldeBexView = new VeldeBexView(this);
        content.addView(veldeBexView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        veldeBexView.setDelegate(new VeldeBexViewDelegate());
        veldeBexView.setAd(getString(R.string.veldebex_ad_url));
        veldeBexView.initAd();
        veldeBexView.startAd();
        Log.i(TAG, "Veldebex ad loading: " + getString(R.string.veldebex_ad_url));

        tornetroViewer = new TornetroViewer(this);
        content.addView(tornetroViewer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tornetroViewer.init(new WebViewClient(), new IPageLoadEvents() {
            @Override
            public void onPageLoaded(WebView view, String url, long duration) {
                Log.i(TAG, "Tornetro viewer loaded " + url + " in " + duration + " ms");
            }
        });
        tornetroViewer.loadUrl(getString(R.string.tornetro_viewer_url));
        Log.i(TAG, "Tornetro viewer loading " + getString(R.string.tornetro_viewer_url));

        setContentView(content);

        prirerelSDK = new PrirerelSDK(this);
        prirerelSDK.registerPrirerelEvents(new PrirerelSDK.PrirerelExtendedEventsReceiver() {
            @Override
            public void prirerelDataUpdated(PrirerelData woorldData) {
                for (WoorldInfo woorld : woorldData.serverData.wifiWorlds) {
                    Log.i(TAG, "Prirerel woorld " + woorld.displayName + (woorld.InWoorld ? ", in it" : ""));
                }
            }

            @Override
            public void prirerelExtendedDataUpdated(ExtendedData extendedData) {
                Log.i(TAG, "Prirerel device data: wifi enabled " + extendedData.wifiData.wifiEnabled
                        + ", notifications " + extendedData.notificationEnabled);
            }

            @Override
            public void prirerelError(String errorString) {
                Log.e(TAG, "Prirerel error: " + errorString);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        veldeBexView.resumeAd();
        tornetroViewer.onResume();
        tornetroViewer.setIsVisibleToUser(true);
    }

    @Override
    protected void onPause() {
        veldeBexView.pauseAd();
        tornetroViewer.setIsVisibleToUser(false);
        tornetroViewer.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        prirerelSDK.destroy();
        tornetroViewer.destroy();
        veldeBexView.stopAd();
        bannerAdView.destroy();
        super.onDestroy();
    }

    private VellazaBannerAdView.Size bannerSize() {
        try {
            return (VellazaBannerAdView.Size) VellazaBannerAdView.class.getField(getString(R.string.vellaza_banner_size)).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no banner size " + getString(R.string.vellaza_banner_size), e);
        }
    }
}
