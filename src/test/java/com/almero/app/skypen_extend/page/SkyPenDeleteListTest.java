/*
 * Deletes the first page of a three-page note through the page-delete grid. The screen must finish
 * with RESULT_OK and report, in FIRST_PGAE_INDEX, the page that now heads the note. The deleted
 * row and its page folder must be gone. The old second page must take over as head, with
 * firstpage_id 0 and the note's name, leaving one page after it.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenDeleteListTest {

	@Test
	public void deletingTheFirstPageReturnsTheNewFirstPage() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		// Three pages of one colour each; the returned id is the first page's.
		int first = SavedPages.note(context, Color.RED, Color.GREEN, Color.BLUE);
		String firstDir = Util.getDirNameById(context, first);

		// SkyPenMain.onSketchpadGalleryFragmentDeleteButtonClick (request 20)
		Intent intent = new Intent(context, SkyPenDeleteList.class);
		intent.putExtra("FIRST_PGAE_INDEX", first);
		SkyPenDeleteList activity = Robolectric.buildActivity(SkyPenDeleteList.class, intent).setup().get();
		// Runs the grid's queued loading so its cells exist before they are counted and clicked.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) activity.findViewById(R.id.sketch_list_grid);
		assertEquals(3, grid.getCount());
		// Checks the first page's cell.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Looked up from the whole window, because the delete action is not searched for in the
		// content view alone.
		assertTrue(activity.getWindow().getDecorView().findViewById(R.id.select_action_delete).performClick());
		// Runs the queued deletion before its effects are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		int newFirst = shadowOf(activity).getResultIntent().getIntExtra("FIRST_PGAE_INDEX", 0);
		// No row remains for the deleted page.
		assertEquals(null, NoteRows.get(context, first, "_id"));
		assertFalse(new File(firstDir).exists());
		// the second page heads the note now, with the note's name; the third page follows it
		assertEquals("0", NoteRows.get(context, newFirst, "firstpage_id"));
		assertEquals("Note", NoteRows.get(context, newFirst, "name"));
		// The count covers the pages under the head, not the head itself: here 1, the former third
		// page.
		assertEquals(1, Util.getCountByFirstPageId(context, newFirst));
	}
}
