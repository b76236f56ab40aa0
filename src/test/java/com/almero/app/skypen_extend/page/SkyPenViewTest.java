/*
 * Robolectric tests for the SkyPenView screen that shows saved notes page by page. Each test opens
 * the screen with an intent naming a note's first page id. It then feeds the screen clicks or
 * synthetic touch streams and moves the main looper forward itself. Finally it checks the page
 * counter, the colour drawn in the page area, the zoom state, slide show images, toasts and the
 * intents sent to the editor. The @Before method gives every test mounted external storage and a
 * saved two-page red and green note. Any step that animates is followed by an idle or idleFor
 * before its effects are asserted.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkyPenViewTest {
	/**
	 * The application context, set before each test and used for intents and every Util and
	 * SavedPages call.
	 */
	private Context mContext;
	/**
	 * Id of the first page of the red then green note saved before each test; tests that need more
	 * pages save their own note.
	 */
	private int mFirstPageId;

	@Before
	public void saveATwoPageNote() {
		mContext = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted, so code that checks the storage state goes on to
		// use the storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 blocks with 50000 free and 50000 available for the storage directory,
		// so free-space queries on it return non-zero values.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Runs before any note is saved in this method.
		SavedPages.setUp(mContext);
		mFirstPageId = SavedPages.note(mContext, Color.RED, Color.GREEN);
	}

	private SkyPenView open(Intent intent) {
		// setup() takes the activity through create, start, resume and visible with the given
		// intent.
		SkyPenView activity = Robolectric.buildActivity(SkyPenView.class, intent).setup().get();
		// Runs work the screen posted while starting, such as layout, so its views have sizes
		// before a test measures or draws them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The colour in the middle of the page area as drawn on screen. */
	private int shownColor(Activity activity) {
		// Uses the page view's own size, so for a 320 by 480 page the pixel read is at (160, 240).
		View page = activity.findViewById(R.id.Edit_ScrollView);
		return shownColor(activity, page.getWidth() / 2, page.getHeight() / 2);
	}

	private static int shownColor(Activity activity, int x, int y) {
		View page = activity.findViewById(R.id.Edit_ScrollView);
		// A snapshot of the page view itself, drawn with its children's current scale and
		// translation, so the pixel is what is on screen and not the stored page image.
		Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shot));
		// Callers compare this exact ARGB value with a Color constant, with no tolerance.
		return shot.getPixel(x, y);
	}

	private Intent viewIntent(int firstPageId) {
		// SkyPenMain.gotoViewMode (request 7)
		Intent intent = new Intent(mContext, SkyPenView.class);
		// Both extras carry the same id, the same pair the first test builds by hand, so the
		// viewer opens on the note's first page.
		intent.putExtra("FIRST_PGAE_INDEX", firstPageId);
		intent.putExtra("INDEX", firstPageId);
		return intent;
	}

	/** One finger through the given x positions at mid height, in 10 px steps, then the page settles. */
	private static void drag(View view, float... xs) {
		// Every event shares down time 1000; event times start there and rise 10 ms per move.
		long t = 1000;
		// Integer division first, so an odd height rounds down.
		float y = view.getHeight() / 2;
		// xs needs at least one position; an empty array fails here.
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		for (int i = 1; i < xs.length; i++) {
			// Moves per leg are the distance over 10, rounded down: 250 to 50 gives 20 moves of 10
			// px, and a leg under 10 px sends no move at all.
			int steps = (int) Math.abs(xs[i] - xs[i - 1]) / 10;
			for (int s = 1; s <= steps; s++) {
				t += 10;
				// At s equal to steps this lands exactly on xs[i], so each leg ends on its target
				// before the next one starts.
				float x = xs[i - 1] + (xs[i] - xs[i - 1]) * s / steps;
				view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		// The finger lifts 10 ms after the last move, at the final position.
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t + 10, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
		// One second lets a page turn or a pan finish animating before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Where the page's left edge is drawn, from the layout's scale and translation. */
	private static float pageLeft(View layout) {
		float[] values = new float[9];
		// The view matrix holds scale about the pivot plus translation: at scale 2 with pivot x
		// 160 and no translation, MTRANS_X is 160 × (1 − 2) = −160, relative to the layout's own
		// position in its parent.
		layout.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	/** Two fingers on a diagonal through the middle of the view, half apart from one distance to another. */
	private static void pinch(View view, float from, float to) {
		float cx = view.getWidth() / 2;
		float cy = view.getHeight() / 2;
		long t = 1000;
		// The first finger goes down alone at the upper-left end of the diagonal.
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_DOWN, cx - from, cy - from, 0));
		// Pointer index 1 joins at the lower-right end, so both fingers sit from px away from the
		// centre on each axis.
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
		// One move per 5 px of change: 70 to 140 gives 14 moves, and each finger travels 5 px on
		// both axes per move.
		int steps = (int) Math.abs(to - from) / 5;
		for (int s = 1; s <= steps; s++) {
			t += 10;
			view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * s / steps));
		}
		// Pointer 1 lifts at the final spread before the first finger. No idle follows, so callers
		// can still see state that lasts only briefly.
		view.dispatchTouchEvent(twoFingers(t + 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t + 20, MotionEvent.ACTION_UP, cx - to, cy - to, 0));
	}

	private static MotionEvent twoFingers(long t, int action, float cx, float cy, float half) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			// Pointer 0 is up-left of the centre and pointer 1 down-right, so the gap between them
			// is 2 × half on each axis.
			at[i].x = (i == 0) ? cx - half : cx + half;
			at[i].y = (i == 0) ? cy - half : cy + half;
			at[i].pressure = 1;
			at[i].size = 1;
		}
		// Two pointers with meta and button state 0, precision 1 on both axes, and device, edge
		// flags, source and flags all 0.
		return MotionEvent.obtain(1000, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Picks a speed in the open slide show dialog and starts the show, then waits until the first
	 * page has faded in. At speeds 3 and 4 a page fades in over 0.5 s and stays still until the next.
	 */
	private static void startShow(int speed) {
		// Takes the latest dialog, so this must be called right after the slide button's click
		// opened the settings dialog.
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) settings.findViewById(R.id.speedSpinner)).setSelection(speed);
		// The spinners report a selection when they are laid out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The positive button starts the show with the selections made above.
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 600 ms covers the 0.5 s fade-in of the first page, with 100 ms to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The slide on show: the middle of the page image the show's top image view holds. */
	private static void assertSlide(int color, ViewGroup show) {
		// Child 1 of the show layout must be an ImageView holding a BitmapDrawable; any other
		// child or drawable fails the casts.
		Bitmap slide = ((BitmapDrawable) ((ImageView) show.getChildAt(1)).getDrawable()).getBitmap();
		int shown = slide.getPixel(slide.getWidth() / 2, slide.getHeight() / 2);
		// Each channel may differ by up to 8, unlike the exact match shownColor's callers use.
		assertEquals(Color.red(color), Color.red(shown), 8);
		assertEquals(Color.green(color), Color.green(shown), 8);
		assertEquals(Color.blue(color), Color.blue(shown), 8);
	}

	@Test
	public void showsTheFirstPageAndMovesToTheNext() {
		// SkyPenMain.gotoViewMode (request 7)
		Intent intent = new Intent(mContext, SkyPenView.class);
		intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
		intent.putExtra("INDEX", mFirstPageId);
		SkyPenView activity = open(intent);
		Button pageInfo = (Button) activity.findViewById(R.id.PageInfoView);
		// The note saved before the test has two pages, and the screen opens on the first.
		assertEquals("1 / 2", pageInfo.getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		// The next button turns the page; one second of looper time lets the turn finish before
		// the counter and colour are read.
		activity.findViewById(R.id.ImgBtn_NextEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2 / 2", pageInfo.getText().toString());
		assertEquals(Color.GREEN, shownColor(activity));
	}

	@Test
	public void swipesMoveToTheNeighbourPageAndWrapAroundAtTheEnds() {
		// A separate three-page note, so the wrap-around can be checked in both directions.
		int firstPageId = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE);
		SkyPenView activity = open(viewIntent(firstPageId));
		Button pageInfo = (Button) activity.findViewById(R.id.PageInfoView);
		View page = activity.findViewById(R.id.Edit_ScrollView);

		// A finger moving left brings the next page, moving right the previous one.
		drag(page, 250, 50);
		assertEquals("2 / 3", pageInfo.getText().toString());
		assertEquals(Color.GREEN, shownColor(activity));
		drag(page, 50, 250);
		assertEquals("1 / 3", pageInfo.getText().toString());
		// Moving back from the first page wraps to the last.
		drag(page, 50, 250);
		assertEquals("3 / 3", pageInfo.getText().toString());
		assertEquals(Color.BLUE, shownColor(activity));
		// Moving on from the last page wraps to the first.
		drag(page, 250, 50);
		assertEquals("1 / 3", pageInfo.getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		// A short drag turns no page.
		drag(page, 150, 120);
		assertEquals("1 / 3", pageInfo.getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		// A drag that turns back past where it started ends on the page it turned towards.
		drag(page, 100, 250, 20);
		assertEquals("2 / 3", pageInfo.getText().toString());
		assertEquals(Color.GREEN, shownColor(activity));
	}

	@Test
	public void aDragLeftThenBackRightPastItsStartTurnsToThePreviousPage() {
		int firstPageId = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE);
		SkyPenView activity = open(viewIntent(firstPageId));
		// 15 moves left to 100, then 23 moves right to 330, ending 80 px right of the start; the
		// previous page of page 1 wraps to page 3, blue.
		drag(activity.findViewById(R.id.Edit_ScrollView), 250, 100, 330);
		// The counter is a Button, which is a TextView, so either cast reads its text.
		assertEquals("3 / 3", ((TextView) activity.findViewById(R.id.PageInfoView)).getText().toString());
		assertEquals(Color.BLUE, shownColor(activity));
	}

	@Test
	public void pinchZoomsThePageShowingThePercentageAndADragPansItToItsEdge() {
		SkyPenView activity = open(viewIntent(mFirstPageId));
		View page = activity.findViewById(R.id.Edit_ScrollView);
		View layout = activity.findViewById(R.id.Edit_Layout1);
		TextView zoomInfo = (TextView) activity.findViewById(R.id.ZoomInfo);

		// The finger gap doubles, but the test only requires a zoom above 1.5 and not exactly 2.
		pinch(page, 70, 140);
		float zoom = layout.getScaleX();
		assertTrue(zoom > 1.5f);
		// Both axes share one scale.
		assertEquals(zoom, layout.getScaleY(), 0);
		assertEquals(View.VISIBLE, zoomInfo.getVisibility());
		// The percentage is truncated, not rounded: a zoom of 1.987 shows as "198%".
		assertEquals((int) (zoom * 100) + "%", zoomInfo.getText().toString());
		// The zoom info hides by itself within a second of the pinch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, zoomInfo.getVisibility());

		// The zoomed page pans under a finger and stops at its left edge, where a glow shows.
		float left = pageLeft(layout);
		// Six moves of 10 px left; the page's left edge follows the finger by the same 60 px.
		drag(page, 200, 140);
		assertEquals(left - 60, pageLeft(layout), 0.5f);
		View glow = activity.findViewById(R.id.OverScroll_Left);
		// The target is read before the drag: with pageLeft at −300 this drags from 0 to 295,
		// leaving the edge 5 px short of 0.
		drag(page, 0, -pageLeft(layout) - 5);
		assertEquals(-5, pageLeft(layout), 0.5f);
		// Raw events with no lift and no idle, so the edge state can be checked while the finger
		// is still down.
		page.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 100, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 110, 100, 0));
		// Two 10 px moves where only 5 px are left; the edge stops at 0, and the extra movement
		// shows the left glow.
		page.dispatchTouchEvent(MotionEvent.obtain(1000, 1020, MotionEvent.ACTION_MOVE, 120, 100, 0));
		assertEquals(0, pageLeft(layout), 0.5f);
		assertEquals(View.VISIBLE, glow.getVisibility());
		page.dispatchTouchEvent(MotionEvent.obtain(1000, 1300, MotionEvent.ACTION_UP, 120, 100, 0));
		// Dragging at the edge of a zoomed page turns no page.
		assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.PageInfoView)).getText().toString());

		// Fingers closing go no further than the page fitting the screen.
		pinch(page, 140, 40);
		assertEquals(1f, layout.getScaleX(), 0);
		assertEquals("100%", zoomInfo.getText().toString());
	}

	@Test
	public void slideShowPlaysThePagesWithTheChosenSpeedAndEffectPausesAndEnds() {
		int firstPageId = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE);
		// An alarm set for tomorrow on the second page, as SkyPenAlarm stores it.
		String secondDir = Util.getDirNameById(mContext, firstPageId + 1);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mContext, secondDir, 0);
		data.setAlarm(true);
		// 86400000 ms is 24 hours ahead of now.
		data.setAlarmTimeData(System.currentTimeMillis() + 86400000L);
		Util.saveData(mContext, secondDir, data, true, 0);
		SkyPenView activity = open(viewIntent(firstPageId));
		// The slide and alarm buttons sit in the action bar's custom view, not in the content
		// layout.
		View slideButton = activity.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Slide);
		View alarmButton = activity.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Alarm);
		ViewGroup show = (ViewGroup) activity.findViewById(R.id.SlideShowLayout);

		slideButton.performClick();
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.slide_setting), shadowOf(settings).getTitle().toString());
		Spinner speed = (Spinner) settings.findViewById(R.id.speedSpinner);
		// Five speeds; position 4, the last, is the one startShow(4) picks here.
		assertEquals(5, speed.getCount());
		assertEquals(activity.getString(R.string.speed_1000), speed.getItemAtPosition(4));
		((Spinner) settings.findViewById(R.id.effectSpinner)).setSelection(1);
		startShow(4);
		assertEquals(activity.getString(R.string.ani_start), ShadowToast.getTextOfLatestToast());
		assertTrue(show.isShown());
		// While the show runs, the page area is hidden.
		assertFalse(activity.findViewById(R.id.Edit_ScrollView).isShown());

		// Left to right: each page fades in from 300 px to the left over half a second.
		List<Animation> started = shadowOf(show.getChildAt(1)).getAnimations();
		Animation effect = started.get(started.size() - 1);
		Transformation start = new Transformation();
		effect.initialize(100, 100, 100, 100);
		// The transformation at time 0 is the effect's first frame.
		effect.getTransformation(0, start);
		float[] values = new float[9];
		start.getMatrix().getValues(values);
		// The first frame starts 300 px to the left and fully transparent.
		assertEquals(-300, values[Matrix.MTRANS_X], 0);
		assertEquals(0, start.getAlpha(), 0);
		assertSlide(Color.RED, show);
		// The first page has no alarm, so the button is not activated.
		assertFalse(alarmButton.isActivated());
		// The alarm button follows the page on show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSlide(Color.GREEN, show);
		assertTrue(alarmButton.isActivated());

		// The button pauses and resumes the show.
		slideButton.performClick();
		assertEquals(activity.getString(R.string.ani_pause), ShadowToast.getTextOfLatestToast());
		// Three seconds while paused leave the second page on show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSlide(Color.GREEN, show);
		slideButton.performClick();
		assertEquals(activity.getString(R.string.ani_resume), ShadowToast.getTextOfLatestToast());
		// Within 500 ms of resuming, the third page is showing and the alarm button is off again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertSlide(Color.BLUE, show);
		assertFalse(alarmButton.isActivated());

		// After the last page the show ends on the page it started from.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.getString(R.string.ani_finish), ShadowToast.getTextOfLatestToast());
		// When the show ends, the show layout is hidden and the viewer returns to page 1 of 3.
		assertFalse(show.isShown());
		assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.PageInfoView)).getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		// With Repeat the show starts over after the last page until Back ends it.
		slideButton.performClick();
		// Clicking the slide button again opens a new dialog, which is now the latest one.
		settings = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) settings.findViewById(R.id.repeatCheck)).setChecked(true);
		startShow(4);
		// Three seconds cover the second and third pages and the return to the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertSlide(Color.RED, show);
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.ani_finish), ShadowToast.getTextOfLatestToast());
		// Back ends a repeating show without finishing the screen.
		assertFalse(activity.isFinishing());
		assertFalse(show.isShown());
	}

	@Test
	public void rotationKeepsTheSlideShowWhichANewInstanceOfTheScreenResumesOnItsPage() {
		int firstPageId = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
		// The controller is kept so the same activity can take a configuration change and then be
		// recreated.
		ActivityController<SkyPenView> controller = Robolectric.buildActivity(SkyPenView.class, viewIntent(firstPageId)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		SkyPenView activity = controller.get();
		// Page 2 is showing, so the show starts from green.
		activity.findViewById(R.id.ImgBtn_NextEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// A slide show from the page shown.
		activity.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Slide).performClick();
		startShow(4);
		ViewGroup show = (ViewGroup) activity.findViewById(R.id.SlideShowLayout);
		assertSlide(Color.GREEN, show);

		// The screen handles rotation itself and the show goes on.
		RuntimeEnvironment.setQualifiers("+land");
		// The same show view stays shown, so the rotation is handled without rebuilding the
		// activity's views.
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(show.isShown());
		assertSlide(Color.BLUE, show);

		// A new instance of the screen, as after the system took it down, goes on from the next page.
		// (recreate runs the main looper until the next page has faded in.)
		activity = controller.recreate().get();
		assertEquals(activity.getString(R.string.ani_resume), ShadowToast.getTextOfLatestToast());
		show = (ViewGroup) activity.findViewById(R.id.SlideShowLayout);
		assertTrue(show.isShown());
		assertSlide(Color.YELLOW, show);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.getString(R.string.ani_finish), ShadowToast.getTextOfLatestToast());
		// After the last page, the new instance returns to page 2, where the show began.
		assertEquals("2 / 4", ((TextView) activity.findViewById(R.id.PageInfoView)).getText().toString());
		assertEquals(Color.GREEN, shownColor(activity));
		// The page fits the landscape width.
		View page = activity.findViewById(R.id.Edit_ScrollView);
		// The layout's scale is the page view's width over SavedPages.W: a view twice as wide as W
		// gives a scale of 2.
		assertEquals(page.getWidth() / (float) SavedPages.W, activity.findViewById(R.id.Edit_Layout1).getScaleX(), 0.01f);
	}

	@Test
	public void editOpensTheShownPageInTheEditorAndTheViewerShowsTheChangeOnReturn() {
		// The note in folder 3, as the main screen's move leaves it; its page made from a user template.
		Util.setMoveFolder(mContext, Collections.singleton(mFirstPageId), 3);
		String dir = Util.getDirNameById(mContext, mFirstPageId);
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(mContext, dir, 0);
		// The template type and user id are stored on the page, so the edit intent must carry 15
		// and 7 back.
		data.setTemplateType(15);
		data.setTemplateUserId(7);
		Util.saveData(mContext, dir, data, true, 0);
		// The editor's tutorial was seen, as SkyPenTutorial marks it.
		Util.getTutorialDbCreate(mContext);
		Util.setTutorialDbUpdate(mContext, "tutorial_edit", true);
		SkyPenView activity = open(viewIntent(mFirstPageId));
		View editButton = activity.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Edit);

		editButton.performClick();
		// The editor is started for a result, with request code 2.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		assertEquals(SkyPenEdit.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(5, started.intent.getIntExtra("PAGE_STATE", 0));
		assertEquals(3, started.intent.getIntExtra("FOLDER_INDEX", 0));
		assertEquals(mFirstPageId, started.intent.getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals(mFirstPageId, started.intent.getIntExtra("INDEX", 0));
		assertEquals(15, started.intent.getIntExtra("TEMPLATE_SET", 0));
		assertEquals(7, started.intent.getIntExtra("USER_TEMPLATE_ID", 0));
		assertEquals(1, started.intent.getIntExtra("EDIT_MODE", 0));

		// A line drawn and saved in the editor shows in the viewer when the editor closes.
		SkyPenEdit edit = Robolectric.buildActivity(SkyPenEdit.class, started.intent).setup().get();
		View editPage = edit.findViewById(R.id.EditSubLayout);
		// A horizontal stroke at y 100, from x 20 to 300 in 28 moves.
		editPage.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 20, 100, 0));
		for (int x = 30; x <= 300; x += 10) {
			editPage.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + x, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		editPage.dispatchTouchEvent(MotionEvent.obtain(1000, 1400, MotionEvent.ACTION_UP, 300, 100, 0));
		shadowOf(edit).clickMenuItem(R.id.action_save);
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		// Before the result is delivered, the viewer still shows the old page at the stroke's
		// position.
		assertEquals(Color.RED, shownColor(activity, 160, 100));
		// Activities built separately are not linked, so the editor's result is handed to the
		// viewer by hand.
		shadowOf(activity).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownColor(activity, 160, 100) != Color.RED);
		// A point away from the stroke keeps the page colour.
		assertEquals(Color.RED, shownColor(activity, 160, 300));
	}

	@Test
	public void aPageAddedFromTheEditOfAOnePageNoteInAFolderIsInThatFolder() {
		int id = SavedPages.note(mContext, Color.RED);
		Util.setMoveFolder(mContext, Collections.singleton(id), 3);
		Util.getTutorialDbCreate(mContext);
		Util.setTutorialDbUpdate(mContext, "tutorial_edit", true);
		SkyPenView activity = open(viewIntent(id));
		activity.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Edit).performClick();
		// The Edit button's intent opens the editor on the one-page note.
		SkyPenEdit edit = Robolectric.buildActivity(SkyPenEdit.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		edit.findViewById(R.id.ImgBtn_AddNextEdit).performClick();
		// The add-next-page button starts a new editor, built here from the intent it sent.
		edit = Robolectric.buildActivity(SkyPenEdit.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		View editPage = edit.findViewById(R.id.EditSubLayout);
		editPage.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 20, 100, 0));
		editPage.dispatchTouchEvent(MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 200, 100, 0));
		editPage.dispatchTouchEvent(MotionEvent.obtain(1000, 1020, MotionEvent.ACTION_UP, 200, 100, 0));
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// The added page is expected at id + 1, and its row has the note's folder id, 3.
		assertEquals("3", NoteRows.get(mContext, id + 1, "folder_id"));
	}

	@Test
	public void pickModeReturnsThePageImageAsAFileUri() throws IOException {
		// SkyPenPickList.onItemClick (request 7)
		Intent intent = new Intent(mContext, SkyPenView.class);
		// This action puts the viewer in pick mode, where the done menu item returns a result.
		intent.setAction("com.almero.app.skypen_extend.action.SKETCH_PIC");
		intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
		intent.putExtra("INDEX", mFirstPageId);
		SkyPenView activity = open(intent);

		// clickMenuItem returns true when the screen handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Uri uri = shadowOf(activity).getResultIntent().getData();
		assertEquals("file", uri.getScheme());
		// The result points at the page's MemoView.jpg inside the page's directory.
		assertEquals(Util.getDirNameById(mContext, mFirstPageId) + "/MemoView.jpg", uri.getPath());
		// SkyPenCoverEdit crops what decodes from it
		try (FileInputStream in = new FileInputStream(uri.getPath())) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}
}
