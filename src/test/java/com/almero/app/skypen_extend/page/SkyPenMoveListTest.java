package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.common.Util;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenMoveListTest {

	@Test
	public void draggingANoteOntoAFolderMovesItThere() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		ContentValues values = new ContentValues();
		values.put("name", "Folder");
		int folder = (int) ContentUris.parseId(Util.setFolderDbInsert(context, values));
		int stays = SavedPages.note(context, Color.RED);
		int moves = SavedPages.note(context, Color.BLUE, Color.GREEN);

		// SkyPenMain.procMoveToFolder, from the top level
		Intent intent = new Intent(context, SkyPenMoveList.class);
		intent.putExtra("FOLDER_INDEX", 0);
		SkyPenMoveList activity = Robolectric.buildActivity(SkyPenMoveList.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the strip shows the top level, then the folder
		GridView grid = (GridView) activity.findViewById(R.id.sketch_list_grid);
		assertEquals(2, grid.getCount());
		View strip = activity.findViewById(R.id.sketch_folder_grid_layout);
		View folderTile = ((android.view.ViewGroup) activity.findViewById(R.id.sketch_folder_grid)).getChildAt(1);
		assertNotNull(folderTile);
		float overFolderX = (folderTile.getLeft() + folderTile.getRight()) / 2f;
		float overFolderY = strip.getTop() + (folderTile.getTop() + folderTile.getBottom()) / 2f - grid.getTop();

		View cell = grid.getChildAt(((FolderGridAdapter) grid.getAdapter()).getPositonBySketchid(moves));
		float x = (cell.getLeft() + cell.getRight()) / 2f;
		float y = (cell.getTop() + cell.getBottom()) / 2f;
		touch(grid, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(grid, MotionEvent.ACTION_MOVE, overFolderX, overFolderY);
		touch(grid, MotionEvent.ACTION_UP, overFolderX, overFolderY);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(String.valueOf(folder), NoteRows.get(context, moves, "folder_id"));
		assertEquals(String.valueOf(folder), NoteRows.get(context, moves + 1, "folder_id"));
		assertEquals("0", NoteRows.get(context, stays, "folder_id"));
		assertEquals(1, grid.getCount());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private static void touch(View grid, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		grid.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
