package mobi.zallefen;

import android.content.Context;
import android.os.Bundle;

/**
 * Receives the push messages that ZalleFen does not show itself.
 */
public interface PANotificationListener {

    void onMessageReceived(Context context, Bundle bundle);
}
