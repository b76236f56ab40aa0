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
