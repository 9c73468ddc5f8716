/*
 * Robolectric tests, with native graphics, of ShowcaseView as the reader uses it. startActivity
 * gives a plain activity two 40 px drawer handles. showHints shows a first hint on the left handle
 * whose hide callback builds and shows a second hint on the right one, and the listener records
 * each callback in the events list. The tests check the texts, the order of the callbacks, that
 * each single-shot hint is not shown again once dismissed, and the drawn pixels and touch handling
 * around the target.
 */
package com.jallania.showcaselibrary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallania.reader.R;
import com.jallania.showcaselibrary.targets.ViewTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcaseViewTest {
	/**
	 * The listener in showHints appends "show", "hide" and "didHide" here, in the order the
	 * callbacks run.
	 */
	private final List<String> events = new ArrayList<>();

	// An activity with the two drawer handles, 40 px squares at the middle of the left and right edges
	private Activity startActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		for (int id : new int[] {R.id.drawerHandleLeft, R.id.drawerHandleRight}) {
			View handle = new View(activity);
			handle.setId(id);
			int side = id == R.id.drawerHandleLeft ? Gravity.LEFT : Gravity.RIGHT;
			// Each handle is 40 by 40 px, centred vertically on the left or right edge.
			root.addView(handle, new FrameLayout.LayoutParams(40, 40, Gravity.CENTER_VERTICAL | side));
		}
		activity.setContentView(root);
		idle();
		return activity;
	}

	private static void idle() {
		// The looper clock moves on by a second, so tasks posted with a delay up to then run too,
		// not only those due now.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// As the reader shows its first hint, which chains to the second on hide
	private ShowcaseView showHints(final Activity activity) {
		ShowcaseView showcase = new ShowcaseView.Builder(activity)
				.setTarget(new ViewTarget(R.id.drawerHandleLeft, activity))
				.setContentTitle(R.string.open)
				.setContentText(R.string.copy)
				.setStyle(R.style.JallaniaShowcaseTheme)
				.singleShot(1)
				.setEndButtonText(R.string.close)
				.setShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
						events.add("show");
					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {
						events.add("hide");
						// A second hint is shown from the hide callback, so both never show at the
						// same time; it gets its own single-shot id 2.
						new ShowcaseView.Builder(activity)
								.setTarget(new ViewTarget(R.id.drawerHandleRight, activity))
								.setContentTitle(R.string.yes)
								.setContentText(R.string.no)
								.setStyle(R.style.JallaniaShowcaseTheme)
								.singleShot(2)
								.build().show();
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
						events.add("didHide");
					}
				})
				.build();
		showcase.show();
		idle();
		return showcase;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void hintsShowOnceWithTheirTextsAndTellTheListener() {
		Activity activity = startActivity();
		FrameLayout content = activity.findViewById(android.R.id.content);
		ShowcaseView first = showHints(activity);
		// The hint is added to the activity's content frame, next to the root the test set.
		assertSame(content, first.getParent());
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("Open", text(first, R.id.showcase_title_text));
		assertEquals("Copy", text(first, R.id.showcase_sub_text));
		assertEquals("Close", text(first, R.id.showcase_button));
		assertEquals(Arrays.asList("show"), events);

		first.findViewById(R.id.showcase_button).performClick();
		idle();
		assertEquals(Arrays.asList("show", "hide", "didHide"), events);
		assertNull(first.getParent());
		// The second hint is the newest child of the content frame.
		View second = content.getChildAt(content.getChildCount() - 1);
		assertTrue(second instanceof ShowcaseView);
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals("Yes", text(second, R.id.showcase_title_text));
		// no end button text given: the style's sv_buttonText
		assertEquals("OK", text(second, R.id.showcase_button));

		// both hints seen (the second is dismissed too): a new start shows neither
		second.findViewById(R.id.showcase_button).performClick();
		idle();
		events.clear();
		Activity again = startActivity();
		// With both ids used, the new hint is never attached, the content frame holds only the
		// test's root, and the listener hears nothing.
		assertNull(showHints(again).getParent());
		assertEquals(1, ((FrameLayout) again.findViewById(android.R.id.content)).getChildCount());
		assertTrue(events.isEmpty());
	}

	@Test
	public void drawsDimmedWindowWithRingedHoleAtTargetWhichTakesTouches() {
		Activity activity = startActivity();
		ShowcaseView showcase = showHints(activity);
		View handle = activity.findViewById(R.id.drawerHandleLeft);
		int[] at = new int[2];
		int[] origin = new int[2];
		handle.getLocationInWindow(at);
		showcase.getLocationInWindow(origin);
		// Adding 20, half the handle's size, gives the handle's centre in the showcase's own
		// coordinates.
		int x = at[0] - origin[0] + 20;
		int y = at[1] - origin[1] + 20;

		Bitmap bitmap = Bitmap.createBitmap(showcase.getWidth(), showcase.getHeight(), Bitmap.Config.ARGB_8888);
		showcase.draw(new Canvas(bitmap));
		// At the default density of 1, 40 px from the centre lies between the 36 and 44 dp radii,
		// and 100 px lies in the dimmed area outside.
		assertEquals(0, bitmap.getPixel(x, y) >>> 24); // the hole (inner radius 36dp)
		assertEquals(0xFFF08A24, bitmap.getPixel(x + 40, y)); // the ring up to 44dp, jallania_orange
		assertColour(0xCC0D3B66, bitmap.getPixel(x + 100, y)); // the dimmed window

		// a touch on the target goes through to it, one elsewhere is kept from the activity
		assertFalse(showcase.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
		assertTrue(showcase.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 100, y, 0)));
	}

	// Translucent colours come back with rounding from premultiplied alpha
	private static void assertColour(int expected, int actual) {
		// Each of the four bytes is compared with a tolerance of 1, with the actual colour in hex
		// as the failure message. For example, a red of 0x0D may come back as 0x0C or 0x0E.
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 1);
		}
	}
}
