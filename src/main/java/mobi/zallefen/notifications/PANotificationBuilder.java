/*
 * Builds Android notifications from a push payload and, except for buildNotification, posts them.
 * There are three kinds: a plain one with a rich collapsed view, a template-driven enriched one
 * with collapsed and expanded RemoteViews, and a poll with answer slots. The constructor captures
 * the context, payload bundle, campaign, its selected template and the notification, and every
 * builder reads these shared fields. For the expanded view, getLayoutXmlNameForLayoutId picks the
 * layout and getBigContentView then applies the template's features. Every tappable region gets a
 * PendingIntent to PAActivity carrying campaign and notification JSON plus a click type. Failures
 * are logged and swallowed, never rethrown.
 */
package mobi.zallefen.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.PAActivity;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.exceptions.PANotificationMissingIdException;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.models.PAPollAnswer;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PAImageUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates all possible notifications
 */
public class PANotificationBuilder {
    /**
     * Labels for the region a tap landed on. Each value is stored as the PAClickType extra and,
     * joined with "_" and a notification id, becomes the intent action. Some callers append
     * suffixes first, for example PAPollAnswer + "_" + 1 gives the click type "Poll_Answer_1".
     */
    public static class PAClickType {
        public static final String PADefaultLayoutClick = "Default";
        public static final String PAMainLayoutClick = "Main";
        public static final String PAMainSmallViewClick = "SmallView";
        public static final String PAEnrichmentClick = "Enrichment";
        public static final String PASmallShareClick = "SmallShare";
        public static final String PABigShareClick = "BigShare";
        public static final String PAOutbrainLinkClick = "OutbrainLink";
        public static final String PAVideoClick = "Video";
        public static final String PAPollDefaultView = "Poll_DefaultView";
        public static final String PAPollSmallView = "Poll_SmallView";
        public static final String PAPollQuestion = "Poll_Question";
        public static final String PAPollAnswer = "Poll_Answer";
    }

    /**
     * Used for resources, system services, preferences and as the owner of every PendingIntent.
     * Only the four-argument constructor sets it, and every build method dereferences it.
     */
    private Context context;
    /**
     * The original push extras. getPendingIntentForAction and getPendingIntentForPoll merge them
     * into each click intent, and buildDefaultNotification also sets them as the notification's
     * extras.
     */
    private Bundle bundle;
    /**
     * The payload being shown. Its internal id keys notify() and most intent actions, and its JSON
     * form travels in every click intent.
     */
    private PANotification notification;
    /**
     * The campaign's selected template, read once in the constructor and left null when the
     * campaign is null. getSmallContentView treats null as "no share or drag controls", while the
     * enriched big-view path reads it directly.
     */
    private PATemplate template;
    /**
     * Serialized into the PACampaign extra of each click intent when non-null. buildNotification
     * also asks it whether this push belongs to the control group.
     */
    private PACampaign campaign;
    /**
     * Recommendations placed into the expanded view by the last feed builder that ran.
     * buildNotification passes them to the features-view event, so they are null when no feed
     * builder filled them.
     */
    private ArrayList<PAArticle> localArticles;
    /**
     * Main image shared across views built by one instance. The small-view builders store a
     * successful download here, and later views reuse it instead of downloading again. Example:
     * with showSmallView on, getSmallContentView downloads and stores the image, then
     * getBigContentView reuses it.
     */
    private Bitmap mainNotificationImage;
    /**
     * Read together with mainNotificationImage: a download starts only while the image is null and
     * this flag is false. When the flag is true and the image is null, callers get no bitmap and
     * take their no-image branch.
     */
    private boolean didTryDownloadingMainNotificationImage;

    /**
     * Leaves every field null; the build methods dereference context and notification, so they
     * need the four-argument constructor.
     */
    public PANotificationBuilder() {
    }

    /**
     * campaign may be null, in which case template stays null too; the other arguments are stored
     * as given.
     */
    public PANotificationBuilder(Context context, Bundle bundle, PACampaign campaign, PANotification notification) {
        this.context = context;
        this.bundle = bundle;
        this.campaign = campaign;
        if (this.campaign != null) {
            this.template = this.campaign.getSelectedTemplate();
        }
        this.notification = notification;
    }

