/*
 * Lays a dimming overlay over an activity's content and leaves a circle open around a target, with
 * text above or below it and an end button. The Builder creates the view and sets its fields, then
 * build inserts it, invisible, into the activity's content. Once it is laid out, the global layout
 * listener reads the target's window point, converts it to this view's coordinates and places the
 * circle, animating later moves. show fades it in; the end button calls hide, which records a
 * single shot, fades out and removes the view. Drawing goes through an off-screen bitmap that the
 * drawer dims and cuts.
 */
package com.jallania.showcaselibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallania.reader.R;
import com.jallania.showcaselibrary.targets.Target;

/**
 * A hint laid over an activity's content: the window is dimmed but for a circle around the target,
 * with a title, a text and an end button that hides the hint. Made by {@link Builder}, faded in by
 * {@link #show()}. A single-shot hint is shown until its end button is pressed once, across starts.
 */
public class ShowcaseView extends RelativeLayout {

	private static final String PREFS_SHOWCASE_INTERNAL = "showcase_internal";
	private static final long NOT_SINGLE_SHOT = -1;
	private static final long FADE_DURATION = 300;

	private final ShowcaseDrawer showcaseDrawer;
	private final ShowcaseAreaCalculator showcaseAreaCalculator = new ShowcaseAreaCalculator();
	private final AnimationFactory animationFactory = new ViewAnimationFactory();
	private final LinearLayout mTextBlock;
	private final TextView mTitleText;
	private final TextView mDetailText;
	private final Button mEndButton;

	private Target mTarget;
	/**
	 * Last target point in this view's coordinates. It stays null until the first layout places
	 * the showcase, and updateTargetPosition uses that to choose between setting and animating the
	 * position.
	 */
	private Point mTargetPoint;
	private boolean mHasPosition;
	private float showcaseX;
	private float showcaseY;
	private Bitmap bitmapBuffer;
	/**
	 * -1 marks a hint that is not single-shot, so -1 cannot serve as a shot id.
	 */
	private long mShotId = NOT_SINGLE_SHOT;
	/**
	 * Set by the first hide, so a second press during the fade-out neither stores the shot again
	 * nor starts another fade.
	 */
	private boolean mHiding;
	private OnShowcaseEventListener mEventListener;

