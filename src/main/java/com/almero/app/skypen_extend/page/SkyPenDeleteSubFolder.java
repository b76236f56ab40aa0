/*
 * Lets the user pick entries in one folder, shown as a grid or a list, and then deletes the picked
 * entries together with their pages. onCreate chooses the view from SettingInfo.mFolderMode, opens
 * an action mode at once and builds the matching adapter. Taps, keys and drags along the list's
 * checkbox column change the adapter's selection, and each change updates the action-mode title
 * and the visibility of the delete item. Deleting goes through a confirm dialog, a provider query
 * that gathers every row to remove, and a Runnable that deletes one id per Handler post behind a
 * cancelable progress dialog. The selection is kept across recreation as a ";"-joined id string in
 * the saved Bundle.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.adapter.FolderListAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.page.customview.AutoScrollGridView;
import com.almero.app.skypen_extend.page.customview.AutoScrollListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the grid's item-click listener and as the callback for both adapters, so exactly one of
 * the two adapter fields is in use, decided by mFolderThumb.
 */
public class SkyPenDeleteSubFolder extends Activity implements AdapterView.OnItemClickListener,  FolderGridAdapter.Callback, FolderListAdapter.Callback {
	
	/**
	 * Comes from the "FOLDER_INDEX" extra, which defaults to 0, and is restored from the Bundle.
	 * It is passed to whichever adapter is built, and in list mode a value above 0 selects
	 * sub_list_layout.
	 */
	private int mFolderId;
	/**
	 * True when the window is wider than it is tall at creation, and reset on each orientation
	 * change. It is forwarded to the adapter through setWideDisplay.
	 */
	private boolean mWideDisplay = false;
	/**
	 * Selected ids joined with ";", for example "3;9;". split(";") drops the trailing empty piece,
	 * so that string yields ["3","9"]. It is null when nothing was saved.
	 */
	private String mSelected;
	/**
	 * List row that the checkbox drag is anchored on. Set to -1 when no drag is active.
	 */
	private int mDrageStartCheckPosition;
	private FolderGridAdapter mThumbAdapter;
	/**
	 * True only when SettingInfo.mFolderMode is 0. It picks the grid path over the list path in
	 * every branch of this class.
	 */
	private boolean mFolderThumb = false;
	private FolderListAdapter mListAdapter;
	private AutoScrollListView mListView;
	private AutoScrollGridView mGrid;
	
	/**
	 * Whether a drag in the checkbox column is still applying checks.
	 */
	private boolean mDrageCheck;
	/**
	 * Whether the drag's starting row has not yet been toggled.
	 */
	private boolean mDrageStartCheck;
	/**
	 * Checked state of the start row after its toggle; every row the drag passes is brought to
	 * this state.
	 */
	private boolean mDrageCheckValue;

	/**
	 * Grid touch-down point, used for the 30-pixel movement limit.
	 */
	private int mPreX, mPreY;

	/**
	 * Set once a drag leaves the column or hits no row. The remaining moves are then swallowed
	 * until ACTION_UP.
	 */
	private boolean mDrageCheckOut;
	/**
	 * Width in pixels of the strip at the list's right edge where a press starts a check drag.
	 */
	private int mCheckBoxWidth;

	private SelectionModeCallback mLastSelectionModeCallback; 
	private ActionMode mSelectionMode;
	
	private static final String BUNDLE_SELECTED = "SkyPenDeleteSubFolder.Selected";
	private static final String BUNDLE_KEY_FOLDER_ID = "SkyPenDeleteSubFolder.FolderId";
	
	/**
	 * Grid positions pressed without moving more than 30 pixels. onItemClick toggles them and then
	 * empties the list.
	 */
	private List<Integer> mClickedPos = new ArrayList<Integer>();
	private Handler mRunner;
	/**
	 * Ids that deleteProcess collected for deletion, consumed through mDelete.
	 */
	private List<Integer> mDeleteItem;
	
