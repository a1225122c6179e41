package tv.veldebex.sdk.actions;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import tv.veldebex.sdk.view.VeldeBexViewImpl;

/**
 * The page's PlayVideo action: plays a video natively on top of the ad, at the page's left/top/width/height
 * scaled as the WebView is, in the ad view, or over the whole window while the ad is expanded.
 */
public class VeldeBexNativePlayVideoAction extends VeldeBexVideoAction {

	// set in layoutVideo(), which runs from the super constructor: no initializer here
	private RelativeLayout videoContainer;

	public VeldeBexNativePlayVideoAction(String actionDesc, VeldeBexViewImpl parentAdView) {
		super(actionDesc, parentAdView);
	}

	@Override
	protected void layoutVideo() {
		float scale = parentView.getWebViewScale();
		RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams(
				(int) (Float.valueOf(parameters.get("width")) * scale),
				(int) (Float.valueOf(parameters.get("height")) * scale));
		videoLayout.leftMargin = (int) (Float.valueOf(parameters.get("left")) * scale) + parentView.getOffsetX();
		videoLayout.topMargin = (int) (Float.valueOf(parameters.get("top")) * scale) + parentView.getOffsetY();

		videoContainer = new RelativeLayout(parentView.adView.getContext());
		parentView.getContainerView().addView(videoContainer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addSpinnerAndSpinnerContainer(videoLayout, videoContainer, false);
		videoContainer.addView(videoView, videoLayout);
	}

	@Override
	protected void removeViewFromParent() {
		ViewGroup container = (ViewGroup) videoContainer.getParent();
		if (container != null) {
			container.removeView(videoContainer);
		}
	}
}
