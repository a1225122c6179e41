/*
 * Plays a video inside the ad view with a spinner over it until the player is prepared, and
 * reports progress to the ad view. Start is reported on prepare, completion or error comes from
 * the player's listeners, and first to third quartile comes from a once-a-second timer. The
 * constructor builds the views, inserts them beneath the ad's other children, picks the source,
 * wires the listeners and starts playback. The timer runs on its own thread and posts each check
 * to the UI thread; it is cancelled in stopAction and when the VideoView leaves its window.
 * Subclasses can change placement through layoutVideo, addSpinnerAndSpinnerContainer and
 * removeViewFromParent.
 */
package tv.veldebex.sdk.actions;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import tv.veldebex.sdk.util.VeldeBexLog;
import tv.veldebex.sdk.util.VeldeBexStringUtils;
import tv.veldebex.sdk.view.VeldeBexViewImpl;

public class VeldeBexVideoAction extends VeldeBexAction {

    /**
     * Each state's number is how many quarters of the video have played, with -1 for an error.
     */
    public enum VideoState {
    	VIDEO_ERROR(-1),
        VIDEO_STARTED(0),
        VIDEO_FIRST_QUARTILE_COMPLETED(1),
        VIDEO_SECOND_QUARTILE_COMPLETED(2),
        VIDEO_THIRD_QUARTILE_COMPLETED(3),
        VIDEO_COMPLETED(4);

        private final int quartilesCompleted;

        VideoState(int value) {this.quartilesCompleted = value;}

        public int quartilesCompleted() { return quartilesCompleted; }
        
        /**
         * Maps 1 to 3 to the quartile states; any other number, including 0 and 4, gives null,
         * since start and completion come from the player listeners.
         */
        public static VideoState getStateForQuartile(int quartile) {
        	VideoState state = null;
        	
 			switch (quartile) {
				case 1:
					state = VIDEO_FIRST_QUARTILE_COMPLETED;
					break;
				case 2:
					state = VIDEO_SECOND_QUARTILE_COMPLETED;
					break;
				case 3:
					state = VIDEO_THIRD_QUARTILE_COMPLETED;
					break;
			}
        	
        	return state;
        }
    }
	
	protected VeldeBexViewImpl parentView = null;
	protected VideoView videoView = null;
	protected RelativeLayout spinnerContainer;
	protected ProgressBar progressBar;

	private Timer updatePositionTimer = null;
	private TimerTask updatePositionTask = null;
	/**
	 * Highest quartile already reported, 0 before any; updatePosition sends a quartile only when
	 * this value changes.
	 */
	private int quartilesCompleted = 0;