	// The target's place is known once the window is laid out, and follows it when it moves
	private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			updateTargetPosition();
		}
	};

	private ShowcaseView(Context context) {
		super(context);
		showcaseDrawer = new StandardShowcaseDrawer(getResources());

		// 16 dp in pixels, e.g. 32 px at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mTextBlock = new LinearLayout(context);
		mTextBlock.setOrientation(LinearLayout.VERTICAL);
		mTextBlock.setPadding(padding, padding, padding, padding);
		mTitleText = new TextView(context);
		mTitleText.setId(R.id.showcase_title_text);
		mDetailText = new TextView(context);
		mDetailText.setId(R.id.showcase_sub_text);
		mTextBlock.addView(mTitleText);
		mTextBlock.addView(mDetailText);
		addView(mTextBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Inflated with this as parent but not attached, so it gets RelativeLayout params, which
		// the cast and the addRule calls need. It is added after the text block and so is drawn
		// above it.
		mEndButton = (Button) LayoutInflater.from(context).inflate(R.layout.showcase_button, this, false);
		LayoutParams buttonParams = (LayoutParams) mEndButton.getLayoutParams();
		buttonParams.addRule(ALIGN_PARENT_BOTTOM);
		buttonParams.addRule(ALIGN_PARENT_RIGHT);
		mEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		addView(mEndButton);

		// Default style from the theme attribute showcaseViewStyle, falling back to
		// R.style.ShowcaseView. Builder.setStyle can replace it later.
		updateStyle(context.obtainStyledAttributes(null, R.styleable.ShowcaseView, R.attr.showcaseViewStyle, R.style.ShowcaseView));
	}

	/**
	 * Fades the hint in; the listener hears it start. Does nothing for a single-shot hint already seen.
	 */
	public void show() {
		// A null parent means build did not insert the view, so there is nothing to fade in.
		if (getParent() == null) {
			return;
		}
		// Made visible before the fade starts, because insertInto left it INVISIBLE.
		setVisibility(View.VISIBLE);
		animationFactory.fadeInView(this, FADE_DURATION, new AnimationFactory.AnimationStartListener() {
			@Override
			public void onAnimationStart() {
				if (mEventListener != null) {
					mEventListener.onShowcaseViewShow(ShowcaseView.this);
				}
			}
		});
	}

	private void hide() {
		if (mHiding) {
			return;
		}
		mHiding = true;
		// The shot is recorded when hiding starts, not when the fade ends.
		storeShot();
		if (mEventListener != null) {
			mEventListener.onShowcaseViewHide(this);
		}
		animationFactory.fadeOutView(this, FADE_DURATION, new AnimationFactory.AnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				setVisibility(View.GONE);
				// The parent is looked up again once the fade has ended; when it is null there is
				// nothing to remove.
				ViewGroup parent = (ViewGroup) getParent();
				if (parent != null) {
					parent.removeView(ShowcaseView.this);
				}
				if (mEventListener != null) {
					mEventListener.onShowcaseViewDidHide(ShowcaseView.this);
				}
			}
		});
	}

	// Added hidden on top of the activity's content, unless it is a single shot already seen
	private void insertInto(Activity activity) {
		if (hasShot()) {
			return;
		}
		// INVISIBLE rather than GONE, so the view is still laid out and the layout listener can
		// place the target before show is called.
		setVisibility(View.INVISIBLE);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private SharedPreferences getShotPreferences() {
		return getContext().getSharedPreferences(PREFS_SHOWCASE_INTERNAL, Context.MODE_PRIVATE);
	}

	private boolean hasShot() {
		// For example, shot id 7 is stored under the key "hasShot7". A hint without a shot id
		// never counts as seen.
		return mShotId != NOT_SINGLE_SHOT && getShotPreferences().getBoolean("hasShot" + mShotId, false);
	}

	private void storeShot() {
		if (mShotId != NOT_SINGLE_SHOT) {
			getShotPreferences().edit().putBoolean("hasShot" + mShotId, true).apply();
		}
	}

	private void updateStyle(TypedArray styled) {
		// Defaults: black at alpha 180 of 255 for the dim, white for the ring and both texts, and
		// large and small text appearances.
		int backgroundColour = styled.getColor(R.styleable.ShowcaseView_sv_backgroundColor, Color.argb(180, 0, 0, 0));
		int showcaseColour = styled.getColor(R.styleable.ShowcaseView_sv_showcaseColor, Color.WHITE);
		int titleColour = styled.getColor(R.styleable.ShowcaseView_sv_titleTextColor, Color.WHITE);
		int detailColour = styled.getColor(R.styleable.ShowcaseView_sv_detailTextColor, Color.WHITE);
		int titleAppearance = styled.getResourceId(R.styleable.ShowcaseView_sv_titleTextAppearance, android.R.style.TextAppearance_Large);
		int detailAppearance = styled.getResourceId(R.styleable.ShowcaseView_sv_detailTextAppearance, android.R.style.TextAppearance_Small);
		int buttonBackgroundColour = styled.getColor(R.styleable.ShowcaseView_sv_buttonBackgroundColor, showcaseColour);
		int buttonForegroundColour = styled.getColor(R.styleable.ShowcaseView_sv_buttonForegroundColor, Color.WHITE);
		boolean tintButton = styled.getBoolean(R.styleable.ShowcaseView_sv_tintButtonColor, true);
		String buttonText = styled.getString(R.styleable.ShowcaseView_sv_buttonText);
		// Every attribute is read before recycle, because the TypedArray must not be used after
		// it.
		styled.recycle();

		showcaseDrawer.setBackgroundColour(backgroundColour);
		showcaseDrawer.setShowcaseColour(showcaseColour);
		mTitleText.setTextAppearance(getContext(), titleAppearance);
		mTitleText.setTextColor(titleColour);
		mDetailText.setTextAppearance(getContext(), detailAppearance);
		mDetailText.setTextColor(detailColour);
		mEndButton.setText(buttonText != null ? buttonText : getResources().getString(R.string.ok));
		mEndButton.setTextColor(buttonForegroundColour);
		// tinted: the button takes the showcase colour, else its own background colour
		mEndButton.setBackgroundColor(tintButton ? showcaseColour : buttonBackgroundColour);
		invalidate();
	}

	private void updateTargetPosition() {
		if (mTarget == null) {
			return;
		}
		Point point = mTarget.getPoint();
		int[] location = new int[2];
		getLocationInWindow(location);
		// Target points come in window coordinates, and subtracting this view's own window
		// position makes them view-local. For example, a target at (300, 500) with the view at (0,
		// 75) gives (300, 425).
		point.offset(-location[0], -location[1]);
		// A layout pass that leaves the target where it was changes nothing, so a running move
		// animation is not restarted.
		if (point.equals(mTargetPoint)) {
			return;
		}
		// The first point is set at once; later points are animated from the current position.
		// mTargetPoint becomes the final point straight away, while the drawn position catches up.
		if (mTargetPoint == null) {
			setShowcasePosition(point.x, point.y);
		} else {
			animationFactory.animateTargetToPoint(this, point);
		}
		mTargetPoint = point;
	}

	void setShowcasePosition(float x, float y) {
		showcaseX = x;
		showcaseY = y;
		mHasPosition = true;
		// The text is placed again only when calculateShowcaseRect returns true; the redraw
		// happens either way.
		if (showcaseAreaCalculator.calculateShowcaseRect(x, y, showcaseDrawer)) {
			placeText();
		}
		invalidate();
	}

	float getShowcaseX() {
		return showcaseX;
	}

	float getShowcaseY() {
		return showcaseY;
	}

	// The text goes below the showcase when it is in the upper half, above it otherwise
	private void placeText() {
		Rect showcaseRect = showcaseAreaCalculator.getShowcaseRect();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// For example, with height 1000, a rect from 250 to 350 is in the upper half, so the text
		// gets top margin 350. A rect from 600 to 700 gives the text a bottom margin of 400.
		if (showcaseRect.centerY() < getHeight() / 2) {
			params.addRule(ALIGN_PARENT_TOP);
			// Math.max keeps the margin from going negative when the rect reaches past the view's
			// edge.
			params.topMargin = Math.max(0, showcaseRect.bottom);
		} else {
			params.addRule(ALIGN_PARENT_BOTTOM);
			params.bottomMargin = Math.max(0, getHeight() - showcaseRect.top);
		}
		mTextBlock.setLayoutParams(params);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (getWidth() > 0 && getHeight() > 0) {
			// The buffer is made once at the view's size and reused every frame, until a size
			// change or a detach drops it.
			if (bitmapBuffer == null) {
				bitmapBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			}
			// Each frame repaints the whole buffer with the dim colour and then cuts the circle,
			// so an earlier position leaves no trace.
			showcaseDrawer.erase(bitmapBuffer);
			if (mHasPosition) {
				showcaseDrawer.drawShowcase(bitmapBuffer, showcaseX, showcaseY, 1f);
			}
			showcaseDrawer.drawToCanvas(canvas, bitmapBuffer);
		}
		// The children, the text block and end button, are drawn after the buffer, so they sit
		// above the dim.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Dropping the buffer makes the next draw create one of the new size.
		bitmapBuffer = null;
	}

	// Touches near the target reach it; the rest of the window is blocked while the hint shows
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the target has a position, every touch is consumed.
		if (!mHasPosition) {
			return true;
		}
		double distance = Math.hypot(event.getX() - showcaseX, event.getY() - showcaseY);
		// Returning false lets the touch go on to the views below. For example, a showcase at
		// (300, 425) and a touch at (330, 465) are 50 px apart, which passes through when the
		// blocked radius is more than 50.
		return distance > showcaseDrawer.getBlockedRadius();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal in onDetachedFromWindow, so the listener is registered only
		// while the view is attached.
		getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
		bitmapBuffer = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Builds a showcase for an activity; {@link #build()} adds it, hidden, to the activity's content.
	 */
	public static class Builder {

		private final Activity activity;
		private final ShowcaseView showcaseView;

		public Builder(Activity activity) {
			this.activity = activity;
			// The view is created here and each setter writes into it directly. singleShot must be
			// called before build, because build checks the stored shot when inserting.
			this.showcaseView = new ShowcaseView(activity);
		}

		public Builder setTarget(Target target) {
			showcaseView.mTarget = target;
			return this;
		}

		public Builder setContentTitle(int resId) {
			showcaseView.mTitleText.setText(resId);
			return this;
		}

		public Builder setContentText(int resId) {
			showcaseView.mDetailText.setText(resId);
			return this;
		}

		/**
		 * Colours, texts' appearances and the end button's text from a style of sv_* attributes.
		 */
		public Builder setStyle(int theme) {
			// Reapplies every style value, replacing the ones set by the constructor's default
			// style.
			showcaseView.updateStyle(activity.obtainStyledAttributes(theme, R.styleable.ShowcaseView));
			return this;
		}

		/**
		 * Shows the hint until its end button has been pressed once, remembered under this id.
		 */
		public Builder singleShot(long shotId) {
			showcaseView.mShotId = shotId;
			return this;
		}

		public Builder setEndButtonText(int resId) {
			showcaseView.mEndButton.setText(resId);
			return this;
		}

		public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
			showcaseView.mEventListener = listener;
			return this;
		}

		public ShowcaseView build() {
			// Inserting adds the view to the content, which attaches it and starts the layout
			// listener. show still has to be called to make it visible.
			showcaseView.insertInto(activity);
			return showcaseView;
		}
	}
}
