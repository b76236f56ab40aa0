/*
 * Tests SkyPenPickList picking one page image, as the cover editor uses it. A folder and two notes
 * are set up, with the two-page note moved into the folder. The test opens the folder in place,
 * opens the note in SkyPenView and passes the viewer's Done result back. The picker then finishes
 * with OK and a Uri pointing to the note's MemoView.jpg.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenPickListTest {

	@Test
	public void picksAPageOfANoteInAFolderForTheCover() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		ContentValues values = new ContentValues();
		values.put("name", "Folder");
		int folder = (int) ContentUris.parseId(Util.setFolderDbInsert(context, values));
		SavedPages.note(context, Color.RED);
		int note = SavedPages.note(context, Color.BLUE, Color.GREEN);
		// Moves the two-page note into the folder, leaving the red one-page note at the top level.
		Util.setMoveFolder(context, note, folder);

		// SkyPenCoverEdit.gotoSelectSketch (request 3)
		Intent intent = new Intent(context, SkyPenPickList.class);
		// The picker is started with the SKETCH_PIC action and an image type, as the cover editor
		// starts it.
		intent.setAction("com.almero.app.skypen_extend.action.SKETCH_PIC");
		intent.setType("image/*");
		SkyPenPickList activity = Robolectric.buildActivity(SkyPenPickList.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the folder first, then the note outside it; the folder opens in place
		GridView grid = (GridView) activity.findViewById(R.id.sketch_list_grid);
		// There are two tiles: the folder first, then the note outside it.
		assertEquals(2, grid.getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the folder is open, the grid holds only the note inside it.
		assertEquals(1, grid.getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);

		// the viewer opens the note in pick mode; its Done hands the page image back
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SkyPenView.class.getName(), view.getComponent().getClassName());
		assertEquals(note, view.getIntExtra("FIRST_PGAE_INDEX", 0));
		// Robolectric records started activities without running them, so the viewer is built here
		// from the intent the picker started.
		SkyPenView viewer = Robolectric.buildActivity(SkyPenView.class, view).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.action_done));
		// The viewer's result code and data are handed to the picker as if the viewer had returned
		// on its own.
		shadowOf(activity).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The returned Uri's path is the note's folder plus /MemoView.jpg, the page image saved
		// for that note.
		assertEquals(Util.getDirNameById(context, note) + "/MemoView.jpg",
				shadowOf(activity).getResultIntent().getData().getPath());
	}
}
