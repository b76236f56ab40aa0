/*
 * Robolectric tests for the screen that deletes saved flash icons. The first test writes three
 * PNGs and their provider rows directly, checks two grid items, confirms deletion in the dialog,
 * and expects the activity to finish with RESULT_OK and one row to remain. The second drives the
 * app through Phone: it makes two icons with SkyPenFlashIcon via SkyPenFlashIconTest.pick, then
 * opens the delete screen from the editor's icon dialog and deletes one. It then checks the
 * editor's dialog, the provider rows and the files on disk. Both tests read rows through the
 * flash_icon_path column.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.almero.app.skypen_extend.Phone;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkyPenFlashIconDeleteTest {

	@Test
	public void checkedFlashIconsAreDeletedAfterTheConfirmation() {
		Context context = RuntimeEnvironment.getApplication();
		// Storage is reported as mounted before anything is written under SDCARD_PATH.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		// Three flash icons as SkyPenFlashIcon saves them: PNGs in .flashicon and a row each.
		String dir = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/.flashicon";
		Util.makeDir(dir);
		for (int i = 0; i < 3; i++) {
			Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			Util.saveBitmap(bitmap, dir + "/" + i + ".png", Bitmap.CompressFormat.PNG);
			ContentValues values = new ContentValues();
			// Only the bare file name is stored, relative to the .flashicon directory, so the rows
			// hold 0.png, 1.png and 2.png.
			values.put("flash_icon_path", i + ".png");
			context.getContentResolver().insert(SkyPenProvider.CONTENT_FLASHICON_URI, values);
		}

		// setup() takes the activity through create, start and resume, so the grid exists and has
		// its adapter before it is looked up.
		SkyPenFlashIconDelete activity = Robolectric.buildActivity(SkyPenFlashIconDelete.class, new Intent(context, SkyPenFlashIconDelete.class)).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.thumb_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// Positions 0 and 2 are checked and 1.png stays unchecked; the "2 selected" label confirms
		// both clicks registered.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		View decor = activity.getWindow().getDecorView();
		assertNotNull(Views.withText(decor, "2 selected"));

		Views.withText(decor, activity.getString(R.string.delete)).performClick();
		// The latest dialog is the confirmation opened by the Delete button, and nothing is
		// deleted until its positive button is clicked.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the main looper lets anything queued by the confirmation run before the checks.
		ShadowLooper.idleMainLooper();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Cursor c = context.getContentResolver().query(SkyPenProvider.CONTENT_FLASHICON_URI, null, null, null, null);
		// Of the three rows only the unchecked one at position 1 should survive, so exactly one
		// row, 1.png, is expected.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1.png", c.getString(c.getColumnIndex("flash_icon_path")));
		c.close();
	}

	@Test
	@Config(qualifiers = Phone.QUALIFIERS)
	public void deleteInTheEditorsListOfOwnFlashIconsRemovesThePickedOneAndShowsTheRest() {
		Context context = RuntimeEnvironment.getApplication();
		Phone phone = new Phone(null);
		phone.launch();
		// With no note yet the main screen opens the editor, over it its tutorial.
		phone.back();
		SkyPenEdit edit = (SkyPenEdit) phone.top();
		// The image-add button and then the flash-icon button open a dialog with a grid of icons.
		edit.findViewById(R.id.ImgBtn_ImgAdd).performClick();
		edit.findViewById(R.id.Btn_SetFlashIcon).performClick();
		int[] colors = { Color.RED, Color.BLUE };
		for (int color : colors) {
			// The dialog is looked up again each round because the editor shows it anew after each
			// icon is saved; grid item 0 leads to SkyPenFlashIcon, as the cast on the next lines
			// expects.
			GridView icons = Views.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
			icons.performItemClick(null, 0, 0);
			SkyPenFlashIcon make = (SkyPenFlashIcon) phone.settle();
			// Only slot 1 is filled, and Done saves it as one icon, so two rounds leave two rows,
			// one red and one blue.
			SkyPenFlashIconTest.pick(make, R.id.flashcon_image1, color);
			make.findViewById(R.id.action_button_done).performClick();
			phone.settle();
		}
		Cursor c = context.getContentResolver().query(SkyPenProvider.CONTENT_FLASHICON_URI, null, null, null, null);
		assertEquals(2, c.getCount());
		// Names are kept in cursor order; the test expects grid item 0 to be names[0], since
		// names[1] must be the survivor.
		String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			c.moveToPosition(i);
			names[i] = c.getString(c.getColumnIndex("flash_icon_path"));
		}
		c.close();

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		SkyPenFlashIconDelete delete = (SkyPenFlashIconDelete) phone.settle();
		GridView grid = (GridView) delete.findViewById(R.id.thumb_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Views.withText(delete.getWindow().getDecorView(), delete.getString(R.string.delete)).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the deletion closes the delete screen and brings back the same editor
		// instance.
		assertEquals(edit, phone.settle());

		GridView icons = Views.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
		// The editor shows the icon dialog again, and its grid has two items while the provider
		// holds one row.
		assertEquals(2, icons.getAdapter().getCount());
		c = context.getContentResolver().query(SkyPenProvider.CONTENT_FLASHICON_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(names[1], c.getString(c.getColumnIndex("flash_icon_path")));
		c.close();
		// The user icons live under USER_FLASHICON_PATH; the deleted icon's PNG must be gone and
		// the other's kept.
		String dir = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.USER_FLASHICON_PATH;
		assertFalse(new File(dir, names[0]).exists());
		assertTrue(new File(dir, names[1]).exists());
	}
}
