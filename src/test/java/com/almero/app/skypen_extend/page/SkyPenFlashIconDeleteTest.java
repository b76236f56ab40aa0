package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkyPenFlashIconDeleteTest {

	@Test
	public void checkedFlashIconsAreDeletedAfterTheConfirmation() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		// Three flash icons as SkyPenFlashIcon saves them: PNGs in .flashicon and a row each.
		String dir = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/.flashicon";
		Util.makeDir(dir);
		for (int i = 0; i < 3; i++) {
			Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			Util.saveBitmap(bitmap, dir + "/" + i + ".png", Bitmap.CompressFormat.PNG);
			ContentValues values = new ContentValues();
			values.put("flash_icon_path", i + ".png");
			context.getContentResolver().insert(SkyPenProvider.CONTENT_FLASHICON_URI, values);
		}

		SkyPenFlashIconDelete activity = Robolectric.buildActivity(SkyPenFlashIconDelete.class, new Intent(context, SkyPenFlashIconDelete.class)).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.thumb_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		View decor = activity.getWindow().getDecorView();
		assertNotNull(Views.withText(decor, "2 selected"));

		Views.withText(decor, activity.getString(R.string.delete)).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Cursor c = context.getContentResolver().query(SkyPenProvider.CONTENT_FLASHICON_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1.png", c.getString(c.getColumnIndex("flash_icon_path")));
		c.close();
	}
}