	private Iterator<Integer> mDelete;
	/**
	 * mRunning is cleared by the progress dialog's Cancel button and mPausing is set by onDestroy;
	 * either one stops the delete loop at its next step.
	 */
	private boolean mRunning;
	private boolean mPausing;
	private ProgressDialog mProgressDialog;
	private AlertDialog mDeletePopup;

	/**
	 * First visible list position when the drag began. If it changes, the list has scrolled and
	 * the drag stops applying checks.
	 */
	private int mDragStartFirstPos;
	
	/**
	 * Deletes one id per run and re-posts itself, so the main thread can redraw the progress bar
	 * and handle Cancel between deletions.
	 */
	private final Runnable mDeleteRunnable = new Runnable( ) {
        public void run( ) {
            // Stop path after Cancel or onDestroy. It drops the ids not yet deleted and refreshes
            // the adapter so rows that were already removed disappear.
            if (!mRunning || mPausing) {

            	if (mDeleteItem != null) {
                	mDeleteItem.clear();
                	mDeleteItem = null;
                }
            	mDelete = null;
            	if (mLastSelectionModeCallback != null) {
            		// Zero because onDelete deselected everything before the loop started.
            		int count = 0;
            		String title = String.format(
                            getResources().getQuantityString(R.plurals.selected_message_count, count),
                            count);

            		mLastSelectionModeCallback.setTitleUpdate(title);
            		mLastSelectionModeCallback.updateActionMode();
            	}
            	if (mFolderThumb) {
            		if (mThumbAdapter != null) mThumbAdapter.refreshList();
    	    	} else if (mListAdapter != null) {
    	    		mListAdapter.refreshList();
    	    	}
            } else if (mDelete.hasNext()) {
                int id = mDelete.next();
            	deleteNoteById(id);    
            	// The dialog's max is the number of ids, so the bar reaches max on the last
            	// deletion.
            	mProgressDialog.incrementProgressBy(1);
                mRunner.post(mDeleteRunnable);
            } else {
            	// Every id has been handled. The toast shows only if the progress dialog still
            	// exists, and the activity then finishes with the RESULT_OK set earlier by
            	// deleteProcess.
            	mRunning = false;
            	if (mProgressDialog != null) {
            		mProgressDialog.dismiss();
            		mProgressDialog = null;
            		Toast.makeText(SkyPenDeleteSubFolder.this, R.string.deleted, Toast.LENGTH_SHORT).show();
            	}
            	finish();

            }
        }
    };
	
