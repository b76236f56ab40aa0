/*
 * An Activity that shows the sketches in a grid under a multi-select action mode and deletes the
 * checked ones. onCreate starts the action mode, then initList builds the grid and adapter and
 * re-applies any selection saved across recreation. Taps pass through a touch listener that
 * records touched positions, then onItemClick toggles them in the adapter. The delete action runs
 * deleteProcess, which may move the first page to an unchecked sketch, copies the checked ids and
 * hands them to onDelete. onDelete posts mDeleteRunnable, which deletes one id per post until the
 * ids run out or mRunning or mPausing stops it.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.GridAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.AutoScrollGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SkyPenDeleteList extends Activity implements
		AdapterView.OnItemClickListener, GridAdapter.Callback {

	/**
	 * Bundle key for the checked sketch ids, saved as one string with each id followed by ";".
	 */
	private static final String BUNDLE_SELECTED = "SkyPenDeleteList.Selected";

	private static final String BUNDLE_KEY_FIRST_PAGE_ID = "SkyPenDeleteList.FirstPageId";


	private GridAdapter mAdapter;
	private AutoScrollGridView mGrid;
	private String mSelected;
	private ProgressDialog mProgressDialog;
	private Handler mRunner;
	private boolean mRunning;

	private SelectionModeCallback mLastSelectionModeCallback;
	private ActionMode mSelectionMode;
	
	private List<Integer> mDeleteItem;
	private Iterator<Integer> mDelete;
	private Dialog mDeletePopup;

	private boolean mPausing;

	private int mFirstPageId;
	private boolean mWideDisplay;
	
	private List<Integer> mClickedPos = new ArrayList<Integer>();
	private int mPreX;
	private int mPreY;
	
	/**
	 * Deletes one note per run and reposts itself on mRunner, so the UI thread can redraw the
	 * progress dialog between deletions. The cancel button clears mRunning and onDestroy sets
	 * mPausing; either one sends the next run down the early-return branch, which drops the
	 * remaining ids, resets the title to a zero count and refreshes the adapter.
	 */
	private final Runnable mDeleteRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mRunning || mPausing) {
				if (mDeleteItem != null) {
					mDeleteItem.clear();
					mDeleteItem = null;
				}
				mDelete = null;
				if (mLastSelectionModeCallback != null) {
					String title = String.format(getResources().getQuantityString(
		                    R.plurals.selected_message_count, 0), 0);
					mLastSelectionModeCallback.setTitleUpdate(title);
					mLastSelectionModeCallback.updateActionMode();
				}
				if (mAdapter != null) {
					mAdapter.refreshList();
				}
				return;
			}
			
			// The toast is shown only while the dialog still exists, but the activity finishes in
			// either case.
			if (!mDelete.hasNext()) {
				mRunning = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					Toast.makeText(SkyPenDeleteList.this, R.string.deleted, 0).show();
				}
				finish();
				return;
			}
			
			int id = mDelete.next();
			deleteNoteById(id);
			// popupRunDelete set the maximum to the number of ids, so each run adds one. With 3
			// ids, three runs reach 3/3 and the fourth run finishes.
			mProgressDialog.incrementProgressBy(1);
			mRunner.post(mDeleteRunnable);
		}
	};

	@Override
	protected void onDestroy() {
		// Set first, so that a run already queued on the handler takes the early-return branch,
		// whose null checks cover the fields cleared below.
		mPausing = true;
		mSelectionMode = null;
		mLastSelectionModeCallback = null;
		if (mDeleteItem != null) {
			mDeleteItem.clear();
			mDeleteItem = null;
		}
		mDelete = null;
		if (mDeletePopup != null) {
			mDeletePopup.dismiss();
			mDeletePopup = null;
		}
		mRunner = null;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mGrid = null;
		if (mAdapter != null) {
			mAdapter.close();
			mAdapter = null;
		}
		mSelected = null;
		mLastSelectionModeCallback = null;
		
		if (mClickedPos != null) {
			mClickedPos.clear();
			mClickedPos = null;
		}
		
		Window win = getWindow();
		if (win != null) {
			RecycleUtils
				.recursiveRecycle(win.getDecorView());
		}
		
		System.gc();
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The action mode is started at once and stays up while this screen is shown;
		// onDestroyActionMode finishes the activity when the mode closes outside a deletion.
		mLastSelectionModeCallback = new SelectionModeCallback();
		startActionMode(mLastSelectionModeCallback);

		// The extra key must match the one written into the result intent in deleteProcess.
		mFirstPageId = getIntent().getIntExtra("FIRST_PGAE_INDEX", 0);
		Window win = getWindow();
		if (win != null) {
			int height = win.getWindowManager().getDefaultDisplay().getHeight();
			int withd = win.getWindowManager().getDefaultDisplay().getWidth();
			// The display counts as wide when its width exceeds its height; onConfigurationChanged
			// updates this after rotation.
			if (withd > height) {
				mWideDisplay = true;
			}
		}

		// Restored before initList, because initList reads mSelected and mFirstPageId.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		initList();
		mLastSelectionModeCallback.updateActionMode();
	}

	// ///////////////////////////
	// SELECTION STATE MANAGING
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Builds "id;" for each checked id, e.g. ids 4 and 9 give "4;9;". The key is written only
		// when at least one item is checked, so with no selection, restoring reads null.
		StringBuilder builder = new StringBuilder();
		builder.insert(0, "");
		if (mAdapter.getCheckCount() > 0) {
			Iterator<Integer> saveItem	= mAdapter.getSelectedSet().iterator();
			
			if (saveItem != null) {
				if (saveItem.hasNext()) {
					while (true) {
						int id = saveItem.next();
						builder.append(id).append(";");
						if (!saveItem.hasNext()) {
							break;
						}
					}
					mSelected = builder.toString();
					outState.putString(BUNDLE_SELECTED, mSelected);
				}
			}
		}
		outState.putInt(BUNDLE_KEY_FIRST_PAGE_ID, mFirstPageId);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
		mFirstPageId = savedInstanceState.getInt(BUNDLE_KEY_FIRST_PAGE_ID);
	}

	// ///////////////////////////
	// LIST INITIALIZE
	private void initList() {
		mGrid = (AutoScrollGridView) findViewById(R.id.sketch_list_grid);
		View empty = findViewById(R.id.grid_empty_layout);
		mGrid.setEmptyView(empty);

		mAdapter = new GridAdapter(this, mFirstPageId, false, this);
		mAdapter.setWideDisplay(mWideDisplay);
		mAdapter.setDeleteView(true);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		mGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// Records the grid position under each finger-down. A move of more than 30 px on either
		// axis from that down clears the list, so a scroll toggles nothing. The listener returns
		// false, so the grid still scrolls and reports clicks.
		mGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPreX = x;
					mPreY = y;
					int pos = mGrid.pointToPosition(x, y);
					if (pos >= 0 && !mClickedPos.contains(pos)) {
						mClickedPos.add(pos);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if ((Math.abs(mPreX - x) > 30)
							|| (Math.abs(mPreY - y) > 30)) {
						mClickedPos.clear();
					}
					break;
				}
				return false;
			}
		});
		mGrid.setSelector(R.drawable.transparent_bg);
		mGrid.setNumColumns(getResources().getInteger(
					R.integer.LIST_GRID_FULL));
		mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));

		if (mSelected != null) {
			// String.split drops the trailing empty string, so "4;9;" gives ["4", "9"]. Each id is
			// mapped back to its current grid position and checked there.
			String[] ids = mSelected.split(";");
			for (int i = 0; i < ids.length; i++) {
				int id = Integer.parseInt(ids[i]);
				mAdapter.setSelectPosion(mAdapter.getPositonBySketchid(id));
			}
			onSelectDoneUpdate(mAdapter.getCheckCount());
		}
	}

	// ///////////////////////////
	// DELETE
	private void deleteProcess() {
		mRunning = true;
		mPausing = false;
		if (mDeleteItem == null) {
			mDeleteItem = new ArrayList<Integer>();
		}
		mDeleteItem.clear();
		Set<Integer> select = mAdapter.getSelectedSet();
		if (select.size() > 0) {
			// Marks the result OK even when no new first page is chosen below.
			setResult(Activity.RESULT_OK);
			if (mAdapter.getCount() > mAdapter.getCheckCount()) {
				// newPos stays 0 unless the adapter reports isContainsItem(0). In that case it is
				// getUnCheckedId(), and a positive value becomes the new first page id.
				int newPos = checkAndGetMainId();
				if (newPos > 0) {
					// The flag is true when more than one item remains unchecked: with 5 items and
					// 3 checked, 2 remain and true is passed; with 4 checked, 1 remains and false
					// is passed.
					if (mAdapter.getCount() - mAdapter.getCheckCount() > 1) {
						Util.copyNoteDbById(this, mAdapter.getSketchId(0),
								newPos, true, select);
					} else {
						Util.copyNoteDbById(this, mAdapter.getSketchId(0),
								newPos, false, select);
					}
					mFirstPageId = newPos;
					Intent intent = new Intent();
					// The result intent carries the new first page id under the same key that the
					// launch intent used.
					intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
					setResult(Activity.RESULT_OK, intent);
				}
			}
			
			// The ids are copied into a list owned by this activity before onDelete calls
			// deselectAll on the adapter.
			Iterator<Integer> noteid = select.iterator(); 
			while (noteid.hasNext()) {
				mDeleteItem.add(noteid.next());
			}
			onDelete();
		} else {
			// With nothing checked, the delete action just closes the screen.
			finish();
		}
	}

	private int checkAndGetMainId() {
		int id = 0;
		if (mAdapter.isContainsItem(0)) {
			id = mAdapter.getUnCheckedId();
		}
		return id;
	}
	
	public void onDelete() {
		if (mRunner == null) {
			// Created on the thread that calls onDelete, the UI thread from the action item click,
			// so every run of mDeleteRunnable executes there.
			mRunner = new Handler();
		}
		mDelete = mDeleteItem.iterator();
		mAdapter.deselectAll();
		popupRunDelete();
		mRunning = true;
		mPausing = false;
		mRunner.post(mDeleteRunnable);
	}

	private void deleteNoteById(int id) {
		// Cancels any notification posted under the note's id, removes the note's directory, then
		// marks its database row deleted.
		NotificationManager mNotimanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotimanager.cancel(id);
		String dir = Util.getDirNameById(this, id);
		Util.deleteDir(dir);
		Util.setDbDelete(this, id);
	}

	private void popupRunDelete() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.scrubber_progress_horizontal_holo_light));
		mProgressDialog.setTitle(R.string.delete);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(mDeleteItem.size());
		// The dialog cannot be dismissed with back; its cancel button only clears mRunning, and
		// the next run of mDeleteRunnable acts on that.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mRunning = false;
					}
				});
		mProgressDialog.show();
		mProgressDialog.setProgress(0);
	}

	private void finishSelectionMode() {
		if (isInSelectionMode()) {
			mSelectionMode.finish();
		}
	}

	public void onDeselectAll() {
		if (isInSelectionMode()) {
			finishSelectionMode();
		}
		listAdapterRefresh();
	}

	private void listAdapterRefresh() {
		if (mAdapter != null) {
			// Checked states are cleared before the cursor is reloaded, so they do not carry over
			// onto the reloaded rows.
			mGrid.clearChoices();
			mAdapter.refreshCursor(this, mFirstPageId, false);
		}
	}

	public boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	// ///////////////////////////
	// SELECTION MODE MANAGING
	public void onSelectDoneUpdate(int size) {
		if (mLastSelectionModeCallback != null) {
			// The plural form is chosen by the count, e.g. size 1 picks the singular message, and
			// the count is also formatted into it.
			String title = String.format(getResources().getQuantityString(
                    R.plurals.selected_message_count, size), size);
			mLastSelectionModeCallback.setTitleUpdate(title);
			mLastSelectionModeCallback.updateActionMode();
		}
	}

	/**
	 * Runs the action mode. Its custom view is a button that shows the selection count and opens a
	 * popup offering select all and deselect all.
	 */
	private class SelectionModeCallback implements ActionMode.Callback,
			PopupMenu.OnMenuItemClickListener {
		private Menu mDrowDownMenu;
		private Menu mMenu;
		private Button mButton;
		private PopupMenu mPopupMenu;

		public void setTitleUpdate(String title) {
			if (mButton != null) {
				mButton.setText(title);
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Stored so that isInSelectionMode and finishSelectionMode can reach the live mode.
			mSelectionMode = mode;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.select_action, menu);
			mMenu = menu;

			View customView = LayoutInflater.from(SkyPenDeleteList.this)
					.inflate(R.layout.selectmode_drowdown_view, null);
			mButton = (Button) customView.findViewById(R.id.selection_menu);
			mPopupMenu = new PopupMenu(SkyPenDeleteList.this, mButton);
			mDrowDownMenu = mPopupMenu.getMenu();
			mPopupMenu.getMenuInflater().inflate(
					R.menu.select_mode_dropdown_action, mDrowDownMenu);
			mPopupMenu.setOnMenuItemClickListener(this);

			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int count = mAdapter.getCount();
					int checks = mAdapter.getCheckCount();

					// Exactly one of the two entries is shown: deselect all only when every item
					// is checked, select all otherwise. With 5 items, 5 checked shows deselect; 3
					// or 0 checked shows select all.
					if (checks > 0) {
						if (checks == count) {
							mDrowDownMenu.findItem(R.id.action_select_all)
									.setVisible(false);
							mDrowDownMenu.findItem(R.id.action_deselect_all)
									.setVisible(true);
						} else {
							mDrowDownMenu.findItem(R.id.action_select_all)
									.setVisible(true);
							mDrowDownMenu.findItem(R.id.action_deselect_all)
									.setVisible(false);
						}
					} else {
						mDrowDownMenu.findItem(R.id.action_select_all)
								.setVisible(true);
						mDrowDownMenu.findItem(R.id.action_deselect_all)
								.setVisible(false);
					}
					mPopupMenu.show();
				}
			});

			mode.setCustomView(customView);
			String title = String.format(getResources().getQuantityString(
                    R.plurals.selected_message_count, 0), 0);
			setTitleUpdate(title);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			if (item.getItemId() == R.id.select_action_delete) {
				deleteProcess();
				handled = true;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// During a deletion, closing the mode leaves the activity open, and mDeleteRunnable
			// finishes it when the ids run out; otherwise closing the mode closes the screen.
			if (mRunning) {
				return;
			}
			finish();
		}

		@Override
		public boolean onMenuItemClick(MenuItem arg0) {
			boolean handled = false;
			switch (arg0.getItemId()) {
			case R.id.action_select_all:
				mAdapter.selectAll();
				int count = mAdapter.getCount();
				String title = String.format(getResources().getQuantityString(
                        R.plurals.selected_message_count, count), count);
				setTitleUpdate(title);
				updateActionMode();
				handled = true;
				break;

			case R.id.action_deselect_all:
				mAdapter.deselectAll();
				title = String.format(getResources().getQuantityString(
                        R.plurals.selected_message_count, 0), 0);
				setTitleUpdate(title);
				updateActionMode();
				handled = true;
				break;
			}
			return handled;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Visibility is updated in place on the stored menu, not through the returned flag.
			updateActionMode();
			return false;
		}

		/**
		 * The delete action is visible only while at least one item is checked.
		 */
		public void updateActionMode() {
			if (mMenu != null && mAdapter != null) {
				if (mAdapter.getCheckCount() > 0) {
					mMenu.findItem(R.id.select_action_delete).setVisible(true);
				} else {
					mMenu.findItem(R.id.select_action_delete).setVisible(false);
				}
			}
		}
	}

	// ///////////////////////////
	// BACK Key Destroy List
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys are ignored while a deletion runs, so back cannot close the screen mid-delete.
		if (mRunning) {
			return false;
		}
		switch (keyCode) {
		// Both back and the delete key close the screen without deleting.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Positions recorded by earlier downs that did not end in a click are toggled as well,
		// unless one of them is the clicked position. The clicked position is then toggled, and
		// the title is updated only when setSelectPosion returns true.
		if (mClickedPos != null) {
			for (int i = 0; i < mClickedPos.size(); i++) {
				int pos = mClickedPos.get(i);
				if (pos != arg2) {
					mAdapter.setSelectPosion(pos);
				}
			}
		}
		if (mAdapter.setSelectPosion(arg2)) {
			onSelectDoneUpdate(mAdapter.getCheckCount());
		}
		if (mClickedPos != null) {
			// Cleared so the next gesture starts with an empty list.
			mClickedPos.clear();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// SCREEN ROTATION EVENT
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWideDisplay = false;
		} else {
			mWideDisplay = true;
		}
		// The column count is read again so that a value defined for the new configuration
		// applies.
		mGrid.setNumColumns(getResources().getInteger(
				R.integer.LIST_GRID_FULL));
		mAdapter.setWideDisplay(mWideDisplay);
	}

	@Override
	public void sketchpadGridAdapterGetView(int position, boolean check) {
		// The adapter calls this while binding a row, keeping the grid's checked state equal to
		// the adapter's selection for that position.
		mGrid.setItemChecked(position, check);
	}

	@Override
	public void sketchpadGridAdapterChangeFolderId(int firstId) {
		// Keeps the first page id that the adapter reports, so later refreshes and the saved
		// instance state use it.
		mFirstPageId = firstId;
	}
}
