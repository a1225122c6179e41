package app.main;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.vellaza.ads.VellazaSDK;

import im.spot.sdk.SpotIm;
import mobi.zallefen.PANotificationListener;
import mobi.zallefen.ZalleFen;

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
    }
}
