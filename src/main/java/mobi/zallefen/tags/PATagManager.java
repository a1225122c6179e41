package mobi.zallefen.tags;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's tags, kept by the ZalleFen server.
 */
public class PATagManager {

    private static final PASenderListener LOG_FAILURE = new PASenderListener() {
        @Override
        public void response(int statusCode, String errorMessage, JSONObject json) {
            if (statusCode / 100 != 2) {
                PALogger.logError("Tags were not updated: " + errorMessage);
            }
        }
    };

    public static void addTags(Context context, List<PATag> tags) {
        JSONArray array = new JSONArray();
        try {
            for (PATag tag : tags) {
                array.put(new JSONObject().put("name", tag.getName()).put("value", tag.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        PAServerManager.addTags(context, PAGeneralUtils.getSdkKey(context), array, LOG_FAILURE);
    }

    public static void removeTags(Context context, String[] names) {
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put(name);
        }
        PAServerManager.removeTags(context, PAGeneralUtils.getSdkKey(context), array, LOG_FAILURE);
    }

    public static void getTags(Context context, final PATagsListener listener) {
        PAServerManager.getTags(context, PAGeneralUtils.getSdkKey(context), new PASenderListener() {
            @Override
            public void response(int statusCode, String errorMessage, JSONObject json) {
                List<PATag> tags = null;
                JSONArray array = json != null ? json.optJSONArray("tags") : null;
                if (statusCode / 100 == 2 && array != null) {
                    tags = new ArrayList<PATag>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tag = array.optJSONObject(i);
                        tags.add(new PATag(tag.optString("name"), tag.optString("value")));
                    }
                } else {
                    PALogger.logError("Could not get the tags: " + errorMessage);
                }
                final List<PATag> received = tags;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTagsReceived(received);
                    }
                });
            }
        });
    }
}
