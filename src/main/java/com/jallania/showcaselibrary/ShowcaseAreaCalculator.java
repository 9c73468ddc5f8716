package com.jallania.showcaselibrary;

import android.graphics.Rect;

// Calculate certain rect inside of showcase where it is being shown
class ShowcaseAreaCalculator {
	private final Rect mShowcaseRect = new Rect();

    /**
     * Returns true only when the rect moved. False means the previous rect still applies. Example:
     * x 100.7, y 50, width 80, height 60 give the rect (60,20,140,80).
     */
    public boolean calculateShowcaseRect(float x, float y, ShowcaseDrawer showcaseDrawer) {
        final int cx = (int) x;
        final int cy = (int) y;

        final int width = showcaseDrawer.getShowcaseWidth();
        final int height = showcaseDrawer.getShowcaseHeight();

        //No need to recalculate if the centre of the showcase is still the same
        if (mShowcaseRect.left == cx - width / 2 && mShowcaseRect.top == cy - height / 2) {
            return false;
        }

        mShowcaseRect.left = cx - width / 2;
        mShowcaseRect.top = cy - height / 2;
        mShowcaseRect.right = width / 2 + cx;
        mShowcaseRect.bottom = height / 2 + cy;

        return true;
    }

    /**
     * Returns the internal Rect itself, so it changes on the next calculation that returns true.
     */
    public Rect getShowcaseRect() {
        return mShowcaseRect;
    }
}