	public VeldeBexVideoAction(String actionDesc, VeldeBexViewImpl parentAdView) {
		super(actionDesc);

		parentView = parentAdView;
		
		videoView = new VideoView(parentView.adView.getContext()) {
		    // Cancels the position timer when the view leaves the window, so no further checks are
		    // posted for a detached view.
		    @Override
		    protected void onDetachedFromWindow() {
		    	// Stops update position task and timer before allowing super() to 
		    	// call detached from window.
		    	if (updatePositionTask != null)
		    		updatePositionTask.cancel();
		    	if (updatePositionTimer != null)
		    		updatePositionTimer.cancel();

		    	updatePositionTask = null;
		    	updatePositionTimer = null;
		    	
		        super.onDetachedFromWindow();
		    }

		    @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		    	boolean weHandled = false;

		    	// Only the first back-key press, not auto-repeats, is offered to the ad view; if
		    	// it handles the press, the key is consumed, otherwise VideoView's default
		    	// handling runs.
		    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    		weHandled = parentView.handleBackKeyPressed();
		    	} 

		    	if (!weHandled) {
		    		return super.onKeyDown(keyCode, event);
		    	} else {
		    		return true;
		    	}
		    }		    
		};
		
		// add progress bar;
		progressBar = new ProgressBar(parentView.adView.getContext(), null, android.R.attr.progressBarStyleLarge);

		// Lays out the views before the URI is set; the spinner shows until onPrepared hides it.
		layoutVideo();		

		String url = parameters.get("source");
		// source wins; url is used only when source is null or blank.
		if (VeldeBexStringUtils.isStringNullOrWhiteSpace(url)) {
			url = parameters.get("url");
		}
		
		videoView.setVideoURI(Uri.parse(url));

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				parentView.onVideoStateChange(VideoState.VIDEO_STARTED);
				
				progressBar.setVisibility(View.GONE);
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				parentView.onVideoStateChange(VideoState.VIDEO_COMPLETED);
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
                VeldeBexLog.error("Error in video action: what=" + String.valueOf(what) + ",extra=" + String.valueOf(extra));
                parentView.onVideoStateChange(VideoState.VIDEO_ERROR);
                
                // true means the error is handled, so onCompletion() is not called
				return true;
			}
		});

		// Non-skippable videos get a controller built with useFastForward false, which leaves out
		// the fast-forward and rewind buttons.
		if (Boolean.valueOf(parameters.get("skippable"))) {
			videoView.setMediaController(new MediaController(parentView.adView.getContext()));
		} else {
			videoView.setMediaController(new MediaController(parentView.adView.getContext(), false));
		}

		playVideo();
		
		updatePositionTimer = new Timer();
		updatePositionTask = new UpdatePositionTimerTask();
		// The first check comes one second after start, then one every second at a fixed rate.
		updatePositionTimer.scheduleAtFixedRate(updatePositionTask, 1000, 1000);			
	}

	protected void layoutVideo() {
		RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams( 
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT );

		videoLayout.leftMargin = 0;
		videoLayout.topMargin = 0;

		// bottomMost puts the spinner container at index 0, and the video then goes in at index 0
		// beneath it, so from the bottom the order is video, spinner container, then the ad's
		// existing children.
		addSpinnerAndSpinnerContainer(videoLayout, parentView.adView, true);

		parentView.adView.addView(videoView, 0, videoLayout);
	}

	protected void addSpinnerAndSpinnerContainer(
			RelativeLayout.LayoutParams videoLayout, 
			RelativeLayout containerToAdTo, 
			boolean bottomMost) {

		// Copies the video's layout so the spinner container covers exactly the video's area and
		// the spinner centres on it.
		RelativeLayout.LayoutParams spinnerContainerLayout = new RelativeLayout.LayoutParams(videoLayout);

		spinnerContainer = new RelativeLayout(containerToAdTo.getContext()); 
		if (bottomMost) {
			containerToAdTo.addView(spinnerContainer, 0, spinnerContainerLayout); 
		} else {
			containerToAdTo.addView(spinnerContainer, spinnerContainerLayout);
		}

		RelativeLayout.LayoutParams progressBarLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

		spinnerContainer.addView(progressBar, progressBarLayout);
	}

	public boolean shouldRemoveWhenComplete() {
		return true;		
	}

	public String getVideoId() {
		return parameters.get("id");
	}
	
	protected void playVideo() {
		videoView.start();
	}
	
	private class UpdatePositionTimerTask extends TimerTask {
		@Override
		public void run() {
			// the timer's thread may not touch the views: update on the UI thread
			videoView.post(new Runnable() {
				public void run() {
					updatePosition();
				}
			});
		}		
	}
	
	private void updatePosition() {
		// Fraction played times four, truncated: at 30 s of a 100 s video, 0.3 × 4 = 1.2 gives 1,
		// the first quartile. A zero duration gives NaN, which casts to 0. Values 0 and 4 are
		// skipped, so only quartiles 1 to 3 are reported, each when the value changes to it.
		int state = (int) (((float) videoView.getCurrentPosition() / (float) videoView.getDuration()) * 4.0f);

		if (state != quartilesCompleted && state > 0 && state < 4) {
			quartilesCompleted = state;
			parentView.onVideoQuartileCompleted(VideoState.getStateForQuartile(quartilesCompleted));
		}
	}

	public void pauseVideo() {
		videoView.pause();
	}
	
	public void resumeVideo() {	
		videoView.start();
	}

	public void resizeVideo(int left, int top, int width, int height) {
		RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams( width, height);
		videoLayout.leftMargin = left;
		videoLayout.topMargin = top;

		// The spinner container gets its own copy with the same size and margins, so it stays over
		// the video after resizing.
		RelativeLayout.LayoutParams spinnerContainerLayout = new RelativeLayout.LayoutParams(videoLayout);

		videoView.setLayoutParams(videoLayout);
		spinnerContainer.setLayoutParams(spinnerContainerLayout);
	}

	public boolean isVideoPlaying() {
		return videoView.isPlaying();
	}
	

    public boolean shouldPauseOnAdInteraction()
    {
        return true;
    }
    
	@Override
	public void stopAction() {
		// The timer is stopped first so no new position checks are scheduled while playback stops
		// and the view is removed.
		if (updatePositionTask != null)
			updatePositionTask.cancel();
		if (updatePositionTimer != null)
			updatePositionTimer.cancel();

		updatePositionTask = null;
		updatePositionTimer = null;

		videoView.stopPlayback();		
		// If the view is attached, removing it also runs onDetachedFromWindow, which finds the
		// timer fields already null.
		removeViewFromParent();
		super.stopAction();
	}

	protected void removeViewFromParent() {
		parentView.adView.removeView(videoView); 
	}
}
