package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenViewTest {
	private Context mContext;
	private int mFirstPageId;

	@Before
	public void saveATwoPageNote() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(mContext);
		mFirstPageId = SavedPages.note(mContext, Color.RED, Color.GREEN);
	}

	private SkyPenView open(Intent intent) {
		SkyPenView activity = Robolectric.buildActivity(SkyPenView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The colour in the middle of the page area as drawn on screen. */
	private int shownColor(Activity activity) {
		View page = activity.findViewById(R.id.Edit_ScrollView);
		Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shot));
		return shot.getPixel(page.getWidth() / 2, page.getHeight() / 2);
	}

	private Intent viewIntent(int firstPageId) {
		// SkyPenMain.gotoViewMode (request 7)
		Intent intent = new Intent(mContext, SkyPenView.class);
		intent.putExtra("FIRST_PGAE_INDEX", firstPageId);
		intent.putExtra("INDEX", firstPageId);
		return intent;
	}

	/** One finger through the given x positions at mid height, in 10 px steps, then the page settles. */
	private static void drag(View view, float... xs) {
		long t = 1000;
		float y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		for (int i = 1; i < xs.length; i++) {
			int steps = (int) Math.abs(xs[i] - xs[i - 1]) / 10;
			for (int s = 1; s <= steps; s++) {
				t += 10;
				float x = xs[i - 1] + (xs[i] - xs[i - 1]) * s / steps;
				view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		view.dispatchTouchEvent(MotionEvent.obtain(1000, t + 10, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void showsTheFirstPageAndMovesToTheNext() {
		// SkyPenMain.gotoViewMode (request 7)
		Intent intent = new Intent(mContext, SkyPenView.class);
		intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
		intent.putExtra("INDEX", mFirstPageId);
		SkyPenView activity = open(intent);
		Button pageInfo = (Button) activity.findViewById(R.id.PageInfoView);
		assertEquals("1 / 2", pageInfo.getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		activity.findViewById(R.id.ImgBtn_NextEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2 / 2", pageInfo.getText().toString());
		assertEquals(Color.GREEN, shownColor(activity));
	}

	@Test
	public void swipesMoveToTheNeighbourPageAndWrapAroundAtTheEnds() {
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
		drag(page, 50, 250);
		assertEquals("3 / 3", pageInfo.getText().toString());
		assertEquals(Color.BLUE, shownColor(activity));
		drag(page, 250, 50);
		assertEquals("1 / 3", pageInfo.getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		// A short drag springs back.
		drag(page, 150, 120);
		assertEquals("1 / 3", pageInfo.getText().toString());
		assertEquals(Color.RED, shownColor(activity));

		// A drag that turns back past where it started ends on the page it turned towards.
		drag(page, 100, 250, 20);
		assertEquals("2 / 3", pageInfo.getText().toString());
		assertEquals(Color.GREEN, shownColor(activity));
	}

	@Test
	public void pickModeReturnsThePageImageAsAFileUri() throws IOException {
		// SkyPenPickList.onItemClick (request 7)
		Intent intent = new Intent(mContext, SkyPenView.class);
		intent.setAction("com.almero.app.skypen_extend.action.SKETCH_PIC");
		intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
		intent.putExtra("INDEX", mFirstPageId);
		SkyPenView activity = open(intent);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Uri uri = shadowOf(activity).getResultIntent().getData();
		assertEquals("file", uri.getScheme());
		assertEquals(Util.getDirNameById(mContext, mFirstPageId) + "/MemoView.jpg", uri.getPath());
		// SkyPenCoverEdit crops what decodes from it
		try (FileInputStream in = new FileInputStream(uri.getPath())) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}
}
