/*
 * Handles taps on push notifications and on incoming links, sends the user where the tap points,
 * then closes itself. Both onCreate and onNewIntent pass a link URI to handleUrlScheme and an
 * extras bundle to handleMessage. handleMessage parses the notification, the optional campaign
 * and, depending on the action, an article or template feature into fields. It then reports a
 * click on a background thread, clears the notification and opens a browser, a share sheet, a poll
 * popup or the host app. The report threads read those fields, so each field must be set before
 * the report that uses it. The host app is opened through startActivityAccordingToPushProvider,
 * which picks the target activity from the configured push provider code.
 */
package mobi.zallefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.groboot.zallefen.PushManager;
import com.localytics.android.Localytics;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAParseManager;
import mobi.zallefen.external.PAPushBotsManager;
import mobi.zallefen.external.PAPushWooshManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PAPushProviderTask;
import mobi.zallefen.webservice.PASenderListener;

import org.json.JSONObject;

/**
 * Shows no layout of its own. Each path ends by starting another activity and calling finish. The
 * one exception is the sdk key dialog, which waits for the user.
 */
public class PAActivity extends Activity {
	/**
	 * Parsed from the PANotification extra at the start of handleMessage. It stays null when
	 * parsing fails, and cancelCurrentNotification checks for that.
	 */
	private PANotification notification;
	/**
	 * Set only when the extras contain PACampaign. Otherwise it stays null, and the enrichment and
	 * share-text code then throws and falls into its catch blocks.
	 */
	private PACampaign campaign;
	/**
	 * Set only for content-type enrichment clicks. reportContentClickEvent reads it on its own
	 * thread.
	 */
	private PAArticle article;
	/**
	 * The template feature at the tapped position. It is read by the content and action-button
	 * click reports.
	 */
	private PAFeature feature;
	
	/**
	 * Extra keys that getBundleForMainActivity writes into the bundle handed to the host app.
	 */
	public static class PANotificationKeys {
		public static final String ClickType = "PANotificationClickType";
		public static final String ArticleUrl = "PAArticleUrl";
		public static final String MediaType = "PAMediaType";
		public static final String CustomData = "PACustomData";
	}
	
	/**
	 * Values stored under PANotificationKeys.ClickType. Main is used for plain notification taps
	 * and Enrichment for taps on template features.
	 */
	public static class PANotificationClickType {
		public static final String PANotificationClickTypeMain = "Main";
		public static final String PANotificationClickTypeEnrichment = "Enrichment";
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A link URI takes priority over extras, so an intent that carries both is treated only as
        // a link.
        if (getIntent().getData() != null) {
        	Uri paUri = getIntent().getData();
        	if (paUri != null) {
        		handleUrlScheme(paUri);
        	}
        }
        else {
        	Bundle bundle = getIntent().getExtras();
        	if (bundle != null) {
        		handleMessage(bundle);
        	}
        	else {
        		// With no extras, an empty bundle is passed in. Its missing PANotification string
        		// fails to parse, so the catch block in handleMessage opens the host app.
        		handleMessage(new Bundle());
        	}
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
        setIntent(intent); //must store the new intent unless getIntent() will return the old one
        if (getIntent().getData() != null) {
        	Uri paUri = getIntent().getData();
        	if (paUri != null) {
        		handleUrlScheme(paUri);
        	}
        }
        else {
        	// Unlike onCreate, an intent without extras is ignored here, and the activity stays as
        	// it is.
        	Bundle bundle = intent.getExtras();
        	if (bundle != null) {
        		handleMessage(bundle);
        	}
        }
    }
    
