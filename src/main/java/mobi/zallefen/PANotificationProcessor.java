package mobi.zallefen;

import android.content.Context;
import android.os.Bundle;

/**
 * Sees every push message before ZalleFen handles it; returning false drops the message.
 */
public interface PANotificationProcessor {

    boolean onMessageProcessing(Context context, Bundle bundle);
}
