/*
 * Runs the showcase's three animations. An alpha fade in reports its start, and an alpha fade out
 * reports its end on a later message-loop turn. A value animator walks the showcase position from
 * its current point to a new one. Only the move keeps state, the running animator, so each new
 * move cancels the one before.
 */
package com.jallania.showcaselibrary;

import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades the showcase in and out with view animations; moves its target point with a value animator,
 * so a move does not replace a running fade.
 */
class ViewAnimationFactory implements AnimationFactory {

	private static final long MOVE_DURATION = 300;

	private ValueAnimator mMove;

	@Override
	public void fadeInView(View showcaseView, long fadeInDuration, final AnimationStartListener listener) {
		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(fadeInDuration);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				listener.onAnimationStart();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		showcaseView.startAnimation(fadeIn);
	}

	@Override
	public void fadeOutView(final View showcaseView, long fadeOutDuration, final AnimationEndListener listener) {
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(fadeOutDuration);
		// fillAfter holds the view at alpha 0 after the fade until the listener hides and removes
		// it, so it does not flash back to full opacity.
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Not from within the draw pass that ends the animation: the listener removes the view
				showcaseView.post(new Runnable() {
					@Override
					public void run() {
						listener.onAnimationEnd();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		showcaseView.startAnimation(fadeOut);
	}

	@Override
	public void animateTargetToPoint(final ShowcaseView showcaseView, Point point) {
		final float startX = showcaseView.getShowcaseX();
		final float startY = showcaseView.getShowcaseY();
		final float dx = point.x - startX;
		final float dy = point.y - startY;
		// When a move is still running, it is cancelled. The new one starts from wherever the old
		// one had reached, because the start point is read before cancelling.
		if (mMove != null) {
			mMove.cancel();
		}
		ValueAnimator move = ValueAnimator.ofFloat(0f, 1f);
		move.setDuration(MOVE_DURATION);
		move.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				// For example, moving from (100, 200) to (300, 200), fraction 0.5 places the
				// showcase at (200, 200).
				showcaseView.setShowcasePosition(startX + dx * fraction, startY + dy * fraction);
			}
		});
		mMove = move;
		move.start();
	}
}
