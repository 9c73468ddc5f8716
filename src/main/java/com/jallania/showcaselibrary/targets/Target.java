package com.jallania.showcaselibrary.targets;

import android.graphics.Point;

/**
 * Something a showcase points at.
 */
public interface Target {

	/**
	 * The centre of the target in window coordinates.
	 */
	public Point getPoint();
}
