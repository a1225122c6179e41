package im.spot.sdk;

import android.content.Context;
import android.text.TextUtils;

/** Bootstraps the Spot.IM SDK.
 */
public class SpotIm {

    private Context context;
    private String spotId;
    private Configuration configuration;
    private SpotImView spotimView;
    private boolean isInitialized;

    /**
     * Options fixed at construction; the flag is passed to every SpotImView created afterwards.
     */
    public static class Configuration {

        private final boolean disableRecommendations;

        /** Constructor
         *
         * @param disableRecommendations Whether recommendations are disabled.
         */
        public Configuration(boolean disableRecommendations) {
            this.disableRecommendations = disableRecommendations;
        }

        public boolean isDisableRecommendations() {
            return disableRecommendations;
        }
    }

    /**
     * Holder idiom: the instance is created on first call to sharedInstance, and class
     * initialisation makes that creation thread-safe without locking.
     */
    private static class SingletonHolder {

        static final SpotIm instance = new SpotIm();
    }

    /**
     * @return The shared instance. Initialize it with {@link #init(Context, String)} or
     * {@link #init(Context, String, Configuration)}
     */
    public static SpotIm sharedInstance() {
        return SingletonHolder.instance;
    }

    private SpotIm() {
        // Private constructor
    }

    /**
     * Initializes the Spot.IM SDK with the provided Spot ID.
     * This will override any previous calls to init.
     * @param context The context for the SDK
     * @param spotId The Spot ID of a Spot.IM Conversation
     */
    public synchronized void init(Context context, String spotId) {
        // Defaults to recommendations enabled.
        init(context, spotId, new Configuration(false));
    }

    /**
     * Initializes the Spot.IM SDK with the provided Spot ID and configuration options.
     * This will override any previous calls to init.
     * @param context The context for the SDK
     * @param spotId The Spot ID of a Spot.IM Conversation
     * @param configuration Additional configuration options
     */
    public synchronized void init(Context context, String spotId, Configuration configuration) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        if (TextUtils.isEmpty(spotId)) {
            throw new IllegalArgumentException("spotId can't be empty");
        }

        // Fields must be set before createSpotImView, which reads context, spotId and
        // configuration. A null configuration is not rejected, and createSpotImView then throws
        // NullPointerException.
        this.context = context;
        this.spotId = spotId;
        this.configuration = configuration;
        // Destroy the view preloaded for the previous settings, so only one preloaded view is held
        // at a time.
        if (this.spotimView != null) {
            this.spotimView.destroy();
        }
        this.spotimView = createSpotImView();

        this.isInitialized = true;
    }

    /**
     * @return The preloaded {@link SpotImView} if there is one, otherwise a new one.
     * @throws IllegalStateException if the SDK has not been initialized by calling init()
     */
    public synchronized SpotImView getSpotimView() {
        if (!isInitialized()) {
            throw new IllegalStateException("SpotIm.sharedInstance().init must be called before getSpotimView");
        }

        // Hand out the preloaded view; from here the caller owns it and SpotIm keeps no reference.
        // If it has finished loading, start preloading a replacement now. If not, leave the slot
        // empty; onFinishedLoadingSpotim fills it once a view reports ready.
        if (spotimView != null) {
            SpotImView temp = spotimView;
            if (temp.isReady()) {
                spotimView = createSpotImView();
            }
            else {
                spotimView = null;
            }
            return temp;
        }
        else {
            // Nothing preloaded: the caller gets a fresh view that has not loaded yet.
            return createSpotImView();
        }
    }

    /** Called by {@link SpotImView} after it's finished loading.
     */
    synchronized void onFinishedLoadingSpotim() {
        if (!isInitialized()) {
            throw new IllegalStateException("SpotIm.sharedInstance().init must be called before onFinishedLoadingSpotim");
        }
        // Only an empty slot is refilled, so a ready view never replaces one already waiting.
        if (spotimView == null) {
            spotimView = createSpotImView();
        }
    }

    private SpotImView createSpotImView() {
        return new SpotImView(this.context, this.spotId, this.configuration.isDisableRecommendations());
    }

    private boolean isInitialized() {
        return this.isInitialized;
    }
}
