/*
 * Drives the cover editor for folders and notes. With no extras it names a new folder and stores
 * the chosen book cover as a 220 x 268 PNG in .folder_cover, under the folder's row id. Given a
 * note's id through FIRST_PGAE_INDEX, it takes a cover picture from the album via an
 * ACTION_GET_CONTENT request. It then sends that picture to a crop request set to the same ratio
 * and saves the crop as cover.png in the note's page folder. Choosing the default slot later
 * clears the provider column and deletes that file. setUp mounts external storage and prepares
 * saved pages before each test.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenCoverEditTest {

	/**
	 * Application context shared by setUp, the tests and pixel().
	 */
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// Page folders and cover files live on external storage, so it must report mounted before
		// any data is prepared.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(mContext);
	}

	@Test
	public void newFolderGetsItsNameAndTheChosenBookCover() {
		// SkyPenMain's add-folder menu: no extras.
		SkyPenCoverEdit activity = start(new Intent(mContext, SkyPenCoverEdit.class));
		// With the name field still empty, Done is disabled.
		assertFalse(activity.findViewById(R.id.action_button_done).isEnabled());
		((EditText) activity.findViewById(R.id.cover_name_edit)).setText("Trips");
		// Slot 3 maps to bookcover_03, as the pixel check below expects.
		tapCover(activity, 3);
		activity.findViewById(R.id.action_button_done).performClick();
		assertTrue(activity.isFinishing());

		// A single folder row must exist, holding the typed name and the cover file's path.
		Cursor c = mContext.getContentResolver().query(SkyPenProvider.CONTENT_FOLDER_URI, new String[] { "_id", "name", "cover" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Trips", c.getString(1));
		String cover = c.getString(2);
		// The file name is the folder's own row id, so each folder gets a cover file of its own.
		assertTrue(cover.endsWith("/.folder_cover/" + c.getInt(0) + ".png"));
		c.close();
		Bitmap bitmap = BitmapFactory.decodeFile(cover);
		// The book cover is written at 220 x 268, the same size the crop request below uses as its
		// aspect.
		assertEquals(220, bitmap.getWidth());
		assertEquals(268, bitmap.getHeight());
		// The centre (110, 134) is half of 220 x 268; comparing it with the drawable's corner
		// pixel assumes the book cover has one colour there.
		assertEquals(pixel(R.drawable.bookcover_03), bitmap.getPixel(110, 134));
	}

	@Test
	public void noteCoverFromTheAlbumGoesThroughTheCropAndBackToDefault() throws Exception {
		int id = SavedPages.note(mContext, Color.BLUE);
		String dir = Util.getDirNameById(mContext, id);
		// SkyPenMain's cover menu on a note.
		Intent intent = new Intent(mContext, SkyPenCoverEdit.class);
		// Passing a note id makes the screen edit that note's cover instead of creating a folder.
		intent.putExtra("FIRST_PGAE_INDEX", id);
		SkyPenCoverEdit activity = start(intent);
		((EditText) activity.findViewById(R.id.cover_name_edit)).setText("Trip");

		activity.findViewById(R.id.cover_preview).performClick();
		AlertDialog sources = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 of the source dialog is the album; it must start an image-only ACTION_GET_CONTENT
		// request.
		shadowOf(sources).clickOnItem(0);
		Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		assertEquals("image/*", album.getType());

		File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
		Util.saveBitmap(solid(Color.RED, 40, 40), picked.getPath(), Bitmap.CompressFormat.PNG);
		// Returning the picked file as the album's result makes the editor start the crop request
		// next.
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picked), crop.getData());
		// The crop is asked for in the cover's 220 x 268 ratio so it fills the frame without
		// distortion.
		assertEquals(220, crop.getIntExtra("aspectX", 0));
		assertEquals(268, crop.getIntExtra("aspectY", 0));
		// The crop app writes its result where it was asked to.
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A green 110 x 134 JPEG, half the cover size, is written to the requested output; the
		// centre check at (110, 134) later shows it was stretched to the full cover.
		Util.saveBitmap(solid(Color.GREEN, 110, 134), output.getPath(), Bitmap.CompressFormat.JPEG);
		// The result intent is empty, so the editor has to read the crop from the output file it
		// chose.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		activity.findViewById(R.id.action_button_done).performClick();

		Cursor c = mContext.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "name", "cover" }, "_id = " + id, null, null);
		c.moveToFirst();
		assertEquals("Trip", c.getString(0));
		// A note's cover is stored in its own page folder as cover.png.
		assertEquals(dir + "/cover.png", c.getString(1));
		c.close();
		int centre = BitmapFactory.decodeFile(dir + "/cover.png").getPixel(110, 134);
		// JPEG shifts colours slightly, so the centre is checked by channel thresholds rather than
		// by exact value.
		assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60);

		// Again, choosing the default cover: the note's own page.
		activity = start(intent);
		// Slot 1 is the default cover; choosing it must undo the custom cover.
		tapCover(activity, 1);
		activity.findViewById(R.id.action_button_done).performClick();
		c = mContext.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "cover" }, "_id = " + id, null, null);
		c.moveToFirst();
		// The cover column goes back to null.
		assertNull(c.getString(0));
		c.close();
		// The cover file is deleted along with the column value.
		assertFalse(new File(dir, "cover.png").exists());
	}

	private SkyPenCoverEdit start(Intent intent) {
		// setup() runs create, start and resume, so the views are laid out and clickable.
		return Robolectric.buildActivity(SkyPenCoverEdit.class, intent).setup().get();
	}

	/** Taps the cover of this slot in the row under the preview. */
	private static void tapCover(SkyPenCoverEdit activity, int slot) {
		// Slot is the child index in the row, so slot 1 is its second child.
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.cover_list);
		list.getChildAt(slot).findViewById(R.id.ImageItem_selector).performClick();
	}

	private int pixel(int drawable) {
		// The drawable's top-left pixel is the colour the saved cover is compared with.
		return BitmapFactory.decodeResource(mContext.getResources(), drawable).getPixel(0, 0);
	}

	private static Bitmap solid(int color, int w, int h) {
		// One-colour ARGB_8888 pictures, used as the album pick and the crop output.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
