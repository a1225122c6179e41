/*
 * Registers or unregisters the device for push in the background, as chosen by the PAAction extra.
 * Registering fetches a GCM token for the manifest's sender id, stores it, sends it to the server
 * through PAServerManager and reports the outcome to the listener from ZalleFen.getGcmListener.
 * Unregistering deletes the token and clears the stored copy.
 */
package mobi.zallefen.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import mobi.zallefen.ZalleFen;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONObject;

public class PARegistrationIntentService extends IntentService {

    public PARegistrationIntentService(){

        // The system creates the service through this no-argument constructor, and the empty
        // string becomes the worker thread's name.
        super("");
    }

    public PARegistrationIntentService(String name) {

        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String senderID = PAGeneralUtils.getSenderId(this);
        // A missing or empty sender id ends the call with no listener callback. Otherwise every
        // "pa:" is removed, so "pa:123" becomes "123".
        if (senderID == null || senderID.length() == 0){

            PALogger.logError("Can't find sender id. Are you sure it's in your app manifest?");
            return;
        }else{
            //Remove the pa: that preceeds the the sender id
            senderID = senderID.replace("pa:","");
        }


        InstanceID instanceID = InstanceID.getInstance(this);

        // The two action checks are separate ifs, so a missing or unknown extra matches neither
        // and the intent is dropped without a callback.
        String action = intent.getStringExtra("PAAction");

        if ("register".equals(action)) {

            try {

                // The token is saved under KEY_PUSH_TOKEN before the server call, so it stays
                // stored even if the server later rejects it.
                String token = instanceID.getToken(senderID, "GCM", null);
                PASharedData.getInstance(this).setPrefString("KEY_PUSH_TOKEN", token);

                sendRegistrationToServer(token);

            } catch (IOException e) {
                PALogger.logError("Error while registering to GCM: " + e.getLocalizedMessage());
                //Notify listener with error
                PAGcmListener callback = ZalleFen.getGcmListener(getApplicationContext());
                if (callback != null) {
                    callback.onGcmRegistrationFinished(null, e.getLocalizedMessage());
                }
            }
        }

        if ("unregister".equals(action)) {

            try {
                String token = instanceID.getToken(senderID, "GCM", null);
                instanceID.deleteToken(senderID, "GCM");

                // Only KEY_PUSH_TOKEN is cleared, and only after deleteToken returns; the
                // GCM_TOKEN value saved by an earlier successful server update is left as it is.
                PASharedData.getInstance(this).setPrefString("KEY_PUSH_TOKEN", null);

                PAGcmListener callback = ZalleFen.getGcmListener(getApplicationContext());
                if (callback != null) {
                    callback.onGcmUnRegistrationFinished(null, "Unregistered from push notifications");
                }
            } catch (IOException e) {
                PALogger.logError("Error while registering to GCM: " + e.getLocalizedMessage());
                //Notify listener with error

                PAGcmListener callback = ZalleFen.getGcmListener(getApplicationContext());
                if (callback != null) {
                    callback.onGcmUnRegistrationFinished(null, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Only status 200 counts as success: the token and the current time in milliseconds are saved
     * under GCM_TOKEN and GCM_TOKEN_LAST_UPDATE before the listener gets the token. Any other
     * status, even another 2xx code, gives the listener a null token and the server's error
     * message.
     */
    private void sendRegistrationToServer(final String token) {


        String sdkKey = PAGeneralUtils.getSdkKey(this);
        PAServerManager.updatePushToken(this, sdkKey, token, new PASenderListener() {
            @Override
            public void response(int statusCode, String errMessage, JSONObject jsonObj) {

                if (statusCode == 200) {
                    PASharedData.getInstance(PARegistrationIntentService.this).setPrefString("GCM_TOKEN", token);
                    PASharedData.getInstance(PARegistrationIntentService.this).setPrefLong("GCM_TOKEN_LAST_UPDATE", System.currentTimeMillis());
                    PAGcmListener callback = ZalleFen.getGcmListener(getApplicationContext());
                    if (callback != null) {
                        callback.onGcmRegistrationFinished(token, null);
                    }
                } else {
                    PAGcmListener callback = ZalleFen.getGcmListener(getApplicationContext());
                    if (callback != null) {
                        callback.onGcmRegistrationFinished(null, errMessage);
                    }
                }

            }
        });

    }

}
