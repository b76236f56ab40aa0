/*
 * Robolectric test of deleting a user template from the template picker, run on external storage
 * that reads as mounted. Two templates are saved under the add-template folder and inserted into
 * the template table. The picker's delete menu item starts the delete screen, one thumbnail is
 * checked, and the deletion is confirmed. The test then checks that the screen finishes, that the
 * checked template's row and folder are gone, and that the other row is still there.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenSetUserThemeDeleteTest {

	@Test
	public void deletesTheCheckedUserTemplate() {
		Context context = RuntimeEnvironment.getApplication();
		// Storage must report mounted before SavedPages.setUp and the saves below, so that the
		// template folders under the SD card path are written and read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		String templates = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.ADD_TEMPLATE_PATH;
		// The folder is kept so that its removal can be checked once the row is deleted.
		String goneDir = SavedPages.save(context, templates + "/gone", Color.BLUE);
		// The returned value is the new row's id, which is later matched against the grid's item
		// ids and looked up in the template table.
		int gone = Util.setTemplateDbInsertByDir(context, goneDir);
		int kept = Util.setTemplateDbInsertByDir(context, SavedPages.save(context, templates + "/kept", Color.RED));

		// the template picker's delete item (SkyPenSetTheme, action_delete)
		SkyPenSetTheme picker = Robolectric.buildActivity(SkyPenSetTheme.class).setup().get();
		assertTrue(shadowOf(picker).clickMenuItem(R.id.action_delete));
		// The delete screen is started with the exact intent the picker fired, so it receives
		// whatever extras the picker sets.
		SkyPenSetUserThemeDelete activity = Robolectric.buildActivity(SkyPenSetUserThemeDelete.class,
				shadowOf(picker).getNextStartedActivity()).setup().get();
		// Runs the work posted to the main looper during startup before the grid is read.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) activity.findViewById(R.id.template_thumb_gridview);
		assertEquals(2, grid.getCount());
		// The grid order is not assumed: if item 0's id is the kept row, the gone template is at
		// position 1.
		int position = grid.getAdapter().getItemId(0) == gone ? 0 : 1;
		grid.performItemClick(grid.getChildAt(position), position, 0);
		// The delete action is looked up from the window's decor view, not the content view;
		// performClick returns true only when a click listener is attached.
		assertTrue(activity.getWindow().getDecorView().findViewById(R.id.select_action_delete).performClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the positive button run before the row, the folder and the
		// finish state are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		// NoteRows.get yields null once no row with that id is left.
		assertNull(NoteRows.get(context, SkyPenProvider.CONTENT_TEMPLATE_URI, gone, "_id"));
		assertFalse(new File(goneDir).exists());
		// The kept row's _id is read back as text, so it is compared with the id turned into a
		// string.
		assertEquals(String.valueOf(kept), NoteRows.get(context, SkyPenProvider.CONTENT_TEMPLATE_URI, kept, "_id"));
	}
}
