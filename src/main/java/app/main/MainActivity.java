package app.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellaza.ads.VellazaBannerAdView;

import im.spot.sdk.SpotIm;
import im.spot.sdk.SpotImView;
import tv.veldebex.sdk.view.VeldeBexView;
import tv.veldebex.sdk.view.VeldeBexViewDelegate;

/** The launcher: its content holds the SDKs' views. */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private VellazaBannerAdView bannerAdView;
    private VeldeBexView veldeBexView;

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

        setContentView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        veldeBexView.resumeAd();
    }

    @Override
    protected void onPause() {
        veldeBexView.pauseAd();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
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
