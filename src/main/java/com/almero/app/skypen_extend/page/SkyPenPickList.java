/*
 * Shows a grid of folders and sketches from FolderGridAdapter and lets the user go one folder
 * level down or open a sketch in SkyPenView. mFolderId is 0 at the top level and holds a folder id
 * inside one; Home, Back and Delete go back to the top before they finish the activity. An item
 * with a nonzero lock value, when the password is not turned off, first shows LockInputFragment,
 * whose callbacks continue the open or start the password screen. A ContentObserver on the
 * provider refreshes the adapter, and an OK result from the viewer is passed back to this
 * activity's caller.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.page.customview.AutoScrollGridView;

public class SkyPenPickList extends Activity implements AdapterView.OnItemClickListener, LockInputFragment.Callback {
    /**
     * Fragment tag for the lock-password dialog.
     */
    private static final String LOCK_INPUT_DIALOG_KEY = "SkyPenPickList.SketchpadLockInputFragment";
	
	
	/**
	 * Saved-state keys; they are restored before initList, so the adapter opens on the restored
	 * folder.
	 */
	private static final String BUNDLE_KEY_FOLDER_ID = "SkyPenAttachList.FolderId";
	private static final String BUNDLE_KEY_FIRSTPAGE_ID = "SkyPenAttachList.mFirstPageId";
	
    private AutoScrollGridView mGrid;
    private FolderGridAdapter mAdapter;
    
    /**
     * Id of the sketch last opened; it is sent as both FIRST_PGAE_INDEX and INDEX.
     */
    private int mFirstPageId;
    private int mFolderId;
    /**
     * Grid position of the last tap, kept so the lock-off callback can act on the same item after
     * the dialog closes.
     */
    private int mCurrentPos;
    
	
	/**
	 * True when the display is wider than tall at creation; it is sent to the adapter only on
	 * configuration changes.
	 */
	private boolean mWideDisplay;
	private SketchContentObserver mObserver;		

	@Override
	protected void onDestroy() {
		mGrid = null;
		if(mAdapter!= null){
			mAdapter.close();
			mAdapter = null;
		}
		// Unregistering stops provider changes from reaching the adapter after it has been closed
		// above.
		if(mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		Window win = getWindow();
		if( win != null) {
			RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_layout);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent it = getIntent();
		if( it != null){
			mFirstPageId = it.getIntExtra("FIRST_PGAE_INDEX" , 0);
			mFolderId = it.getIntExtra("FOLDER_INDEX", 0);
		}
		Window win = getWindow();
		if(win != null) {
			int height = win.getWindowManager().getDefaultDisplay().getHeight();
			int width = win.getWindowManager().getDefaultDisplay().getWidth();
			if(width > height){
				mWideDisplay = true;
			}
		}
		
		// Saved state overrides the intent extras read above.
		if( savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);			
		}
		initList();
		mObserver = new SketchContentObserver();
		// With notifyForDescendants set to true, a change to any URI under CONTENT_URI triggers
		// refreshList.
		getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_URI, true, mObserver);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_KEY_FIRSTPAGE_ID, mFirstPageId);
		outState.putInt(BUNDLE_KEY_FOLDER_ID, mFolderId);
	}
	
	private void restoreInstanceState(Bundle inState) {
		mFirstPageId = inState.getInt(BUNDLE_KEY_FIRSTPAGE_ID);
		mFolderId = inState.getInt(BUNDLE_KEY_FOLDER_ID);
	}	

	private void initList(){
		mGrid = (AutoScrollGridView)findViewById(R.id.sketch_list_grid);		
		// The adapter is built once; later folder switches reload it through refreshCursor.
		mAdapter = new FolderGridAdapter(this, null, mFolderId, false , null);
		mGrid.setAdapter(mAdapter);
		mGrid.setSelector(R.drawable.transparent_bg);
		mGrid.setOnItemClickListener(this);
		mGrid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
		mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
		mGrid.setEmptyView(findViewById(R.id.grid_empty_layout));
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handle = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Example: inside folder 5, Home sets mFolderId to 0 and reloads the top level; a
			// second Home finishes.
			if(mFolderId > 0) {
				mFolderId = 0;
				mAdapter.refreshCursor(this, null, mFolderId,false);
			} else {
				finish();
			}
			handle = true;
			break;
		default:
			handle = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handle;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than portrait counts as wide.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWideDisplay = false;
		}else {
			mWideDisplay = true;
		}
		
		mAdapter.setWideDisplay(mWideDisplay);		
		// Phones use the folder column count and tablets the list column count.
		if(!getResources().getBoolean(R.bool.tablet)){
			mGrid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
		} else {
			mGrid.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));
		}
		mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result with data is passed on, by copying its URI and extras into a new
		// intent before finishing. Other results leave the grid open, including password-screen
		// results that carry no data.
		if(data != null) {
			if(resultCode == RESULT_OK) {
				Intent result = new Intent();
				result.setData(data.getData());
				if(data.getExtras() != null) {
					result.putExtras(data.getExtras());
				}
				setResult(RESULT_OK, result);
				finish();
			}
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch ( keyCode ){					
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BACK:
				// Inside a folder, the key returns to the top level and is reported as handled
				// without calling super.
				if(mFolderId > 0) {
					mFolderId = 0;
					mAdapter.refreshCursor(this, null, mFolderId,false);
					break;
				}
				// At the top level, the activity finishes and the key still goes to the default
				// handling.
				finish();
				// falls through to the default key handling
			default: 
				ret = super.onKeyUp(keyCode, event);
				break;  
		}
		return ret;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCurrentPos = position;
		// The lock check covers folders and sketches alike, and SettingInfo.mPassword_off skips
		// it.
		if(mAdapter.getSketchLock(position) != 0 && !SettingInfo.mPassword_off){
			showPasswordInput(R.string.input_password);
		} else {
			 // Folders come first in the adapter: with 3 folders, positions 0 to 2 open folders
			 // and position 3 opens the first sketch.
			 if(mCurrentPos < mAdapter.getFolderCount()) {
					mFolderId = mAdapter.getFolderId(mCurrentPos);
					mAdapter.refreshCursor(this, null, mFolderId,false);
			 } else {
					mFirstPageId = mAdapter.getSketchId(mCurrentPos);
					Intent it = new Intent(this, SkyPenView.class);
					it.setAction("com.almero.app.skypen_extend.action.SKETCH_PIC");
					it.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
					it.putExtra("INDEX", mFirstPageId);
					startActivityForResult(it, SkyPenConst.REQUEST_VIEW);
			 }
		}
	}
	
	/**
	 * Builds a new dialog fragment on each call; the title string resource is passed in as its
	 * folder name.
	 */
	private void showPasswordInput(int title) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        LockInputFragment lif = new LockInputFragment();
        lif.setCallBack(this);
        lif.setFolderName(title);
        lif.show(ft, LOCK_INPUT_DIALOG_KEY);
	}


	/**
	 * Dismissing the dialog leaves the grid unchanged.
	 */
	@Override
	public void onSketchpadLockInputFragmentLockDissmiss() {		
	}
	
	private class SketchContentObserver extends ContentObserver {
	    /**
	     * The Handler is created on the thread that builds the observer, the main thread in
	     * onCreate, so onChange runs there.
	     */
	    public SketchContentObserver(){
	            super(new Handler());
	    }
	    @Override
	    public boolean deliverSelfNotifications() {
	            return super.deliverSelfNotifications();
	    }
	    @Override
		public void onChange(boolean selfChange) {
			if(mAdapter != null)
				mAdapter.refreshList();
		}			
	}
	
	@Override
	public void onSketchpadLockInputFragmentLockOff() {
		// Repeats onItemClick's unlocked branch, using the position saved before the dialog
		// opened.
		if(mCurrentPos < mAdapter.getFolderCount()) {
			mFolderId = mAdapter.getFolderId(mCurrentPos);
			mAdapter.refreshCursor(this, null, mFolderId,false);
		} else {
			mFirstPageId = mAdapter.getSketchId(mCurrentPos);
			Intent it = new Intent(this, SkyPenView.class);
			it.setAction("com.almero.app.skypen_extend.action.SKETCH_PIC");
			it.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
			it.putExtra("INDEX", mFirstPageId);
			startActivityForResult(it, SkyPenConst.REQUEST_VIEW);
		}
	}

	@Override
	public void onSketchpadLockInputFragmentLockError() {
		// The foget_launch extra makes the password screen start the forgot-password flow at once.
		Intent it = new Intent(this, SkyPenPassWordInput.class);
		it.putExtra("foget_launch", true);
		startActivityForResult(it,SkyPenConst.PASSWORD_ERROR);
	}
}
