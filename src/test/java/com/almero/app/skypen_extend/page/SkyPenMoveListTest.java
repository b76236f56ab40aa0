/*
 * Tests that a note dragged in SkyPenMoveList onto a folder tile is moved into that folder, and
 * that a locked folder takes it only once its password dialog accepts the stored password. open
 * builds the folder and two notes, then starts the screen as from the top level. dragOntoTheFolder
 * long-presses the two-page note and drops it on the second tile of the folder strip. assertMoved
 * then checks the folder_id of both of its page rows and of the other note.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenMoveListTest {
	private Context mContext;
	private int mFolder;
	/**
	 * Row id of the one-page red note, which must stay at the top level in both tests.
	 */
	private int mStays;
	/**
	 * First page row id of the two-page note; assertMoved takes its second page as the next row
	 * id.
	 */
	private int mMoves;
	private Activity mActivity;

	/**
	 * lock is written to the new folder row; with a password set, 1 makes the folder ask for it
	 * before taking a note.
	 */
	private void open(int lock) {
		mContext = RuntimeEnvironment.getApplication();
		// External storage is reported mounted before SavedPages writes any page.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(mContext);
		ContentValues values = new ContentValues();
		values.put("name", "Folder");
		values.put("lock", lock);
		mFolder = (int) ContentUris.parseId(Util.setFolderDbInsert(mContext, values));
		mStays = SavedPages.note(mContext, Color.RED);
		mMoves = SavedPages.note(mContext, Color.BLUE, Color.GREEN);

		// SkyPenMain.procMoveToFolder, from the top level
		Intent intent = new Intent(mContext, SkyPenMoveList.class);
		intent.putExtra("FOLDER_INDEX", 0);
		mActivity = Robolectric.buildActivity(SkyPenMoveList.class, intent).setup().get();
		// Idling the main looper lets the list finish loading before the test reads its grid.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the note and drags it onto the folder, the second tile of the strip. */
	private void dragOntoTheFolder() {
		GridView grid = (GridView) mActivity.findViewById(R.id.sketch_list_grid);
		// The note's cell is found by its row id, since its grid position depends on the adapter.
		View cell = grid.getChildAt(((FolderGridAdapter) grid.getAdapter()).getPositonBySketchid(mMoves));
		View strip = mActivity.findViewById(R.id.sketch_folder_grid_layout);
		View tile = ((ViewGroup) mActivity.findViewById(R.id.sketch_folder_grid)).getChildAt(1);
		// x is the tile centre as it stands. y is the tile centre moved from the strip's
		// coordinates into the grid's, by adding the strip top and subtracting the grid top: strip
		// top 900, tile 0 to 120 and grid top 100 give y = 900 + 60 − 100 = 860.
		float x = (tile.getLeft() + tile.getRight()) / 2f;
		float y = strip.getTop() + (tile.getTop() + tile.getBottom()) / 2f - grid.getTop();

		touch(grid, MotionEvent.ACTION_DOWN, (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f);
		// Holding past the long-press timeout starts the drag before the move and the drop are
		// sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		touch(grid, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertMoved(boolean moved) {
		// Folder id 0 means the top level, where a note that did not move remains.
		String folder = moved ? String.valueOf(mFolder) : "0";
		assertEquals(folder, NoteRows.get(mContext, mMoves, "folder_id"));
		assertEquals(folder, NoteRows.get(mContext, mMoves + 1, "folder_id"));
		assertEquals("0", NoteRows.get(mContext, mStays, "folder_id"));
	}

	@After
	public void noPassword() {
		// The password is a static field, so it is cleared after each test to keep it from
		// reaching the next one.
		SettingInfo.mPassword = "";
	}

	@Test
	public void draggingANoteOntoAFolderMovesItThere() {
		open(0);
		dragOntoTheFolder();
		assertMoved(true);
		assertEquals(1, ((GridView) mActivity.findViewById(R.id.sketch_list_grid)).getCount());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
	}

	@Test
	public void aLockedFolderTakesTheNoteOnlyAfterThePassword() {
		SettingInfo.mPassword = "1234";
		open(1);
		dragOntoTheFolder();
		// The drop alone moves nothing; the folder's lock dialog has to be answered first.
		assertMoved(false);

		Dialog lock = ShadowDialog.getLatestDialog();
		((EditText) lock.findViewById(R.id.input_lock_number)).setText("1234");
		lock.findViewById(R.id.input_lock_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertMoved(true);
	}

	private static void touch(View grid, int action, float x, float y) {
		// Each event is stamped with the current uptime and is recycled once the grid has handled
		// it.
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		grid.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
