package mobi.zallefen.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The local store of the articles the server syncs, from which notifications take their recommendations, and the
 * alarm (PASyncReceiver) that syncs them and the configuration.
 */
public class PASyncManager {

    private static final String CONTENT_KEY = "INTERNAL_CONTENT";
    private final Context context;

    public PASyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void updateInternalContentData(JSONArray articles) {
        PASharedData.getInstance(context).setPrefString(CONTENT_KEY, articles.toString());
    }

    /**
     * Up to count stored articles to recommend with a notification: not the notification's own url or image, and not
     * one whose title is more alike its text than the configured threshold.
     */
    public ArrayList<PAArticle> fetchLocalRecommendations(String campaignId, String templateId, int count, String text, String url, String imageUrl, boolean forBuild) {
        ArrayList<PAArticle> recommendations = new ArrayList<PAArticle>();
        double threshold = new PASyncConfigurationModel(context).getS_sim_th();
        try {
            JSONArray articles = new JSONArray(PASharedData.getInstance(context).getPrefString(CONTENT_KEY, "[]"));
            for (int i = 0; i < articles.length() && recommendations.size() < count; i++) {
                PAArticle article = new PAArticle(articles.getJSONObject(i));
                boolean own = article.getUrl() != null && article.getUrl().equals(url)
                        || article.getThumbUrl() != null && article.getThumbUrl().equals(imageUrl);
                if (!own && PAStringUtils.similarity(text, article.getTitle()) <= threshold) {
                    recommendations.add(article);
                }
            }
        } catch (JSONException e) {
            PALogger.logError("Stored content is unreadable: " + e.getLocalizedMessage());
        }
        PALogger.log(recommendations.size() + " local recommendations for campaign " + campaignId + ", template " + templateId);
        return recommendations;
    }

    private PendingIntent syncAlarmIntent() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, PASyncReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** An alarm twice a day that syncs the configuration and content. */
    public void startSyncScheduler() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, syncAlarmIntent());
    }

    public void clearAlarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(syncAlarmIntent());
    }
}
