package tv.veldebex.sdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.veldebex.sdk.util.VeldeBexVersionInfo;

/**
 * Public ad view that forwards every ad call to a VeldeBexViewImpl. All ad methods throw
 * IllegalStateException until setAd() or selectAd() has run.
 */
public class VeldeBexView extends RelativeLayout {
	protected Context context;
	protected VeldeBexViewImpl viewImpl;
	
	/**
	 * Set only by setAd() and selectAd(), and never cleared afterwards.
	 */
	private boolean isViewInitialized = false;
	
	private void ensureInitialized() {
		if (!isViewInitialized) throw new IllegalStateException(
			"The VeldeBexView has not yet been initialized. Call setAd() or selectAd() before addressing the view."
		);
	}
	
	public VeldeBexView(Context context) {
		super(context);
		delegate = null;
        this.context = context;
	}

	public VeldeBexView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VeldeBexView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		delegate = null;
        this.context = context;
	}

    /**
     * Initializes the view with a full vast ad url. For advanced targeting use selectAd instead.
     * @param adUrl ad endpoint URL
     */
	public void setAd(String adUrl) {
		// Calling again replaces the previous impl. The old one is not stopped here, so call
		// stopAd() first if an ad is running.
		viewImpl = new VeldeBexViewImpl( this, adUrl );
		isViewInitialized = true;
	}
	
    /**
     * Initializes the view by selecting an ad endpoint.
     * @param adHtmlUrl HTML Url which contains player code
     * @param targetingParams Params to optionally influence resultant ad endpoint Url
     */
	public void selectAd(String adHtmlUrl, String targetingParams) {
		viewImpl = new VeldeBexViewImpl( this, adHtmlUrl, targetingParams );
		isViewInitialized = true;
	}
	
	/**
	 * Stays null unless setDelegate() is called.
	 */
	protected VeldeBexViewDelegate delegate;
    public void setDelegate(VeldeBexViewDelegate delegate)
    {
    	this.delegate = delegate;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout( changed, l, t, r, b );
    	
    	// only call with an initialized impl, otherwise 
    	// we'll recalc the layout before it's been set up
    	if (isViewInitialized) {
    		viewImpl.recalcExpand();
    	}
    }
 	
    /**
     * Sets the target expansion frame.
     * @param targetExpandFrame frame to expand the ad into
     */
	public void setExpandFrame( Rect targetExpandFrame ) {
		// This guard is repeated in each method below, so none of them touches viewImpl while it
		// is still null.
		ensureInitialized();
		viewImpl.setExpandFrame(targetExpandFrame);
	}
	
	/**
	 * Gets whether the ad is linear.
	 */
	public boolean getAdLinear() {
		ensureInitialized();
		return viewImpl.getAdLinear();
	}
	
	/**
	 * Gets whether the ad is currently expanded.
	 */
	public boolean getAdExpanded() {
		ensureInitialized();
		return viewImpl.getAdExpanded();
	}

	/**
	 * Initializes the ad.
	 */
	public void initAd() {
		ensureInitialized();
		viewImpl.initAd();
	}

	/**
	 * Starts the ad.
	 */
	public void startAd() {
		ensureInitialized();
		viewImpl.startAd();
	}

	/**
	 * Stops the ad.
	 */
	public void stopAd() {
		ensureInitialized();
		viewImpl.stopAd();
	}

	/**
	 * Called when the ad size has been changed.
	 */
	public void resizeAd() {
		ensureInitialized();
		viewImpl.resizeAd();
	}

	/**
	 * Called with a request to expand the ad.
	 */
	public void expandAd() {
		ensureInitialized();
		viewImpl.expandAd();
	}

	/**
	 * Called with a request to collapse the ad.
	 */
	public void collapseAd() {
		ensureInitialized();
		viewImpl.collapseAd();
	}

	/**
	 * Called with a request to pause the ad.
	 */
	public void pauseAd() {
		ensureInitialized();
		viewImpl.pauseAd();
	}

	/**
	 * Called with a request to resume the ad.
	 */
	public void resumeAd() {
		ensureInitialized();
		viewImpl.resumeAd();
	}
	
    /**
     * Gets the SDK's Version, for troubleshooting purposes
     */
	public static String version() {
        // Static, so it works even before the view is initialized.
        return VeldeBexVersionInfo.getVersionName();
    }

}
