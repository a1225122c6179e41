package mobi.zallefen.notifications;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.zallefen.exceptions.PANotificationMissingIdException;

public class PANotificationUtils {

    /**
     * The id of the app's resource of that name and type (layout, id, drawable...).
     *
     * @throws PANotificationMissingIdException when the app has no such resource
     */
    public static int getIdentifier(String name, String type, Context context) throws PANotificationMissingIdException {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            throw new PANotificationMissingIdException("Missing " + type + " resource: " + name);
        }
        return id;
    }

    public static String getCurrentTimeStringInHoursMinuteFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }
}
