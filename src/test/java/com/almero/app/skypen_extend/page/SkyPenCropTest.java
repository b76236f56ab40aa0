/*
 * Drives the crop screen the way SkyPenFlashIcon uses it. A picture Uri and IS_CROP go in, the
 * user draws a closed stroke on the CropPen, and Done must write ImageCrop.png to the cache dir
 * and finish with RESULT_OK and IS_CROP. open() must run first because it fills the shared fields
 * mActivity and mPen that stroke() and done() read. stroke() converts picture pixels to window
 * coordinates using the pen's fitted scale. One test checks a plain closed curve, which keeps its
 * bounding box with the outside cleared; the other switches on detect, which cuts to the object
 * inside the curve.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.page.customview.CropPen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/** The crop job as SkyPenFlashIcon runs it: picture Uri in, ImageCrop.png in the cache dir out. */
@RunWith(RobolectricTestRunner.class)
public class SkyPenCropTest {
	/**
	 * Set by open(); stroke() and done() read the screen and its pen from these fields.
	 */
	private SkyPenCrop mActivity;
	private CropPen mPen;
	/**
	 * The file the screen is expected to leave for its caller; done() decodes it.
	 */
	private File mResult;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the calling thread, so work the screen hands to them is done
		// before the test's next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mResult = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ImageCrop.png");
	}

	/** Opens the screen on a 200 x 200 picture as SkyPenFlashIcon does. */
	private void open(Bitmap picture) throws Exception {
		// The source picture goes to the cache dir and is passed by file Uri, as the caller passes
		// a picked picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG keeps exact colours and alpha, so the crop's pixels can be compared exactly.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyPenCrop.class);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("IS_CROP", true);
		ActivityController<SkyPenCrop> controller = Robolectric.buildActivity(SkyPenCrop.class, intent).setup();
		// Window focus plus 500 ms of main-looper time let the screen's start-up work run before
		// the pen is looked up.
		controller.windowFocusChanged(true);
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		mActivity = controller.get();
		ViewGroup sub = (ViewGroup) mActivity.findViewById(R.id.EditSubLayout);
		// The CropPen is the first child of EditSubLayout.
		mPen = (CropPen) sub.getChildAt(0);
	}

	/** One stroke through points given in picture pixels (the pen shows the picture fitted). */
	private void stroke(float[][] points) {
		// Runs pending layout and posted work so the pen's size and position are final.
		ShadowLooper.idleMainLooper();
		// The 200 x 200 picture is fitted into the pen keeping its aspect: in a 600 x 400 pen the
		// scale is min(3, 2) = 2.
		float scale = Math.min(mPen.getWidth() / 200f, mPen.getHeight() / 200f);
		int[] loc = new int[2];
		mPen.getLocationInWindow(loc);
		// The fitted picture is centred; in that example left = loc[0] + (600 - 400) / 2 = loc[0]
		// + 100 and top = loc[1] + 0.
		float left = loc[0] + (mPen.getWidth() - 200 * scale) / 2;
		float top = loc[1] + (mPen.getHeight() - 200 * scale) / 2;
		// All events share one down time, and each point comes 10 ms after the one before.
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// The first point is DOWN, the last UP and the rest MOVE; with a single point only
			// DOWN is sent.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + i * 10, action,
					left + points[i][0] * scale, top + points[i][1] * scale, 0);
			// Sent through the activity in window coordinates, hence getLocationInWindow, so the
			// event takes the normal window path to the pen.
			mActivity.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** A closed loop of n points around (100, 100). */
	private static float[][] loop(float radius, int n) {
		// n + 1 points, so the last one at angle 2π lands back on the first and the curve closes:
		// loop(60, 40) starts and ends at (160, 100).
		float[][] points = new float[n + 1][];
		for (int i = 0; i <= n; i++) {
			double a = 2 * Math.PI * i / n;
			points[i] = new float[] { (float) (100 + radius * Math.cos(a)), (float) (100 + radius * Math.sin(a)) };
		}
		return points;
	}

	/** Presses Done and returns the crop the caller reads. */
	private Bitmap done() {
		// Fires Done from the options menu the screen built.
		assertTrue(shadowOf(mActivity).getOptionsMenu().performIdentifierAction(R.id.action_done, 0));
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		// IS_CROP comes back true, telling the caller to read ImageCrop.png.
		assertTrue(shadowOf(mActivity).getResultIntent().getBooleanExtra("IS_CROP", false));
		// Decodes the result file; the asserts that follow assume the screen wrote it.
		return BitmapFactory.decodeFile(mResult.getPath());
	}

	@Test
	public void aClosedCurveKeepsTheInsideAndClearsTheRest() throws Exception {
		// Top half red, bottom half blue.
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// The top half becomes red, so rows above y 100 are red and rows below are blue.
		new Canvas(picture).drawRect(0, 0, 200, 100, paint(Color.RED));
		open(picture);

		// A circle of radius 60 about (100, 100) spans 40..160, so the crop should be about 120 x
		// 120.
		stroke(loop(60, 40));
		Bitmap crop = done();

		// 4 px of slack allows for the stroke's width and the scaling between pen and picture.
		assertTrue(Math.abs(crop.getWidth() - 120) <= 4 && Math.abs(crop.getHeight() - 120) <= 4);
		int w = crop.getWidth();
		int h = crop.getHeight();
		// A quarter down the crop lies near picture y 70, which is red; three quarters down lies
		// near y 130, which is blue.
		assertEquals(Color.RED, crop.getPixel(w / 2, h / 4));
		assertEquals(Color.BLUE, crop.getPixel(w / 2, h * 3 / 4));
		// The bounding box's corners lie outside the circle, so they must be cleared to
		// transparent.
		assertEquals(0, Color.alpha(crop.getPixel(3, 3)));
		assertEquals(0, Color.alpha(crop.getPixel(w - 4, h - 4)));
	}

	@Test
	public void detectKeepsOnlyTheObjectInsideTheCurve() throws Exception {
		// A red disc of radius 40 on white; the curve is drawn loosely around it.
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		// The red disc has radius 40, so it spans 60..140 on white.
		new Canvas(picture).drawCircle(100, 100, 40, paint(Color.RED));
		open(picture);

		// Opens the effect popup, where detect is offered.
		mActivity.findViewById(R.id.effectmenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem detect = popup.getMenu().findItem(R.id.action_effect_detect);
		assertTrue(detect.isVisible());
		// Calls the popup's listener directly, as a tap on the item would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(detect);

		// A loop of radius 75 leaves a white ring of 35 px between the curve and the disc.
		stroke(loop(75, 40));
		// Detection finishes off the test thread; this polls up to 500 times, 10 ms apart (about 5
		// s), idling the looper so its results are handled.
		for (int i = 0; i < 500 && mPen.isDetection(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Fails here if detection never finished within the polling limit.
		assertFalse(mPen.isDetection());
		Bitmap crop = done();

		// Cut to the disc, not to the curve.
		assertTrue(crop.getWidth() + "x" + crop.getHeight(), Math.abs(crop.getWidth() - 80) <= 6 && Math.abs(crop.getHeight() - 80) <= 6);
		// The centre of an 80 x 80 crop falls in the disc, so it is red.
		assertEquals(Color.RED, crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2));
		// A corner of the disc's bounding box is outside the disc, so it must be transparent.
		assertEquals(0, Color.alpha(crop.getPixel(2, 2)));
	}

	private static Paint paint(int color) {
		// Default Paint fills shapes, so drawRect and drawCircle paint solid areas.
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}
}
