/*
 * Lets the user select sketches in a grid and move them to another folder by dragging them onto a
 * horizontal folder strip above the grid. The grid adapter holds the current folder's sketches and
 * the selection, while the strip adapter lists folders; strip position 0 stands for folder id 0
 * and strip position p maps to folder row p - 1. The drag view reports drag start, motion and drop
 * through drag, draging and drop, which track a drop target on the strip and end in runMoveFolder.
 * Tapping a locked folder, or dropping onto a locked folder or with a locked note selected while
 * passwords are on, opens a LockInputFragment, and mLockMode records which action its unlock
 * callback must finish. A content observer reloads the grid whenever the provider's data changes.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.adapter.SimpleFolderTitleAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.page.customview.DndGridView;
import com.almero.app.skypen_extend.page.customview.SkyPenGallery;

import java.util.ArrayList;
import java.util.List;

import oem.OemFramework;

public class SkyPenMoveList extends Activity implements AdapterView.OnItemClickListener,
		FolderGridAdapter.Callback,
		LockInputFragment.Callback, DndGridView.DragListener,
		DndGridView.DragingListener, DndGridView.DropListener {

	/**
	 * Value of mLockMode when no password action is pending; onCreate runs the tutorial check only
	 * while mLockMode still holds it after any restore.
	 */
	private static final int STATE_INIT = -1;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by restoreInstanceState.
	 */
	private static final String BUNDLE_KEY_MOVE_ITEMS = "SkyPenMoveList.MoveItems";
	private static final String BUNDLE_KEY_LOCK_MODE = "SkyPenMoveList.LockMode";
	private static final String BUNDLE_KEY_FOLDER_ID = "SkyPenMoveList.FolderId";
	private static final String BUNDLE_KEY_LOCK_FOLDER_ID = "SkyPenMoveList.LockFolderId";
	private static final String BUNDLE_KEY_LOCK_CHECK_POSITION = "SkyPenMoveList.LockCheckPosition";

	/**
	 * Values kept in mLockMode so onSketchpadLockInputFragmentLockOff knows whether to switch the
	 * shown folder or finish a move.
	 */
	private static final int PASSWORD_FOLDER_CHANGE = 0;
	private static final int PASSWORD_DROP = 1;

	public static final String LOCK_INPUT_DIALOG_KEY = "SkyPenMoveList.SketchpadLockInputFragment";

	/**
	 * True when the second external storage reports MEDIA_MOUNTED; passed to the grid adapter.
	 */
	private boolean mLoadSd;

	private DndGridView mGrid;
	private FolderGridAdapter mAdapter;

	/**
	 * Folder id shown in the grid; choosing strip position 0 sets it to 0.
	 */
	private int mFolderId;
	/**
	 * Folder id and strip position waiting on a password, saved in the bundle so they survive
	 * recreation.
	 */
	private int mLockFolderId;
	private int mLockCheckPosition;

	private ViewGroup mGalleryLayout;
	private SkyPenGallery mGallery;
	private FolderGridAdapter mFolderAdapter;
	private SimpleFolderTitleAdapter mFolderTitleAdapter;

	/**
	 * Width in pixels of the zone at each edge of the strip where a drag auto-scrolls it.
	 */
	private static final int SCROLL_ZONE_SIZE = 64;
	private static final int NO_DROP_TARGET = -1;

	private boolean mWideDisplay;
	private boolean mDragStart;

	/**
	 * Strip position under the drag, or NO_DROP_TARGET when the drag is outside the strip or over
	 * the folder already shown.
	 */
	private int mDropTargetAdapterPosition = NO_DROP_TARGET;
	/**
	 * Strip position of the folder shown in the grid, used to ignore taps and drops on that same
	 * folder.
	 */
	private int mCurCheckPosition = 0;
	/**
	 * Where the last ACTION_DOWN happened, used to detect a move past the touch slop.
	 */
	private int mPreX, mPreY;
	private int mLockMode = STATE_INIT;

	/**
	 * Grid positions pressed since the last click; onItemClick passes every one other than the
	 * clicked item to setSelectPosion, and a move clears them.
	 */
	private List<Integer> mClickedPos = new ArrayList<Integer>();
	private boolean mTutorialMode = false;
	
	/**
	 * Closes all three adapters, unregisters the observer and recycles the decor view tree; fields
	 * are nulled, and the observer's onChange checks mAdapter for null.
	 */
	@Override
	protected void onDestroy() {
		mGrid = null;

		if (mAdapter != null) {
			mAdapter.close();
			mAdapter = null;
		}

		if (mFolderAdapter != null) {
			mFolderAdapter.close();
			mFolderAdapter = null;
		}

		mGalleryLayout = null;
		mGallery = null;

		if (mFolderTitleAdapter != null) {
			mFolderTitleAdapter.close();
			mFolderTitleAdapter = null;
		}

		if (mClickedPos != null) {
			mClickedPos.clear();
			mClickedPos = null;
		}
		
		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}

		Window win = getWindow();
		if (win != null) {
			View view = win.getDecorView();
			RecycleUtils.recursiveRecycle(view);
		}

		System.gc();

		super.onDestroy();
	}

	private SketchContentObserver mObserver;

	/**
	 * Built in onCreate, so the Handler takes the main thread's looper and onChange reloads the
	 * grid on the main thread.
	 */
	private class SketchContentObserver extends ContentObserver {

		public SketchContentObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {

			if (mAdapter != null) {
				mAdapter.refreshList();
			}
		}
	}

	/**
	 * Order matters: mFolderId and mWideDisplay must be set before initList builds the adapters
	 * from them, and restoreInstanceState needs the adapters and strip that initList creates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_move_layout);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		String storageState = Util.get2ndExternalStorageState();

		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			mLoadSd = true;
		} else {
			mLoadSd = false;
		}

		Intent itn = getIntent();
		if (itn != null) {
			mFolderId = itn.getIntExtra("FOLDER_INDEX", 0);
		}

		Window win = getWindow();
		if (win != null) {
			// The display counts as wide when width exceeds height, e.g. 1280 by 720 gives true.
			int sh = win.getWindowManager().getDefaultDisplay().getHeight();
			int sw = win.getWindowManager().getDefaultDisplay().getWidth();

			if (sw > sh) {
				mWideDisplay = true;
			}
		}

		initList();
		
		if ( savedInstanceState != null ) {				
			restoreInstanceState(savedInstanceState);
		}

		// A password action was pending before recreation, so a dialog found under the tag gets
		// this activity as its callback again and no tutorial is started.
		if (mLockMode != STATE_INIT) {
			LockInputFragment fm = (LockInputFragment) getFragmentManager()
					.findFragmentByTag(LOCK_INPUT_DIALOG_KEY);

			if (fm != null) {
				fm.setCallBack(this);
			}
		} else {
			initTutorial();
		}

		if (SkyPenFeature.USE_REARBACK) {
			setRearCallback(true);
		}

		mObserver = new SketchContentObserver();
		this.getContentResolver().registerContentObserver(
				SkyPenProvider.CONTENT_URI, true, mObserver);
	}

	/**
	 * Only the tutorial result is handled, clearing the flag set in initTutorial.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SkyPenConst.REQUEST_TUTORIAL:
			mTutorialMode = false;
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The saved selection values are read back by restoreInstanceState as sketch ids and mapped to
	 * grid positions.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(BUNDLE_KEY_FOLDER_ID, mFolderId);

		ArrayList<Integer> arr = new ArrayList<Integer>();
		arr.addAll(mAdapter.getSelectedSet());
		outState.putIntegerArrayList(BUNDLE_KEY_MOVE_ITEMS, arr);
		
		outState.putInt(BUNDLE_KEY_LOCK_MODE, mLockMode);
		outState.putInt(BUNDLE_KEY_LOCK_FOLDER_ID, mLockFolderId);
		outState.putInt(BUNDLE_KEY_LOCK_CHECK_POSITION, mLockCheckPosition);
	}

	/**
	 * For a positive folder id, the strip selection is recomputed as folder row + 1 (a folder at
	 * row 2 becomes position 3) and the grid is reloaded before saved sketch ids are turned into
	 * positions.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {

		mFolderId = savedInstanceState.getInt(BUNDLE_KEY_FOLDER_ID);
		
		if (mFolderId > 0) {
			mCurCheckPosition = mFolderAdapter.getPositonByFolderid(mFolderId);
			mCurCheckPosition += 1; // all 새스케치 folder
			mGallery.setSelection(mCurCheckPosition);
			mAdapter.refreshCursor(this, null, mFolderId, false);
		}
		
		ArrayList<Integer> arr = savedInstanceState.getIntegerArrayList(BUNDLE_KEY_MOVE_ITEMS);
		
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				mAdapter.setSelectPosion( mAdapter.getPositonBySketchid(arr.get(i)) );
			}
		}
		
		mLockMode = savedInstanceState.getInt(BUNDLE_KEY_LOCK_MODE);
		mLockFolderId = savedInstanceState.getInt(BUNDLE_KEY_LOCK_FOLDER_ID);
		mLockCheckPosition = savedInstanceState.getInt(BUNDLE_KEY_LOCK_CHECK_POSITION);
	}

	/**
	 * Sets up the sketch grid with multiple choice and drag listeners, then the folder strip in
	 * drag mode with its click handling.
	 */
	private void initList() {
		mGrid = (DndGridView) findViewById(R.id.sketch_list_grid);
		mGalleryLayout = (ViewGroup) findViewById(R.id.sketch_folder_grid_layout);

		// Grid adapter for the current folder with drag view on; this activity is its callback for
		// sketchpadFolderGridAdapterGetView.
		mAdapter = new FolderGridAdapter(this, mFolderId, mLoadSd, this);
		mAdapter.setWideDisplay(mWideDisplay);
		mAdapter.setDragView(true);
		
		mGrid.setAdapter(mAdapter);
		
		mGrid.setSelector(R.drawable.transparent_bg);
		mGrid.setChoiceMode(DndGridView.CHOICE_MODE_MULTIPLE);
		mGrid.setOnItemClickListener(this);
		
		// Returns false so the grid still handles every event; the listener only records which
		// positions were pressed.
		mGrid.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPreX = x;
					mPreY = y;
					
					int pos = mGrid.pointToPosition(x, y);
					if ( mClickedPos.contains(pos)==false ) {
						mClickedPos.add(Integer.valueOf(pos));	
					}
					
					break;
					
				case MotionEvent.ACTION_MOVE:
					// a move beyond the touch slop cancels the pending clicks
					if (Math.abs(mPreX - x) > 30 || Math.abs(mPreY - y) > 30) {
						mClickedPos.clear();
					}
					break;
					
				default:
					break;
				}
				
				return false;
			}
		});
		
		mGrid.setEmptyView(findViewById(R.id.grid_empty_layout));
		mGrid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
		mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
		
		mGrid.setDragListener(this);
		mGrid.setDropListener(this);
		mGrid.setDragingListener(this);
		mGrid.setMoveCount(0);

		// folder list
		mGallery = (SkyPenGallery) findViewById(R.id.sketch_folder_grid);
		mGallery.setSelectMode(SkyPenGallery.DRAG_MODE);
		mGallery.setDragSelection(mDropTargetAdapterPosition);

		mFolderAdapter = new FolderGridAdapter(this, null);
		mFolderAdapter.setWideDisplay(true);

		// Position 0 is the extra leading strip entry, so a positive folder id maps to its row + 1
		// and any other id maps to 0.
		if (mFolderId > 0) {
			mCurCheckPosition = mFolderAdapter.getPositonByFolderid(mFolderId);
			mCurCheckPosition += 1; // all 새스케치 folder
		} else {
			mCurCheckPosition = 0;
		}

		mGallery.setAdapter(mFolderAdapter);
		mGallery.setSelection(mCurCheckPosition);
		
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Tapping the folder already shown does nothing; a locked folder stores its id and
				// position and waits for the password instead of switching.
				if (mCurCheckPosition != position) {
					if (position == 0) {
						mFolderId = 0;
					} else {
						int fid;
						
						if (mFolderAdapter.getSketchLock(position - 1) > 0) {
							fid = mFolderAdapter.getFolderId(position - 1);
							mLockFolderId = fid;
							mLockCheckPosition = position;
							
							showPasswordInput(PASSWORD_FOLDER_CHANGE);
							return;
						}

						fid = mFolderAdapter.getFolderId(position - 1);
						mFolderId = fid;
					}

					// Selection is cleared before loading another folder because the selected
					// positions belong to the old list.
					mAdapter.deselectAll();
					mAdapter.refreshCursor(SkyPenMoveList.this, null, mFolderId, false);
					mCurCheckPosition = position;
				}
			}
		});
		
	}

	/**
	 * Starts the tutorial once, only when the tutorial database exists and the "tutorial_move"
	 * state is false; onActivityResult clears mTutorialMode when it returns.
	 */
	private void initTutorial() {

		if ( Util.getTutorialDbCreate(this)==false) {
			return;
		}
		
		String key = "tutorial_move";
		
		if (Util.getTutorialState(this, key)==false) {
			Intent intent = new Intent(this, SkyPenTutorial.class);
			intent.putExtra("TUTORIAL MODE", key);
			startActivityForResult(intent, SkyPenConst.REQUEST_TUTORIAL);
			
			mTutorialMode = true;
		}		
	}
	
	/**
	 * Home and cancel detach the drag listeners before finishing so no drag callback reaches the
	 * closing activity.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.thumb_default_menu_id_cancel:
			mGrid.setDragListener(null);
			mGrid.setDropListener(null);
			mGrid.setDragingListener(null);

			finish();

			result = true;

			break;

		default:
			result = super.onMenuItemSelected(featureId, item);

			break;
		}

		return result;
	}

	/**
	 * Does nothing when the target is the folder already shown; otherwise moves the selected
	 * sketches, reports RESULT_OK to the caller and reloads both lists.
	 */
	private void runMoveFolder(int folderId) {
		if (mFolderId != folderId) {
			Util.setMoveFolder(this, mAdapter.getSelectedSet(), folderId);

			Toast.makeText(this, R.string.move_folder_complete, Toast.LENGTH_SHORT).show();

			setResult(RESULT_OK, null);

			mAdapter.refreshList();
			mFolderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Other positions pressed in the same gesture are passed to setSelectPosion first, so each
	 * pressed item is handled, not only the clicked one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (mClickedPos != null) {
			for (int i = 0; i < mClickedPos.size(); i++) {
				int pos = mClickedPos.get(i);
				if ( pos != position ) {
					mAdapter.setSelectPosion(pos);	
				}
			}
		}
		
		// After a drag start the dragged item is forced checked and passed to setSelectPosion only
		// when not yet selected, so a drag never unselects it.
		if (mDragStart) {
			mDragStart = false;
			mGrid.setItemChecked(position, true);
			if (mAdapter.isSelectedSet(position) == false) {
				mAdapter.setSelectPosion(position);
			}
		} else {
			mAdapter.setSelectPosion(position);
		}
		
		// The grid's move count follows the adapter's check count after every click.
		mGrid.setMoveCount(mAdapter.getCheckCount());

		if (mClickedPos != null) {
			mClickedPos.clear();	
		}
			
	}

	/**
	 * PASSWORD_FOLDER_CHANGE repeats the strip click path with the stored id and position;
	 * PASSWORD_DROP repeats onDrop's mapping, strip 0 to folder 0 and position p to row p - 1.
	 * mLockMode is reset in every case.
	 */
	@Override
	public void onSketchpadLockInputFragmentLockOff() {
		switch (mLockMode) {
		case PASSWORD_FOLDER_CHANGE:
			mFolderId = mLockFolderId;

			mAdapter.deselectAll();
			mAdapter.refreshCursor(this, null, mFolderId, false);

			mCurCheckPosition = mLockCheckPosition;
			break;

		case PASSWORD_DROP:
			if (mLockCheckPosition == 0) {
				runMoveFolder(0);
			} else {
				runMoveFolder(mFolderAdapter.getFolderId(mLockCheckPosition - 1));
			}
			break;

		default:
			break;
		}

		mLockMode = STATE_INIT;
	}

	/**
	 * A wrong password opens the password input screen with the "foget_launch" flag set.
	 */
	@Override
	public void onSketchpadLockInputFragmentLockError() {
		Intent i = new Intent(this, SkyPenPassWordInput.class);
		i.putExtra("foget_launch", true);
		startActivityForResult(i, SkyPenConst.PASSWORD_ERROR);
	}

	/**
	 * Closing the dialog drops the pending action so a new one can be started.
	 */
	@Override
	public void onSketchpadLockInputFragmentLockDissmiss() {
		mLockMode = STATE_INIT;
	}

	/**
	 * Keeps the grid's checked state in line with the adapter each time the adapter builds a view.
	 */
	@Override
	public void sketchpadFolderGridAdapterGetView(int position, boolean active) {
		mGrid.setItemChecked(position, active);
	}

	/**
	 * Any orientation other than portrait counts as wide; column count and spacing are re-read
	 * because resources can differ by orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWideDisplay = false;
		} else {
			mWideDisplay = true;
		}

		mAdapter.setWideDisplay(mWideDisplay);
		mGrid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
		mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
	}

	/**
	 * Back and delete finish the screen after detaching the drag listeners, as the cancel menu
	 * does, and the key still goes on to super.onKeyUp.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:
			mGrid.setDragListener(null);
			mGrid.setDropListener(null);
			mGrid.setDragingListener(null);

			finish();
			break;

		default:
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Marks the drag start so the following onItemClick keeps the item selected, and clears any
	 * old drop target.
	 */
	@Override
	public void drag(int from, int to) {
		mDragStart = true;
		onDragExited();
	}

	private void onDragExited() {
		mDropTargetAdapterPosition = NO_DROP_TARGET;

		if (mGallery != null) {
			mGallery.setDragSelection(mDropTargetAdapterPosition);
		}
	}

	/**
	 * Hovering the folder already shown yields no target, so a drop there moves nothing; the
	 * target is pushed to the strip to highlight it on each call.
	 */
	private void onDragLocation(float tx, float ty) {
		boolean scrollLeft = false;
		boolean scrollRight = false;
		int x = (int) tx;
		int y = (int) ty;

		int drop_target = mGallery.pointToPosition(x, y);

		if (drop_target != mDropTargetAdapterPosition) {
			if (drop_target == mCurCheckPosition) {
				mDropTargetAdapterPosition = NO_DROP_TARGET;
			} else { 
				mDropTargetAdapterPosition = drop_target;
			}
		}

		mGallery.setDragSelection(mDropTargetAdapterPosition);

		// Within 64 pixels of either strip edge the drag asks for scrolling.
		scrollRight = x > mGallery.getWidth() - SCROLL_ZONE_SIZE;
		scrollLeft = x < SCROLL_ZONE_SIZE;

		// Scrolling stops at the ends: left when the first child is already at or right of the
		// left edge, right when the last child's right edge fits inside the strip.
		if (scrollLeft && mGallery.getFirstVisiblePosition() == 0) {
			if (mGallery.getChildAt(0).getLeft() >= 0) {
				scrollLeft = false;
			}
		} else if (scrollRight && mGallery.getLastVisiblePosition() == mGallery.getCount() - 1) {

			// Index of the last visible child relative to the first visible one.
			int position = mGallery.getLastVisiblePosition() - mGallery.getFirstVisiblePosition();
			View v = mGallery.getChildAt(position);

			if (v.getRight() <= mGallery.getWidth()) {
				scrollRight = false;
			}
		}

		// Each move event scrolls by a quarter of the first child's width, e.g. a 200 pixel folder
		// item scrolls 50 pixels.
		if (scrollRight) {
			int width = mGallery.getChildAt(0).getWidth();
			mGallery.onScroll(null, null, width / 4, 0);
		} else if (scrollLeft) {
			int width = mGallery.getChildAt(0).getWidth();
			mGallery.onScroll(null, null, -width / 4, 0);
		}
	}

	private void onDragEnded() {
		onDragExited();
	}

	public void focusClearAll() {
	}

	/**
	 * Moves nothing without a target or a selection; a password is asked when passwords are on and
	 * either a selected note is locked or the target beyond position 0 is a locked folder. The
	 * target is cleared in every case.
	 */
	private boolean onDrop() {
		if (mDropTargetAdapterPosition != NO_DROP_TARGET) {
			if ( mAdapter.getCheckCount() > 0) {

				if (SettingInfo.mPassword_off == false
						&& ( mAdapter.checkSelectedLockNote() || (mDropTargetAdapterPosition > 0
								&& mFolderAdapter.getSketchLock(mDropTargetAdapterPosition - 1) > 0) )) {
					
					mLockCheckPosition = mDropTargetAdapterPosition;
					showPasswordInput(PASSWORD_DROP);
					
				} else {
						
					if (mDropTargetAdapterPosition == 0) {
						runMoveFolder(0);
					} else {
						runMoveFolder(mFolderAdapter.getFolderId(mDropTargetAdapterPosition - 1));
					}
				
				}
			}
		}

		onDragExited();
		return true;
	}

	/**
	 * At most one dialog exists; if one is already shown the call does nothing and mLockMode keeps
	 * the earlier action.
	 */
	private void showPasswordInput(int flag) {
		LockInputFragment dialog = (LockInputFragment) getFragmentManager().findFragmentByTag(LOCK_INPUT_DIALOG_KEY);
		if (dialog == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			dialog = new LockInputFragment();
			dialog.setCallBack(this);
			dialog.show(ft, LOCK_INPUT_DIALOG_KEY);
			
			mLockMode = flag;
		}
	}

	@Override
	public void drop(int from, int to) {
		onDrop();
		onDragEnded();
	}

	/**
	 * y is made relative to the strip layout's top; positions at or above that top count as
	 * leaving the strip and clear the target.
	 */
	@Override
	public void draging(float x, float y) {
		y = y - mGalleryLayout.getTop();
		
		if (y > 0) {
			onDragLocation(x, y);
		} else {
			onDragExited();
		}
		
	}

	/**
	 * With the feature on and set true, rear touch events go to the grid's onSuperTouchEvent and
	 * every other gesture returns false; with set false only the flag is stored.
	 */
	public void setRearCallback(boolean set) {
		if (!SkyPenFeature.USE_REARBACK) {
			return;
		}

		mRearCallBack = set;

		Window win = getWindow();
		if (win == null) {
			return;
		}

		if (mRearCallBack) {
			OemFramework.setRearCallback(win, new OemFramework.RearCallback() {

				@Override
				public boolean onTouchUp(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onTouchDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onRearTouchEvent(MotionEvent event) {
					return mGrid.onSuperTouchEvent(event);
				}

				@Override
				public boolean onFlingLeft(MotionEvent e1, MotionEvent e2,
						float velocityY) {
					return false;
				}

				@Override
				public boolean onFlingRight(MotionEvent e1, MotionEvent e2,
						float velocityY) {
					return false;
				}

				@Override
				public boolean onFlingDown(MotionEvent e1, MotionEvent e2,
						float velocityY) {
					return false;
				}

				@Override
				public boolean onFlingUp(MotionEvent e1, MotionEvent e2,
						float velocityY) {
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent arg0) {
				}

				@Override
				public void onLongPressWithGyroscope(MotionEvent arg0) {
				}

				@Override
				public boolean onScratchEvent(MotionEvent e1, MotionEvent e2) {
					return false;
				}
			});
		}
	}

	/**
	 * Last value passed to setRearCallback while the feature is on.
	 */
	private boolean mRearCallBack;
}
