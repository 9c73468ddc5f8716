/*
 * Declares how a showcase is painted: erasing and drawing into a bitmap buffer at a point and
 * scale, then copying that buffer onto a canvas.
 */
package com.jallania.showcaselibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;

interface ShowcaseDrawer {

    public abstract void erase(Bitmap bitmapBuffer);

    public abstract void setShowcaseColour(int color);

    public abstract void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier);

    public abstract void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer);

    public abstract void setBackgroundColour(int backgroundColor);

    /**
     * ShowcaseAreaCalculator centres its rect on these two sizes, taking half of each on either
     * side.
     */
    public abstract int getShowcaseWidth();

    public abstract int getShowcaseHeight();

    public abstract float getBlockedRadius();
}
