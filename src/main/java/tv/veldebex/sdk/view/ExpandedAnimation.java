/*
 * An Animation that applies the same fixed scale-then-translate matrix on every frame until
 * Collapse is called, mapping an original rectangle's size onto a destination rectangle's size and
 * position.
 */
package tv.veldebex.sdk.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandedAnimation extends Animation {
	private float mScaleX;
	private float mScaleY;
	
	public float getScaleX() {
		return mScaleX;
	}
	
	public float getScaleY() {
		return mScaleY;
	}
	
	private float mDx;
	private float mDy;	
	private boolean mIsExpanded = true;
	
	public ExpandedAnimation(Rect originalRect, Rect destinationRect) {
		// These are ratios of destination size to original size: a 100x50 rect going to 300x100
		// gives scales 3 and 2.
		mScaleX = (float)destinationRect.width()/(float)originalRect.width();
		mScaleY = (float)destinationRect.height()/(float)originalRect.height();
		
		mDx = destinationRect.left;
		mDy = destinationRect.top;
	}
	
	public void Collapse() {
		mIsExpanded = false;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
	    t.clear();
	    Matrix mscale = new Matrix();
	    mscale.setScale(mScaleX, mScaleY);
	    
	    Matrix  mtranslate = new Matrix();
	    mtranslate.setTranslate(mDx, mDy);
	    
	    // Pre-concatenating translate and then scale means points are scaled first and then moved
	    // to the destination's top-left corner.
	    t.getMatrix().preConcat(mtranslate);
	    t.getMatrix().preConcat(mscale);
	}
	
	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		if (!mIsExpanded) {
			return false;
		}
		
	    // Progress is ignored, so the full expanded transform holds on every frame; returning true
	    // keeps the animation running until Collapse makes this return false.
	    applyTransformation(0.0f, outTransformation);
	    return true;
	}
}