    /**
     * Builds but does not post the enriched notification, returning null if anything throws.
     * System builder fields are set first, then the built object's contentView and bigContentView
     * are overwritten with custom RemoteViews, and last the received and features-view events are
     * reported.
     */
    public Notification buildNotification() {
        try {
            PALogger.log("Going to build the enriched notification");

            Notification.Builder builder = new Notification.Builder(context);
            // The default tap carries PADefaultLayoutClick with no position, the launch class
            // picked by getLaunchIntentClassName, and no extra bundle beyond the push bundle that
            // getPendingIntentForAction merges itself.
            PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PADefaultLayoutClick, -1, getLaunchIntentClassName(notification), null);

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(getNotificationSmallIcon(context));
            builder.setTicker(notification.getTitle());
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getText());
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());

            // A stored value of 0 means no color is configured; a nonzero value is applied only
            // when the device capability flag allows icon background colors.
            int backgroundColor = PASharedData.getInstance(context).getPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", 0);
            if ((backgroundColor != 0) && PAConfig.PADeviceCapabilities.PA_NOTIFICATION_ICON_BACKGROUND_COLOR) {
                builder.setColor(backgroundColor);
            }

            PASyncConfigurationModel syncConfigModel = new PASyncConfigurationModel(context);
            // Priority from the synced configuration is applied only when the capability flag is
            // set; otherwise the builder keeps its default priority.
            if (PAConfig.PADeviceCapabilities.PA_NOTIFICATION_PRIORITY) {
                builder.setPriority(syncConfigModel.getPriority());
            }

            // Kept in soundProp because the sound branch below decides from it whether a custom
            // sound may be attached.
            int soundProp = getDefaults(true);
            builder.setDefaults(soundProp);

            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_TEXT_STYLE){
                builder.setStyle(new Notification.BigTextStyle()
                        .bigText(notification.getText()));
            }

            // A "silent" sound clears all defaults, including vibration and lights. Any other name
            // gets a sound URI only when soundProp includes sound. Example: sound on and vibrate
            // off gives DEFAULT_SOUND|DEFAULT_LIGHTS, so the custom sound is applied; sound off
            // gives at most DEFAULT_VIBRATE|DEFAULT_LIGHTS, so the name is ignored.
            if (notification.getSound() != null) {
                if (notification.getSound().equals("silent")) {
                    builder.setDefaults(0);
                } else if (soundProp == Notification.DEFAULT_ALL || soundProp == (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)) {
                    builder.setSound(getNotificationSound(context, notification.getSound()));
                }
            }

            // Built before the custom views exist; the views below are assigned straight to the
            // public contentView and bigContentView fields of this object, which the system reads
            // when it is posted.
            Notification createdNotification = builder.build();
            RemoteViews smallViews = null;
            RemoteViews bigViews = null;

            // Control-group pushes never get an expanded view, so bigViews stays null and no
            // features-view event is reported for them.
            if (campaign.isPartOfControlGroup()) {
                // Control group gets only the small view
                smallViews = getSmallContentView();
                if (smallViews != null) {
                    createdNotification.contentView = smallViews;
                }
            } else {
                // Outside the control group the template is dereferenced directly. Its settings
                // decide whether the rich collapsed view replaces the system one.
                if (template.getSettings().isShowSmallView()) {
                    smallViews = getSmallContentView();
                    if (smallViews != null) {
                        createdNotification.contentView = smallViews;
                    }
                }

                // Expanded views are attempted only on devices whose capability flag reports big
                // content view support.
                if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW) {
                    bigViews = getBigContentView();

                    if (bigViews != null) {
                        createdNotification.bigContentView = bigViews;
                    } else {
                        // No big content view could be built, let's use the small view instead
                        if (template.getSettings().isShowDragToExpand() && smallViews != null) {
                            smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                        }

                        // A second, freshly built small view serves as the expanded view. It has
                        // its drag handle hidden and the message allowed up to 10 lines, so it can
                        // show more text than the collapsed copy.
                        bigViews = getSmallContentView();
                        if (bigViews != null) {
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                            bigViews.setInt(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), "setMaxLines", 10);
                            createdNotification.bigContentView = bigViews;
                        }
                    }
                }
            }

            // One timestamp is shared by both events so they report the same receive time.
            long eventTime = System.currentTimeMillis();
            PAEventManager.reportPushReceivedEvent(context, notification, campaign, eventTime);

            // Reported whenever any expanded view was attached, including the small-view fallback.
            // localArticles is null then unless a feed builder ran.
            if (bigViews != null) {
                // Report a feature view event as well
                PAEventManager.reportPushFeaturesViewEvent(context, notification, campaign, localArticles, eventTime);
            }

            return createdNotification;
        } catch (Exception exception) {
            // Any exception thrown while building ends here and makes the method return null.
            PALogger.logError("Could not create enriched notification: " + exception.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Posts under the internal notification id, so a later notify() with the same id replaces this
     * notification. Returns false only if an exception escapes here; buildNotification absorbs its
     * own failures and returns null instead.
     */
    public boolean buildAndShow() {
        try {
            Notification createdNotification = buildNotification();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notification.getInternalNotificationId(), createdNotification);

            return true;
        } catch (Exception exception) {
            PALogger.log("Build and show failed: " + exception.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Both callers pass true. Traced with withSound true: sound and vibration both on gives
     * DEFAULT_ALL; sound only gives DEFAULT_SOUND|DEFAULT_LIGHTS; vibration only gives
     * DEFAULT_VIBRATE|DEFAULT_LIGHTS; neither gives DEFAULT_LIGHTS. With withSound false and both
     * on, no branch matches and the initial DEFAULT_VIBRATE|DEFAULT_LIGHTS stands.
     */
    private int getDefaults(boolean withSound) {
        int result = Notification.DEFAULT_ALL;

        if (!withSound) {
            result = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        }

        // Vibration counts only when the app setting is on, the VIBRATE permission is granted and
        // a vibrator service exists.
        boolean vibrateEnabled = ZalleFen.isVibrateEnabled(context) && checkIfVibrationExistsAndGranted(context);
        boolean soundEnabled = ZalleFen.isSoundEnabled(context);

        if (soundEnabled && vibrateEnabled && withSound) {
            result = Notification.DEFAULT_ALL;
        } else if (soundEnabled && !vibrateEnabled && withSound) {
            result = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        } else if (vibrateEnabled && !soundEnabled) {
            result = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else if (!vibrateEnabled && !soundEnabled) {
            // Show LED alert
            result = Notification.DEFAULT_LIGHTS;
        }

        return result;
    }

    /**
     * Per-push class name first, then the ZalleFen_DefaultLaunchIntentClass meta-data value, else
     * null. Null and empty strings both count as absent at each step. Callers add the PAIntent
     * extra only for a non-empty result.
     */
    private String getLaunchIntentClassName(PANotification notification) {
        String finalFoundIntentClassName;

        // Prioritize intent class name by:
        // a. per push.
        if ((notification.getLaunchIntentClassName() != null) && (notification.getLaunchIntentClassName().length() != 0)) {
            finalFoundIntentClassName = notification.getLaunchIntentClassName();
            return finalFoundIntentClassName;
        }

        // b. Default intent class name from the application's meta-data.
        String intentFromMetaData = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_DefaultLaunchIntentClass", context);

        if ((intentFromMetaData != null) && (intentFromMetaData.length() != 0)) {
            finalFoundIntentClassName = intentFromMetaData;
        } else {
            finalFoundIntentClassName = null;
        }

        return finalFoundIntentClassName;
    }

    /**
     * Builds and posts a notification with the compat builder, then reports the received event.
     * Empty text aborts with nothing posted. An empty title is replaced by the application name,
     * and expanded views are only ever a copy of the small view, never a template layout.
     */
    public void buildDefaultNotification() {
        try {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            // The title is filled in before any click intent is built, so the PANotification JSON
            // carried by those intents holds the application name rather than an empty title.
            if (PAStringUtils.isEmptyString(notification.getTitle())) {
                notification.setTitle(PAGeneralUtils.getApplicationName(context));
            }

            // No text means nothing is posted and no event is reported.
            if (PAStringUtils.isEmptyString(notification.getText())) {
                PALogger.logError("No message found in notification payload");
                return;
            }

            notificationBuilder.setContentTitle(notification.getTitle());
            notificationBuilder.setContentText(notification.getText());
            notificationBuilder.setSmallIcon(getNotificationSmallIcon(context));
            notificationBuilder.setAutoCancel(true);
            int soundProp = getDefaults(true);
            notificationBuilder.setDefaults(soundProp);

            int backgroundColor = PASharedData.getInstance(context).getPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", 0);
            if ((backgroundColor != 0) && PAConfig.PADeviceCapabilities.PA_NOTIFICATION_ICON_BACKGROUND_COLOR) {
                notificationBuilder.setColor(backgroundColor);
            }

            // Unlike buildNotification, the push bundle is also passed as the extra bundle, so its
            // keys reach the intent both directly and through the merged action bundle.
            PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PADefaultLayoutClick, -1, getLaunchIntentClassName(notification), bundle);
            notificationBuilder.setContentIntent(pendingIntent);

            if (notification.getSound() != null) {
                if (notification.getSound().equals("silent")) {
                    notificationBuilder.setDefaults(0);
                } else if (soundProp == Notification.DEFAULT_ALL || soundProp == (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)) {
                    notificationBuilder.setSound(getNotificationSound(context, notification.getSound()));
                }
            }

            notificationBuilder.setWhen(System.currentTimeMillis());

            RemoteViews smallViews = null;

            // When the rich view cannot be built this is null, and the compat builder keeps its
            // standard title and text layout.
            smallViews = getSmallContentView();

            if (smallViews != null) {
                notificationBuilder.setContent(smallViews);
            }

            // The raw push bundle becomes the notification's extras.
            notificationBuilder.setExtras(bundle);
            Notification createdNotification = notificationBuilder.build();

            // The expanded view is a fresh second small view with the drag handle hidden and up to
            // 10 message lines; no template layout is tried here.
            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW) {
                RemoteViews bigViews = getSmallContentView();
                if (bigViews != null) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                    bigViews.setInt(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), "setMaxLines", 10);
                    createdNotification.bigContentView = bigViews;
                }
            }

            // The received event is reported only after notify() returned without throwing.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notification.getInternalNotificationId(), createdNotification);

            long eventTime = System.currentTimeMillis();
            PAEventManager.reportPushReceivedEvent(context, notification, campaign, eventTime);
        } catch (Exception exception) {
            // Every exception, whatever its cause, is logged with this same message and nothing is
            // posted.
            PALogger.logError("Could not create notification. One of the parameters is missing");
        }
    }

    /**
     * Posts a poll: the title comes from the notification, the text from the poll. The small view
     * is built first, then, when supported, the expanded poll layout with up to three answer
     * slots. Any early return in the expanded section leaves the method before notify(), so
     * nothing is posted and no event is reported.
     */
    public void buildPollNotification(PAPoll poll) {
        try {
            PALogger.log("Going to build the enriched notification");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            // The default tap carries PAPollDefaultView and position -1, so the poll JSON is
            // attached but no answer and no PAPosition extra.
            PendingIntent pendingIntent = getPendingIntentForPoll(poll, null, PAClickType.PAPollDefaultView, -1);

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(getNotificationSmallIcon(context));
            builder.setTicker(poll.getText());
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(poll.getText());
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());

            int backgroundColor = PASharedData.getInstance(context).getPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", 0);
            if ((backgroundColor != 0) && PAConfig.PADeviceCapabilities.PA_NOTIFICATION_ICON_BACKGROUND_COLOR) {
                builder.setColor(backgroundColor);
            }

            PASyncConfigurationModel syncConfigModel = new PASyncConfigurationModel(context);
            if (PAConfig.PADeviceCapabilities.PA_NOTIFICATION_PRIORITY) {
                builder.setPriority(syncConfigModel.getPriority());
            }

            int soundProp = getDefaults(true);
            builder.setDefaults(soundProp);

            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_TEXT_STYLE){
                builder.setStyle(new Notification.BigTextStyle()
                        .bigText(poll.getText()));
            }

            // This builder has no "silent" check. The sound name goes straight to
            // getNotificationSound whenever soundProp includes sound.
            if (notification.getSound() != null && (soundProp == Notification.DEFAULT_ALL || soundProp == (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS))) {
                builder.setSound(getNotificationSound(context, notification.getSound()));
            }

            RemoteViews smallViews = null;

            // Building the small view first stores the downloaded poll image in
            // mainNotificationImage, so the expanded branch below normally reuses it.
            smallViews = getSmallContentViewForPoll(poll);

            if (smallViews != null) {
                builder.setContent(smallViews);
            }

            // Built before the expanded view so that bigContentView can be assigned to this object
            // once every answer has been filled.
            Notification createdNotification = builder.build();

            if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW) {
                RemoteViews bigViews = null;
                try {
                    String layoutName = getLayoutXmlNameForLayoutId(poll.getLayoutId());
                    // An unknown poll layout id returns from the whole method: nothing is posted
                    // and no event is reported.
                    if (layoutName == null) {
                        return;
                    }

                    bigViews = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier(layoutName, "layout", context));

                    // The dark theme paints the base black; any other theme value paints it white.
                    setBackgroundColorAccordingToTheme(poll.getTheme(), bigViews, "notification_base_layout");

                    // poll_images always uses the header without a main image, so both image
                    // headers are hidden and the no-image header gets the icon, title and
                    // question.
                    if (poll.getLayoutId().equals("poll_images")) {
                        bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_wide_image_upper_layout", "id", context), View.GONE);
                        bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), View.GONE);

                        bigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", context), getApplicationIcon(context));
                        bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", context), notification.getTitle());
                        bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", context), poll.getText());

                        bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1));

                        setMainTextColorAccordingToTheme(poll.getTheme(), bigViews, "notification_title_no_main_image");
                        setMainTextColorAccordingToTheme(poll.getTheme(), bigViews, "notification_subtitle_no_main_image");
                    } else if (poll.getLayoutId().equals("poll_text") || poll.getLayoutId().equals("poll_text_wide_image")) {
                        // Both text layouts use the poll image when one is available. A download
                        // is attempted only while the cache is empty and the flag is false;
                        // otherwise the cached bitmap, possibly null, is taken.
                        Bitmap bitmap = null;
                        if (!PAStringUtils.isEmptyString(poll.getImageUrl())) {
                            if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage) {
                                bitmap = PAImageUtils.drawableFromUrl(context, poll.getImageUrl(), false, false);
                            } else {
                                bitmap = mainNotificationImage;
                            }
                        }

                        if (bitmap != null) {
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), View.GONE);
                            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), bitmap);

                            bigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon", "id", context), getApplicationIcon(context));
                            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title", "id", context), notification.getTitle());
                            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle", "id", context), poll.getText());

                            // Each text layout has its own header view, so the question tap is
                            // bound to the header that is actually visible.
                            if (poll.getLayoutId().equals("poll_text")) {
                                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1));
                            } else {
                                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_wide_image_upper_layout", "id", context), getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1));
                            }

                            // poll_text_wide_image passes "dark" regardless of the poll theme,
                            // which makes title and question white.
                            if (!poll.getLayoutId().equals("poll_text_wide_image")) {
                                setMainTextColorAccordingToTheme(poll.getTheme(), bigViews, "notification_title");
                                setMainTextColorAccordingToTheme(poll.getTheme(), bigViews, "notification_subtitle");
                            } else {
                                // Dark background. Set font color to white, always
                                setMainTextColorAccordingToTheme("dark", bigViews, "notification_title");
                                setMainTextColorAccordingToTheme("dark", bigViews, "notification_subtitle");
                            }
                        } else {
                            // Build without images layout instead
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_wide_image_upper_layout", "id", context), View.GONE);
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), View.GONE);

                            bigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", context), getApplicationIcon(context));
                            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", context), notification.getTitle());
                            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", context), poll.getText());

                            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), getPendingIntentForPoll(poll, null, PAClickType.PAPollQuestion, -1));

                            setMainTextColorAccordingToTheme(poll.getTheme(), bigViews, "notification_title_no_main_image");
                            setMainTextColorAccordingToTheme(poll.getTheme(), bigViews, "notification_subtitle_no_main_image");
                        }
                    }

                    // Answer index to slot: 0 is "first", 1 is "second", 2 is "third". An index of
                    // 3 or higher matches neither branch and keeps "first".
                    for (int i = 0; i < poll.getAnswers().size(); i++) {
                        PAPollAnswer answer = poll.getAnswers().get(i);

                        String pollAnswerPositionIdentifier = "first";

                        if (i == 1) {
                            pollAnswerPositionIdentifier = "second";
                        } else if (i == 2) {
                            pollAnswerPositionIdentifier = "third";
                        }

                        // The slot is shown before its contents are checked, so a slot stays
                        // visible even when the loop aborts at this answer.
                        bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_" + pollAnswerPositionIdentifier + "_layout", "id", context), View.VISIBLE);

                        boolean shouldSetAnswerTextView = false, shouldSetAnswerImageView = false;

                        if (PAStringUtils.isEmptyString(answer.getText())) {
                            shouldSetAnswerTextView = false;
                        } else {
                            shouldSetAnswerTextView = true;
                        }

                        if (PAStringUtils.isEmptyString(answer.getImageUrl())) {
                            shouldSetAnswerImageView = false;
                        } else {
                            shouldSetAnswerImageView = true;
                        }

                        // The text view, its background and its wrapping layout are shown or
                        // hidden together, so an image-only answer leaves no empty text strip.
                        if (shouldSetAnswerTextView) {
                            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_view", "id", context), answer.getText());
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_view", "id", context), View.VISIBLE);
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_view_background", "id", context), View.VISIBLE);
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_views_layout", "id", context), View.VISIBLE);
                        } else {
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_view", "id", context), View.GONE);
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_view_background", "id", context), View.GONE);
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_text_views_layout", "id", context), View.GONE);
                        }

                        // The answer image is downloaded for every answer. A failed download
                        // aborts the whole method, so one missing image means no poll notification
                        // at all.
                        if (shouldSetAnswerImageView) {
                            Bitmap b = PAImageUtils.drawableFromUrl(context, answer.getImageUrl(), false, true);

                            if (b != null) {
                                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_image_view", "id", context), b);
                                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_image_view", "id", context), View.VISIBLE);
                            } else {
                                PALogger.logError("Answer#" + (i + 1) + " should have image, but could not download it. Aborting...");
                                return;
                            }
                        } else {
                            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_" + pollAnswerPositionIdentifier + "_image_view", "id", context), View.GONE);
                        }

                        // Each answer gets its own click type and action. Example: index 1 gives
                        // click type "Poll_Answer_1", action "Poll_Answer_1_" plus the
                        // notification id, and PAPosition 1. Index 0 still yields PAPosition 0,
                        // since only -1 is skipped.
                        bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_" + pollAnswerPositionIdentifier + "_layout", "id", context), getPendingIntentForPoll(poll, answer, PAClickType.PAPollAnswer + "_" + i, i));

                        // Checked after the slot is filled; an answer with neither text nor image
                        // aborts the method, so nothing is posted.
                        if (!shouldSetAnswerTextView && !shouldSetAnswerImageView) {
                            // Both aren't set, insufficient data to build notification
                            PALogger.logError("Text and image were not supplied for answer #" + (i + 1) + ". Aborting...");
                            return;
                        }
                    }

                    // Attached only after every answer passed its checks.
                    createdNotification.bigContentView = bigViews;
                } catch (Exception e) {
                    // Any exception inside the expanded section also returns before notify(), so
                    // nothing is posted.
                    PALogger.logError("Couldn't create the big view layout for poll");
                    return;
                }
            }

            // The poll is posted under the internal id, then the received and poll-view events
            // share one timestamp.
            notificationManager.notify(notification.getInternalNotificationId(), createdNotification);

            long eventTime = System.currentTimeMillis();
            PAEventManager.reportPushReceivedEvent(context, notification, campaign, eventTime);
            PAEventManager.reportPollView(context, notification, poll, eventTime);
        } catch (Exception exception) {
            PALogger.log("BuildPoll failed: " + exception.getLocalizedMessage());
        }
    }

    /**
     * "dark" gives a black background; any other string, empty included, gives white. Only a
     * PANotificationMissingIdException is absorbed here. A null theme throws a different
     * exception, which reaches the caller's catch.
     */
    private void setBackgroundColorAccordingToTheme(String theme, RemoteViews allViews, String elementId) {
        try {
            if (theme.equals("dark")) {
                allViews.setInt(PANotificationUtils.getIdentifier(elementId, "id", context), "setBackgroundColor", Color.BLACK);
            } else {
                allViews.setInt(PANotificationUtils.getIdentifier(elementId, "id", context), "setBackgroundColor", Color.WHITE);
            }
        } catch (PANotificationMissingIdException e) {
            PALogger.logError("Failed to set background color according to current theme");
        }
    }

    /**
     * Text is the opposite of the background: white on "dark", black otherwise, so text and base
     * stay readable together.
     */
    private void setMainTextColorAccordingToTheme(String theme, RemoteViews allViews, String elementId) {
        try {
            if (theme.equals("dark")) {
                allViews.setTextColor(PANotificationUtils.getIdentifier(elementId, "id", context), Color.WHITE);
            } else {
                allViews.setTextColor(PANotificationUtils.getIdentifier(elementId, "id", context), Color.BLACK);
            }
        } catch (PANotificationMissingIdException e) {
            PALogger.logError("Failed to set text color according to current theme");
        }
    }

    /**
     * Dividers follow the text rule: white lines on "dark", black otherwise.
     */
    private void setDividerColorAccordingToTheme(String theme, RemoteViews allViews, String elementId) {
        try {
            if (theme.equals("dark")) {
                allViews.setInt(PANotificationUtils.getIdentifier(elementId, "id", context), "setBackgroundColor", Color.WHITE);
            } else {
                allViews.setInt(PANotificationUtils.getIdentifier(elementId, "id", context), "setBackgroundColor", Color.BLACK);
            }
        } catch (PANotificationMissingIdException e) {
            PALogger.logError("Failed to set divider color according to current theme");
        }
    }

    /**
     * Maps a template or poll layout id to a layout resource name, and returns null for unknown
     * ids. The "_with_two" and "_with_three" variants share one layout: for example
     * "content_with_three" gives "content1", and the feed builders decide whether the third slot
     * is shown.
     */
    private String getLayoutXmlNameForLayoutId(String layoutId) {
        String xmlFileName = null;

        if (layoutId.equals("content_with_two") || layoutId.equals("content_with_three")) {
            xmlFileName = "content1";
        } else if (layoutId.equals("content_wide_image_with_two") || layoutId.equals("content_wide_image_with_three")) {
            xmlFileName = "content2";
        } else if (layoutId.equals("buttons_side")) {
            xmlFileName = "action_buttons1";
        } else if (layoutId.equals("buttons_bottom")) {
            xmlFileName = "action_buttons2";
        } else if (layoutId.equals("poll_images")) {
            xmlFileName = "poll_images1";
        } else if (layoutId.equals("poll_text")) {
            xmlFileName = "poll_text1";
        } else if (layoutId.equals("poll_text_wide_image")) {
            xmlFileName = "poll_text2";
        } else if (layoutId.equals("no_enrich_reg_img")) {
            xmlFileName = "content1";
        } else if (layoutId.equals("no_enrich_wide_img")) {
            xmlFileName = "content2";
        }

        return xmlFileName;
    }

    /**
     * Copies originalBundle first, then writes PACampaign (when a campaign exists),
     * PANotification, PAClickType and, unless the position is -1, PAPosition. Any copied key with
     * the same name is overwritten. Position 0 is kept, which the poll answer at index 0 relies
     * on.
     */
    private Bundle getIntentBundleForZalleFenActions(String clickType, int position, Bundle originalBundle) {
        Bundle bundle = new Bundle();

        if (originalBundle != null) {
            bundle.putAll(originalBundle);
        }

        if (campaign != null) {
            bundle.putString("PACampaign", campaign.toJSON().toString());
        }

        bundle.putString("PANotification", notification.toJSON().toString());
        bundle.putString("PAClickType", clickType);

        if (position != -1) {
            bundle.putInt("PAPosition", position);
        }

        return bundle;
    }

    /**
     * Each tappable region gets an explicit intent to PAActivity. The action is the click type
     * joined to the internal id, for example "SmallShare_12" and "BigShare_12". All requests use
     * code 0 with FLAG_UPDATE_CURRENT, and PendingIntents are matched on the intent's action and
     * component but not its extras, so a distinct action keeps one region's extras from replacing
     * another's.
     */
    private PendingIntent getPendingIntentForAction(String clickType, int position, String intentClassName, Bundle extraInformation) {
        Intent layoutIntent = new Intent();
        layoutIntent.setClass(context, PAActivity.class);
        layoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        layoutIntent.setAction(clickType + "_" + notification.getInternalNotificationId());

        if (intentClassName != null && intentClassName.length() > 0) {
            layoutIntent.putExtra("PAIntent", intentClassName);
        }

        // extraInformation is added before the action bundle, so on a shared key such as
        // PAClickType the action bundle's value wins.
        if (extraInformation != null) {
            layoutIntent.putExtras(extraInformation);
        }

        // The push bundle merged here is the field, not extraInformation; extraInformation only
        // reaches the intent through the direct putExtras above.
        layoutIntent.putExtras(getIntentBundleForZalleFenActions(clickType, position, bundle));

        PendingIntent layoutPendingIntent = PendingIntent.getActivity(context, 0, layoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return layoutPendingIntent;
    }

    /**
     * The local bundle shadows the field, so the push extras are not merged into video intents.
     * The video URL and launch class are carried next to the campaign and notification JSON
     * instead. The action is "Video_" plus the internal id, and no PAPosition is added.
     */
    private PendingIntent getPendingIntentForVideo(String videoUrl, String intentClassName) {
        Intent layoutIntent = new Intent();
        layoutIntent.setClass(context, PAActivity.class);
        layoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        layoutIntent.setAction(PAClickType.PAVideoClick + "_" + notification.getInternalNotificationId());

        Bundle bundle = new Bundle();

        bundle.putString("PAVideoUrl", videoUrl);

        if (intentClassName != null && intentClassName.length() > 0) {
            bundle.putString("PAIntent", intentClassName);
        }

        layoutIntent.putExtras(getIntentBundleForZalleFenActions(PAClickType.PAVideoClick, -1, bundle));

        PendingIntent layoutPendingIntent = PendingIntent.getActivity(context, 0, layoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return layoutPendingIntent;
    }

    /**
     * The article is added as JSON under PAArticle. The click type carries the position: position
     * 2 gives click type "Enrichment_2", action "Enrichment_2_" plus the internal id, and
     * PAPosition 2. The feed builders pass positions 1 to 3.
     */
    private PendingIntent getArticlePendingIntent(PAArticle article, int position, String intentClassName) {
        Bundle bundle = new Bundle();

        bundle.putString("PAArticle", article.toJSON().toString());

        PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAEnrichmentClick + "_" + position, position, intentClassName, bundle);

        return pendingIntent;
    }

    /**
     * The action joins the poll click type with getNotificationId rather than the internal id,
     * while the PAClickType extra is always PAEnrichmentClick. The poll JSON is always added, and
     * the answer JSON only for answer taps.
     */
    private PendingIntent getPendingIntentForPoll(PAPoll poll, PAPollAnswer answer, String clickType, int answerPosition) {
        Intent layoutIntent = new Intent();
        layoutIntent.setClass(context, PAActivity.class);
        layoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        layoutIntent.setAction(clickType + "_" + notification.getNotificationId());

        layoutIntent.putExtras(getIntentBundleForZalleFenActions(PAClickType.PAEnrichmentClick, answerPosition, bundle));
        layoutIntent.putExtra("PAPoll", poll.toJSON().toString());
        if (answer != null) {
            layoutIntent.putExtra("PAPollAnswer", answer.toJSON().toString());
        }

        PendingIntent layoutPendingIntent = PendingIntent.getActivity(context, 0, layoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return layoutPendingIntent;
    }

    /**
     * Builds a new "small" RemoteViews on each call and returns null on any exception. Main image
     * order: the payload image, from cache or a fresh download, which is then cached; else the
     * application icon when ICON_AS_DEFAULT_IMAGE_IN_SMALL_VIEW is set; else the image view is
     * hidden.
     */
    private RemoteViews getSmallContentView() {
        RemoteViews smallViews = null;

        try {
            PALogger.log("Going to add rich small view to notification");
            smallViews = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier("small", "layout", context));

            Bitmap bitmap = null;

            if (notification.getImageUrl() != null && notification.getImageUrl().length() > 0) {
                if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage) {
                    bitmap = PAImageUtils.drawableFromUrl(context, notification.getImageUrl(), false, false);
                } else {
                    bitmap = mainNotificationImage;
                }
            }

            if (bitmap != null) {
                mainNotificationImage = bitmap;
                PALogger.log("Adding main image to small view");
                smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.VISIBLE);
                smallViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), bitmap);
            } else {
                // With this preference set, the app icon moves into the main image slot and the
                // small icon view is hidden, so the icon does not appear twice.
                boolean useIconImage = PASharedData.getInstance(context).getPrefBoolean("ICON_AS_DEFAULT_IMAGE_IN_SMALL_VIEW", false);

                if (useIconImage) {
                    bitmap = PAImageUtils.bitmapFromResource(context, getApplicationIcon(context));

                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", context), View.GONE);
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.VISIBLE);
                    smallViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), bitmap);
                } else {
                    PALogger.log("No main image for this rich small view, let's hide it");
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.GONE);
                }
            }

            // Text is black whatever background the preference below picks.
            int customTextColor = Color.BLACK;

            smallViews.setTextColor(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), customTextColor);
            smallViews.setTextColor(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), customTextColor);
            smallViews.setTextColor(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), customTextColor);

            // 0 means the preference is unset and becomes white. A stored fully transparent color
            // is also 0, so it becomes white too.
            int backgroundColor = PASharedData.getInstance(context).getPrefInt("SMALL_VIEW_BACKGROUND_COLOR", 0);

            if (backgroundColor == 0) {
                // Assume white if nothing else was supplied
                backgroundColor = Color.WHITE;
            }

            smallViews.setInt(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), "setBackgroundColor", backgroundColor);

            smallViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", context), getApplicationIcon(context));
            smallViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), notification.getTitle());
            smallViews.setTextViewText(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), notification.getText());
            smallViews.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

            // The whole collapsed layout opens the app with PAMainSmallViewClick.
            smallViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), getPendingIntentForAction(PAClickType.PAMainSmallViewClick, -1, getLaunchIntentClassName(notification), null));

            // When enabled, the share button wins over the drag handle and hides it. With no
            // template, both controls are hidden.
            if (template != null) {
                if (template.getSettings().isShowSmallShareButton()) {
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.VISIBLE);
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);

                    smallViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), getPendingIntentForAction(PAClickType.PASmallShareClick, -1, getLaunchIntentClassName(notification), null));
                } else if (template.getSettings().isShowDragToExpand()) {
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.VISIBLE);
                    smallViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), PAImageUtils.getDragToExpandImage(context));

                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
                } else {
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
                    smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
                }
            } else {
                smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
                smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
            }
        } catch (Exception exception) {
            PALogger.logError("Couldn't create the small view layout");
            smallViews = null;
        }

        return smallViews;
    }

    /**
     * Same "small" layout as getSmallContentView, but for a poll. The background is always white,
     * there is no app-icon fallback image, the share and drag controls are always hidden, and a
     * tap sends PAPollSmallView. A successful image download is cached for the expanded poll
     * layout.
     */
    private RemoteViews getSmallContentViewForPoll(PAPoll poll) {
        RemoteViews smallViews = null;

        try {
            PALogger.log("Going to add rich small view to notification");
            smallViews = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier("small", "layout", context));

            Bitmap bitmap = null;

            if (!PAStringUtils.isEmptyString(poll.getImageUrl())) {
                if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage) {
                    bitmap = PAImageUtils.drawableFromUrl(context, poll.getImageUrl(), false, false);
                } else {
                    bitmap = mainNotificationImage;
                }
            }

            if (bitmap != null) {
                mainNotificationImage = bitmap;
                PALogger.log("Adding main image to small view");
                smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.VISIBLE);
                smallViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), bitmap);
            } else {
                PALogger.log("No main image for this rich small view, let's hide it");
                smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), View.GONE);
            }

            int customTextColor = Color.BLACK;

            smallViews.setTextColor(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), customTextColor);
            smallViews.setTextColor(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), customTextColor);
            smallViews.setTextColor(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), customTextColor);

            smallViews.setInt(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), "setBackgroundColor", Color.WHITE);
            smallViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", context), getApplicationIcon(context));
            smallViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title_text_view", "id", context), notification.getTitle());
            smallViews.setTextViewText(PANotificationUtils.getIdentifier("notification_message_text_view", "id", context), poll.getText());
            smallViews.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

            smallViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", context), getPendingIntentForPoll(poll, null, PAClickType.PAPollSmallView, -1));

            smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", context), View.GONE);
            smallViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", context), View.GONE);
        } catch (Exception exception) {
            PALogger.logError("Couldn't create the small view layout");
            smallViews = null;
        }

        return smallViews;
    }

    /**
     * Returns null, making buildNotification fall back to the small view, when: the layout id is
     * unknown; there is no image and the template disallows building without one; a feed finds too
     * few articles; an action button cannot be built; no_enrich lacks an image; or anything
     * throws.
     */
    private RemoteViews getBigContentView() {
        RemoteViews bigViews = null;

        try {
            String layoutName = getLayoutXmlNameForLayoutId(template.getLayoutId());
            if (layoutName == null) {
                return null;
            }

            bigViews = new RemoteViews(context.getApplicationContext().getPackageName(), PANotificationUtils.getIdentifier(layoutName, "layout", context));

            // The base is painted before the branches below, which only recolor text, dividers and
            // the header background.
            setBackgroundColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_base_layout");

            Bitmap bitmap = null;

            // The image here comes from the cache or a fresh download but is not stored back into
            // mainNotificationImage.
            if (notification.getImageUrl() != null && notification.getImageUrl().length() > 0) {
                if (mainNotificationImage == null && !didTryDownloadingMainNotificationImage) {
                    bitmap = PAImageUtils.drawableFromUrl(context, notification.getImageUrl(), false, false);
                } else {
                    bitmap = mainNotificationImage;
                }
            }

            // With an image, the image header is filled and the no-image header hidden. Its tap
            // sends PAMainLayoutClick.
            if (bitmap != null) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), View.GONE);
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", context), bitmap);

                bigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon", "id", context), getApplicationIcon(context));
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title", "id", context), notification.getTitle());
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle", "id", context), notification.getText());
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), getPendingIntentForAction(PAClickType.PAMainLayoutClick, -1, getLaunchIntentClassName(notification), null));

                // For buttons_side, header text, the divider and the text background keep the
                // layout's own colors instead of the theme's.
                if (!template.getLayoutId().equals("buttons_side")) {
                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_title");
                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_subtitle");
                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_time_text_view");

                    setDividerColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_upper_divider");

                    setBackgroundColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_main_text_background");
                }
            } else {
                // Without an image the view is built only when the template allows it; otherwise
                // null triggers the small-view fallback.
                if (!template.getSettings().isBuildWithoutMainImage()) {
                    return null;
                }

                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", context), View.GONE);

                bigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", context), getApplicationIcon(context));
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", context), notification.getTitle());
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", context), notification.getText());
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view_no_main_image", "id", context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", context), getPendingIntentForAction(PAClickType.PAMainLayoutClick, -1, getLaunchIntentClassName(notification), null));

                setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_title_no_main_image");
                setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_subtitle_no_main_image");
                setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_time_text_view_no_main_image");

                setDividerColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_upper_divider_no_main_image");
            }

            // The big share button has its own click type, so its PendingIntent does not collide
            // with the small share button's.
            if (template.getSettings().isShowBigShareButton()) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", context), View.VISIBLE);

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", context), getPendingIntentForAction(PAClickType.PABigShareClick, -1, getLaunchIntentClassName(notification), null));
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", context), View.GONE);
            }

            // The recommendation title is themed even when a later feature hides its layout.
            setMainTextColorAccordingToTheme(template.getSettings().getTheme(), bigViews, "notification_bottom_recommendation_title_text_view");

            // A non-empty video URL shows the play overlay, and tapping it goes through
            // getPendingIntentForVideo.
            if (!PAStringUtils.isEmptyString(notification.getVideoUrl())) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), View.VISIBLE);
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), PAImageUtils.getPlayOverVideoImage());

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), getPendingIntentForVideo(notification.getVideoUrl(), getLaunchIntentClassName(notification)));
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_play_image_view", "id", context), View.GONE);
            }

            // Process features now
            for (int i = 0; i < template.getFeatures().size(); i++) {
                PAFeature feature = template.getFeatures().get(i);

                if (feature.getType().equals("content_feed")) {
                    return buildFeatureContentFeed(bigViews);
                } else if (feature.getType().equals("external_content")) {
                    // JSONObject.getString throws when "type" is missing, which ends in the catch
                    // below and a null view.
                    String featureExternalContentType = feature.getData().getString("type");

                    if (featureExternalContentType.equals("ob_sdk")) {
                        String widgetId = feature.getData().getString("ob_widget_id");
                        return buildFeatureOutbrainSDK(bigViews, widgetId);
                    }

                    // Other external content types add nothing to the layout
                    return bigViews;
                } else if (feature.getType().equals("custom_feed")) {
                    // The articles follow the order of the feature's "articles" JSON array. The
                    // first two or three become the visible slots.
                    JSONObject jsonObject = feature.getData();
                    JSONArray articles = jsonObject.getJSONArray("articles");

                    ArrayList<PAArticle> articlesArray = new ArrayList<>();

                    for (int j = 0; j < articles.length(); j++) {
                        PAArticle article = new PAArticle(articles.getJSONObject(j));
                        articlesArray.add(article);
                    }

                    return buildFeatureCustomFeed(bigViews, articlesArray);
                } else if (feature.getType().equals("action_button")) {
                    // Action buttons need the main image. Without it the whole expanded view
                    // becomes null.
                    if (bitmap != null) {
                        bigViews = buildFeatureActionButton(bigViews, feature);
                    } else {
                        bigViews = null;
                        PALogger.logError("Cannot create an action buttons layout without a main notification image");
                    }

                    if (bigViews == null) {
                        return null;
                    }
                } else if (feature.getType().equals("no_enrich")) {
                    // no_enrich with an image hides the recommendation title and the bottom area,
                    // leaving just the header. Without an image it returns null.
                    if (bitmap != null) {
                        bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);

                        bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout", "id", context), View.GONE);
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception exception) {
            // Missing JSON keys, absent view ids and failed casts all end here as a null view.
            PALogger.logError("Couldn't create the big view layout");
            bigViews = null;
        }

        return bigViews;
    }

    /**
     * Fills two or three slots from locally synced recommendations, 2 by default and 3 for the
     * "_with_three" layouts. Fewer articles than slots returns null. The recommendations_title
     * flag is read from the template's first feature. Slot positions in the click intents are
     * 1-based.
     */
    private RemoteViews buildFeatureContentFeed(RemoteViews bigViews) {
        try {
            PAFeature feature = template.getFeatures().get(0);
            // getBoolean throws when the key is absent, so a feature without recommendations_title
            // yields a null view through the catch below.
            boolean showRecommendationTitle = feature.getData().getBoolean("recommendations_title");
            if (showRecommendationTitle) {
                // The title appears only when its translation is non-empty. With the flag on and
                // an empty translation, visibility stays as the layout defines it.
                String recommendationTitle = template.getTranslation("recommendations_title");
                if (!PAStringUtils.isEmptyString(recommendationTitle)) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), View.VISIBLE);
                    bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), recommendationTitle);
                }
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
            }

            // Example: layout "content_wide_image_with_three" needs 3 articles; any other layout
            // id needs 2.
            int numberOfRecommendations = 2;
            String layoutName = template.getLayoutId();

            if (layoutName.equals("content_with_three") || layoutName.equals("content_wide_image_with_three")) {
                numberOfRecommendations = 3;
            }

            PASyncManager syncManager = new PASyncManager(context);

            // The result is stored in the field so buildNotification can report which articles
            // were shown.
            localArticles = syncManager.fetchLocalRecommendations(campaign.getCampaignId(), template.getTemplateId(), numberOfRecommendations, notification.getText(), notification.getUrl(), notification.getImageUrl(), true);

            // Fewer articles than slots gives null, which makes buildNotification fall back to the
            // small view.
            if (localArticles == null || localArticles.size() < numberOfRecommendations) {
                return null;
            }

            PAArticle firstArticle = localArticles.get(0);

            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), firstArticle.getTitle());
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), PAImageUtils.drawableFromUrl(context, firstArticle.getThumbUrl(), true, true));

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), getArticlePendingIntent(firstArticle, 1, getLaunchIntentClassName(notification)));

            // The play overlay is set only for media type "video"; for other types the overlay
            // view keeps its layout default.
            if (firstArticle.getMediaType().equals("video")) {
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_play_image_view", "id", context), PAImageUtils.getPlayOverVideoImage());
            }

            PAArticle secondArticle = localArticles.get(1);
            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), secondArticle.getTitle());
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), PAImageUtils.drawableFromUrl(context, secondArticle.getThumbUrl(), true, true));

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), getArticlePendingIntent(secondArticle, 2, getLaunchIntentClassName(notification)));

            if (secondArticle.getMediaType().equals("video")) {
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_play_image_view", "id", context), PAImageUtils.getPlayOverVideoImage());
            }

            if (numberOfRecommendations == 3) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.VISIBLE);

                PAArticle thirdArticle = localArticles.get(2);
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), thirdArticle.getTitle());
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), PAImageUtils.drawableFromUrl(context, thirdArticle.getThumbUrl(), true, true));

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), getArticlePendingIntent(thirdArticle, 3, getLaunchIntentClassName(notification)));

                if (thirdArticle.getMediaType().equals("video")) {
                    bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_play_image_view", "id", context), PAImageUtils.getPlayOverVideoImage());
                }
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.GONE);
            }
        } catch (Exception exception) {
            PALogger.logError("Couldn't create the big view layout for the content feed feature");
            bigViews = null;
        }

        return bigViews;
    }

    /**
     * Same slot filling as the content feed, but from the recent recommendations held by the
     * external manager. Shows a logo with its own click type, adds a publisher and promo line to
     * external articles, and clears the held recommendations once they are used. widgetId is
     * accepted but not read here.
     */
    private RemoteViews buildFeatureOutbrainSDK(RemoteViews bigViews, String widgetId) {
        try {
            PAFeature feature = template.getFeatures().get(0);
            boolean showRecommendationTitle = feature.getData().getBoolean("recommendations_title");
            if (showRecommendationTitle) {
                String recommendationTitle = template.getTranslation("recommendations_title");
                if (!PAStringUtils.isEmptyString(recommendationTitle)) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), View.VISIBLE);
                    bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), recommendationTitle);
                }
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
            }

            // Made visible no matter what the flag above chose, so the GONE set in its else branch
            // does not last.
            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);
            bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_outbrain_logo_layout", "id", context), View.VISIBLE);
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_outbrain_logo_image_view", "id", context), PAImageUtils.getOutbrainLogo());

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_outbrain_logo_layout", "id", context), getPendingIntentForAction(PAClickType.PAOutbrainLinkClick, -1, getLaunchIntentClassName(notification), null));

            int numberOfRecommendations = 2;
            String layoutName = template.getLayoutId();

            if (layoutName.equals("content_with_three") || layoutName.equals("content_wide_image_with_three")) {
                numberOfRecommendations = 3;
            }

            // The manager's list is cast to ArrayList. Any other List type would throw
            // ClassCastException, which the catch below turns into null.
            localArticles = (ArrayList<PAArticle>) PAOutbrainManager.getRecentOutbrainRecommendations(context, numberOfRecommendations);

            // With too few recommendations, null is returned and the held list is left as it is;
            // the reset below runs only once a set is accepted.
            if (localArticles == null || localArticles.size() < numberOfRecommendations) {
                return null;
            }

            // Reset recent outbrain recommendations
            PAOutbrainManager.setRecentOutbrainRecommendations(context, new ArrayList<>());

            PAArticle firstArticle = localArticles.get(0);

            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), firstArticle.getTitle());
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), PAImageUtils.drawableFromUrl(context, firstArticle.getThumbUrl(), true, false));

            // Only external articles from the "ob_sdk" source show their publisher. With a
            // non-null "ob_ext_prefix" translation the promo line appears and the title shrinks to
            // 2 lines; otherwise source and promo views are hidden and the title gets 4. If the
            // translation is null, the publisher shows but the line count stays unchanged.
            if (firstArticle.getSystemSource().equals("ob_sdk") && firstArticle.isExternal()) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", context), View.VISIBLE);
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", context), firstArticle.getPublisher());

                String promoText = campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
                if (promoText != null) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_first_text_view", "id", context), View.VISIBLE);
                    bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_first_text_view", "id", context), promoText);

                    bigViews.setInt(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), "setLines", 2);
                }
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_first", "id", context), View.GONE);
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", context), View.GONE);

                bigViews.setInt(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), "setLines", 4);
            }

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), getArticlePendingIntent(firstArticle, 1, getLaunchIntentClassName(notification)));

            PAArticle secondArticle = localArticles.get(1);
            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), secondArticle.getTitle());
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), PAImageUtils.drawableFromUrl(context, secondArticle.getThumbUrl(), true, false));

            // Same rule as for the first slot, applied to the second article's own views.
            if (secondArticle.getSystemSource().equals("ob_sdk") && secondArticle.isExternal()) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", context), View.VISIBLE);
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", context), secondArticle.getPublisher());

                String promoText = campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
                if (promoText != null) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_second_text_view", "id", context), View.VISIBLE);
                    bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_second_text_view", "id", context), promoText);

                    bigViews.setInt(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), "setLines", 2);
                }
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_second", "id", context), View.GONE);
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", context), View.GONE);

                bigViews.setInt(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), "setLines", 4);
            }

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), getArticlePendingIntent(secondArticle, 2, getLaunchIntentClassName(notification)));

            // The third slot is filled and shown only for "_with_three" layouts; otherwise it is
            // hidden so two recommendations share the row.
            if (numberOfRecommendations == 3) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.VISIBLE);

                PAArticle thirdArticle = localArticles.get(2);
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), thirdArticle.getTitle());
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), PAImageUtils.drawableFromUrl(context, thirdArticle.getThumbUrl(), true, false));


                if (thirdArticle.getSystemSource().equals("ob_sdk") && thirdArticle.isExternal()) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", context), View.VISIBLE);
                    bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", context), thirdArticle.getPublisher());

                    String promoText = campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
                    if (promoText != null) {
                        bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_third_text_view", "id", context), View.VISIBLE);
                        bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_third_text_view", "id", context), promoText);

                        bigViews.setInt(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), "setLines", 2);
                    }
                } else {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_third", "id", context), View.GONE);
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", context), View.GONE);

                    bigViews.setInt(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), "setLines", 4);
                }

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), getArticlePendingIntent(thirdArticle, 3, getLaunchIntentClassName(notification)));
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.GONE);
            }
        } catch (Exception exception) {
            PALogger.logError("Couldn't create the big view layout for the external content feature");
            bigViews = null;
        }

        return bigViews;
    }

    /**
     * Same slot filling as the content feed, but from a caller-supplied list and without play
     * overlays. Two or three slots by layout id; fewer articles than slots returns null.
     */
    private RemoteViews buildFeatureCustomFeed(RemoteViews bigViews, List<PAArticle> articles) {
        try {
            PAFeature feature = template.getFeatures().get(0);
            boolean showRecommendationTitle = feature.getData().getBoolean("recommendations_title");
            if (showRecommendationTitle) {
                String recommendationTitle = template.getTranslation("recommendations_title");
                if (!PAStringUtils.isEmptyString(recommendationTitle)) {
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.VISIBLE);
                    bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), View.VISIBLE);
                    bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", context), recommendationTitle);
                }
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", context), View.GONE);
            }

            int numberOfRecommendations = 2;
            String layoutName = template.getLayoutId();

            if (layoutName.equals("content_with_three") || layoutName.equals("content_wide_image_with_three")) {
                numberOfRecommendations = 3;
            }

            // getBigContentView passes an ArrayList. Any other List implementation would throw
            // ClassCastException here, which becomes null below.
            localArticles = (ArrayList<PAArticle>) articles;

            if (localArticles == null || localArticles.size() < numberOfRecommendations) {
                return null;
            }

            PAArticle firstArticle = localArticles.get(0);

            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), firstArticle.getTitle());
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), PAImageUtils.drawableFromUrl(context, firstArticle.getThumbUrl(), true, true));

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), getArticlePendingIntent(firstArticle, 1, getLaunchIntentClassName(notification)));

            PAArticle secondArticle = localArticles.get(1);
            bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), secondArticle.getTitle());
            bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), PAImageUtils.drawableFromUrl(context, secondArticle.getThumbUrl(), true, true));

            bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), getArticlePendingIntent(secondArticle, 2, getLaunchIntentClassName(notification)));

            if (numberOfRecommendations == 3) {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.VISIBLE);

                PAArticle thirdArticle = localArticles.get(2);
                bigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), thirdArticle.getTitle());
                bigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), PAImageUtils.drawableFromUrl(context, thirdArticle.getThumbUrl(), true, true));

                bigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), getArticlePendingIntent(thirdArticle, 3, getLaunchIntentClassName(notification)));
            } else {
                bigViews.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), View.GONE);
            }
        } catch (Exception exception) {
            PALogger.logError("Couldn't create the big view layout for the custom content feed feature");
            bigViews = null;
        }

        return bigViews;
    }

    /**
     * Fills one bottom slot chosen by the feature's position (1 to 3) with a title, an icon and a
     * click intent. It mutates and returns the same RemoteViews it was given, or null when no icon
     * can be found or anything throws. Positions outside 1 to 3 return the view unchanged.
     */
    private RemoteViews buildFeatureActionButton(RemoteViews bigViews, PAFeature feature) {
        RemoteViews newBigViews;

        try {
            String title = feature.getData().getString("title");

            int iconId = 0;
            Bitmap iconBitmap = null;

            // "icon" names a drawable in the app. A result of 0 means none was found, and the URL
            // and default-icon paths below are tried instead.
            if (feature.getData().has("icon")) {
                String iconName = feature.getData().getString("icon");
                iconId = PAGeneralUtils.getDrawableByName(iconName, context);
            }

            if (iconId == 0) {
                String iconUrl = null;

                if (feature.getData().has("icon_url")) {
                    iconUrl = feature.getData().getString("icon_url");
                }

                // With no "icon_url", the default icon for "type" is used. An unknown type gives
                // null, which drops the whole expanded view.
                if (iconUrl == null) {
                    // Try using default icons
                    String type = feature.getData().getString("type");
                    iconBitmap = getDefaultIconForType(type);
                    if (iconBitmap == null) {
                        // There is no default icon for this type, therefore the button must not be shown
                        return null;
                    }
                } else {
                    // A failed icon download also gives null, so the expanded view falls back
                    // rather than showing a button without an icon.
                    iconBitmap = PAImageUtils.iconFromUrl(context, iconUrl);
                    if (iconBitmap == null) {
                        // Failed downloading iconUrl, therefore the button must not be shown
                        return null;
                    }
                }
            }

            // Example: internal id 7 and position 2 give click type "Enrichment_7_2", action
            // "Enrichment_7_2_7" and PAPosition 2.
            PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAEnrichmentClick + "_" + notification.getInternalNotificationId() + "_" + feature.getPosition(), feature.getPosition(), getLaunchIntentClassName(notification), null);

            // An alias, not a copy; changes below also change the caller's bigViews.
            newBigViews = bigViews;

            switch (feature.getPosition()) {
                case 1:
                    newBigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", context), title);

                    // A found drawable resource takes precedence; iconBitmap is only set when no
                    // resource was found.
                    if (iconId != 0) {
                        newBigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), iconId);
                    } else {
                        newBigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", context), iconBitmap);
                    }

                    newBigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", context), pendingIntent);

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), newBigViews, "notification_bottom_first_text_view");

                    break;
                case 2:
                    newBigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", context), title);

                    if (iconId != 0) {
                        newBigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), iconId);
                    } else {
                        newBigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", context), iconBitmap);
                    }

                    newBigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", context), pendingIntent);

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), newBigViews, "notification_bottom_second_text_view");

                    break;
                case 3:
                    newBigViews.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", context), title);

                    if (iconId != 0) {
                        newBigViews.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), iconId);
                    } else {
                        newBigViews.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", context), iconBitmap);
                    }

                    newBigViews.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", context), pendingIntent);

                    setMainTextColorAccordingToTheme(template.getSettings().getTheme(), newBigViews, "notification_bottom_third_text_view");

                    break;
                // Any other position leaves the view untouched but still returns it, so the
                // feature shows no button.
                default:
                    break;
            }
        } catch (Exception exception) {
            PALogger.logError("Couldn't create the big view layout for the action button feature");
            return null;
        }

        return newBigViews;
    }

    /**
     * Order: the "pw_notification" drawable when push provider 1 is active, then the
     * ZalleFen_NotificationIcon meta-data resource, then the application icon. A resource id of 0
     * means "not found" at each step.
     */
    private static int getNotificationSmallIcon(Context context) {
        int resID = 0;
        int provider = PAGeneralUtils.getCurrentPushProvider();
        if (provider == 1) {
            resID = context.getResources().getIdentifier("pw_notification", "drawable", context.getPackageName());
            if (resID != 0) {
                return resID;
            }
        }

        resID = PAGeneralUtils.getResourceFromMetaDataByKey("ZalleFen_NotificationIcon", context);

        PALogger.log("Resource id for small notification icon: " + resID);

        if (resID != 0) {
            return resID;
        }

        return getApplicationIcon(context);
    }

    /**
     * ApplicationInfo.icon is 0 when the manifest declares no application icon.
     */
    private static int getApplicationIcon(Context context) {
        int resID = context.getApplicationInfo().icon;
        PALogger.log("Resource id for application icon: " + resID);
        return resID;
    }

    /**
     * checkCallingOrSelfPermission covers both this process and an IPC caller. Without the grant,
     * the vibrator service is not consulted and false is returned.
     */
    private static boolean checkIfVibrationExistsAndGranted(Context context) {
        String permission = "android.permission.VIBRATE";
        int res = context.checkCallingOrSelfPermission(permission);
        if(res == PackageManager.PERMISSION_GRANTED) {
            Vibrator mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            return mVibrator != null;
        }
        return false;
    }

    private static Uri getNotificationSound(Context context, String notificationSoundRawFileName) {
        Uri notificationSound = null;
        String pathForSound;
        if (notificationSoundRawFileName != null && notificationSoundRawFileName.length() != 0) {
            int notificationSoundRawFileResourceId = context.getResources().getIdentifier(notificationSoundRawFileName, "raw", context.getPackageName());
            if (0 != notificationSoundRawFileResourceId) {
                pathForSound = "android.resource://" + context.getPackageName() + "/" + notificationSoundRawFileResourceId;
                notificationSound = Uri.parse(pathForSound);
            }
        }

        if (!notificationSoundRawFileName.equals("silent")) {
            if (notificationSound == null) {
                notificationSound = Settings.System.DEFAULT_NOTIFICATION_URI;
            }
        }

        return notificationSound;
    }

    /**
     * Maps an action button "type" to a built-in icon: "share", "fb", "wa", "sms", "email", "cal",
     * "video", "url" and "nav". Any other string returns null, which buildFeatureActionButton
     * treats as "do not show the button".
     */
    private static Bitmap getDefaultIconForType(String type) {
        Bitmap buttonBitmap = null;

        if (type.equals("share")) {
            buttonBitmap = PAImageUtils.getActionButtonIconShare();
        } else if (type.equals("fb")) {
            buttonBitmap = PAImageUtils.getActionButtonIconFacebook();
        } else if (type.equals("wa")) {
            buttonBitmap = PAImageUtils.getActionButtonIconWhatsapp();
        } else if (type.equals("sms")) {
            buttonBitmap = PAImageUtils.getActionButtonIconSms();
        } else if (type.equals("email")) {
            buttonBitmap = PAImageUtils.getActionButtonIconEmail();
        } else if (type.equals("cal")) {
            buttonBitmap = PAImageUtils.getActionButtonIconCalendar();
        } else if (type.equals("video")) {
            buttonBitmap = PAImageUtils.getActionButtonIconVideo();
        } else if (type.equals("url")) {
            buttonBitmap = PAImageUtils.getActionButtonIconUrl();
        } else if (type.equals("nav")) {
            buttonBitmap = PAImageUtils.getActionButtonIconNavigate();
        }

        return buttonBitmap;
    }
}
