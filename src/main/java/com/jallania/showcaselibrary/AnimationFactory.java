/*
 * Declares the animations a showcase uses: fading a view in or out over a given duration, and
 * moving the target to a point.
 */
package com.jallania.showcaselibrary;

import android.graphics.Point;
import android.view.View;

interface AnimationFactory {
	public abstract void fadeInView (View showcaseView, 
			long fadeInDuration, 
			AnimationStartListener listener);
	
	public abstract void fadeOutView (View showcaseView, 
			long fadeOutDuration, 
			AnimationEndListener listener);
    public abstract void animateTargetToPoint(ShowcaseView showcaseView, Point point);

    /**
     * Listener type taken by fadeInView; fadeOutView takes the end-side counterpart below.
     */
    public static interface AnimationStartListener {
            void onAnimationStart();
    }
    
    public static interface AnimationEndListener {
        void onAnimationEnd();
	}
}
