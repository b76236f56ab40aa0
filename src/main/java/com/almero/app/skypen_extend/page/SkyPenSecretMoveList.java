/*
 * Shows the sketches of one folder as a grid and lets the user pick sketches to hand to a move
 * service. Tapping a folder cell opens that folder in place by reloading the adapter, after a
 * password check if the folder is locked. Tapping a sketch opens an action mode whose move item
 * passes the selected ids to Util.callMoveService and then finishes with RESULT_OK. The selection
 * survives recreation as a ";"-joined id string. A content observer reloads the data, and when the
 * activity was launched with an action, a lock screen and a broadcast receiver can both end it
 * early.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.adapter.FolderListAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.page.customview.AutoScrollGridView;
import com.almero.app.skypen_extend.page.customview.AutoScrollListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SkyPenSecretMoveList extends Activity implements AdapterView.OnItemClickListener, FolderGridAdapter.Callback, FolderListAdapter.Callback, LockInputFragment.Callback{

	private AutoScrollGridView mGrid;
	private AutoScrollListView mListView;
	private FolderListAdapter mListAdapter;
	private FolderGridAdapter mThumbAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Positions toggled in onItemClick just before the tapped one. It is cleared after each tap
	 * and on folder entry, and nulled in onDestroy, which is why every use checks it for null.
	 */
	private List<Integer> mClickedPos = new ArrayList<Integer>();
	/**
	 * Selected sketch ids joined as "id;" pieces, for example "3;7;". It is written in
	 * onSaveInstanceState, restored from the bundle and parsed in initGrid or initList.
	 */
	private String mSelected;
	/**
	 * Becomes true once a folder has been opened in this instance. Back, Up and closing the action
	 * mode then relaunch the root folder instead of just finishing.
	 */
	private boolean mEnterSubFolder = false;
	/**
	 * True after a sketch tap has opened the action mode. It is saved so that a recreated activity
	 * reopens the action mode in initGrid.
	 */
	private boolean mSelectMode = false;
	/**
	 * Set just before finishing after a move, so onDestroyActionMode skips its relaunch and
	 * deselect work.
	 */
	private boolean mFinish = false;
	/**
	 * Alternates on each callFingerScan call so the lock screen is not requested again on the
	 * restart that follows its own return; it is kept across recreation.
	 */
	private boolean mRestartFlag = false;
	private int mFolderId;
	/**
	 * Grid position of the last tapped cell, reused when a folder password check succeeds.
	 */
	private int mSelectFolderIndex;
	/**
	 * Which action a successful password resumes: PASSWORD_SUB_TO_FOLDER or PASSWORD_MOVE.
	 */
	private int mLockMode;
	private int[] mFirstIdArray;
	private SelectionModeCallback mLastSelectionModeCallback;
	private ActionMode mSelectionMode;
	private boolean mWideDisplay;
	private Handler mRunner;
	private BroadcastReceiver mServiceReceiver;
	private SketchContentObserver mObserver;
	private Toast mToast;
	/**
	 * Set by the first move, so a second press of the move action cannot start another move.
	 */
	private boolean mKeyLock = false;

	private Dialog mComfirmPopup;
	private List<Integer> mSelectItem;

	/**
	 * Tag used to find a lock dialog already showing, so at most one is opened.
	 */
	private static final String LOCK_INPUT_DIALOG_KEY = "SketchPadMain.SketchpadLockInputFragment";
	private static final String BUNDLE_SELECTED = "SkyPenSecretMoveList.Selected";
	private static final String BUNDLE_KEY_FOLDER_ID = "SkyPenSecretMoveList.FolderId";
	private static final String BUNDLE_SELECTED_MODE = "SkyPenSecretMoveList.SelectMode";
	private static final String BUNDLE_KEY_RESTART_FLAG = "SkyPenSecretMoveList.RestartFlag";
	private static final int PASSWORD_SUB_TO_FOLDER = 0;
	private static final int PASSWORD_MOVE = 1;
	
	/**
	 * Width of the strip at the right edge of the list that counts as the checkbox column for
	 * drag-checking.
	 */
	private int mCheckBoxWidth;
	private boolean mFolderThumb;
	/**
	 * Drag-check state: whether a drag is active, the row last reached, and the checked state
	 * being applied to each row passed over.
	 */
	private boolean mDrageCheck;
	private int mDrageStartCheckPosition;
	private boolean mDrageCheckValue;
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:
			if(mEnterSubFolder){
				Intent i = new Intent(SkyPenSecretMoveList.this, SkyPenSecretMoveList.class);
				i.putExtra("FOLDER_INDEX", 0);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra gives folder 0, the root.
		mFolderId = intent.getIntExtra("FOLDER_INDEX", 0);
		mToast = Toast.makeText(SkyPenSecretMoveList.this, R.string.inputcontent, Toast.LENGTH_SHORT);
		mKeyLock = false;

			// mFolderThumb is set true here, so the grid layout is the one inflated.
			mFolderThumb = true;
			if(mFolderThumb)
				setContentView(R.layout.grid_layout);
			else{
				if(mFolderId > 0)
					setContentView(R.layout.sub_list_layout);
				else
					setContentView(R.layout.list_layout);
				findViewById(R.id.sketch_preview_gallery_layout).setVisibility(View.GONE);
			}

			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mLastSelectionModeCallback = new SelectionModeCallback();
		Window win = getWindow();
		if (win != null) {
			int curHeight = win.getWindowManager().getDefaultDisplay().getHeight();
			int curWidth = win.getWindowManager().getDefaultDisplay().getWidth();
			// Wider than tall counts as wide; for example 1280x720 gives true. This is set before
			// the adapter is created so the adapter gets it in initGrid.
			if (curWidth > curHeight) {
				mWideDisplay = true;
			}
		}
		
		// Restoring before initGrid matters, because the saved folder id and selection must be in
		// place when the adapter is built.
		if(savedInstanceState != null){
			restoreInstanceState(savedInstanceState);
		}

		if(mFolderThumb)
			initGrid();
		else
			initList();
		initReceiver();
		// A new or recreated activity asks for the lock screen here; a restart asks from onRestart.
		callFingerScan();
		// The observer is registered with notifyForDescendants true, so a change to any URI under
		// the provider's content URI calls onChange.
		mObserver = new SketchContentObserver();
		getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_URI, true, mObserver);
	}
	
	private class SketchContentObserver extends ContentObserver {

		public SketchContentObserver() {
			// The Handler is created on the thread running onCreate, so onChange runs on the main
			// thread and may touch the adapters.
			super(new Handler());
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// Any open action mode is closed before the reload, which runs onDestroyActionMode.
			if(isInSelectionMode()){
				finishSelectionMode();
			}
			if(mFolderThumb){
				if(mThumbAdapter != null)
					mThumbAdapter.refreshList();
			}else{
				if(mListAdapter != null)
					mListAdapter.refreshList();
			}
		}
	}

	@Override
	protected void onDestroy() {
		mSelectionMode = null;
		mLastSelectionModeCallback = null;
		if(mSelectItem != null){
			mSelectItem.clear();
			mSelectItem = null;
		}
		if(mComfirmPopup != null){
			mComfirmPopup.dismiss();
			mComfirmPopup = null;
		}
		if(mRunner != null){
			// Only messages with what equal to 0 are removed.
			mRunner.removeMessages(0);
			mRunner = null;
		}
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mGrid = null;
		mListView = null;
		if(mThumbAdapter != null){
			mThumbAdapter.close();
			mThumbAdapter = null;
		}
		if(mListAdapter != null){
			mListAdapter.close();
			mListAdapter = null;
		}
		mSelected = null;
		mLastSelectionModeCallback = null;
		if(mClickedPos != null){
			mClickedPos.clear();
			mClickedPos = null;
		}
		if(mServiceReceiver != null)
			unregisterReceiver(mServiceReceiver);
		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		Window w = getWindow();
		if (w != null) {
			RecycleUtils.recursiveRecycle(w.getDecorView());
			System.gc();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		StringBuilder sb = new StringBuilder();
		sb.insert(0, "");
		if(mThumbAdapter != null){
			if(mThumbAdapter.getCheckCount() > 0){
				Iterator<Integer> saveItem = mThumbAdapter.getSelectedSet().iterator();
				if((saveItem != null)&&(saveItem.hasNext())){
					do{
						int index = saveItem.next();
						sb.append(index + ";");
					}while(saveItem.hasNext());
					mSelected = sb.toString();
					outState.putString(BUNDLE_SELECTED, mSelected);
				}
			}
		}
		if(mListAdapter != null){
			if(mListAdapter.getCheckCount() > 0){
				Iterator<Integer> saveItem = mListAdapter.getSelectedSet().iterator();
				if((saveItem != null)&&(saveItem.hasNext())){
					do{
						int index = saveItem.next();
						sb.append(index + ";");
					}while(saveItem.hasNext());
					mSelected = sb.toString();
					outState.putString(BUNDLE_SELECTED, mSelected);
				}
			}
		}
		outState.putInt(BUNDLE_KEY_FOLDER_ID, mFolderId);
		outState.putBoolean(BUNDLE_SELECTED_MODE, mSelectMode);
		outState.putBoolean(BUNDLE_KEY_RESTART_FLAG, mRestartFlag);
	}
	
	private void restoreInstanceState(Bundle savedInstanceState){
		mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
		// getInt and getBoolean return 0 and false when a key is absent.
		mFolderId = savedInstanceState.getInt(BUNDLE_KEY_FOLDER_ID);
		mSelectMode = savedInstanceState.getBoolean(BUNDLE_SELECTED_MODE);
		mRestartFlag = savedInstanceState.getBoolean(BUNDLE_KEY_RESTART_FLAG);
	}
	
	private void initGrid(){
		mGrid = (AutoScrollGridView)findViewById(R.id.sketch_list_grid);
		View Empty = findViewById(R.id.grid_empty_layout);
		mGrid.setEmptyView(Empty);
		// The adapter is built for the current mFolderId. Multiple-choice mode lets the grid keep
		// checked states, which the adapter feeds back through sketchpadFolderGridAdapterGetView.
		mThumbAdapter = new FolderGridAdapter(this, null, mFolderId, false, this);
		mThumbAdapter.setWideDisplay(mWideDisplay);
		mThumbAdapter.setDeleteView(true);
		mGrid.setAdapter(mThumbAdapter);
		mGrid.setOnItemClickListener(this);
		mGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mGrid.setSelector(R.drawable.transparent_bg);
		mGrid.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));
		mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
		
		if(mSelected != null){
			// split drops the trailing empty piece, so "3;7;" gives ["3","7"]. Each id is turned
			// back into the position it now holds and then selected.
			String[] ids = mSelected.split(";");
			for(int i = 0; i < ids.length; i++){
				int id = Integer.parseInt(ids[i]);
				mThumbAdapter.setSelectPosion(mThumbAdapter.getPositonBySketchid(id));
			}
		}
		
		// Reopens the action mode if it was open before recreation.
		if(mSelectMode){
			startActionMode(mLastSelectionModeCallback);
		}
		// Brings the title and the move item in line with the restored count.
		onSelectDoneUpdate(mThumbAdapter.getCheckCount());
	}
	
	private void initList(){
		mListView = (AutoScrollListView)findViewById(R.id.sketch_list);
		View Empty = findViewById(R.id.list_empty_layout);
		mListView.setEmptyView(Empty);
		mListAdapter = new FolderListAdapter(this, null, mFolderId, false, this);
		mListAdapter.setDeleteView(true);
		// The ListView tracks no choices itself; checks live only in the adapter.
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListAdapter.setWideDisplay(mWideDisplay);
		mListView.setAdapter(mListAdapter);
		mListView.setSelector(R.drawable.transparent_bg);
		mCheckBoxWidth = getResources().getDimensionPixelSize(R.dimen.checkbox_width);
		mListView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent e) {
				if(v.isFocused()){
					// D-pad center or Enter, on release, toggles the focused row. Returning false
					// still lets the list handle the key.
					if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)||(keyCode == KeyEvent.KEYCODE_ENTER)){
						if(e.getAction() == KeyEvent.ACTION_UP){
							int pos = mListView.getSelectedItemPosition();
							mListAdapter.setSelectPosion(pos);
							mListAdapter.notifyDataSetChanged();
							onSelectDoneUpdate(mListAdapter.getCheckCount());
						}
					}
				}
				return false;
			}
			
		});
		
		// Dragging along the checkbox column checks or unchecks every row passed over
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int itemnum;
	        	switch (event.getAction()) {
	        		case MotionEvent.ACTION_UP:
	        			if(mDrageCheck){
	        				mDrageCheck = false;
	        				mDrageStartCheckPosition = -1;
	        			}
	        			break;
	        		case MotionEvent.ACTION_DOWN:
	        			// A press inside the right strip starts a drag. For example, with a list
	        			// width of 720 and a checkbox width of 96, x must exceed 624. The first
	        			// row is toggled, and its resulting state becomes the value applied to
	        			// every row dragged over.
	        			if(x > mListView.getWidth() - mCheckBoxWidth){
	        				itemnum = mListView.pointToPosition(x, y);
	        				if(itemnum != AdapterView.INVALID_POSITION){
	        					mDrageCheck = true;
	        					mDrageStartCheckPosition = itemnum;
								mListAdapter.setSelectPosion(mDrageStartCheckPosition);
								mDrageCheckValue = mListAdapter.checkSelectedNote(itemnum);
								mListAdapter.notifyDataSetChanged();
	        					onSelectDoneUpdate(mListAdapter.getCheckCount());
	        				}
	        			}
	        			break;
	        		case MotionEvent.ACTION_MOVE:
	        			if(mDrageCheck){
	        				if(x > mListView.getWidth() - mCheckBoxWidth){
	        					itemnum = mListView.pointToPosition(x, y);
	        					if(itemnum != AdapterView.INVALID_POSITION){
	        						// When a move event skips rows, the rows strictly between the
	        						// previous and current row are set as well. From 2 to 6 this
	        						// sets rows 3, 4 and 5, and from 6 to 2 it sets the same rows.
	        						if(Math.abs(mDrageStartCheckPosition - itemnum) > 1){
	        							int start, end;
	        							if(mDrageStartCheckPosition > itemnum){
	        								start = itemnum + 1;
	        								end = mDrageStartCheckPosition;
	        							}else{
	        								start = mDrageStartCheckPosition + 1;
	        								end = itemnum;
	        							}
	        							for(int i = start; i < end; i++){
	        								// setSelectPosion is called only where a row's state
	        								// differs from mDrageCheckValue, so each row passed
	        								// over ends in that state.
	        								if(mDrageCheckValue){
	        									if(!mListAdapter.checkSelectedNote(i))
	        										mListAdapter.setSelectPosion(i);
	        								}else{
	        									if(mListAdapter.checkSelectedNote(i))
	        										mListAdapter.setSelectPosion(i);
	        								}
	        							}
	        						}
	        						if(mDrageCheckValue){
	        							if(!mListAdapter.checkSelectedNote(itemnum))
	        								mListAdapter.setSelectPosion(itemnum);
	        						}else{
	        							if(mListAdapter.checkSelectedNote(itemnum))
	        								mListAdapter.setSelectPosion(itemnum);
	        						}
	        						// The current row becomes the anchor for the next move event.
	        						mDrageStartCheckPosition = itemnum;
	        						mListAdapter.notifyDataSetInvalidated();
		        					onSelectDoneUpdate(mListAdapter.getCheckCount());
	        						// Consuming the move keeps the list from scrolling during a
	        						// drag.
	        						return true;
	        					}else{
	        						// Moving off any row, or out of the strip, ends the drag; the
	        						// event is still consumed.
	        						mDrageCheck = false;
	        						return true;
	        					}
	        				}else{
	        					mDrageCheck = false;
	        					return true;
	        				}
	        			}
	        			break;
	        	}
	        	return false;
			}
		});

		// Same restore as in initGrid, applied to the list adapter.
		if(mSelected != null){
			String[] ids = mSelected.split(";");
			for(int i = 0; i < ids.length; i++){
				int id = Integer.parseInt(ids[i]);
				mListAdapter.setSelectPosion(mListAdapter.getPositonBySketchid(id));
			}
			onSelectDoneUpdate(mListAdapter.getCheckCount());
		}
	}
	
	/**
	 * True only when something is selected, passwords are not switched off, and the adapter
	 * reports a locked note among the selection.
	 */
	private boolean checkLock(){
		boolean flag = false;
		Set<Integer> select;
		if(mFolderThumb)
			select = mThumbAdapter.getSelectedSet();
		else
			select = mListAdapter.getSelectedSet();
		if((select.size() > 0)&&(!SettingInfo.mPassword_off)){
			if(mFolderThumb)
				flag = mThumbAdapter.checkSelectedLockNote();
			else
				flag = mListAdapter.checkSelectedLockNote();
		}
		return flag;
	}

	/**
	 * A running move service is reported with a toast and nothing else happens. Otherwise the
	 * selected set is copied into mFirstIdArray in iteration order and handed to the service.
	 * mFinish is set before the action mode closes so onDestroyActionMode does not relaunch or
	 * deselect. The activity then finishes with RESULT_OK.
	 */
	private void moveProcess(){
		if (Util.getMoveServiceExsit(this))
			Util.callToast(mToast, R.string.not_use_service);
		else if (!mKeyLock){
			mKeyLock = true;
			Set<Integer> select;
			if(mFolderThumb)
				select = mThumbAdapter.getSelectedSet();
			else
				select = mListAdapter.getSelectedSet();
			if(select.size() > 0){
				Iterator<Integer> firstId = select.iterator();
				mFirstIdArray = new int[select.size()];
				for(int i = 0; i < mFirstIdArray.length; i++)
					if(firstId.hasNext())
						mFirstIdArray[i] = firstId.next();
			}
			Util.callMoveService(this, mFirstIdArray);
			mFinish = true;
			finishSelectionMode();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void finishSelectionMode() {
		if(isInSelectionMode()){
			mSelectionMode.finish();
		}
	}

	/**
	 * Closes any action mode, then reloads the adapters for the current folder.
	 */
	public void onDeselectAll() {
		if(isInSelectionMode()){
			finishSelectionMode();
		}
		listAdapterRefresh();
	}

	/**
	 * Clears the view's checked states and reloads each live adapter for mFolderId. This is how
	 * opening a folder shows its contents without starting a new activity.
	 */
	private void listAdapterRefresh() {
		if(mThumbAdapter != null){
			mGrid.clearChoices();
			mThumbAdapter.refreshCursor(SkyPenSecretMoveList.this, null, mFolderId, false);
		}
		if(mListAdapter != null){
			mListView.clearChoices();
			mListAdapter.refreshCursor(SkyPenSecretMoveList.this, null, mFolderId, false);
		}
	}

	public boolean isInSelectionMode(){
		// mSelectionMode is set in onCreateActionMode.
		return (mSelectionMode != null);
	}

	/**
	 * A single instance, held in mLastSelectionModeCallback, is passed to every startActionMode
	 * call. It builds a bar with the move item and a dropdown button that shows the selected
	 * count.
	 */
	private class SelectionModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener{
		private Menu mMenu;
		private Menu mDrowDownMenu;
		private PopupMenu mPopupMenu;
		private android.widget.Button mButton;

		public void setTitleUpdate(String message) {
			if(mButton != null)
				mButton.setText(message);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The mode is kept so that isInSelectionMode and finishSelectionMode can reach it.
			mSelectionMode = mode;
			getMenuInflater().inflate(R.menu.select_action, menu);
			mMenu = menu;
		    // The delete item of the shared select_action menu is relabelled as the move action
		    // with the export icon.
		    mMenu.findItem(R.id.select_action_delete).setIcon(R.drawable.title_menu_export);
		    mMenu.findItem(R.id.select_action_delete).setTitle(R.string.secret_move);
		    View customNav = LayoutInflater.from(SkyPenSecretMoveList.this).inflate(R.layout.selectmode_drowdown_view, null);
		    mButton = (android.widget.Button)customNav.findViewById(R.id.selection_menu);
		    mPopupMenu = new PopupMenu(SkyPenSecretMoveList.this, mButton);
		    mDrowDownMenu = mPopupMenu.getMenu();
		    mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDrowDownMenu);
		    mPopupMenu.setOnMenuItemClickListener(this);
		    mButton.setOnClickListener(new View.OnClickListener(){
		    	@Override
		        public void onClick(View v) {
		    		if(mDrowDownMenu != null){
		    			int total, checks;
		    			// Folders fill the first grid positions and cannot be checked, so they are
		    			// left out of the total. With 10 cells, 3 of them folders, and 7 checked,
		    			// Deselect all is shown instead of Select all.
		    			if(mFolderThumb){
		    				total = mThumbAdapter.getCount() - mThumbAdapter.getFolderCount();
		    				checks = mThumbAdapter.getCheckCount();
		    			}else{
		    				total = mListAdapter.getCount();
		    				checks = mListAdapter.getCheckCount();
		    			}
		    			if(checks > 0){
		    				if(checks == total){
		    					mDrowDownMenu.findItem(R.id.action_select_all).setVisible(false);
		    					mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
		    				}else{
		    					mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
		    					mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
		    				}
		    			}else{
		    				mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
		    				mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
		    			}
		    			mPopupMenu.show();
		    				
		    		}
		        }
		    });
		    mode.setCustomView(customNav);
		    // The title starts at zero; onSelectDoneUpdate sets the real count later.
		    int count = 0;
		    String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, count), count);
		    setTitleUpdate(title);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode arg0, MenuItem item) {
			int id = item.getItemId();
			// If a locked note is selected, the password dialog comes first, and moveProcess runs
			// from onSketchpadLockInputFragmentLockOff.
			if(id == R.id.select_action_delete){
				boolean flag = checkLock();
				if(flag){
					showPasswordInput(R.string.input_password, PASSWORD_MOVE);
				}else{
					moveProcess();
				}
				
			}else{
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode arg0) {
			if(mDrowDownMenu != null){
				mDrowDownMenu.clear();
				mDrowDownMenu.close();
				mDrowDownMenu = null;
			}
			if(!mFinish){
				if(mEnterSubFolder){
					Intent i = new Intent(SkyPenSecretMoveList.this, SkyPenSecretMoveList.class);
					i.putExtra("FOLDER_INDEX", 0);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();
				}else{
					if(mClickedPos != null)
						mClickedPos.clear();
					if(mThumbAdapter != null)
						mThumbAdapter.deselectAll();
					mSelectMode = false;
				}
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()) {
        	// Select all counts only the checkable cells, so the title shows the same number as
        	// the total used by the dropdown.
        	case R.id.action_select_all:
        		int size;
    			if(mFolderThumb){
    				mThumbAdapter.itemSelectAll();
    				size = mThumbAdapter.getCount() - mThumbAdapter.getFolderCount();
    			}else{
    				mListAdapter.selectAll();
    				size = mListAdapter.getCount();
    			}
        		String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, size), size);
    		    setTitleUpdate(title);
    		    updateActionMode();
				break;
        	case R.id.action_deselect_all:
				if(mFolderThumb){
					mThumbAdapter.deselectAll();
				}else{
					mListAdapter.deselectAll();
				}
				String titleUpdate = String.format(getResources().getQuantityString(R.plurals.selected_message_count, 0), 0);
	    		setTitleUpdate(titleUpdate);
	    		updateActionMode();
				break;
			default:
				{
					return false;				
				}
			}
			return true;		
		}
		
		/**
		 * The move item is shown only while at least one item is checked. The grid adapter is
		 * checked before the list adapter.
		 */
		public void updateActionMode(){
			if(mMenu != null){
				if(mThumbAdapter != null){
					if(mThumbAdapter.getCheckCount() > 0){
						mMenu.findItem(R.id.select_action_delete).setVisible(true);
					}else{
						mMenu.findItem(R.id.select_action_delete).setVisible(false);
					}
				}else if(mListAdapter != null){
					if(mListAdapter.getCheckCount() > 0){
						mMenu.findItem(R.id.select_action_delete).setVisible(true);
					}else{
						mMenu.findItem(R.id.select_action_delete).setVisible(false);
					}
				}
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
			updateActionMode();
			return false;
		}
		
	}

	/**
	 * Called after each change in checks, for example with a size of 3, to set the plural count
	 * title and the visibility of the move item. If the action mode has not built its button yet,
	 * the title update does nothing.
	 */
	public void onSelectDoneUpdate(int size) {
		if(mLastSelectionModeCallback != null){
			String title = String.format(getResources().getQuantityString(R.plurals.selected_message_count, size), size);
		    mLastSelectionModeCallback.setTitleUpdate(title);
		    mLastSelectionModeCallback.updateActionMode();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(mThumbAdapter != null){
			mSelectFolderIndex = position;
			// Positions below the folder count are folders. In select mode a folder tap is refused
			// and its check is undone.
			if(mThumbAdapter.getFolderCount() > position){
				if(mSelectMode){
					Util.callToast(mToast, R.string.folder_no_select);
					mGrid.setItemChecked(position, false);
				}else{
					// A locked folder (getSketchLock not 0), while passwords are on, first needs a
					// password with PASSWORD_SUB_TO_FOLDER; otherwise the folder opens in place.
					if((!SettingInfo.mPassword_off)&&(mThumbAdapter.getSketchLock(position) != 0)){
						showPasswordInput(R.string.input_password, PASSWORD_SUB_TO_FOLDER);
					}else{
						mEnterSubFolder = true;
						if(mClickedPos != null)
							mClickedPos.clear();
						mFolderId = mThumbAdapter.getFolderId(position);
						listAdapterRefresh();
						mLastSelectionModeCallback.updateActionMode();
						onSelectDoneUpdate(mThumbAdapter.getCheckCount());
					}
				}
			}else{
				// The first sketch tap opens the action mode.
				if(!mSelectMode){
					startActionMode(mLastSelectionModeCallback);
					mLastSelectionModeCallback.updateActionMode();
					mSelectMode = true;
				}
				// Stored positions other than the tapped one are toggled first, then the tapped
				// position. The count is refreshed when setSelectPosion returns true.
				if(mClickedPos != null){
					for(int i = 0; i < mClickedPos.size(); i++){
						int pos = mClickedPos.get(i).intValue();
						if(pos != position)
							mThumbAdapter.setSelectPosion(pos);
					}
				}
				if(mThumbAdapter.setSelectPosion(position))
					onSelectDoneUpdate(mThumbAdapter.getCheckCount());
				if(mClickedPos != null)
					mClickedPos.clear();
			}
		}
	}

	/**
	 * If a dialog with the tag is already showing, nothing happens and mLockMode keeps its earlier
	 * value.
	 */
	private void showPasswordInput(int titleResId, int command){
		LockInputFragment lockDialog = (LockInputFragment) getFragmentManager().findFragmentByTag(LOCK_INPUT_DIALOG_KEY);
		if (lockDialog == null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			lockDialog = new LockInputFragment();
			lockDialog.setCallBack(this);
			lockDialog.setFolderName(titleResId);
			lockDialog.show(fragmentTransaction, LOCK_INPUT_DIALOG_KEY);
			mLockMode = command;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait gives false, and any other orientation gives true. The grid column count is
		// read again because the resource can differ by orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWideDisplay = false;
		}else{
			mWideDisplay = true;
		}
		if(mThumbAdapter != null){
			mGrid.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));
			mThumbAdapter.setWideDisplay(mWideDisplay);
		}else if(mListAdapter != null){
			mListAdapter.setWideDisplay(mWideDisplay);
		}
	}

	@Override
	public void sketchpadFolderGridAdapterGetView(int position, boolean checker) {
		// Mirrors the checked state the adapter reports for a cell onto the grid.
		mGrid.setItemChecked(position, checker);
	}

	@Override
	public void sketchpadFolderListAdapterGetView(int position, boolean checker) {
		
	}

	@Override
	public void onSketchpadLockInputFragmentLockOff() {
		// Resumes the action that asked for the password. The stored index is checked against the
		// folder count again before it is used as a folder.
		switch(mLockMode){
		case PASSWORD_SUB_TO_FOLDER:
			if(mThumbAdapter.getFolderCount() > mSelectFolderIndex){
				mEnterSubFolder = true;
				if(mClickedPos != null)
					mClickedPos.clear();
				mFolderId = mThumbAdapter.getFolderId(mSelectFolderIndex);
				listAdapterRefresh();
				mLastSelectionModeCallback.updateActionMode();
				onSelectDoneUpdate(mThumbAdapter.getCheckCount());
			}
			break;
		case PASSWORD_MOVE:
			moveProcess();
			break;
		}
	}

	@Override
	public void onSketchpadLockInputFragmentLockError() {
		// A failed password opens the password input screen with the foget_launch extra set.
		Intent intent = new Intent(this, SkyPenPassWordInput.class);
		intent.putExtra("foget_launch", true);
		startActivityForResult(intent, SkyPenConst.PASSWORD_ERROR);
	}

	@Override
	public void onSketchpadLockInputFragmentLockDissmiss() {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// The Up button behaves like Back.
		case android.R.id.home:
			if(mEnterSubFolder){
				Intent i = new Intent(SkyPenSecretMoveList.this, SkyPenSecretMoveList.class);
				i.putExtra("FOLDER_INDEX", 0);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}else{
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Asks for the lock screen again when the activity comes back to the foreground.
		callFingerScan();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SkyPenConst.REQUEST_FINGERSCAN_RESTART){
			// If the lock screen is cancelled or fails, the activity finishes with
			// RESULT_CANCEL_FROM_LOCK; any other result keeps it open.
			switch (resultCode){
			case RESULT_CANCELED:
			case SkyPenConst.RESULT_OTHER_APP_FINGERSCAN_FAIL:
				setResult(SkyPenConst.RESULT_CANCEL_FROM_LOCK);
				finish();
				break;
			}
		}
	}
	
	/**
	 * Acts only when the launching intent has an action. When the flag is false, it sets the flag
	 * and starts the lock screen; when true, it only clears the flag. Thus onCreate asks, the
	 * onRestart after the lock screen returns just clears the flag, and a later return from the
	 * background asks again.
	 */
	private void callFingerScan() {
		Intent intent = getIntent();
		if (intent.getAction() != null){
			if (mRestartFlag != true){
				try{
					mRestartFlag = true;
					Intent intent2 = new Intent();
					intent2.setAction("com.almero.app.safebox.lockscreen");
					startActivityForResult(intent2, SkyPenConst.REQUEST_FINGERSCAN_RESTART);
				}catch (Exception e){
					Util.callToast(mToast, R.string.not_excute_app);
				}
			} else{
				mRestartFlag = false;
			}
		}
	}
	
	/**
	 * The launch action is read once, when the receiver is registered. A noti_start broadcast
	 * finishes the activity with RESULT_NOTI_START, but only when the activity was launched with
	 * an action.
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.almero.app.skypen_extend.noti_start");	
		Intent intent = getIntent();
		final String secretAction = intent.getAction();
		mServiceReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null){
					if(secretAction != null){
						if (action.equals("com.almero.app.skypen_extend.noti_start")){
							SkyPenSecretMoveList.this.setResult(SkyPenConst.RESULT_NOTI_START);
							finish();
						}
					}
				}
				
			}
			
		};
		registerReceiver(mServiceReceiver,filter);
	}
}
