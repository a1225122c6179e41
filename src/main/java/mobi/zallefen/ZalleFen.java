package mobi.zallefen;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAOutbrainListener;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.gcm.PAGcmListener;
import mobi.zallefen.gcm.PAGcmManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.notifications.PANotificationBuilder;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.tags.PATag;
import mobi.zallefen.tags.PATagManager;
import mobi.zallefen.tags.PATagsListener;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PASenderRegistrationListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry point for the SDK. Every public call first makes sure one shared instance exists,
 * so listeners and processors can be set before register() runs. Push, sound and vibration are
 * stored as "disabled" flags, so a missing preference means enabled.
 */
public class ZalleFen {

	private static ZalleFen mManager = null;
	private Context mAppContext;
	private String mSdkKey;
	private PAGcmListener gcmListener;
	private PANotificationListener notificationListener;
	private PANotificationProcessor notificationProcessor;

	private static PASyncManager mSyncManager = null;

	public static PAGcmListener getGcmListener(Context context) {
		if (mManager == null) {
			mManager = getInstance(context);
		}
		return mManager.gcmListener;
	}
	
	public static void setGcmListener(Context context, PAGcmListener gcmListener) {
		if (mManager == null) {
			mManager = getInstance(context);
		}
		mManager.gcmListener = gcmListener;
	}

	public static PANotificationListener getNotificationListener(Context context) {
		if (mManager == null) {
			mManager = getInstance(context);
		}
		return mManager.notificationListener;
	}
	
	public static PANotificationProcessor getNotificationProcessor(Context context) {
		if (mManager == null) {
			mManager = getInstance(context);
		}
		return mManager.notificationProcessor;
	}

	/**
	 * Use this method to set a custom onRecive listener for your GCM.
	 * 
	 * @param <b>context</b> set the context
	 * @param <b>listener</b> and the desired listener
	 */
	public static void setNotificationListener(Context context, PANotificationListener listener) {
		if (mManager == null) {
			mManager = getInstance(context);
		}
		mManager.notificationListener = listener;
	}
	
	/**
	 * Use this method to set a notification processor to manipulate the notification before its being built and shown.
	 * 
	 * @param <b>context</b> set the context
	 * @param <b>processor</b> and the desired processor
	 */
	public static void setNotificationProcessor(Context context, PANotificationProcessor processor) {
		if (mManager == null) {
			mManager = getInstance(context);
		}
		mManager.notificationProcessor = processor;
	}
	
	
	/**
	 * Register the device to your ZalleFen account.
	 * 
	 * @param <b>appContext</b> set the application context
	 */
	public static void register(Context appContext) {
		PALogger.log("Register to ZalleFen called");
		mManager = getInstance(appContext);
		String sdkKey = PAGeneralUtils.getSdkKey(mManager.mAppContext);
		if (sdkKey == null || sdkKey.length() == 0) {
			PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
		}
		else {
			// The key must be set before register(). Its background thread reads mManager.mSdkKey
			// when it runs, and would otherwise send the key loaded from preferences, which is ""
			// on a first run.
			mManager.internalInit(sdkKey);
			mManager.register();
			// Server registration always happens here. GCM registration only happens while the
			// user has not turned push off through enablePush(false).
			if (isPushEnabled(mManager.mAppContext)) {
				PAGcmManager.register(mManager.mAppContext);
			}
		}
	}
	
	
	/**
	 * Enable\disable push notifications.
	 * 
	 * @param <b>context</b> set the context
	 * @param <b>enabled</b> boolean - pass true if you want to enable notifications.
	 */
	public static void enablePush(Context context, boolean enabled) {
		mManager = getInstance(context.getApplicationContext());
		
		//Reset the push registration shared preferences data
		PASharedData.getInstance(mManager.mAppContext).setPrefLong("KEY_LAST_REGISTERED_DATE", -1L);
		PASharedData.getInstance(mManager.mAppContext).setPrefLong("GCM_TOKEN_LAST_UPDATE", -1L);
		
		PALogger.log("enablePush to ZalleFen called");
		// The stored flag is the inverse of enabled. It is written before the key check, so
		// isPushEnabled() reflects this call even if registration is skipped.
		PASharedData.getInstance(mManager.mAppContext).setPrefBoolean("KEY_PUSH_DISABLED", !enabled);
		String sdkKey = PAGeneralUtils.getSdkKey(mManager.mAppContext);
		if (sdkKey == null || sdkKey.length() == 0) {
			PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
		}
		else {
			mManager.internalInit(sdkKey);
			// Enabling registers with the server and then with GCM. Disabling unregisters both the
			// same way.
			if (enabled) {
				mManager.register();				
				PAGcmManager.register(context.getApplicationContext());
			}
			else {
				mManager.unRegister();
				PAGcmManager.unregister(context.getApplicationContext());
			}
		}
	}
	

