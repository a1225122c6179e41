package mobi.zallefen.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.Outbrain;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;

/**
 * This class is responsible to fetch Outbrain recommendations and keep the most recent ones in
 * the shared preferences.
 */
public class PAOutbrainManager {

    /**
     * Preference key holding the recent recommendations as one JSON array string.
     */
    private static final String OUTBRAIN_RECOMMENDATIONS_KEY = "OUTBRAIN_RECOMMENDATIONS_KEY";

    /**
     * This method is responsible to fetch Outbrain articles. Articles whose titles are too similar
     * to the push text are skipped, the rest are stored as the recent recommendations.
     *
     * @param context  The context of caller.
     * @param popText  The text associated with the recommendations.
     * @param popUrl   The url associated with the recommendations.
     * @param widgetId The widget id provided by the user.
     * @param listener Listener to notify to.
     */
    public static void fetchOutbrainRecommendations(final Context context,
                                                    final String popText,
                                                    final String popUrl, final String widgetId,
                                                    final PAOutbrainListener listener) {

        // Any exception thrown while registering or building the request is reported to the
        // listener as a failure, also on the main thread.
        try {

            Outbrain.register(context);
            PALogger.log("Request for recommendations from Outbrain with url: " + popUrl + ", and widget id: " + widgetId);

            Outbrain.fetchRecommendations(new OBRequest(popUrl, widgetId), new RecommendationsListener() {

                @Override
                public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendations) {

                    // Converting Outbrain items to ZalleFen articles.
                    ArrayList<PAArticle> paRecs = new ArrayList<>();
                    // The similarity threshold is read once per response and applied to every
                    // item.
                    final PASyncConfigurationModel configuration = new PASyncConfigurationModel(context);

                    PALogger.log("Got recommendation from Outbrain with amount: " + recommendations.getAll().size());

                    for (int i = 0; i < recommendations.getAll().size(); i++) {

                        OBRecommendation outbrainRecommendations = recommendations.get(i);

                        PAArticle zallefenRecommendations = new PAArticle();

                        //titles comparison.
                        double stringSim = PAStringUtils.similarity(popText, outbrainRecommendations.getContent());

                        // checking similarity value.
                        if (stringSim > configuration.getS_sim_th()) {

                            // Only a similarity strictly above the threshold skips an item; a
                            // value equal to it is kept.
                            continue;
                        }

                        // alid is empty for outbrain recommendations.
                        zallefenRecommendations.setAlId("");

                        // sets the paid property for this article.
                        zallefenRecommendations.setExternal(outbrainRecommendations.isPaid());

                        // notification id isn't relevant. So we set it to empty string.
                        zallefenRecommendations.setNotId("");

                        // sets the thumbnail url.
                        zallefenRecommendations.setThumbUrl(outbrainRecommendations.getThumbnail().getUrl());

                        // sets the title of this article.
                        zallefenRecommendations.setTitle(outbrainRecommendations.getContent());

                        // sets the url of this article.
                        zallefenRecommendations.setUrl(outbrainRecommendations.getUrl());

                        PALogger.log("Outbrain redirection URL: " + outbrainRecommendations.getUrl());

                        // sets the publisher associated this article.
                        zallefenRecommendations.setPublisher(outbrainRecommendations.getSourceName());

                        // sets the source of this article.
                        zallefenRecommendations.setSystemSource("ob_sdk");

                        // Kept items stay in the order Outbrain returned them, minus the skipped
                        // ones.
                        paRecs.add(zallefenRecommendations);
                    }

                    // This replaces whatever was stored before; if every item was skipped, an
                    // empty array is stored.
                    setRecentOutbrainRecommendations(context, paRecs);

                    // The listener is always notified on the main thread, whichever thread
                    // delivered the response.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            // notify listener.
                            listener.onZalleFenOutbrainFinished(true, null);
                        }
                    });
                }

                @Override
                public void onOutbrainRecommendationsFailure(Exception exception) {

                    PALogger.logError("Outbrain recommendations exception: " + exception.getLocalizedMessage());

                    // A failed fetch clears the stored list, so earlier recommendations are not
                    // served after it.
                    setRecentOutbrainRecommendations(context, new ArrayList<PAArticle>());

                    final String outbrainError = exception.getLocalizedMessage();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            // notify listener.
                            listener.onZalleFenOutbrainFinished(false, outbrainError);
                        }
                    });
                }
            });
        } catch (Exception e) {

            PALogger.logError("Could not fetch recommendation by Outbrain: " + e.getLocalizedMessage());

            final String errorMsg = e.getLocalizedMessage();

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    // notify listener.
                    listener.onZalleFenOutbrainFinished(false, errorMsg);
                }
            });
        }
    }


    /**
     * Overwrites the stored list completely; an empty list is stored as an empty JSON array.
     */
    public static void setRecentOutbrainRecommendations(Context context, List<PAArticle> articles) {

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < articles.size(); ++i) {
            PAArticle a = articles.get(i);
            jsonArray.put(a.toJSON());
        }

        PASharedData sharedData = PASharedData.getInstance(context);
        sharedData.setPrefString(OUTBRAIN_RECOMMENDATIONS_KEY,jsonArray.toString());

    }

    /**
     * Returns the first amountNeeded stored articles in stored order, or null when fewer are
     * stored. With 5 stored, asking for 3 gives the first 3 and asking for 6 gives null. Nothing
     * stored parses as an empty string and fails, so that also gives null.
     */
    public static List<PAArticle> getRecentOutbrainRecommendations(Context context, int amountNeeded) {
        PASharedData sharedData = PASharedData.getInstance(context);

        try {
            JSONArray jsonArray = new JSONArray(sharedData.getPrefString(OUTBRAIN_RECOMMENDATIONS_KEY, ""));


            ArrayList<PAArticle> articles = new ArrayList<>();

            // The count is checked before any article is built, so a partial list is never
            // returned.
            if (amountNeeded > jsonArray.length()) {
                return null;
            }

            for (int i = 0; i < amountNeeded; i++) {
                PAArticle a = new PAArticle(jsonArray.getJSONObject(i));
                articles.add(a);
            }

            return articles;

        }catch (Exception e){
            // Any parse failure of the stored data is reported only as null.
            return null;
        }

    }
}
