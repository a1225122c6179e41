package com.fentario.OBSDK;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.content.pm.PackageManager;

import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.Registration.RegistrationService;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The SDK's entry: register with the app's context, then fetch recommendations for a page.
 */
public class Outbrain {
    private static final String RECOMMENDATIONS_SERVER = "https://odb.outbrain.com/utils/get";

    private static volatile OBLocalSettings localSettings = new OBLocalSettings();
    private static volatile String serverUrl = RECOMMENDATIONS_SERVER;

    /**
     * Reads the partner key from the OBConfig.json asset and the server from the app's OBSDK_ServerUrl meta-data,
     * and sets up the HTTP client's cookies.
     */
    public static void register(Context context) throws OutbrainException {
        OBHttpClient client = OBHttpClient.getInstance();
        localSettings = new RegistrationService(new OBLocalSettings(), new OBCookieSyncer(client)).register(context, client);
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            serverUrl = metaData != null ? metaData.getString("OBSDK_ServerUrl", RECOMMENDATIONS_SERVER) : RECOMMENDATIONS_SERVER;
        } catch (PackageManager.NameNotFoundException e) {
            serverUrl = RECOMMENDATIONS_SERVER;
        }
    }

    /**
     * Fetches the recommendations on its own thread; the listener is called on that thread.
     */
    public static void fetchRecommendations(final OBRequest request, final RecommendationsListener listener) {
        final OBLocalSettings settings = localSettings;
        final String server = serverUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (settings.partnerKey == null) {
                        throw new OutbrainException("Outbrain is not registered: no partner key");
                    }
                    String url = Uri.parse(server).buildUpon()
                            .appendQueryParameter("key", settings.partnerKey)
                            .appendQueryParameter("url", request.getUrl())
                            .appendQueryParameter("widgetJSId", request.getWidgetId())
                            .appendQueryParameter("idx", String.valueOf(request.getIdx()))
                            .appendQueryParameter("version", settings.version)
                            .appendQueryParameter("testMode", String.valueOf(settings.testMode))
                            .build().toString();
                    HttpResponse response = OBHttpClient.getInstance().execute(new HttpGet(url));
                    String body = EntityUtils.toString(response.getEntity());
                    int status = response.getStatusLine().getStatusCode();
                    if (status >= 400) {
                        throw new OutbrainException("Recommendations server returned " + status);
                    }
                    listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse(new JSONObject(body)));
                } catch (Exception e) {
                    listener.onOutbrainRecommendationsFailure(e instanceof OutbrainException ? e : new OutbrainException(e));
                }
            }
        }).start();
    }
}