	/**
	 * Enable\disable sound on push notifications.
	 * 
	 * @param <b>context</b> set the context
	 * @param <b>enabled</b> boolean - pass true if you want to enable sound.
	 */
	public static void enableSound(Context context, boolean enabled) {
		mManager = getInstance(context.getApplicationContext());
		PALogger.log("enableSound in ZalleFen called");
		PASharedData.getInstance(mManager.mAppContext).setPrefBoolean("KEY_SOUND_DISABLED", !enabled);
	}

	/**
	 * Enable\disable vibration on push notifications.
	 * 
	 * @param <b>context</b> set the context
	 * @param <b>enabled</b> boolean - pass true if you want to enable vibration.
	 */
	public static void enableVibrate(Context context, boolean enabled) {
		mManager = getInstance(context.getApplicationContext());
		PALogger.log("enableVibrate in ZalleFen called");
		PASharedData.getInstance(mManager.mAppContext).setPrefBoolean("KEY_VIBRATE_DISABLED", !enabled);
	}
	
	/**
	 * Initializes a ZalleFen Manager and pass members.
	 * 
	 * @param <b>context</b> set the context
	 * @return {@link ZalleFen}
	 */
	public static ZalleFen getInstance(Context context) {
		if (mManager == null) {
			mManager = new ZalleFen(context);
		}
		return mManager;
	}
	

    /**
     * mSdkKey comes from the value persisted by internalInit(), or "" if it was never stored.
     * Instances created here after a process restart can still reach the server.
     */
    private ZalleFen(Context context) {
        mAppContext = context.getApplicationContext();
        mSdkKey = PASharedData.getInstance(mAppContext).getPrefString("SDK_KEY", "");
    }


    /**
     * The default of false for the "disabled" flag means push is on for a fresh install. The same
     * applies to sound and vibration below.
     */
    public static boolean isPushEnabled(Context context) {
        return !PASharedData.getInstance(context.getApplicationContext()).getPrefBoolean("KEY_PUSH_DISABLED", false);
    }

    public static boolean isSoundEnabled(Context context) {
        return !PASharedData.getInstance(context.getApplicationContext()).getPrefBoolean("KEY_SOUND_DISABLED", false);
    }

    public static boolean isVibrateEnabled(Context context) {
        return !PASharedData.getInstance(context.getApplicationContext()).getPrefBoolean("KEY_VIBRATE_DISABLED", false);
    }
    
