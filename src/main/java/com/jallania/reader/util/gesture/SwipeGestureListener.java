/*
 * Callbacks for four swipe directions, each reporting whether it was handled.
 */
package com.jallania.reader.util.gesture;

public interface SwipeGestureListener {

	boolean onBottomToTopSwipe();
	
	boolean onTopToBottomSwipe();
	
	boolean onLeftToRightSwipe();
	
	boolean onRightToLeftSwipe();
}
