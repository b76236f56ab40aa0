/*
 * Reorders the pages of a three-page note by long-pressing the first cell and dragging it to the
 * last, then pressing Done. The screen must finish with RESULT_OK and report the old second page
 * as the new head in FIRST_PGAE_INDEX. The rows must then agree. The new head has firstpage_id "0"
 * and the note's name, while the old third and old first pages point to it with page numbers 1 and
 * 2.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SkyPenDragListTest {

	@Test
	public void draggingTheFirstPageToTheEndSavesTheNewOrder() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		// AsyncTasks run inline, so a save the screen runs through them finishes before the rows
		// are read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int first = SavedPages.note(context, Color.RED, Color.GREEN, Color.BLUE);
		// The test takes the three page rows to have consecutive ids after the first.
		int second = first + 1;
		int third = first + 2;

		// SkyPenMain.gotoRearrenge (request 6)
		Intent intent = new Intent(context, SkyPenDragList.class);
		intent.putExtra("FIRST_PGAE_INDEX", first);
		SkyPenDragList activity = Robolectric.buildActivity(SkyPenDragList.class, intent).setup().get();
		// Runs the grid's queued loading so its cells exist.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) activity.findViewById(R.id.sketch_list_grid);
		assertEquals(3, grid.getCount());
		touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
		// Moves the looper past the long-press timeout, plus 100 ms, so the press becomes a drag
		// before any move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The move and release over the third cell drop the dragged page at the end.
		touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
		touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_done));
		// Runs the queued save before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(second, shadowOf(activity).getResultIntent().getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals("0", NoteRows.get(context, second, "firstpage_id"));
		// The note's name moves to the new head along with the head marker.
		assertEquals("Note", NoteRows.get(context, second, "name"));
		// firstpage_id and page_number are joined into one string, so a failure shows both values
		// at once.
		assertEquals(second + " 1", NoteRows.get(context, third, "firstpage_id") + " " + NoteRows.get(context, third, "page_number"));
		assertEquals(second + " 2", NoteRows.get(context, first, "firstpage_id") + " " + NoteRows.get(context, first, "page_number"));
	}

	private static void touch(View grid, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		// Touches the cell's centre in grid coordinates; each event uses the current time as both
		// down and event time.
		MotionEvent ev = MotionEvent.obtain(now, now, action,
				(cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f, 0);
		grid.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
