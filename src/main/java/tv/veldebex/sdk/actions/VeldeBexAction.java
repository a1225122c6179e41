package tv.veldebex.sdk.actions;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * An action the ad page sends to the app as justc://<Name>?key=value&key=value; it arrives here without the
 * scheme. Data appended to an action with '&' (as a popup's id) is a parameter too, a later key winning.
 */
public class VeldeBexAction {

	public enum ActionType {
		AD_EXPANDED_ACTION("AdExpanded"),
		DATA_POPUP_TO_PAGE_ACTION("DataToPage"),
		DATA_PAGE_TO_POPUP_ACTION("DataToPopup"),
		REFRESH_TOUCHABLE_ACTION("RefreshTouchable"),
		RESIZE_CONTENT_ACTION("ResizeContent"),
		OPEN_POPUP_ACTION("OpenPopup"),
		CLOSE_POPUP_ACTION("ClosePopup"),
		LOG_ACTION("Log"),
		PAGE_LOADED_ACTION("PageLoaded"),
		AD_LOADED_ACTION("AdLoaded"),
		AD_ERROR_ACTION("AdError"),
		AD_STARTED_ACTION("AdStarted"),
		AD_STOPPED_ACTION("AdStopped"),
		AD_PAUSED_ACTION("AdPaused"),
		AD_PLAYING_ACTION("AdPlaying"),
		AD_IMPRESSION_ACTION("AdImpression"),
		AD_CLICK_THRU_ACTION("AdClickThru"),
		AD_INTERACTION_ACTION("AdInteraction"),
		AD_LINEAR_CHANGE_ACTION("AdLinearChange"),
		AD_PLAY_VIDEO_ACTION("PlayVideo"),
		AD_STOP_VIDEO_ACTION("StopVideo"),
		UNKNOWN_ACTION(null);

		private final String actionName;

		ActionType(String actionName) { this.actionName = actionName; }
	}

	public ActionType actionType = ActionType.UNKNOWN_ACTION;
	public Map<String, String> parameters = new HashMap<String, String>();

	public VeldeBexAction(String actionDesc) {
		int nameEnd = actionDesc.indexOf('?');
		if (nameEnd < 0) {
			nameEnd = actionDesc.indexOf('&');
		}
		if (nameEnd < 0) {
			nameEnd = actionDesc.length();
		}

		String actionName = actionDesc.substring(0, nameEnd);
		for (ActionType type : ActionType.values()) {
			if (actionName.equals(type.actionName)) {
				actionType = type;
			}
		}

		for (String pair : actionDesc.substring(Math.min(nameEnd + 1, actionDesc.length())).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
			}
		}
	}

	/**
	 * Ends the action; the actions that hold views or players release them first.
	 */
	public void stopAction() {
	}
}
