package mobi.zallefen.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import mobi.zallefen.PANotificationListener;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.notifications.PANotificationBuilder;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible to handle every GCM message sent to the device.
 */
public class PAGcmListenerService extends GcmListenerService {

    /**
     * Order: the app's processor may veto first, then ZalleFen messages are built here, and
     * anything else goes to the app's listener.
     */
    @Override
    public void onMessageReceived(String from, final Bundle data) {

        // Checks if the app programmer assigned a ZalleFen.NotificationProcessor object to be
        // notified on every received message before it gets displayed.
        if (ZalleFen.getNotificationProcessor(getApplicationContext()) != null) {

            boolean res = ZalleFen.getNotificationProcessor(getApplicationContext()).onMessageProcessing(
                    getApplicationContext(), data);

            // A false result drops the message entirely: no notification is built and no listener
            // is called.
            if (!res) {

                return;
            }
        }

        //Check if the message is a ZalleFen message
        if (PANotification.bundleContainsPANotification(data)) {

            PANotification notification = new PANotification(data);
            // A missing or empty title falls back to the application name.
            if (PAStringUtils.isEmptyString(notification.getTitle())) {

                notification.setTitle(PAGeneralUtils.getApplicationName(getApplicationContext()));
            }

            String notificationType = notification.getType();

            final Bundle notificationBundle = data;

            if (notificationType.equals("default") || notificationType.equals("campaign")) {

                //Checking if this notification has a campaignId.
                if (PAStringUtils.isEmptyString(notification.getCampaignId())) {

                    //This message is not based on zallefen server
                    PANotificationListener listener = ZalleFen.getNotificationListener(getApplicationContext());
                    if (listener != null) {
                        //Let the listener hande this
                        listener.onMessageReceived(getApplicationContext(), data);

                    } else {
                        //this message wasn't received from zallefen servers
                        //we will build a regular "default" notification in this case
                        buildDefaultNotification(getApplicationContext(), notificationBundle, notification);

                    }
                } else {

                    // Campaign messages are built through ZalleFen; the fallback callback builds a
                    // default notification from the original bundle.
                    ZalleFen.buildNotification(getApplicationContext(), notificationBundle, notification, new PANotificationListener() {
                        @Override
                        public void onMessageReceived(Context context, Bundle bundle) {

                            buildDefaultNotification(context, notificationBundle, notification);
                        }
                    });
                }

            } else if (notificationType.equals("poll")) {

                try {
                    // A poll payload is the JSON in "pa", whose "d" field holds the poll JSON as a
                    // string. Without "d", nothing is shown.
                    JSONObject object = new JSONObject(data.getString("pa"));

                    if (object.has("d")) {

                        // Creates the poll object from the payload.
                        PAPoll poll = new PAPoll(new JSONObject(object.getString("d")));

                        PANotificationBuilder paNotificationBuilder = new PANotificationBuilder(getApplicationContext(), data, null, notification);
                        paNotificationBuilder.buildPollNotification(poll);
                    }

                } catch (JSONException e) {

                    // Can't process poll.
                    PALogger.logError("Cannot create poll object");
                }
            } else {

                // Every other type gets a default notification.
                buildDefaultNotification(getApplicationContext(), notificationBundle, notification);
            }

        } else {

            // Messages not from ZalleFen only reach the app's listener; without one they are
            // ignored.
            PANotificationListener listener = ZalleFen.getNotificationListener(getApplicationContext());
            if (listener != null) {
                //Let the listener handle this
                listener.onMessageReceived(getApplicationContext(), data);
            }
        }
    }

    private void buildDefaultNotification(
            Context context, Bundle data, PANotification notification) {

        PANotificationBuilder paNotificationBuilder = new PANotificationBuilder(context, data, null, notification);
        paNotificationBuilder.buildDefaultNotification();
    }
}