    /**
     * Only the host and path segments are checked, not the scheme. For example, a link with host
     * sdk_key and path /set/abc gives the segments set and abc, so abc becomes the key.
     */
    private void handleUrlScheme(Uri paUri) {
    	//handles the "notifications/test?notification_id=..." and "sdk_key/set/<key>" links
    	String host = paUri.getHost();
    	
    	if (host != null) {
        	if (host.equals("notifications")) {
        		List<String> paths = paUri.getPathSegments();
        		// Both the first segment test and a notification_id query parameter are required.
        		// Anything else is silently ignored, and the activity stays open.
        		if (paths != null && paths.size() > 0 && paths.get(0).equals("test")) {
        			String notificationId = paUri.getQueryParameter("notification_id");
            		if (notificationId != null) {
            			//send the test notification
            			Intent defaultIntent = getDefaultIntentForMainActivity(getIntent().getExtras());
        				// The host app is opened before the request is sent. This activity
        				// finishes only when the test-notification callback arrives.
        				startActivity(defaultIntent);
        				Toast.makeText(this, "Test notification will be sent to your device shortly.", Toast.LENGTH_LONG).show();
        				
        				ZalleFen.sendTestNotification(getApplicationContext(), notificationId, new PASenderListener() {
        					@Override
        					public void response(int status, String errorMessage, JSONObject jsonObj) {
    	    					PALogger.log("Finished sending test notification");
    	    					finish();
    	    				} 
        				});
            		}
        		}
        	}
        	else if (host.equals("sdk_key")) {
        		List<String> paths = paUri.getPathSegments();
        		if (paths != null && paths.size() > 0 && paths.get(0).equals("set")) {
        			// A link ending at /set has no second segment, so sdkKey is null and no dialog
        			// is shown.
        			final String sdkKey = paths.size() > 1 ? paths.get(1) : null;
        			if (sdkKey != null) {
        				// An empty sender_id is treated the same as a missing one, both in the
        				// dialog text and when the user confirms.
        				final String senderId = paUri.getQueryParameter("sender_id");
        				// any page or app may open this link: the user says whether the keys change
        				new AlertDialog.Builder(this)
        						.setMessage("Set the sdk key to " + sdkKey + (senderId != null && !senderId.equals("") ? " and the sender id to " + senderId : "") + "?")
        						.setCancelable(false)
        						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						finish();
        					}
        				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        				// The sender id and sdk key are both stored before register is called, so
        				// register runs after both setters.
        				if (senderId != null && !senderId.equals("")) {
        					ZalleFen.setCustomSenderId(getApplicationContext(), senderId);
        				}
        				
        				ZalleFen.setCustomSdkKey(getApplicationContext(), sdkKey);
        				ZalleFen.register(getApplicationContext());
        				
        				if (senderId != null && !senderId.equals("")) {
        					Toast.makeText(PAActivity.this, "Setting your sdk key and sender id...", Toast.LENGTH_LONG).show();
        				}
        				else {
        					Toast.makeText(PAActivity.this, "Setting your sdk key...", Toast.LENGTH_LONG).show();
        				}
        				
        				Intent defaultIntent = getDefaultIntentForMainActivity(getIntent().getExtras());
        				startActivity(defaultIntent);
        					}
        				}).show();
        			}
        		}
        	}
    	}
    }
	
	private void handleMessage(Bundle bundle) {
		try 
        {
        	// Taken once here so that every event reported for this tap carries the same time.
        	long timestamp = System.currentTimeMillis();
        	
        	//calculate click event details
        	notification = new PANotification(new JSONObject(bundle.getString("PANotification")));
        	// Without this extra the campaign field stays null. The Enrichment branch and the
        	// share-subject lookup then hit their catch blocks.
        	if (bundle.containsKey("PACampaign")) {
        		campaign = new PACampaign(new JSONObject(bundle.getString("PACampaign")));
            }
        	
        	// Actions are matched by prefix, so suffixes such as Poll_Answer still select a
        	// branch. A null action throws at startsWith and ends in the catch block.
        	String action = getIntent().getAction();
        	Bundle bundleForMainActivity = null;
        	
        	if (action.startsWith("Poll")) {
        		PAPoll poll = new PAPoll(new JSONObject(bundle.getString("PAPoll")));
        		// A value of -1 means no answer was tapped. That makes the popup hide results and
        		// means no vote event is reported.
        		int answerPosition = -1;
        		if (bundle.containsKey("PAPosition")) {
        			answerPosition = bundle.getInt("PAPosition");
        		}
        		
        		//generate bundle for main activity
        		bundleForMainActivity = new Bundle(getIntent().getExtras());
        		
        		//cancel current notification
        		cancelCurrentNotification();
        		
        		//report the event and send to zalleFen
        		reportPollClickEvent(poll, action, answerPosition, timestamp);
            	
            	//present the first popup
            	Intent intent = new Intent(getApplicationContext(), PAPopup.class);
            	// The popup receives the full original extras plus these four keys. The host app
            	// is not started on this path.
            	bundleForMainActivity.putString("PAPopup_Url", poll.getUrl());
            	bundleForMainActivity.putString("PAPopup_NotificationId", notification.getNotificationId());
            	bundleForMainActivity.putString("PAPopup_ShowResults", answerPosition == -1 ? "false" : "true");
            	bundleForMainActivity.putString(PAPopup.PAPollArticleUrl, poll.getArticleUrl());
            	intent.putExtras(bundleForMainActivity);
            	
            	startActivity(intent);
            	// Returns early so the shared startActivityAccordingToPushProvider call at the end
            	// is skipped.
            	finish();
            	return;
            } else if (action.startsWith("Video")) {
            	//get video url
            	String videoUrl = notification.getVideoUrl();
            	
            	//report other click event
            	reportOtherClickEvent("video", timestamp);
            	
            	//start main
            	bundleForMainActivity = getBundleForMainActivity(notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);
            	// The host app is opened first and the video URL second. The browser then starts
            	// in its own task on top, because openLinkInExternalBrowser adds
            	// FLAG_ACTIVITY_NEW_TASK.
            	startActivityAccordingToPushProvider(bundleForMainActivity);
            	
            	//open video
            	openLinkInExternalBrowser(videoUrl);
            	
            	//cancel notification
            	cancelCurrentNotification();
            	
      
            	finish();
            	return;
            } else if (action.startsWith("Default")) {
            	bundleForMainActivity = getBundleForMainActivity(notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);
            	
            	//cancel current notification
        		cancelCurrentNotification();
        		
        		//report other click event
            	reportOtherClickEvent("default", timestamp);
            } else if (action.startsWith("Main")) {
            	bundleForMainActivity = getBundleForMainActivity(notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);
            	
            	//cancel current notification
        		cancelCurrentNotification();
        		
        		//report other click event
            	reportOtherClickEvent("main", timestamp);
            } else if (action.startsWith("SmallView")) {
            	bundleForMainActivity = getBundleForMainActivity(notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);
            	
            	//cancel current notification
        		cancelCurrentNotification();
        		
        		//report other click event
            	reportOtherClickEvent("small", timestamp);
            } else if (action.startsWith("Enrichment")) {
            	//Enrichment
            	//check position
            	if (bundle.containsKey("PAPosition")) {
            		//Get feature from the selected template
                	int position = bundle.getInt("PAPosition");
                	// Needs both campaign and a selected template. A missing campaign throws here,
                	// and the catch opens the host app with an empty bundle.
                	feature = campaign.getSelectedTemplate().getFeatureByPosition(position);
                	
                	// Three feature types count as a content click and need a PAArticle extra. Any
                	// other type except action_button leaves bundleForMainActivity null, and so
                	// does a click without PAPosition.
                	if (feature.getType().equals("content_feed") || feature.getType().equals("external_content") || feature.getType().equals("custom_feed")) {
                    	/* Main content was clicked */
                		
                		//calculate click event for content
                		article = new PAArticle(new JSONObject(bundle.getString("PAArticle")));
                		
                		//report
            			reportContentClickEvent(timestamp);
                		
            			//check if this should be opened on external browser
            			if (article.isExternal() && feature.getData() != null && feature.getData().has("view_ext_on_browser")) {
            				// The org.json getBoolean call also accepts the strings true and
            				// false. An external article opens in the browser only when this is
            				// true and the article URL is non-empty.
            				boolean boolAsString = feature.getData().getBoolean("view_ext_on_browser");
            				if (boolAsString && article.getUrl() != null && article.getUrl().length() > 0) {
            					//open in external browser
            					openLinkInExternalBrowser(article.getUrl());
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
            				}
            			}
            			
            			// Checked after the per-feature browser flag, so either condition alone
            			// sends a non-empty article URL to the browser.
            			if (article.isShouldOpenInBrowser() && article.getUrl() != null && article.getUrl().length() > 0) {
            				//open in external browser
        					openLinkInExternalBrowser(article.getUrl());
        					//clear notification
        					cancelCurrentNotification();
        					finish();
        					return;
            			}
                		
                		//generate correct bundle for main activity
                		bundleForMainActivity = getBundleForMainActivity(article.getUrl(), PANotificationClickType.PANotificationClickTypeEnrichment, article.getMediaType(), null);
                	} else if (feature.getType().equals("action_button")) {
                		//report
                		reportActionButtonClickEvent(timestamp);
                		
                		//get button type
                		JSONObject data = feature.getData();
                		// A button without a type, or with an unknown type or custom, skips every
                		// branch below. It then reaches the custom-data handling and opens the
                		// host app.
                		if (data.has("type")) {
                			String actionButtonType = data.getString("type");
                			if (actionButtonType.equals("share")) {
                				shareMainContent();
                				
                				finish();
                				return;
                			} else if (actionButtonType.equals("fb")) {
                				// The notification URL is appended as the u query parameter
                				// exactly as stored.
                				String facebookSharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + notification.getUrl();
                				
                				//open in external browser
            					openLinkInExternalBrowser(facebookSharerUrl);
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("wa")) {
                				//check if WhatsApp application exists
                				boolean packageExists = PAGeneralUtils.isPackageInstalled(getApplicationContext(), "com.whatsapp");
                				// When the messaging app is installed, the share intent goes
                				// straight to its package. Otherwise the generic chooser is shown,
                				// so the share text is offered either way.
                				if (packageExists) {
	                				//whatsapp is available, send the share intent directly to it
	                				String whatsappBody = getShareMainContentText();
	        						
	        						//generate share intent
	        						Intent share = new Intent(Intent.ACTION_SEND);
	        					    share.setType("text/plain");
	        					    share.setPackage("com.whatsapp");
	        					    share.putExtra(Intent.EXTRA_TEXT, whatsappBody);
	        					    startActivity(share);
                				} else {
                					//no WhatsApp installed on phone - present default share intent
                					shareMainContent();
                				}
                				
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("sms")) {
        						String smsBody = getShareMainContentText();
        						
        						//generate intent
        						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        					    // An empty sms URI opens a compose screen with no recipient. The
        					    // text travels in the sms_body extra.
        					    sendIntent.setData(Uri.parse("sms:"));
        					    sendIntent.putExtra("sms_body", smsBody);
        					    
        					    //check if activity is available
        					    boolean activityAvailable = PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(), sendIntent);
        					    // Checking first avoids the exception startActivity throws when no
        					    // SMS app exists. In that case the generic share chooser is used
        					    // instead.
        					    if (activityAvailable) {
        					    	//start intent
        					    	startActivity(sendIntent);
        					    }
        					    else {
        					    	//general share
        					    	shareMainContent();
        					    }
        					    
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("email")) {
	    						String shareSubject = getShareMainContentTitle();
	    						String shareMessage = getShareMainContentText();

                    			//send email
	    						Intent i = new Intent(Intent.ACTION_SEND);
	    						// This MIME type limits matching apps to email clients. If none
	    						// exists, the generic text share is used instead.
	    						i.setType("message/rfc822");
	    						i.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
	    						i.putExtra(Intent.EXTRA_TEXT   , shareMessage);
	    						
	    						//check if activity is available
	    						boolean activityAvailable = PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(), i);
	    						
	    						if (activityAvailable) {
		    						//start activity
	    							startActivity(i);
	    						} 
	    						else {
	    							shareMainContent();
	    						}
	    						
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("cal")) {
                				//create calendar entry
                				boolean permissionAvailable = PAGeneralUtils.isPermissionAvailable(getApplicationContext(), "android.permission.WRITE_CALENDAR");
                				// Without the calendar permission, nothing is opened. The
                				// notification is still cleared and the activity finishes.
                				if (permissionAvailable) {	
                					//get details
            						long startDateTime = data.getLong("start_date");
            						long endDateTime = data.getLong("end_date");
            						String eventDescription = data.getString("description");
            						String address = data.getString("address");
            						
                					Intent intent = new Intent(Intent.ACTION_EDIT);
                					intent.setType("vnd.android.cursor.item/event");
                					intent.putExtra("beginTime", startDateTime);
                					intent.putExtra("endTime", endDateTime);
                					intent.putExtra("title", eventDescription);
                					intent.putExtra("eventLocation", address);
                					
                					//if the user has no calendar app installed an exception will be thrown so check it first
                					boolean activityAvailable = PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(), intent);
        							
        					        // No fallback is used here. If no calendar app handles the
        					        // intent, nothing opens.
        					        if (activityAvailable) {
                					   startActivity(intent);
        					        }
                				}
                				
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("video")) {
                				String url = data.getString("url");
                				
            					//open in external browser
            					openLinkInExternalBrowser(url);
            					
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("url")) {
                				String url = data.getString("url");
                				
            					//open in external browser
            					openLinkInExternalBrowser(url);
            					
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("nav")) {
                				//parse details
                				double latitude = data.getDouble("lat");
                				double longitude = data.getDouble("lng");
                				
                				Intent intent = new Intent(Intent.ACTION_VIEW);
                				// Latitude and longitude appear twice, as the geo point and as the
                				// query, which places a marker. For example, 32.1 and 34.8 give
                				// geo:32.1,34.8?q=32.1,34.8.
                				intent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude));
                				startActivity(intent);
                				
            					//clear notification
            					cancelCurrentNotification();
            					finish();
            					return;
                			} else if (actionButtonType.equals("custom")) {
                				//do nothing
                			}
                			
                			// The optional data object is passed to the host app as a JSON string
                			// under PANotificationKeys.CustomData, with no article URL.
                			JSONObject customDataObj = null;
                			if (data.has("data")) {
	                			//get the custom data attached to this action button 
	    						customDataObj = data.getJSONObject("data");
		                    	
		                    	PALogger.log("Custom data for button: " + customDataObj.toString());
	    					}
                			
                			//generate correct bundle for main activity
                    		bundleForMainActivity = getBundleForMainActivity(null, PANotificationClickType.PANotificationClickTypeEnrichment, null, customDataObj);
                		}
                	}
            	}
            	
            	//cancel current notification
        		cancelCurrentNotification();
            } else if (action.startsWith("SmallShare")) {
            	//report
            	reportShareClickEvent("small", timestamp);
            	
            	// Unlike the other exits, the share paths do not clear the notification.
            	shareMainContent();
				
				finish();
				return;
            } else if (action.startsWith("BigShare")) {
            	//report
            	reportShareClickEvent("main", timestamp);
            	
				shareMainContent();
				
				finish();
				return;
            } else if (action.startsWith("OutbrainLink")) {
            	// This action opens a fixed link. It reports no event and leaves the notification
            	// in place.
            	openLinkInExternalBrowser("http://www.fentario.com/what-is/default/en-mobile");
            	
            	finish();
            	return;
            }
            
            // Reached by the Default, Main, SmallView and Enrichment branches. The Enrichment
            // branch can pass null here when no feature branch set a bundle.
            startActivityAccordingToPushProvider(bundleForMainActivity);
            finish();
        }
        catch (Exception e)
        {
            // Any exception from parsing, a missing JSON field or a failed startActivity ends
            // here. The host app is opened with an empty bundle, and the notification is cleared
            // if it was parsed.
            PALogger.log("ZalleFen activity general exception: " + e.getMessage());
            startActivityAccordingToPushProvider(new Bundle());

            //cancel notification
            cancelCurrentNotification();
            finish();
        }
	}
	
	/**
	 * Called only from cancelCurrentNotification, so each path that clears the notification also
	 * reports the open to the active push provider.
	 */
	private void updatePushProviderStatistics() {
		//special queries for each push provider
		try {
			PALogger.log("Going to update PushProvider statistics");
			// Each numeric code selects one provider's open-report call. Unknown codes do nothing.
			int pushProviderType = PAGeneralUtils.getCurrentPushProvider();
			Bundle bundle = getIntent().getExtras();
			
			// Every provider call is wrapped in one try, so a failing report is only logged and
			// never stops the tap handling.
			switch (pushProviderType) {
            case 4: //Parse
            	PAParseManager.reportPushOpened(getIntent());
                break;
            case 5: //Localytics
            	Localytics.handlePushNotificationOpened(getIntent());
                break;
            case 9: //PushBots
            	PAPushBotsManager.reportPushOpen(this, bundle);
                break;
            case 8: //OneSignal
                OneSignal.handleNotificationOpen(this, PAGeneralUtils.bundleAsJsonArray(bundle), false);
                break;
            case 2: //Groboot
            	//update groboot statistics
            	String notifId = bundle.getString("Id");
            	// A missing Id extra is sent as an empty string rather than left out of the JSON.
            	if (notifId == null) {
            		notifId = ""; 
            	}
            	
            	JSONObject jsonObject = new JSONObject();
            	jsonObject.put("NotificationId", notifId);
            	jsonObject.put("AppToken", PushManager.getInstance(getApplicationContext()).getZalleFenAppToken());
            	jsonObject.put("DeviceId", PushManager.getInstance(getApplicationContext()).getDeviceId()); 
            	jsonObject.put("OSVersion", Build.VERSION.SDK_INT + "");
            	jsonObject.put("Layout", "");
            	
            	// The five-field JSON is sent by PAPushProviderTask to a fixed endpoint. The
            	// result is not awaited.
            	PAPushProviderTask deliveryTask = new PAPushProviderTask("https://ws.notifier.example/User/NotificationOpened", jsonObject.toString());
            	PAPushProviderTask.executeTask(deliveryTask); 
                break;
                default:
                    break;
            }
		} catch (Exception e) {
			PALogger.logError("Could not report statistics to push provider: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * The target activity's class is loaded by name. If that plugin is not in the app,
	 * Class.forName throws, the error is logged, and nothing is opened.
	 */
	private void startActivityAccordingToPushProvider(Bundle bundle) {
		int pushProvider = PAGeneralUtils.getCurrentPushProvider();

		try {
			// Codes 3 and 7 wrap the whole bundle as a single pushBundle extra. Code 1 adds it
			// flat, as pushBundle and as a JSON string. Every other code uses the default intent.
			if (pushProvider == 3) {
                //PhoneGap GCM plugin
                Intent phonegapIntent = new Intent(this, Class.forName("com.plugin.gcm.PushHandlerActivity"));
                phonegapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (bundle != null) {
                    phonegapIntent.putExtra("pushBundle", bundle);
                }

                startActivity(phonegapIntent);
            }
            else if (pushProvider == 1) {
            		//Pushwoosh
            		Intent pwIntent = null;
            		
					// The action is built from the app's own package name, giving package plus
					// .action.PUSH_MESSAGE_RECEIVE.
					pwIntent = new Intent(getApplicationContext(), Class.forName("com.pushwoosh.PushHandlerActivity"));
					pwIntent.setAction(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

					pwIntent.putExtra("PUSH_RECEIVE_EVENT", PAPushWooshManager.bundleToJSON(bundle).toString());
					pwIntent.putExtras(bundle);
					pwIntent.putExtra("pushBundle", bundle);
					
            		startActivity(pwIntent);
            }
            else if (pushProvider == 7) {
            		//PhoneGap push plugin
            		Intent phonegapIntent = new Intent(this, Class.forName("com.adobe.phonegap.push.PushHandlerActivity"));
            		phonegapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		
            		if (bundle != null) {
            			phonegapIntent.putExtra("pushBundle", bundle);
            		}
            		
            		startActivity(phonegapIntent);
            }
            else
            {
            	// The default intent honours a PAIntent extra naming an activity class and
            	// otherwise uses the app's launcher activity.
            	Intent FetchFallback = getDefaultIntentForMainActivity(bundle);
                startActivity(FetchFallback);
            }
		} catch (Exception e) {
			// A failure is only logged. This activity still finishes afterwards, so the user may
			// see no screen.
			PALogger.log("Cannot start main application activity" + e.getMessage());
		}
	}
	
	/**
	 * Returns an intent for the named PAIntent activity only when it can be loaded and is
	 * exported. In every other case, including a null bundle, it returns the launch intent with
	 * the extras copied in.
	 */
	private Intent getDefaultIntentForMainActivity(Bundle bundleForMainActivity) {
		// Class.forName fails for an unknown class name, and getActivityInfo fails for a class not
		// declared as an activity. Both are logged and fall through to the launch intent.
		if (bundleForMainActivity != null && bundleForMainActivity.containsKey("PAIntent")) {
			try {
				Intent customIntent = new Intent();
				customIntent.putExtras(bundleForMainActivity);
				// setClass replaces any component, so only the named class decides the target.
				// CLEAR_TOP with SINGLE_TOP reuses a running instance through onNewIntent instead
				// of stacking a new one.
				customIntent.setClass(getApplicationContext(), Class.forName(bundleForMainActivity.getString("PAIntent")));
				customIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// the extras may come from any app: open only an activity that other apps may open themselves
				if (getPackageManager().getActivityInfo(customIntent.getComponent(), 0).exported) {
					return customIntent;
				}
				PALogger.logError(bundleForMainActivity.getString("PAIntent") + " is not exported: opening the app instead");
			} catch (Exception e) {
				PALogger.logError(e.getMessage());
			}
		}
		
		// The launch intent is the activity the launcher would start for this package.
		String packageName = getPackageName();
		Intent customIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		
		if (bundleForMainActivity != null) {
			customIntent.putExtras(bundleForMainActivity);
		}
		
		customIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		        Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		return customIntent;
	}
	
	/**
	 * Copies the extras of the current intent, not a bundle passed in. onNewIntent calls setIntent
	 * first, so the copy reflects the latest tap. Null arguments leave their keys unset, but
	 * ClickType is always written.
	 */
	private Bundle getBundleForMainActivity(String articleUrl, String clickType, String mediaType, JSONObject customObject) {
		//generate correct bundle for main activity
		Bundle bundle = new Bundle(getIntent().getExtras());
		if (articleUrl != null) {
			bundle.putString(PAActivity.PANotificationKeys.ArticleUrl, articleUrl);
		}
		
		bundle.putString(PAActivity.PANotificationKeys.ClickType, clickType);
		
		if (mediaType != null) {
			bundle.putString(PAActivity.PANotificationKeys.MediaType, mediaType);
		}
		if (customObject != null) {
			bundle.putString(PAActivity.PANotificationKeys.CustomData, customObject.toString());
		}
		
		// Removes the raw notification payload keys, so the host app sees the PANotificationKeys
		// values instead. Other extras, such as PAArticle and PAPoll, remain.
		bundle.remove("PACampaign");
    	bundle.remove("PANotification");
    	bundle.remove("PAClickType");
    	bundle.remove("PAPosition");
		
		return bundle;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task, so finishing this activity does not
	 * close it. If no app can view the URL, startActivity throws to the caller's catch.
	 */
	private void openLinkInExternalBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browserIntent);
	}
	
	/**
	 * Always shows a chooser titled with the notification title, even when only one app can share
	 * text.
	 */
	private void shareMainContent() {
		//get share text strings
		String shareSubject = getShareMainContentTitle();
		String shareMessage = getShareMainContentText();
		
		//start general sharer
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType("text/plain");
 		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	    // The subject comes from the share_subject translation or the title, and the text from
	    // getShareMainContentText.
	    startActivity(Intent.createChooser(sharingIntent, notification.getTitle()));
	}
	
	/**
	 * The template's share_subject translation wins. A missing translation, a null campaign or a
	 * missing template falls back to the notification title.
	 */
	private String getShareMainContentTitle() {
		String shareSubject = "";
		try {
			if (campaign.getSelectedTemplate().getTranslation("share_subject") != null) {
				shareSubject = campaign.getSelectedTemplate().getTranslation("share_subject");
			} else {
				shareSubject = notification.getTitle();
			}
		} catch (Exception e) {
			shareSubject = notification.getTitle();
			PALogger.log("Error on extracting share prefix: " + e.getLocalizedMessage());
		}
		
		return shareSubject;
	}
	
	/**
	 * Builds the prefix, a space, the notification text, a blank line and the URL. For example,
	 * prefix Read, text Hello and URL u give Read Hello, a blank line, then u. Without a prefix
	 * the result starts with a space.
	 */
	private String getShareMainContentText() {
		String shareMessage = "";
		try {
			if (campaign.getSelectedTemplate().getTranslation("share_prefix") != null) {
				shareMessage = campaign.getSelectedTemplate().getTranslation("share_prefix");
			}
			// If reading the template throws, the catch rebuilds the message without a prefix or
			// the leading space.
			shareMessage = shareMessage + " " + notification.getText() + "\n\n" + notification.getUrl();
		} catch (Exception e) {
			shareMessage = notification.getText() + "\n\n" +  notification.getUrl();
			PALogger.log("Error on extracting share prefix: " + e.getLocalizedMessage());
		}
		
		return shareMessage;
	}
	
	private void cancelCurrentNotification() {
		if (notification == null) { // opened without a notification: nothing to cancel
			return;
		}
		//first update push provider statistics
		updatePushProviderStatistics();
		
		PALogger.log("Going to clear notification with id: " + notification.getInternalNotificationId());
		
		// Cancels by the notification's internal id, which is expected to match the id the
		// notification was posted under. A failure is only logged.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
        	nm.cancel(notification.getInternalNotificationId());
        	PALogger.log("Notification was removed");
        } catch (Exception e) {
        	PALogger.logError("Could not remove notification: " + e.getLocalizedMessage());
        }
	}
	
	/**
	 * Each report method starts a plain thread that outlives this activity. It reads the
	 * notification and campaign fields, which are assigned before the thread starts.
	 */
	private void reportOtherClickEvent(final String viewType, final long timestamp) {
		try {
            //send the click event on a background thread
            Runnable runnable = new Runnable() {
                public void run() {
                    //create click event
                    PAEvent clickEvent = PAEventManager.createClickOtherEvent(notification, campaign, viewType, timestamp);
                    ArrayList<PAEvent> events = new ArrayList<PAEvent>();
                    events.add(clickEvent);
                    
                    //now send to server
                    ZalleFen.reportClicks(getApplicationContext(), events, new PASenderListener() {
    					@Override
    					public void response(int status, String errorMessage, JSONObject jsonObj) {
    						PALogger.log("click reported");
    						return;
    					}
    				});
                }
            };
            // The thread is started and not joined, so the tap handling and finish go ahead
            // without waiting for the server.
            Thread thread = new Thread(runnable);
            thread.start();
        }
        catch (Exception e) {
            PALogger.log("General error in reportOtherClickEvent: " + e.getLocalizedMessage());
        }
	}
	
	/**
	 * Sends one share event with viewType small or main. The response is ignored.
	 */
	private void reportShareClickEvent(final String viewType, final long timestamp) {
		try {
            //send the click event on a background thread
            Runnable runnable = new Runnable() {
                public void run() {
                    //create share click event
                    PAEvent clickEvent = PAEventManager.createClickShareEvent(notification, campaign, viewType, timestamp);
                    ArrayList<PAEvent> events = new ArrayList<PAEvent>();
                    events.add(clickEvent);
                    
                    //now send to server
                    ZalleFen.reportClicks(getApplicationContext(), events, new PASenderListener() {
    					@Override
    					public void response(int status, String errorMessage, JSONObject jsonObj) {
    						return;
    					}
    				});
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
        catch (Exception e) {
            PALogger.log("General error in reportShareClickEvent: " + e.getLocalizedMessage());
        }
	}
	
	/**
	 * The event reads the feature and article fields, so both must be set before this is called,
	 * as happens on the content path.
	 */
	private void reportContentClickEvent(final long timestamp) {
		try {
            //send the click event on a background thread
            Runnable runnable = new Runnable() {
                // Built inside the thread, so a failure while building or sending is not caught by
                // the outer try. That try covers only the thread start.
                public void run() {
                    //create content event
                    PAEvent clickEvent = PAEventManager.createClickContentEvent(getApplicationContext(), notification, campaign, feature, article, timestamp);
                    ArrayList<PAEvent> events = new ArrayList<PAEvent>();
                    events.add(clickEvent);
                    
                    //now send to server
                    ZalleFen.reportClicks(getApplicationContext(), events, new PASenderListener() {
    					@Override
    					public void response(int status, String errorMessage, JSONObject jsonObj) {
    						return;
    					}
    				});    
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
        catch (Exception e) {
            PALogger.log("General error in createClickContentEvent: " + e.getLocalizedMessage());
        }
	}
	
	/**
	 * Uses the feature field set for the tapped position. It is called before the button type is
	 * read, so every action-button tap is reported, including unknown types.
	 */
	private void reportActionButtonClickEvent(final long timestamp) {
		try {
            //send the click event on a background thread
            Runnable runnable = new Runnable() {
                public void run() {
                    //create action button click event
                    PAEvent clickEvent = PAEventManager.createClickActionButtonEvent(getApplicationContext(), notification, campaign, feature, timestamp);
                    ArrayList<PAEvent> events = new ArrayList<PAEvent>();
                    events.add(clickEvent);
                    
                    //now send to server
                    ZalleFen.reportClicks(getApplicationContext(), events, new PASenderListener() {
    					@Override
    					public void response(int status, String errorMessage, JSONObject jsonObj) {
    						return;
    					}
    				});    
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
        catch (Exception e) {
            PALogger.log("General error in reportActionButtonClickEvent: " + e.getLocalizedMessage());
        }
	}
	
	/**
	 * Sends a click event and, when an answer was tapped, a second vote event in the same request.
	 */
	private void reportPollClickEvent(final PAPoll poll, final String actionViewType, final int answerPosition, final long timestamp) {
		try {
            //send the poll click event on a background thread
            Runnable runnable = new Runnable() {
                public void run() {
                	//get view type
                	String viewType = "default";
                	// The view type is taken from the action prefix. For example, Poll_Answer_2
                	// gives answer, and any unmatched Poll action gives default.
                	if (actionViewType.startsWith("Poll_SmallView")) {
    					viewType = "small";
    				} else if (actionViewType.startsWith("Poll_Question")) {
    					viewType = "question";
    				} else if (actionViewType.startsWith("Poll_Answer")) {
    					viewType = "answer";
    				}
                	
                	//create poll click event
                	ArrayList<PAEvent> events = new ArrayList<PAEvent>();
                    PAEvent clickEvent = PAEventManager.createClickPollEvent(getApplicationContext(), notification, poll, viewType, answerPosition, timestamp);
                    events.add(clickEvent);
                    
                    //check if should also send vote event
                    if (answerPosition != -1) {
                    	//create vote event
                    	PAEvent voteEvent = PAEventManager.createPollVoteEvent(getApplicationContext(), notification, poll, viewType, answerPosition, timestamp);
                        // The vote is added only when answerPosition is not -1, so question or
                        // small-view taps send just the click.
                        events.add(voteEvent);
                    }
                    
                    //now send to server
                    ZalleFen.reportClicks(getApplicationContext(), events, new PASenderListener() {
    					@Override
    					public void response(int status, String errorMessage, JSONObject jsonObj) {
    						return;
    					}
    				});       
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
        catch (Exception e) {
            PALogger.log("General error in reportPollClickEvent: " + e.getLocalizedMessage());
        }
	}
}
