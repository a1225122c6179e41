package tv.veldebex.sdk.view;

import java.util.Hashtable;

import tv.veldebex.sdk.util.VeldeBexLog;

/**
 * 
 * All ad view notifications/callbacks are here. 
 *
 */

public class VeldeBexViewDelegate {

	 /*
     * Ad Loading has been completed
     */
	public void AdLoaded( VeldeBexView jav ){
		// Every callback here only logs at debug level. Subclass it, override the callbacks you
		// need, and pass the instance to setDelegate().
		VeldeBexLog.debug( "Delegate: AdLoaded" );
	} 

    /*
     * Ad Playback has started 
     */
    public void AdStarted( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdStarted" );
    }

    /*
     * Ad Playback has been stopped
     */
    public void AdStopped( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdStopped" );
    }

    /*
     * Ad Linear Playback State has changed
     */
    public void AdLinearChange( VeldeBexView jav, boolean adLinear ){
    	VeldeBexLog.debug( "Delegate: AdLinearChange " + adLinear );
    }

    /*
     * Ad Expanded View State has changed
     */
    public void AdExpandedChange( VeldeBexView jav, boolean adExpanded ){
    	VeldeBexLog.debug( "Delegate: AdExpandedChange " + adExpanded );
    }

    /*
     * Ad Impression was detected
     */
    public void AdImpression( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdImpression" );
    }

    /*
     * Video Start detected 
     */
    public void AdVideoStart( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdVideoStart" );
    }
    public void AdVideoFirstQuartile( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdVideoFirstQuartile" );
    }
    public void AdVideoMidpoint( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdVideoMidpoint" );
    }
    public void AdVideoThirdQuartile( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdVideoThirdQuartile" );
    }
    public void AdVideoComplete( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdVideoComplete" );
    }

    /*
     * Ad clickthru detected
     */
    public void AdClickThru( VeldeBexView jav, String url, boolean playerHandles ){
    	VeldeBexLog.debug( "Delegate: AdClickThru " + url );
    }
    
    /*
     * Ad Paused
     */
    public void AdPaused( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdPaused" );
    }

    /*
     * Ad Playing
     */
    public void AdPlaying( VeldeBexView jav ){
    	VeldeBexLog.debug( "Delegate: AdPlaying" );    	
    }

    /*
     * Ad log event
     */
    public void AdLog( VeldeBexView jav, String logMessage ){
    	VeldeBexLog.debug( "Delegate: AdLog " + logMessage );
    }

    /*
     * Ad Error event
     */
    public void AdError( VeldeBexView jav, String errorMessage ){
    	// The default implementation logs ad errors at debug level, not error level.
    	VeldeBexLog.debug( "Delegate: AdError " + errorMessage );
    }

	/**
	 * Called when the ad metadata has been loaded
	 */
	public void AdMetadataLoaded( Hashtable <String,String> metadata ) {
		// A null map is logged as an error rather than thrown, so the default delegate does not
		// crash on missing metadata.
		if (metadata == null) { 
			VeldeBexLog.error( "Delegate: AdMetadataLoaded. Null hash received!" );
		}
		else {
    		VeldeBexLog.debug( "Delegate: AdMetadataLoaded. " + metadata.size() + " items received.");
    	}
	}
	
    public void AdInteraction() {
    	// Unlike the other callbacks, this one receives no view argument.
    	VeldeBexLog.debug( "Delegate: AdInteraction." );    	
    }

}
