/*
 * Reacts to a token refresh by starting PARegistrationIntentService with the register action,
 * which fetches a new token and sends it to the server.
 */
package mobi.zallefen.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PAInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

        Intent intent = new Intent(this, PARegistrationIntentService.class);
        // Register again to get the refreshed token.
        intent.putExtra("PAAction", "register");
        startService(intent);
    }
}