    /**
	 * Use this method to build and show a certain notification using ZalleFen
	 * notification builder and ZalleFen enrichment feature for it
	 * 
	 * @param context
	 * @param bundle GCM message Bundle
	 * @param notification The notification to build and show
	 * @param listener Called with the message when ZalleFen does not show it
	 */
	public static void buildNotification(Context context, final Bundle bundle, final PANotification notification, final PANotificationListener listener) {
		// Every failure path after the text check hands the original bundle to the listener, so
		// the app can show the message itself. A missing text returns without calling the
		// listener.
		try {
			if (mManager == null) {
				// This has the same effect as getInstance(). The instance keeps only the
				// application context.
				mManager = new ZalleFen(context.getApplicationContext());
			}
			//Mandatory components check
			if (PAStringUtils.isEmptyString(notification.getText())) {
				PALogger.logError("Notification text is mandatory (and currently missing)");
				return;
			}
			
			//Init configuration model
			PASyncConfigurationModel configurationModel = new PASyncConfigurationModel(context);

			//Check if app is enabled
			if (!configurationModel.isEnabled()) {
				String message = "Application is currently disabled";
				PALogger.logError(message);
				if (listener != null)
					listener.onMessageReceived(context, bundle);
				return;
			}

            //Check OS version
            if (!PAConfig.PADeviceCapabilities.PA_AVAILABLE) {
                String message = "ZalleFen supports Android 4.1 and up";
                PALogger.logError(message);
                if (listener != null)
                    listener.onMessageReceived(context, bundle);
                return;
            }

            //Missing components handling
            if (PAStringUtils.isEmptyString(notification.getCampaignId())) {
                // Missing fields are filled in before the enrichment request, so the server always
                // gets a campaign id. "default" is used when none is given, and the app name
                // stands in for an empty title.
                notification.setCampaignId("default");
            }
            if (PAStringUtils.isEmptyString(notification.getTitle())) {
                notification.setTitle(PAGeneralUtils.getApplicationName(context));
            }

            // Enrichment is asynchronous, and the notification is built inside the callback. Any
            // exception while handling the response, including a null or malformed jsonObj, ends
            // in the catch that reports "Could not find the selected campaign".
            PAServerManager.getEnrichmentForCampaign(context.getApplicationContext(), mManager.mSdkKey, notification.getCampaignId(), notification.getText(), notification.getNotificationId(), notification.getUrl(), new PASenderListener() {
				@Override
				public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
					try {
						PACampaign campaign = new PACampaign(jsonObj);
						if (campaign.isInitialized()) {
							//Update image from push campaign if not set in notification
							if (!PAStringUtils.isEmptyString(campaign.getImageUrl()) && PAStringUtils.isEmptyString(notification.getImageUrl())) {
								notification.setImageUrl(campaign.getImageUrl());
							}
							if (!PAStringUtils.isEmptyString(campaign.getVideoUrl())) {
								notification.setVideoUrl(campaign.getVideoUrl());
							}

							//Only the first feature of the selected template is checked for external or internal content
							boolean needOutbrainRecommendations = false;
							PATemplate mainTemplate = campaign.getSelectedTemplate();
							PAFeature mainFeature = null;
							if (mainTemplate != null) {
								mainFeature = mainTemplate.getFeatures().get(0);
								if (mainFeature != null && mainFeature.getType().equals("external_content")) {
									if (mainFeature.getData() != null && mainFeature.getData().has("type")) {
										String type = mainFeature.getData().getString("type");
										if (type.equals("ob_sdk")) {
											needOutbrainRecommendations = true;
										}
									}
								}
							}

							if (needOutbrainRecommendations) {
								if (PAGeneralUtils.isOutbrainSDKInstalled()) {
									// JSONObject.getString throws when ob_widget_id is absent.
									// Execution then goes to the outer catch and the listener
									// receives the bundle.
									String widgetId = mainFeature.getData().getString("ob_widget_id");
									String articleUrl = notification.getUrl();
									// ob_client_url, when present, replaces the notification URL
									// as the article sent for recommendations.
									if (mainFeature.getData().has("ob_client_url")) {
										articleUrl = mainFeature.getData().getString("ob_client_url");
									}
									PAOutbrainManager.fetchOutbrainRecommendations(context, notification.getText(), articleUrl, widgetId, new PAOutbrainListener() {
										@Override
										public void onZalleFenOutbrainFinished(boolean success, String message) {
											if (success) {
												buildAndShowNotification(context.getApplicationContext(), bundle, campaign, notification, listener);
											}
											else {
												PALogger.logError(message);
												if (listener != null) {
													listener.onMessageReceived(context, bundle);
												}
											}
										}
									});
								}
								else {
									String message = "Outbrain SDK in needed but not installed";
									PALogger.logError(message);
									if (listener != null) {
										listener.onMessageReceived(context, bundle);
									}
								}
							}
							else {
								//Check if required article amount is locally available
								//If source is content_feed and we do not have enough articles in our local content database, fetch them from the server
								boolean needEnrichmentInternalContent = false;
								
								if (mainFeature != null && mainFeature.getType().equals("content_feed")) {
									// Layouts with three articles need 3. Every other content_feed
									// layout needs 2.
									int articleCount = 2;
									String layoutId = mainTemplate.getLayoutId();
									if (layoutId.equals("content_with_three") || layoutId.equals("content_wide_image_with_three")) {
										articleCount = 3;
									}
									
									//Create a local sync manager to (possibly) generate articles
									PASyncManager internalSyncManager = new PASyncManager(context);
									// The final false argument is passed as is. A null result or
									// fewer articles than the layout needs sends the flow to the
									// server fetch below.
									ArrayList<PAArticle> localArticles = internalSyncManager.fetchLocalRecommendations(campaign.getCampaignId(), mainTemplate.getTemplateId(), articleCount, notification.getText(), notification.getUrl(), notification.getImageUrl(), false);
									
									if (localArticles == null || localArticles.size() < articleCount) {
										//Non-blocking call to enrichment features to fill database
										needEnrichmentInternalContent = true;
									}
								}
								
								if (needEnrichmentInternalContent) {
									// The notification is shown only after the server response has
									// been cached. The builder then sees the fresh articles
									// instead of the short local set.
									Runnable refreshCachedDataRunnable = new Runnable() {
										@Override
										public void run() {
											PAServerManager.getEnrichmentFeaturesForCampaign(context, mManager.mSdkKey, notification.getCampaignId(), new PASenderListener() {
												@Override
												public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
													try {
														// success must be present and literally true. A
														// missing key, false, or a null body all count as
														// failure and go to the listener.
														if (jsonObj != null && jsonObj.has("success") && jsonObj.getBoolean("success") == true) {
															// Without internal_content the cache is left as it
															// is, and the notification is still built from
															// whatever local data exists.
															if (jsonObj.has("internal_content")) {
																//Cache new data for saved campaign interests
																JSONArray articlesArray = jsonObj.getJSONObject("internal_content").getJSONArray("articles");
																PASyncManager syncManager = new PASyncManager(mManager.mAppContext);
																syncManager.updateInternalContentData(articlesArray);
															}

															buildAndShowNotification(context.getApplicationContext(), bundle, campaign, notification, listener);
														} else {
															String message = "Could not get recent enrichment content";
															PALogger.logError(message);
															if (listener != null) {
																listener.onMessageReceived(context, bundle);
															}
														}
													} catch (Exception ex) {
														PALogger.log("Error parsing server response on getEnrichmentFeatures with campaign id");
														if (listener != null) {
															listener.onMessageReceived(context, bundle);
														}
													}
												}
											});
										}
									};
									new Thread(refreshCachedDataRunnable).start();
								} else {
									buildAndShowNotification(context.getApplicationContext(), bundle, campaign, notification, listener);
								}
							}
						} else {
							String message = "Could not find the selected campaign";
							PALogger.logError(message);
							listener.onMessageReceived(context, bundle);
						}
					} catch (Exception ex) {
						String message = "Could not find the selected campaign";
						PALogger.logError(message);
						if (listener != null)
							listener.onMessageReceived(context, bundle);
					}
				}
			});
		}
		catch (Exception ex) {
			String message = "Error building notification. Please check your input";
			PALogger.logError(message);
			if (listener != null)
				listener.onMessageReceived(context, bundle);
		}
	}
	
	/**
	 * Building runs on its own thread. The try here only covers creating and starting that thread.
	 * The listener is told only when buildAndShow() returns false.
	 */
	private static void buildAndShowNotification(final Context context, final Bundle bundle, final PACampaign campaign, final PANotification notification, final PANotificationListener listener) {
		try {
			Runnable notificationRunnable = new Runnable() {
				@Override
				public void run() {
					PANotificationBuilder notificationBuilder = new PANotificationBuilder(context.getApplicationContext(), bundle, campaign, notification);
					boolean success = notificationBuilder.buildAndShow();
					if (!success) {
						String message = "One or more of the enrichment components were missing";
						PALogger.logError(message);
						if (listener != null) {
							listener.onMessageReceived(context, bundle);
						}
					}
				}
			};
			new Thread(notificationRunnable).start();
		}
		catch (Exception ex) {
			PALogger.log("General error in buildAndShowNotification: " + ex.getLocalizedMessage());
		}		
	}



    /**
     * Events are serialized in list order. An empty list still sends an empty array. A missing SDK
     * key sends nothing, and the listener is never called.
     */
    protected static void reportClicks(Context context, List<PAEvent> events, PASenderListener listener) {
        String sdkKey = PAGeneralUtils.getSdkKey(context);
        if (sdkKey == null || sdkKey.length() == 0) {
            PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
        } else {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                jsonArray.put(events.get(i).toJSON());
            }
            PAServerManager.reportClicks(sdkKey, context, jsonArray, listener);
        }
    }

    /**
	 * Sends a test notification to the currently registered
	 * device.
	 *
	 *
	 * @param notificationId The test notification ID
	 */
	protected static void sendTestNotification(Context context, String notificationId, PASenderListener listener) {
		String sdkKey = PAGeneralUtils.getSdkKey(context);
		if (sdkKey == null || sdkKey.length() == 0) {
			PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
		}
		else {
			PAServerManager.sendTestNotification(context, sdkKey, notificationId, listener);
		}
	}

	/**
	 * Report that the current user viewed a certain url (article)
	 * 
	 * @param context
	 * @param articleUrl
	 */
	public static void trackUrlView(Context context, String articleUrl) {
		PAEvent event = new PAEvent();
		event.setCategory("article");
		event.setAction("article_view");
		event.addObjectKeyValueToJsonValue("url", articleUrl);
		event.addLongKeyValueToJsonValue("timestamp", System.currentTimeMillis());
		PAEventManager.saveAnalyticsEvent(context.getApplicationContext(), event);
	}
	
	/** Use this method to override the SdkKey obtained from the manifest.
	 * Can be used for A\B testing
	 * 
	 * @param <b>customSdkKey</b>
	 *
	 */
	public static void setCustomSdkKey(Context context, String customSdkKey) {
		PASharedData.getInstance(context).setPrefString("CUSTOM_SDK_KEY", customSdkKey);
	}
	

	/** Use this method to override the SenderId obtained from the manifest.
	 * Can be used for A\B testing
	 * 
	 * @param <b>customSenderId</b>
	 *
	 */
	public static void setCustomSenderId(Context context, String customSenderId) {
		PASharedData.getInstance(context).setPrefString("CUSTOM_SENDER_ID", customSenderId);
	}
	
	/** Use this method to get unique id of current device. 
	 * @param <b>context</b> Context of application.
	 *
	 */
	public static String getDeviceId(Context context) {
		return PADeviceUtils.getDeviceId(context);
	}

	/** Use this method to get current version of SDK.
	 * 
	 */
	public static String getSdkVersion() {
		return "1.6.79";
	}

	
	
	
	
	
	
	
	
	
	
	
	
	
	// *****************
	// Private methods *
	// *****************
	
	/**
	 * Use this method to init the SDK for the current context with your SDK key
	 * 
	 * @param sdkKey
	 */
	private void internalInit( String sdkKey) {
		setSdkKey(sdkKey);
		// The key is persisted so that instances built later in the constructor start with it.
		PASharedData.getInstance(mAppContext).setPrefString("SDK_KEY", sdkKey);
	}

	private void register() {
		Runnable registrationRunnable = new Runnable() {
			@Override
			public void run() {
				// The key and context are read from mManager when the thread runs, not when
				// register() is called.
				PAServerManager.register(mManager.mSdkKey, mManager.mAppContext, new PASenderRegistrationListener() {
					@Override
					public void response(boolean requestSent) {
						// A new sync manager replaces the shared one on every response, whatever
						// requestSent is. Whether alarms start or are cleared depends only on
						// device capability.
						mSyncManager = new PASyncManager(mManager.mAppContext);
						if (PAConfig.PADeviceCapabilities.PA_AVAILABLE) {
							//Register for sync in base interval times
							mSyncManager.startSyncScheduler();
							//Register for events in base interval times
							PAEventManager.startEventsAlarm(mManager.mAppContext);
						} else {
							mSyncManager.clearAlarms();
							PAEventManager.clearEventsAlarm(mManager.mAppContext);
						}
					}
				});
			}
		};
		new Thread(registrationRunnable).start();
	}

	private void unRegister() {
		Runnable registrationRunnable = new Runnable() {
			@Override
			public void run() {
				// After unregistration, scheduling follows the same rule as register(): it depends
				// on device capability, not on requestSent.
				PAServerManager.unRegister(mManager.mSdkKey, mManager.mAppContext, new PASenderRegistrationListener() {
					@Override
					public void response(boolean requestSent) {
						mSyncManager = new PASyncManager(mManager.mAppContext);
						if (PAConfig.PADeviceCapabilities.PA_AVAILABLE) {
							//Register for sync in base interval times
							mSyncManager.startSyncScheduler();
							//Register for events in base interval times
							PAEventManager.startEventsAlarm(mManager.mAppContext);
						}
						else {
							mSyncManager.clearAlarms();
							PAEventManager.clearEventsAlarm(mManager.mAppContext);
						}
					}
				});
			}
		};
		new Thread(registrationRunnable).start();	
	}
	
	private void setSdkKey(String key) {
		mSdkKey = key;
	}


    /**
     * Use this method to set a custom image that will be shown as a spinner to the user
     * while he\she is dragging a notification that has a "Drag to expand" enabled.
     *
     * @param <b>drawableResource</b> The drawable resource that will be shown.
     */
    public static void setDragToExpandDrawable(Context context, int drawableResource) {
        // 0 is never a valid Android resource id. Passing it leaves any previously stored drawable
        // unchanged.
        if (drawableResource != 0) {
            PASharedData.getInstance(context).setPrefInt("DRAG_TO_EXPAND_RESOURCE", drawableResource);
        }
    }

	public static void buildDefaultNotification(Context context, PANotification notification, Bundle message) {
		// A null campaign is passed because the default notification does not use enrichment data.
		PANotificationBuilder notificationBuilder = new PANotificationBuilder(context, message, null, notification);
		notificationBuilder.buildDefaultNotification();
	}

	
	public static void addTag(Context context, PATag ptag) {
		// A single tag is wrapped in a one-element list, so add and remove share one code path in
		// PATagManager.
		if (ptag == null) {
			PALogger.logError("Tag cannot be null. Aborting...");
			return;
		}
		List<PATag> lPATag = new ArrayList<PATag>();
		lPATag.add(ptag);
		addTags(context, lPATag);
	}

	
	public static void addTags(Context context, List<PATag> lptag) {
		if (lptag == null) {
			PALogger.logError("Tags cannot be null. Aborting...");
			return;
		}
		PATagManager.addTags(context, lptag);
	}
	
	
	public static void removeTag(Context context, String tag) {
		if (tag == null) {
			PALogger.logError("Tag cannot be null. Aborting...");
			return;
		}
		String [] lTags = {tag};
		removeTags(context, lTags);
	}

	
	public static void removeTags(Context context, String[] tags) {
		if (tags == null) {
			PALogger.logError("Tags cannot be null. Aborting...");
			return;
		}
		PATagManager.removeTags(context, tags);
	}
	
	
	public static void getTags(Context context, PATagsListener listener) {
		PATagManager.getTags(context, listener);
	}
	

    /**
     * Use this method to set the notification icon background color from its resource.
     *
     * @param <b>colorResource</b> The R.color.**** resource that will be set for the background.
     */
    public static void setNotificationIconBackgroundColor(Context context, int colorResource) {
        if (colorResource != 0) {
            // The resolved color value is stored, not the resource id. 0 is ignored, so the
            // earlier color is kept.
            PASharedData.getInstance(context).setPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", context.getResources().getColor(colorResource));
        }
    }


    /**
     * Use this method to set the small notification view background color from its resource.
     *
     * @param <b>colorResource</b> The R.color.**** resource that will be set for the background.
     */
    public static void setNotificationSmallViewBackgroundColor(Context context, int colorResource) {
        if (colorResource != 0) {
            PASharedData.getInstance(context).setPrefInt("SMALL_VIEW_BACKGROUND_COLOR", context.getResources().getColor(colorResource));
        }
    }


    /**
     * Use this method to set ZalleFen to display the notification icon as the default image of the small view
     *
     * @param <b>shouldUse</b> Whether or not to use the icon on the small notification
     */
    public static void setIconAsDefaultImageForSmallView(Context context, boolean shouldUse) {
        PASharedData.getInstance(context).setPrefBoolean("ICON_AS_DEFAULT_IMAGE_IN_SMALL_VIEW", shouldUse);
    }

}
