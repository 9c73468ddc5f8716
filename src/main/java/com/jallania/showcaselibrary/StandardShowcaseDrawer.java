/*
 * Paints the showcase into the off-screen bitmap that ShowcaseView supplies. erase fills it with
 * the dim colour, drawShowcase adds a ring and clears a hole, and drawToCanvas copies the result
 * onto the view's canvas. The colours come in through the setters before drawing.
 */
package com.jallania.showcaselibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.jallania.reader.R;

/**
 * Dims the whole view with the background colour and cuts a hole around the target, ringed with the
 * showcase colour: the hole has the inner radius, the ring reaches the outer one.
 */
class StandardShowcaseDrawer implements ShowcaseDrawer {

	private final Paint mRingPaint;
	private final Paint mErasePaint;
	private final Paint mBitmapPaint;
	private final float mRadius;
	private final float mInnerRadius;
	private final float mOuterRadius;
	private int mBackgroundColour;

	StandardShowcaseDrawer(Resources resources) {
		mRadius = resources.getDimension(R.dimen.showcase_radius);
		mInnerRadius = resources.getDimension(R.dimen.showcase_radius_inner);
		mOuterRadius = resources.getDimension(R.dimen.showcase_radius_outer);

		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mErasePaint.setColor(0xFFFFFF);
		mErasePaint.setAlpha(0);
		// CLEAR mode turns the buffer pixels under this paint's circle fully transparent, so the
		// activity shows through the hole.
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mBitmapPaint = new Paint();
	}

	@Override
	public void erase(Bitmap bitmapBuffer) {
		bitmapBuffer.eraseColor(mBackgroundColour);
	}

	@Override
	public void setShowcaseColour(int color) {
		mRingPaint.setColor(color);
	}

	@Override
	public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
		Canvas bufferCanvas = new Canvas(buffer);
		bufferCanvas.drawCircle(x, y, mOuterRadius * scaleMultiplier, mRingPaint);
		// The hole is cleared after the ring is drawn; in the other order the ring would fill it
		// again.
		bufferCanvas.drawCircle(x, y, mInnerRadius * scaleMultiplier, mErasePaint);
	}

	@Override
	public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
		canvas.drawBitmap(bitmapBuffer, 0, 0, mBitmapPaint);
	}

	@Override
	public void setBackgroundColour(int backgroundColor) {
		mBackgroundColour = backgroundColor;
	}

	@Override
	public int getShowcaseWidth() {
		// The outer diameter truncated to whole pixels, e.g. an outer radius of 47.5 gives 95.
		return (int) (mOuterRadius * 2);
	}

	@Override
	public int getShowcaseHeight() {
		return (int) (mOuterRadius * 2);
	}

	@Override
	public float getBlockedRadius() {
		// The touch radius is its own dimension, separate from the drawn inner and outer radii.
		return mRadius;
	}
}
