/*
 * Gives the centre of an activity view in window coordinates; the view is looked up once by id at
 * construction.
 */
package com.jallania.showcaselibrary.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * Targets a view of an activity, found by its id.
 */
public class ViewTarget implements Target {

	private final View mView;

	public ViewTarget(int viewId, Activity activity) {
		mView = activity.findViewById(viewId);
	}

	@Override
	public Point getPoint() {
		int[] location = new int[2];
		mView.getLocationInWindow(location);
		// For example, a 100 by 60 view at (40, 120) gives (90, 150); integer halving drops the
		// odd pixel.
		int x = location[0] + mView.getWidth() / 2;
		int y = location[1] + mView.getHeight() / 2;
		return new Point(x, y);
	}
}
