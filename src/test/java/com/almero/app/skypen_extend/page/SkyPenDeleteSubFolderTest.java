/*
 * Deletes notes inside a folder through the folder delete screen, in grid and in list mode. Before
 * each test a folder row is made and three two-page notes are moved into it. open() starts the
 * screen on that folder, and delete() presses delete and confirms the dialog. kept() checks that a
 * note's head row, its second page and its page folder are all present or all gone together.
 * SettingInfo.mFolderMode is static, so the list test sets it and @After puts it back.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenDeleteSubFolderTest {
	private Context mContext;
	private int mFolder;
	/**
	 * First-page ids of the three notes, in creation order.
	 */
	private int[] mNotes = new int[3];

	@Before
	public void threeNotesInAFolder() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(mContext);
		ContentValues folder = new ContentValues();
		folder.put("name", "Folder");
		// The folder id is parsed from the Uri of the inserted folder row.
		mFolder = (int) ContentUris.parseId(Util.setFolderDbInsert(mContext, folder));
		for (int i = 0; i < mNotes.length; i++) {
			mNotes[i] = SavedPages.note(mContext, Color.RED, Color.GREEN);
			// Notes are moved into the folder by their first-page id.
			Util.setMoveFolder(mContext, mNotes[i], mFolder);
		}
	}

	@After
	public void gridAgain() {
		// mFolderMode is static and outlives the test; setting it back to 0 restores the grid for
		// later tests.
		SettingInfo.mFolderMode = 0;
	}

	/** SkyPenMain.gotoDeleteSubFolder */
	private SkyPenDeleteSubFolder open() {
		Intent intent = new Intent(mContext, SkyPenDeleteSubFolder.class);
		// FOLDER_INDEX chooses whose notes the screen lists.
		intent.putExtra("FOLDER_INDEX", mFolder);
		SkyPenDeleteSubFolder activity = Robolectric.buildActivity(SkyPenDeleteSubFolder.class, intent).setup().get();
		// Runs the list's queued loading before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Delete, then OK in the confirmation. */
	private void delete(Activity activity) {
		// Delete opens a confirmation; nothing is removed until its positive button is pressed.
		assertTrue(activity.getWindow().getDecorView().findViewById(R.id.select_action_delete).performClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued deletion before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/** Whether the note's rows (both pages) and page folders are still there. */
	private boolean kept(int note, String dir) {
		// Any mismatch among the head row, the one remaining page and the folder fails here, so a
		// half-deleted note cannot pass as kept or deleted.
		boolean rows = NoteRows.get(mContext, note, "_id") != null;
		assertEquals(rows ? 1 : 0, Util.getCountByFirstPageId(mContext, note));
		assertEquals(rows, new File(dir).exists());
		return rows;
	}

	@Test
	public void deletesTheCheckedNotesWithAllTheirPages() {
		SkyPenDeleteSubFolder activity = open();
		AbsListView grid = (AbsListView) activity.findViewById(R.id.sketch_list_grid);
		assertEquals(3, grid.getCount());
		int position = grid.getCount() - 1;
		// Checks the last cell.
		grid.performItemClick(grid.getChildAt(position), position, 0);
		// The note under that cell comes from the adapter rather than an assumed order of mNotes.
		int gone = ((com.almero.app.skypen_extend.adapter.FolderGridAdapter) grid.getAdapter()).getSketchId(position);
		// The folder path is read before deletion, while the row that names it still exists.
		String goneDir = Util.getDirNameById(mContext, gone);

		delete(activity);
		assertFalse(kept(gone, goneDir));
		int left = 0;
		for (int note : mNotes) {
			// With &&, kept() only runs for the notes that were not deleted.
			if (note != gone && kept(note, Util.getDirNameById(mContext, note))) {
				left++;
			}
		}
		// Exactly the two unchecked notes survive intact.
		assertEquals(2, left);
	}

	@Test
	public void inTheListADragDownTheCheckColumnChecksEveryRowPassed() {
		// SkyPenMain's list view (action_list_view)
		SettingInfo.mFolderMode = 1;
		SkyPenDeleteSubFolder activity = open();
		// In list mode the grid is not built; the screen uses sketch_list instead.
		assertNull(activity.findViewById(R.id.sketch_list_grid));
		AbsListView list = (AbsListView) activity.findViewById(R.id.sketch_list);
		assertEquals(3, list.getCount());
		String[] dirs = new String[3];
		for (int i = 0; i < 3; i++) {
			// Page folders are read now, since their rows vanish on delete.
			dirs[i] = Util.getDirNameById(mContext, mNotes[i]);
		}

		// 10 px from the list's right edge, in the check column.
		float x = list.getWidth() - 10;
		// Down on row 0, move onto row 1, up on row 1: a drag over two rows should check both.
		touch(list, MotionEvent.ACTION_DOWN, x, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(1));
		touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is checked by the drag; the deletions below show that row 0 was checked as well.
		assertTrue(list.getChildAt(1).findViewById(R.id.ImageItem_Check).isActivated());

		delete(activity);
		// rows 0 and 1 are the two newest notes
		assertFalse(kept(mNotes[2], dirs[2]));
		// mNotes[2] and mNotes[1] were made after mNotes[0], so they sat in rows 0 and 1 and are
		// the ones deleted.
		assertFalse(kept(mNotes[1], dirs[1]));
		// mNotes[0], never passed by the drag, keeps its rows and folder.
		assertTrue(kept(mNotes[0], dirs[0]));
	}

	private static void touch(View list, int action, float x, View row) {
		long now = SystemClock.uptimeMillis();
		// y is the row's vertical centre in list coordinates, read from the laid-out row.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, (row.getTop() + row.getBottom()) / 2f, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
