/*
 * Robolectric tests that start the reader activity through the manifest's launcher entry and check
 * its page turning, saved settings, bar hiding, ad band and analytics log. Each test launches
 * through launch() and then drives the activity with the small helpers below (taps, flings, key
 * presses, looper idling). The page assertions check both the "n/38" title and the bitmap in the
 * switcher. Saved state is checked by reading the same preference file that the next launch reads.
 */
package com.fenvelix.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Tests read the "transition" and "page" keys from this file to see what the reader stored.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("sbPrefs", Context.MODE_PRIVATE);

	/** Starts the manifest's launcher activity as the host does. */
	@SuppressWarnings("unchecked")
	private ActivityController<Reader> launch() throws ClassNotFoundException {
		// The activity is resolved from the launcher category rather than named, so the first test
		// can check that the manifest really points at Reader.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
		main.setClassName(info.packageName, info.name);
		// setup() runs create, start and resume, so the returned activity is already showing its
		// first page.
		return (ActivityController<Reader>) Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main).setup();
	}

	private static void tap(Reader reader, int id) {
		// performClick returns true only when a click listener is set, so a button left unwired
		// fails here.
		assertTrue(reader.findViewById(id).performClick());
	}

	private static void assertPage(Reader reader, int page) throws IOException {
		assertEquals(page + "/38", reader.title.getText().toString());
		// Compares the bitmap in the switcher's child at index 1 with the decoded asset, so page 3
		// must show exactly 3.jpg.
		Bitmap shown = ((BitmapDrawable) ((ImageView) reader.switcher.getChildAt(1)).getDrawable()).getBitmap();
		assertTrue(shown.sameAs(BitmapFactory.decodeStream(reader.getAssets().open(page + ".jpg"))));
	}

	private static void fling(Reader reader, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// For example, fromX 400 and toX 50 give x values 400, 225 and 50, sent at t, t+20 and
		// t+40 ms with y fixed at 200.
		float[] xs = {fromX, (fromX + toX) / 2, toX};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// Events go to the switcher directly, so its own touch handling must detect the fling.
			reader.switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 200, 0));
		}
	}

	private static void key(Reader reader, int code) {
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private static void assertBars(Reader reader, int visibility) {
		assertEquals(visibility, reader.topbar.getVisibility());
		assertEquals(visibility, reader.bottombar.getVisibility());
	}

	private static void idle(long millis) {
		// Advances the main looper's clock and runs every posted task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launcherOpensReaderOnFirstPage() throws Exception {
		Reader reader = launch().get();
		assertEquals(Reader.class, reader.getClass());
		assertPage(reader, 1);
		assertEquals(View.GONE, reader.findViewById(R.id.ad).getVisibility());
		assertEquals(R.anim.push_left_in, reader.nextInAnim);
	}

	@Test
	public void buttonsTurnPagesAndBarsHideAfterLastTap() throws Exception {
		Reader reader = launch().get();
		tap(reader, R.id.next);
		assertPage(reader, 2);
		assertTrue(reader.findViewById(R.id.next).getAnimation() != null);
		// The tap on previous comes 2000 ms later. The bars stay visible 2999 ms after it and hide
		// at 3000 ms, so the hide delay restarts from the last tap.
		idle(2000);
		tap(reader, R.id.previous);
		assertPage(reader, 1);
		idle(2999);
		assertBars(reader, View.VISIBLE);
		idle(1);
		assertBars(reader, View.INVISIBLE);
	}

	@Test
	public void pagesWrapBothWays() throws Exception {
		Reader reader = launch().get();
		// Going back from page 1 wraps to 38, and going forward from 38 wraps to 1.
		tap(reader, R.id.previous);
		assertPage(reader, 38);
		tap(reader, R.id.next);
		assertPage(reader, 1);
	}

	@Test
	public void leftFlingTurnsForwardAndRightFlingBack() throws Exception {
		Reader reader = launch().get();
		// A fling that moves left (x decreasing) turns forward.
		fling(reader, 400, 50);
		assertPage(reader, 2);
		fling(reader, 50, 400);
		assertPage(reader, 1);
	}

	@Test
	public void chosenTransitionIsSavedAndCancelKeepsIt() throws Exception {
		Reader reader = launch().get();
		tap(reader, R.id.options);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Transition type", shadowOf(dialog).getTitle().toString());
		// Item index 1 is the fade choice. It is saved at once, and the next page turn uses an
		// alpha animation.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("fade", prefs.getString("transition", null));
		tap(reader, R.id.next);
		assertTrue(reader.switcher.getInAnimation() instanceof AlphaAnimation);

		Reader again = launch().get();
		assertEquals(R.anim.fade_in, again.nextInAnim);
		tap(again, R.id.options);
		// The neutral button closes the dialog without changing the stored choice.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
		assertEquals("fade", prefs.getString("transition", null));
	}

	@Test
	public void moreSearchesThePublisherInTheStore() throws Exception {
		Reader reader = launch().get();
		tap(reader, R.id.more);
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://search?q=pub:Sample Publisher", started.getDataString());
	}

	@Test
	public void backSavesPageBelowLastOnlyAndNextLaunchOpensThere() throws Exception {
		Reader reader = launch().get();
		tap(reader, R.id.next);
		tap(reader, R.id.next);
		// Two taps reach page 3, so back stores 3.
		key(reader, KeyEvent.KEYCODE_BACK);
		assertTrue(reader.isFinishing());
		assertEquals(3, prefs.getInt("page", 0));

		Reader again = launch().get();
		assertPage(again, 3);
		tap(again, R.id.previous);
		tap(again, R.id.previous);
		// Three taps from page 3 go to 2, 1 and then 38. Back on the last page leaves the stored 3
		// untouched.
		tap(again, R.id.previous);
		assertPage(again, 38);
		key(again, KeyEvent.KEYCODE_BACK);
		assertTrue(again.isFinishing());
		assertEquals(3, prefs.getInt("page", 0));
	}

	@Test
	public void menuTogglesBarsAndStopHidesThem() throws Exception {
		ActivityController<Reader> controller = launch();
		Reader reader = controller.get();
		key(reader, KeyEvent.KEYCODE_MENU);
		assertBars(reader, View.INVISIBLE);
		key(reader, KeyEvent.KEYCODE_MENU);
		assertBars(reader, View.VISIBLE);
		// With no further input, the bars shown by the second menu press hide after 3000 ms.
		idle(3000);
		assertBars(reader, View.INVISIBLE);

		key(reader, KeyEvent.KEYCODE_MENU);
		// The bars were just shown, yet stopping hides them before the timer runs.
		controller.pause().stop();
		assertBars(reader, View.INVISIBLE);
	}

	@Test
	public void adShowsOnlyOnPages11And21And31() throws Exception {
		Reader reader = launch().get();
		List<Integer> adPages = new ArrayList<>();
		// Taps 31 times, over pages 2 to 32. The ad band should appear on 11, 21 and 31 only.
		for (int page = 2; page <= 32; page++) {
			tap(reader, R.id.next);
			if (reader.findViewById(R.id.ad).getVisibility() == View.VISIBLE) {
				adPages.add(page);
			}
		}
		assertEquals(List.of(11, 21, 31), adPages);
		// Going back from 32 to 31 shows the ad again, and going on to 30 hides it.
		tap(reader, R.id.previous);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.ad).getVisibility());
		tap(reader, R.id.previous);
		assertEquals(View.GONE, reader.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void analyticsRecordSessionAndLastPageRead() throws Exception {
		ActivityController<Reader> controller = launch();
		tap(controller.get(), R.id.next);
		controller.pause().stop().destroy();
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged.add(item.msg);
		}
		// The expected order puts the session end before the page event, and the event names page
		// 2, the last page reached.
		assertEquals(List.of("start session YOUR_FLURRY_API_KEY in " + Reader.class.getName(),
				"end session in " + Reader.class.getName(), "event Read upto page no. 2"), logged);
	}
}
