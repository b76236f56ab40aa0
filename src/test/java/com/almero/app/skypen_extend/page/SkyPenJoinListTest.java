/*
 * Checks the join list that SkyPenMain opens for a note: the note itself is left out of the grid,
 * Done stays off until another note is checked, and Done appends the checked note to the selected
 * one as further pages. Two notes are saved from two colours each, and AsyncTask work runs inline,
 * so once the main looper idles the join has been written and the rows can be read back.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SkyPenJoinListTest {

	@Test
	public void joinsTheCheckedNoteAsPagesOfTheSelectedOne() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		// Runs each AsyncTask on the calling thread, so the list load and the join finish before
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int target = SavedPages.note(context, Color.RED, Color.GREEN);
		int other = SavedPages.note(context, Color.BLUE, Color.YELLOW);

		// SkyPenMain.procSketchToPages (request 9)
		Intent intent = new Intent(context, SkyPenJoinList.class);
		intent.putExtra("FIRST_PGAE_INDEX", target);
		intent.putExtra("FOLDER_INDEX", 0);
		SkyPenJoinList activity = Robolectric.buildActivity(SkyPenJoinList.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the selected note itself is not offered
		GridView grid = (GridView) activity.findViewById(R.id.sketch_list_grid);
		assertEquals(1, grid.getCount());
		assertFalse(activity.findViewById(R.id.action_button_done).isEnabled());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(activity.findViewById(R.id.action_button_done).performClick());
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The other note's head now points at the target and is numbered 2, which places it after
		// the target's own pages.
		assertEquals(3, Util.getCountByFirstPageId(context, target));
		assertEquals(String.valueOf(target), NoteRows.get(context, other, "firstpage_id"));
		assertEquals("2", NoteRows.get(context, other, "page_number"));
	}
}
