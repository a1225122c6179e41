/*
 * A full-screen, focusable popup window whose content is an empty RelativeLayout, letting several
 * dismiss listeners share one dismissal. The platform's single dismiss slot is filled once in the
 * constructor with a listener that marks the window dismissed and then calls every registered
 * listener. setOnDismissListener does nothing, so that listener cannot be replaced; callers use
 * addOnDismissListener and removeOnDismissListener instead.
 */
package tv.veldebex.sdk.actions;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.LinkedList;

public class VeldeBexPopupWindow extends PopupWindow {

	private Collection<OnDismissListener> onDismissListeners;
	private boolean isDismissed = false;

	public VeldeBexPopupWindow(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(false);
		setBackgroundDrawable(new BitmapDrawable());

		RelativeLayout popupContent = new RelativeLayout(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupContent.setLayoutParams(lp);
		setContentView(popupContent);

		onDismissListeners = new LinkedList<PopupWindow.OnDismissListener>();

		// let's implement our own on dismiss that will call the real listeners
		super.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Becomes true on dismissal; nothing in this class sets it back.
				isDismissed = true;
				notifyOnDismissListeners();
			}
		});
	}

	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		// do nothing. we manage the listeners ourselves...
	}	

	public synchronized void addOnDismissListener(OnDismissListener listener) {
		// A listener already in the list is not added again, so it runs at most once per
		// dismissal.
		if (!onDismissListeners.contains(listener)) {
			onDismissListeners.add(listener);
		}
	}

	public synchronized void removeOnDismissListener(OnDismissListener listener) {
		if (onDismissListeners.contains(listener)) {
			onDismissListeners.remove(listener);
		}
	}

	public boolean isDismissed() {
		return isDismissed;
	}

	private void notifyOnDismissListeners() {
		Collection<OnDismissListener> snapshotOflisteners;

		synchronized(this) {
			// Copied under the lock so a listener may add or remove listeners while being called,
			// as stopAction does, without disturbing this loop; the listeners then run outside the
			// lock.
			snapshotOflisteners = new LinkedList<OnDismissListener>(onDismissListeners);
		}

		for(OnDismissListener listener : snapshotOflisteners) {
			listener.onDismiss();
		}
	}
}
