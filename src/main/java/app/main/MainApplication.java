package app.main;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;

import com.vellaza.ads.VellazaSDK;

import im.spot.sdk.SpotIm;
import mobi.zallefen.PANotificationListener;
import mobi.zallefen.ZalleFen;
import net.tornetro.sdk.api.TornetroApi;
import net.tornetro.sdk.api.TornetroConfig;
import net.tornetro.sdk.viewer.ViewerTabKeeper;

/** The app's start: each SDK that has a start is started here. */
public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        VellazaSDK.start(this);
        Log.i(TAG, "Vellaza started, ready: " + VellazaSDK.isReady());

        SpotIm.sharedInstance().init(this, getString(R.string.spot_id));
        Log.i(TAG, "Spot.IM started for spot " + getString(R.string.spot_id));

        ZalleFen.setNotificationListener(this, new PANotificationListener() {
            @Override
            public void onMessageReceived(Context context, Bundle bundle) {
                Log.i(TAG, "Push message not shown by ZalleFen: " + bundle);
            }
        });
        ZalleFen.register(this);
        Log.i(TAG, "ZalleFen registering, SDK " + ZalleFen.getSdkVersion());

        TornetroApi.init(this, new TornetroConfig()
                .enableImageWatermark(getResources().getBoolean(R.bool.tornetro_image_watermark))
                .setSettingsModifier(new ViewerTabKeeper.IWebSettingsSetter() {
                    @Override
                    public void onModifySettings(WebSettings webSettings) {
                        webSettings.setJavaScriptEnabled(true);
                    }
                }));
        Log.i(TAG, "Tornetro started, active: " + TornetroApi.isActive());
    }
}
