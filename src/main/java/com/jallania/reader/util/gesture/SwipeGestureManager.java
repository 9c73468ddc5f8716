/*
 * Turns flings into four directional swipe callbacks. A fling is vertical when it moves over 250
 * px up or down, otherwise horizontal, and it must travel over 120 px and exceed 1700 px/s on that
 * axis.
 */
package com.jallania.reader.util.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureManager extends GestureDetector.SimpleOnGestureListener {

	static final int SWIPE_MIN_DISTANCE = 120;
    static final int SWIPE_MAX_OFF_PATH = 250;
    static final int SWIPE_THRESHOLD_VELOCITY = 1700;
	
    private GestureDetector gDetector;
    
    private SwipeGestureListener listener;
    
    public SwipeGestureManager(Context context, SwipeGestureListener listener) {
		
    	this(context, null, listener);
	}

    /**
     * 
     * @param context
     * @param detector set this only if you need add managers like and OnDoubleTapListener
     * @param listener
     */
	public SwipeGestureManager(Context context, GestureDetector detector, SwipeGestureListener listener) {
		super();
		
		// A passed detector is used as is, so its flings reach onFling only if it was built with
		// this manager.
		this.gDetector	= detector != null ? detector : new GestureDetector(context, this);
		this.listener 	= listener;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		boolean result = false;
		
		// For example, start y 500 and end y 200 with x moved 50 and velocityY -2000 is vertical,
		// fast enough and 300 > 120, so onBottomToTopSwipe runs.
		if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){
			
			if(Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
				return result;
			
			if(Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY) 
				return result;
			
			
			if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE)
				result = listener.onBottomToTopSwipe();
			else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE)
				result = listener.onTopToBottomSwipe();
			
			
		} else { 
		
			if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) 
				return result;
			
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
				result = listener.onRightToLeftSwipe();
			else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
				result = listener.onLeftToRightSwipe();
			
		}
			
		return result;
	}
	
	public GestureDetector getDetector(){
		
		return gDetector;
	}
}
