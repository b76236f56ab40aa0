/*
 * Tests the screen that builds one flash icon from cropped pictures. Two of its slots get
 * solid-colour crops and a mask is activated. Done then stores one provider row whose
 * flash_icon_path joins the two PNG names with ';'. pick is also used by
 * SkyPenFlashIconDeleteTest: it walks the album-then-crop result chain with the shadow activity
 * and writes the crop output itself into the cache directory.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenFlashIconTest {

	@Test
	public void twoCroppedPicturesInTheRoundFrameAreSavedAsOneFlashIcon() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		SkyPenFlashIcon activity = Robolectric.buildActivity(SkyPenFlashIcon.class, new Intent(context, SkyPenFlashIcon.class)).setup().get();
		// Done stays disabled while no slot holds a picture.
		assertFalse(activity.findViewById(R.id.action_button_done).isEnabled());

		pick(activity, R.id.flashcon_image1, Color.RED);
		pick(activity, R.id.flashcon_image3, Color.BLUE);
		// Slots 1 and 3 are filled and slot 2 is not, so only filled slots show their delete
		// marker.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flashcon_image3_delete).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.flashcon_image2_delete).getVisibility());
		// Clicking a mask marks it as the chosen frame through the activated state.
		activity.findViewById(R.id.flashcon_mask1).performClick();
		assertTrue(activity.findViewById(R.id.flashcon_mask1).isActivated());
		activity.findViewById(R.id.action_button_done).performClick();
		assertTrue(activity.isFinishing());

		Cursor c = context.getContentResolver().query(SkyPenProvider.CONTENT_FLASHICON_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Splitting on ';' gives one file name per filled slot, in slot order, so index 0 is the
		// red picture and index 1 the blue one.
		String[] names = c.getString(c.getColumnIndex("flash_icon_path")).split(";");
		c.close();
		assertEquals(2, names.length);
		String dir = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/.flashicon/";
		int[] colors = { Color.RED, Color.BLUE };
		for (int i = 0; i < 2; i++) {
			Bitmap frame = BitmapFactory.decodeFile(dir + names[i]);
			// Each saved frame keeps the 200 px size of the crop, and its centre pixel at (100,
			// 100) keeps the slot's colour.
			assertEquals(200, frame.getWidth());
			assertEquals(colors[i], frame.getPixel(100, 100));
			// The round frame leaves the corners out.
			assertEquals(0, Color.alpha(frame.getPixel(2, 2)));
		}
	}

	/** Fills a slot from the album: the picture goes through SkyPenCrop, which leaves its result in the cache. */
	static void pick(SkyPenFlashIcon activity, int slot, int color) {
		// A slot click opens a source chooser; item 0 is the album, which starts an
		// ACTION_GET_CONTENT request.
		activity.findViewById(slot).performClick();
		AlertDialog sources = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(sources).clickOnItem(0);
		Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// picture.png is never written; its URI is only checked to be forwarded as the crop
		// intent's data.
		Uri picture = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "picture.png"));
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture));

		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SkyPenCrop.class.getName(), crop.getComponent().getClassName());
		assertEquals(picture, crop.getData());
		assertTrue(crop.getBooleanExtra("IS_CROP", false));
		// The crop result is written to cacheDir/ImageCrop.png before receiveResult, because the
		// returned intent carries only the IS_CROP flag.
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(color);
		Util.saveBitmap(cropped, activity.getCacheDir() + "/ImageCrop.png", Bitmap.CompressFormat.PNG);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("IS_CROP", true));
	}
}