    @Override
    protected void onDestroy() {
    	

    	mSelectionMode = null;
        mLastSelectionModeCallback = null;

    	if (mDeleteItem != null) {
        	mDeleteItem.clear();
        	mDeleteItem = null;
        }
    	// A Runnable that is already posted now takes the stop path, where every use of the
    	// callback and the adapters is null-checked, so the fields cleared below do not break it.
    	mPausing = true;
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
        mListView = null;
        
        if (mThumbAdapter != null) {
        	mThumbAdapter.close();
        	mThumbAdapter = null;
        }
        if (mListAdapter != null) {
        	mListAdapter.close();
        	mListAdapter = null;
        }
        mSelected = null;
        
        mLastSelectionModeCallback = null;
        if (mClickedPos != null) {
        	mClickedPos.clear();
        	mClickedPos = null;
        }
        
        // Recycles the whole view tree before asking for a garbage collection.
        Window window = getWindow();
		if (window != null) {
			RecycleUtils.recursiveRecycle(window.getDecorView());
		}
        System.gc();
    	super.onDestroy();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mFolderId = getIntent().getIntExtra("FOLDER_INDEX", 0);
		if (SettingInfo.mFolderMode == 0) {
			mFolderThumb = true;
		}
		if (mFolderThumb) {
			setContentView(R.layout.grid_layout);
		} else {
			if (mFolderId > 0) {
				setContentView(R.layout.sub_list_layout);
			} else {
				setContentView(R.layout.list_layout);
			}
			// Both list layouts hide the preview gallery; the grid layout keeps it.
			findViewById(R.id.sketch_preview_gallery_layout).setVisibility(View.GONE);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mLastSelectionModeCallback = new SelectionModeCallback();
		// The screen lives in selection mode from the start; closing the action mode finishes the
		// activity through onDestroyActionMode.
		startActionMode(mLastSelectionModeCallback);
		Window win = getWindow();
		if (win != null) {
			int  h = win.getWindowManager().getDefaultDisplay().getHeight();
			int  w = win.getWindowManager().getDefaultDisplay().getWidth();
			// For example, 1280 by 800 gives a wide display, while 800 by 1280 leaves it false.
			if (w > h) {
				mWideDisplay = true;
			} 
		}
        if (savedInstanceState != null) {
        	restoreInstanceState(savedInstanceState);
        }
		
		if (mFolderThumb) {
			initGrid();
		} else {
			initList();
		}
		mLastSelectionModeCallback.updateActionMode();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        StringBuilder selected = new StringBuilder();
        selected.insert(0, "");
		
        if (mThumbAdapter != null  && mThumbAdapter.getCheckCount() > 0) {	        
	    	Set<Integer> aList = mThumbAdapter.getSelectedSet();
	        Iterator<Integer> saveItem = aList.iterator();
	        if (saveItem != null && saveItem.hasNext()){
			    do {
			    	int index = saveItem.next();
			        selected.append(index + ";");
			    } while (saveItem.hasNext());
			    mSelected = selected.toString();
			    outState.putString(BUNDLE_SELECTED, mSelected);
	        }
        }
        if (mListAdapter != null  && mListAdapter.getCheckCount() > 0) {	        
	    	Set<Integer> aList = mListAdapter.getSelectedSet();
	        Iterator<Integer> saveItem = aList.iterator();
	        if (saveItem != null && saveItem.hasNext()){
			    do {
			    	int index = saveItem.next();
			        selected.append(index + ";");
			    } while (saveItem.hasNext());
			    mSelected = selected.toString();
			    outState.putString(BUNDLE_SELECTED, mSelected);
	        }
        }
        outState.putInt(BUNDLE_KEY_FOLDER_ID, mFolderId);
    } 
	
	/**
	 * getString returns null when the key is missing, so no selection is reapplied in that case.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
		mFolderId = savedInstanceState.getInt(BUNDLE_KEY_FOLDER_ID);
	}

	/**
	 * Builds the grid in multiple-choice mode. Selection is toggled in onItemClick from the
	 * positions that the touch listener recorded.
	 */
	private void initGrid() {
		mGrid = (AutoScrollGridView) findViewById(R.id.sketch_list_grid);
        View empty = findViewById(R.id.grid_empty_layout);
        mGrid.setEmptyView(empty);
        mThumbAdapter = new FolderGridAdapter(this, null, mFolderId, false, this);
        mThumbAdapter.setWideDisplay(mWideDisplay);
        mThumbAdapter.setDeleteView(true);
        mGrid.setAdapter(mThumbAdapter);
        mGrid.setOnItemClickListener(this);
        mGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Records pressed positions and forgets them once the finger moves more than 30 pixels on
        // either axis, so a scroll does not select. It returns false so the grid still scrolls and
        // clicks.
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
    				if (pos >= 0) {
        				if (!mClickedPos.contains(pos)) {
        					mClickedPos.add(pos);
        				}
        			}
    				break;
    			case MotionEvent.ACTION_MOVE:
    				int diffX = Math.abs(mPreX-x);
    				int diffY = Math.abs(mPreY-y);
    				if ( (diffX > 30) || (diffY > 30) ) {
    					mClickedPos.clear();
    				}
    				break;
    			}
    			
    			return false;
    		}
    	});
        mGrid.setSelector(R.drawable.transparent_bg);
        mGrid.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));
        mGrid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
        // Maps each saved id back to its current position before toggling it, because positions
        // can shift between instances.
        if (mSelected != null) {
        	String[] ids = mSelected.split(";");
        	 for (int i = 0; i < ids.length; i++) {
        		 int id = Integer.parseInt(ids[i]);
        		 mThumbAdapter.setSelectPosion(mThumbAdapter.getPositonBySketchid(id));
        	 }
        	 onSelectDoneUpdate(mThumbAdapter.getCheckCount());
        }
	}
	/**
	 * Builds the list with CHOICE_MODE_NONE. Checks live in the adapter and change only through
	 * the key listener and the checkbox-column drag.
	 */
	private void initList() {
		mListView = (AutoScrollListView) findViewById(R.id.sketch_list);
        View empty = findViewById(R.id.list_empty_layout);
        mListView.setEmptyView(empty);

        mListAdapter = new FolderListAdapter(this, null, mFolderId, false, this);
        mListAdapter.setDeleteView(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListAdapter.setWideDisplay(mWideDisplay);
        mListView.setAdapter(mListAdapter);
        
        mListView.setSelector(R.drawable.transparent_bg);
        mListView.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light_multi));
        mListView.setDividerHeight(Util.getPxFromDip(this, 1));
        mCheckBoxWidth = (int)getResources().getDimensionPixelSize(R.dimen.checkbox_width);
        
        // DPAD_CENTER or ENTER on the focused list toggles the selected row on key release. It
        // returns false so normal key handling still runs.
        mListView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (v.isFocused() && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		                || (keyCode == KeyEvent.KEYCODE_ENTER))) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						int pos = mListView.getSelectedItemPosition();
						mListAdapter.setSelectPosion(pos);
						mListAdapter.notifyDataSetChanged();
						onSelectDoneUpdate(mListAdapter.getCheckCount());
					}
				}
				return false;
			}
		});
		
        
        // Dragging along the checkbox column selects or deselects every row passed over
        mListView.setOnTouchListener(new View.OnTouchListener() {
    		
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
            	// Stays -1 unless the touch point is inside the checkbox strip.
            	int itemnum = -1;
                int x = (int)event.getX();
                int y = (int)event.getY();
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDrageCheckOut = false;
                    // Only presses inside the rightmost strip start a drag. With a 720 px list and
                    // a 96 px checkbox, x must exceed 624. Returning true keeps the list from
                    // scrolling.
                    if (x > mListView.getWidth() - mCheckBoxWidth) {
                        itemnum = mListView.pointToPosition(x, y);
                        if (itemnum != GridView.INVALID_POSITION) {
                            mDrageCheck  = true;
                            mDrageStartCheckPosition = itemnum;
                            mDrageStartCheck  = true;
                            mListView.playSoundEffect(SoundEffectConstants.CLICK);
                            mDragStartFirstPos = mListView.getFirstVisiblePosition();
                            View view = mListView.getChildAt(mDrageStartCheckPosition - mListView.getFirstVisiblePosition());
                            if (view != null) {
                        		View check = view.findViewById(R.id.ImageItem_Check);
                        		if (check != null) {
                        			// Enables the start row's check view as press feedback until
                        			// the finger lifts or leaves.
                        			check.setEnabled(true);
                        		}
                        	}
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDrageCheck) {
                        mDrageCheck  = false;
                        // The finger never reached another row, so this is a tap: the start row is
                        // toggled now, unless the list scrolled in the meantime.
                        if (mDrageStartCheck && mDrageStartCheckPosition != -1) {
                            mDrageStartCheck = false;
                            if (mDragStartFirstPos == mListView.getFirstVisiblePosition()) {
                            	mListAdapter.setSelectPosion(mDrageStartCheckPosition);
                                mDrageCheckValue = mListAdapter.checkSelectedNote(mDrageStartCheckPosition);
                                mListAdapter.notifyDataSetChanged();
                            }
                            onSelectDoneUpdate(mListAdapter.getCheckCount());
                            
                        }
                        mDrageStartCheckPosition = -1;
                        // Disables every visible check view to undo the press feedback.
                        for (int i = 0 ; i < mListView.getChildCount(); i++) {
                        	View view = mListView.getChildAt(i);
                        	if (view != null) {
                        		View check = view.findViewById(R.id.ImageItem_Check);
                        		if (check != null) {
                        			check.setEnabled(false);
                        		}
                        	}
                        }
                        return true;
                    } else if (mDrageCheckOut) {
                        mDrageCheckOut = false;
                        for (int i = 0 ; i < mListView.getChildCount(); i++) {
                        	View view = mListView.getChildAt(i);
                        	if (view != null) {
                        		View check = view.findViewById(R.id.ImageItem_Check);
                        		if (check != null) {
                        			check.setEnabled(false);
                        		}
                        	}
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDrageCheckOut) {
                        return true;
                    }
                    // A scroll during the drag stops it, because the stored row positions no
                    // longer match the rows on screen.
                    if (mDragStartFirstPos != mListView.getFirstVisiblePosition()) {
                        mDrageCheck = false;
                    }
                    if (mDrageCheck) {
                        if (x > mListView.getWidth() - mCheckBoxWidth) {
                            itemnum = mListView.pointToPosition(x, y);
                            // On the first move to another row, the start row is toggled and its
                            // new state becomes the target for every row passed afterwards.
                            if (itemnum != mDrageStartCheckPosition && mDrageStartCheck) {
                                mDrageStartCheck = false;
                                mListAdapter.setSelectPosion(mDrageStartCheckPosition);
                                mDrageCheckValue = mListAdapter.checkSelectedNote(mDrageStartCheckPosition);
                                mListAdapter.notifyDataSetChanged();
                                onSelectDoneUpdate(mListAdapter.getCheckCount());
                                View view = mListView.getChildAt(mDrageStartCheckPosition - mListView.getFirstVisiblePosition());
                                if (view != null) {
                            		View check = view.findViewById(R.id.ImageItem_Check);
                            		if (check != null) {
                            			check.setEnabled(false);
                            		}
                            	}
                            }
                            // No row under the finger, for example past the last item, ends the
                            // drag for the rest of the gesture.
                            if (itemnum == GridView.INVALID_POSITION) {
                                mDrageCheck = false;
                                mDrageCheckOut = true;
                            } else {
                                // Fills rows skipped by a fast move. With the anchor at 2 and the
                                // finger at 6, from is 3 and to is 6, so rows 3 to 5 are set here
                                // and row 6 is set just below.
                                if (Math.abs(mDrageStartCheckPosition - itemnum) > 1) {
                                    int from;
                                    int to;
                                    if (mDrageStartCheckPosition > itemnum) {
                                        from = itemnum + 1;
                                        to = mDrageStartCheckPosition;
                                    } else {
                                        from = mDrageStartCheckPosition + 1;
                                        to = itemnum;
                                    }
                                    for (int i = from ; i < to ; i++) {
                                        // setSelectPosion is called only when checkSelectedNote
                                        // differs from the target, so each row passed ends in the
                                        // target state.
                                        if (mDrageCheckValue) {
                                            if (!mListAdapter.checkSelectedNote(i)) {
                                            	mListAdapter.setSelectPosion(i);
                                            }
                                        } else {
                                            if (mListAdapter.checkSelectedNote(i)) {
                                            	mListAdapter.setSelectPosion(i);
                                            }
                                        }
                                    }
                                }
                                if (itemnum != mDrageStartCheckPosition) {
                                    if (mDrageCheckValue) {
                                        if (!mListAdapter.checkSelectedNote(itemnum)) {
                                        	mListAdapter.setSelectPosion(itemnum);
                                        }
                                    } else {
                                        if (mListAdapter.checkSelectedNote(itemnum)) {
                                        	mListAdapter.setSelectPosion(itemnum);
                                        }
                                    }
                                }
                                // The current row becomes the anchor, so the next move only fills
                                // the gap from here.
                                mDrageStartCheckPosition = itemnum;
                                mListAdapter.notifyDataSetChanged();
                                onSelectDoneUpdate(mListAdapter.getCheckCount());
                            }
                        } else {
                            // Leaving the checkbox strip sideways ends the drag.
                            mDrageCheck = false;
                            mDrageCheckOut = true;
                        }
                        return true;
                    } else if (x > mListView.getWidth() - mCheckBoxWidth) {
                        mDrageCheckOut = true;
                        if (mDrageStartCheck) {
                            mDrageStartCheck = false;
                            View view = mListView.getChildAt(mDrageStartCheckPosition - mListView.getFirstVisiblePosition());
                            mDrageStartCheckPosition = -1;
                            if (view != null) {
                        		View check = view.findViewById(R.id.ImageItem_Check);
                        		if (check != null) {
                        			check.setEnabled(false);
                        		}
                        	}
                        }
                        return true;
                    }
                    break;
                default:
                    break;
                }
                // Returning false lets the list handle every other touch, including normal
                // scrolling.
                return false;
    		}
    	});
        
        // Reapplies the restored ids by position, the same way initGrid does.
        if (mSelected != null) {
        	String[] ids = mSelected.split(";");
        	 for (int i = 0; i < ids.length; i++) {
        		 int id = Integer.parseInt(ids[i]);
        		 mListAdapter.setSelectPosion(mListAdapter.getPositonBySketchid(id));
        	 }
        	 onSelectDoneUpdate(mListAdapter.getCheckCount());
        }
	}
	
	private void showNotesDeletePopup() {

		// Only the OK button starts deleting; Cancel just closes the dialog.
		mDeletePopup = new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.memodelete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteProcess();
					}
				}).setNegativeButton(R.string.cancel, null).create();

		if (SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
			mDeletePopup.setIcon(-2);
		}

		mDeletePopup.show();

		// Clearing the field on dismiss keeps onDestroy from dismissing a dialog that is already
		// gone.
		mDeletePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mDeletePopup = null;
			}
		});
	}
	
	/**
	 * Turns the selected ids into the full list of rows to delete. With nothing selected, the
	 * activity finishes without setting a result.
	 */
	private void deleteProcess(){
		
		if (mDeleteItem == null) {
			mDeleteItem = new ArrayList<Integer>();
		}
		mDeleteItem.clear();

		int noteid;
		Set<Integer> select;
		if (mFolderThumb) {
			select = mThumbAdapter.getSelectedSet();
		} else {
			select = mListAdapter.getSelectedSet();
		}
		
		String[] PROJECTION_DETAIL = new String[] { "_id" };
		
		if (select.size() > 0) {
			for (Integer aList : select) {
				noteid = aList.intValue();
				
				String sorting = "page_number DESC";
		    	// Each selected id matches its own row and every row whose firstpage_id equals it,
		    	// limited to locate = 0. page_number DESC queues the highest page first.
		    	String searchWhere = "(_id = " + noteid 
					 + " OR firstpage_id = " + noteid 
					 + ") AND locate = 0";
				Cursor cursor = getContentResolver().query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, 
						searchWhere, null, sorting);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						mDeleteItem.add(id);
					} while(cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			// RESULT_OK is set as soon as deletion starts, so it stays set even if the user
			// cancels partway.
			onDelete();
			setResult(RESULT_OK);
		} else {
			finish();
		}
	}
	  
	/**
	 * Requires mDeleteItem to be filled by deleteProcess. Deselecting first makes the stop path's
	 * zero count match the adapter, and mRunning is set before the post so the first run deletes.
	 */
	public void onDelete() {
		if (mRunner == null) {
            mRunner = new Handler();
        }
		mDelete = mDeleteItem.iterator();
		
		if (mFolderThumb) {
			mThumbAdapter.deselectAll();
    	} else {
    		mListAdapter.deselectAll();
    	}
		popupRunDelete();
		mRunning = true;
		mPausing = false;
		mRunner.post(mDeleteRunnable);
	}
	
	/**
	 * Formats the plural resource with count both as quantity and argument, for example 3 gives
	 * the plural form for 3 with "3" inserted.
	 */
	public void onSelectDoneUpdate(int count) {

		if (mLastSelectionModeCallback != null) {
			String title = String.format(
				    getResources().getQuantityString(R.plurals.selected_message_count, count),
				    count);
			mLastSelectionModeCallback.setTitleUpdate(title);
			mLastSelectionModeCallback.updateActionMode();
		}
	}
	
	/**
	 * Cancels the notification posted under the same id, removes the entry's directory, then marks
	 * its database row deleted.
	 */
	private void deleteNoteById(int id){
		NotificationManager mNotimanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotimanager.cancel(id);
		String dir = Util.getDirNameById(this, id);
    	Util.deleteDir(dir);
    	Util.setDbDelete(this,id);
	}

	/**
	 * The dialog cannot be closed by back or by touching outside, so Cancel is the only way to
	 * stop. It clears mRunning, and the next run sees that.
	 */
	private void popupRunDelete() {
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
		mProgressDialog.setTitle(R.string.delete);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(mDeleteItem.size());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				mRunning = false;
		    }
		});
		mProgressDialog.show();
		mProgressDialog.setProgress(0);
	}
	
	private void finishSelectionMode()  {
		if (isInSelectionMode()) {		
        	mSelectionMode.finish();
        }
	}
	
	/**
	 * Finishing the action mode ends up in onDestroyActionMode, which finishes the activity; the
	 * adapter is still refreshed with cleared choices.
	 */
	public void onDeselectAll() {
		
		if (isInSelectionMode()) {
			finishSelectionMode();
		}
		listAdapterRefresh();
	}
	
	/**
	 * Clears the view's choice state and reloads the adapter for the same folder.
	 */
	private void listAdapterRefresh(){
		if(mThumbAdapter != null) {
			mGrid.clearChoices();
			mThumbAdapter.refreshCursor(this, null, mFolderId, false);
		}
	    if (mListAdapter != null) {
		    mListView.clearChoices();
			mListAdapter.refreshCursor(this, null, mFolderId, false);
	    }
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {  
        boolean isKeyUp = true;          
        switch(keyCode) {  
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                finish();
                break;  
            default:  
                isKeyUp = false;
                break;  
        }  
         
        if (isKeyUp) {
            return isKeyUp;  
        } else {
            return super.onKeyUp(keyCode, event);  
        }
    }
	
	/**
	 * Puts a button in the action mode's custom view that shows the count and opens a dropdown
	 * with select-all and deselect-all.
	 */
	private class SelectionModeCallback implements android.view.ActionMode.Callback, PopupMenu.OnMenuItemClickListener{
	    private Menu mMenu;
	    private Menu mDrowDownMenu;
	    private PopupMenu mPopupMenu;
	    private Button mButton;

	    @Override
	    public boolean onActionItemClicked(ActionMode val, MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {
				case R.id.select_action_delete: {
					result = true;
					showNotesDeletePopup();					
					break;
				}
			}
			return result;
		}
	    
	    @Override
	    public boolean onMenuItemClick(MenuItem item) {
			boolean result = true;
			int count;
			String title;
			switch (item.getItemId()) {
				// The title uses the adapter's total count, because select-all checks every item.
				case R.id.action_select_all:
					if (mFolderThumb) {
						mThumbAdapter.selectAll();
						count = mThumbAdapter.getCount();
			    	} else {
			    		mListAdapter.selectAll();
			    		count = mListAdapter.getCount();
			    	}
					title = String.format(
                            getResources().getQuantityString(R.plurals.selected_message_count, count),
                            count);
					setTitleUpdate(title);
					updateActionMode();
					break;
					
				case R.id.action_deselect_all:
					if (mFolderThumb) {
			    		mThumbAdapter.deselectAll();
			    	} else {
			    		mListAdapter.deselectAll();
			    	}
					count = 0;
					title = String.format(
                            getResources().getQuantityString(R.plurals.selected_message_count, count),
                            count);
					setTitleUpdate(title);
					updateActionMode();
					break;
				default:
					result = false;
					break;
			}
			return result;
		}
	    
	    /**
	     * mButton stays null until onCreateActionMode has run, so earlier calls do nothing.
	     */
	    public void setTitleUpdate(String title) {
	    	if (mButton != null) {
	    		mButton.setText(title);
	    	}
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode val) {
	    	finish();
	    }
	    
	    @Override
	    public boolean onPrepareActionMode(ActionMode val, Menu menu) {

	       updateActionMode();
	       
	       return false;
	    }
	    
	    @Override
	    public boolean onCreateActionMode(ActionMode val, Menu menu) {

	    	mSelectionMode = val;
	       
	    	MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.select_action, menu);
	        mMenu = menu;
	        LayoutInflater li = LayoutInflater.from(SkyPenDeleteSubFolder.this);
			View customView = li.inflate(R.layout.selectmode_drowdown_view, null);
			mButton = (Button) customView.findViewById(R.id.selection_menu);
			mPopupMenu = new PopupMenu(SkyPenDeleteSubFolder.this, mButton);
			mDrowDownMenu = mPopupMenu.getMenu();
	        mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDrowDownMenu); 
	        mPopupMenu.setOnMenuItemClickListener(this);
	        mButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int count;
					int checked;
					
					// The dropdown offers exactly one choice. Deselect-all appears only when every
					// item is checked, so 5 of 5 shows deselect-all, while 3 of 5 or 0 shows
					// select-all.
					if (mFolderThumb) {
						count = mThumbAdapter.getCount();
						checked = mThumbAdapter.getCheckCount();
					} else {
						count = mListAdapter.getCount();
						checked = mListAdapter.getCheckCount();
					}
					
					if ( checked > 0) {
						if (checked == count) {
							mDrowDownMenu.findItem(R.id.action_select_all).setVisible(false);
							mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
						} else {
							mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
							mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
						}
					} else {
						mDrowDownMenu.findItem(R.id.action_select_all).setVisible(true);
						mDrowDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
					}
					mPopupMenu.show();
				}
	        });

			val.setCustomView(customView);

			int count = 0;
			String title = String.format(
                    getResources().getQuantityString(R.plurals.selected_message_count, count),
                    count);
	        setTitleUpdate(title);
	        return true;
	    }

		/**
		 * Shows the delete item only while at least one entry is checked. It does nothing until
		 * onCreateActionMode has stored the menu.
		 */
		public void updateActionMode() {
			if (mMenu != null) {	
		    	if (mThumbAdapter != null) {
		    		if (mThumbAdapter.getCheckCount() > 0)  {
		    			 mMenu.findItem(R.id.select_action_delete).setVisible(true);
		    		} else {
		    			 mMenu.findItem(R.id.select_action_delete).setVisible(false);
		    		}
		    	} else {
		    		if (mListAdapter != null) {
			    		if (mListAdapter.getCheckCount() > 0)  {
			    			 mMenu.findItem(R.id.select_action_delete).setVisible(true);
			    		} else {
			    			 mMenu.findItem(R.id.select_action_delete).setVisible(false);
			    		}
		    		}
		    	}
			}
		}
	}
	
	/**
	 * mSelectionMode is set in onCreateActionMode and cleared in onDestroy.
	 */
	public boolean isInSelectionMode() {
		return mSelectionMode != null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mThumbAdapter != null) {
			boolean checked;
			if (mClickedPos != null) {
				for (int i = 0; i < mClickedPos.size(); i++) {
					int pos = mClickedPos.get(i);
					if (pos != position) {
						mThumbAdapter.setSelectPosion(pos);
					}
				}
			}
			checked = mThumbAdapter.setSelectPosion(position);
			if (checked) {
				onSelectDoneUpdate(mThumbAdapter.getCheckCount());
			}
			if (mClickedPos != null) {
				mClickedPos.clear();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mWideDisplay = false;
		} else {
			mWideDisplay = true;
		}
	
		if (mThumbAdapter != null) {
			mGrid.setNumColumns(getResources().getInteger(R.integer.LIST_GRID_FULL));
			mThumbAdapter.setWideDisplay(mWideDisplay);
        } else if (mListAdapter != null) {
        	mListAdapter.setWideDisplay(mWideDisplay);
        }

	}

	@Override
	public void sketchpadFolderGridAdapterGetView(int pos, boolean check) {
		mGrid.setItemChecked(pos, check);
	}

	@Override
	public void sketchpadFolderListAdapterGetView(int pos, boolean check) {
	}
}
