/*
 * Shows a grid of folders followed by sketches through FolderGridAdapter, and reports clicks, long
 * clicks, position changes and empty results to a host through Callback. The host sets search,
 * folder, sketch, subfolder and display flags with setters before onActivityCreated builds the
 * adapter in initList; later setter calls reshape the live grid. Positions below the adapter's
 * folder count are folders and the rest are sketches. After each data refresh, mCurCheckPosition
 * is found again by sketch or folder id. A content observer refreshes on provider changes, a touch
 * listener gathers delete-mode taps, and a two-second hover slides in a preview gallery animated
 * through setPreviewTopAnim.
 */
package com.almero.app.skypen_extend.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Fragment;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FolderGridAdapter;
import com.almero.app.skypen_extend.adapter.PreviewGalleryAdapter;
import com.almero.app.skypen_extend.page.customview.AutoScrollGridView;
import com.almero.app.skypen_extend.page.customview.SkyPenGallery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oem.OemFramework;

public class FolderGridFragment extends Fragment 
	implements View.OnHoverListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FolderGridAdapter.Callback {
	/**
	 * Registered in initList on both the folder and the sketch URIs and unregistered in
	 * onDestroyView; its onChange reruns the refresh and relocates the current item.
	 */
	private SketchContentObserver mObserver;

	/**
	 * Item and long-click hooks get the grid position, while the folder variants get the folder id
	 * instead. Their boolean is true when the tapped item was already the checked one in wide,
	 * non-subfolder display. OnChange and Init get the current position, SelectDoneUpdate gets the
	 * adapter's checked count, and NoView fires when a refresh finds no items.
	 */
	public interface Callback {
		void onSketchpadFolderGridFragmentItemClickCallBack(int position, boolean isClicked);
		void onSketchpadFolderGridFragmentItemLongClickCallBack(int position, boolean isClicked);
		void onSketchpadFolderGridFragmentItemFolderClickCallBack(int folerid, boolean isClicked);
		void onSketchpadFolderGridFragmentItemFolderLongClickCallBack(int folderid, boolean isClicked);
		void onSketchpadFolderGridFragmentOnChangeCallBack(int position);
		void onSketchpadFolderGridFragmentSelectDoneUpdate(int seletDoneCnt);
		void onSketchpadFolderGridFragmentInitCallBack(int position);
		void onSketchpadFolderGridFragmentNoView();
	}
	private Callback mCallBack;
	/**
	 * The message code is removed whenever the hover moves or exits, so only the latest hovered
	 * item's message can fire, 2000 ms after the hover settled on it.
	 */
	private static final int HOVER_PREVIEW_MSG = 100;
	private static final int HOVER_PREVIEW_TIMEOUT = 2000;
	private ViewGroup mHoverPreview;
	private SkyPenGallery mPreviewGaller;
	private PreviewGalleryAdapter mPreveiwAdapter;
	/**
	 * The preview slides between translationY mPreviewHeight (hidden below its frame) and 0 (fully
	 * shown).
	 */
	private int mPreviewHeight;

	private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator(
			1.5f);
	/**
	 * ObjectAnimator resolves this name to the public setPreviewTopAnim(int) on this fragment by
	 * reflection, so renaming one without the other stops the animation.
	 */
	private static final String PROP_PREVIEW_TOP = "PreviewTopAnim";
	/**
	 * Kept so that a new show or hide can cancel the animation still running and flag its
	 * listener, stopping the old end handler from acting.
	 */
	private Animator mLastAnimator;
	private AnimatorListener mLastAnimatorListener;
	private static final int ANIMATION_DURATION = 300;

	private AutoScrollGridView mGrid;
	private static final String BUNDLE_SELECTED = "SketchpadFolderGridFragment.Selected";
	private static final String BUNDLE_FOLDER_SELECTED = "SketchpadFolderGridFragment.FolderSelected";
	private String mSearch;
	/**
	 * Semicolon-terminated id lists such as "12;40;", written in onSaveInstanceState, read back in
	 * onCreateView and consumed by initList.
	 */
	private String mSelected;
	private String mFolderSelected;
    /**
     * mFolderId is the folder whose contents the adapter lists; mSketchId and mProcessFolderId are
     * the ids of the current sketch or folder, with the other one set to -1, and are what survive
     * refreshes where positions do not.
     */
    private int mFolderId;
	private int mSketchId;
    private int mProcessFolderId;
	private boolean mLoadSD;
	private boolean mDeleteMode;
	private boolean mSubFolder;
    private boolean mWideDisplay;
	/**
	 * Can become -1 when initList finds no position for mProcessFolderId; requestSelectionToScreen
	 * and the Init callback skip -1.
	 */
	private int mCurCheckPosition = 0;

    private TextView mEmptyText;
    private ImageView mEmptyImage;
	private FolderGridAdapter mAdapter;
	/**
	 * These equal AbsListView's single and multiple choice constants (1 and 2), since mChoiceMode
	 * goes straight into setChoiceMode.
	 */
	private static final int CHOICE_MODE_SINGLE = 1;
	private static final int CHOICE_MODE_MULTIPLE = 2;
	/**
	 * Read from resources according to mSubFolder; the full count is used in delete mode and the
	 * normal count otherwise.
	 */
	private int mNorColumns;
	private int mFullColumns;

	private int mChoiceMode = CHOICE_MODE_SINGLE;
	/**
	 * True while a touch that began in delete mode has not yet reached ACTION_UP; if delete mode
	 * ends mid-gesture, the touch listener swallows the rest of that gesture.
	 */
	private boolean mPreDeleteMode;
	/**
	 * Positions touched down on during delete mode; onItemClick toggles each one besides the
	 * clicked item, and a move beyond 30 px clears them.
	 */
	private List<Integer> mClickedPos = new ArrayList<Integer>();
	private int mPreY;
	private int mPreX;
	private Handler mHandler;
	/**
	 * Position whose preview is pending or shown, -1 when none.
	 */
	private int mPreviewPos;

    /**
     * Releases everything bound to the view: it closes both adapters, unregisters the observer,
     * drops any pending hover message and nulls the references. The host callback is cleared as
     * well, so setCallback must be called again for a new view. Many public methods dereference
     * mGrid or mAdapter without checks and must not run until onActivityCreated has rebuilt them.
     */
    @Override
    public void onDestroyView() {
    	mGrid = null;
    	mHoverPreview = null;
    	if (mPreviewGaller != null) {
    		mPreviewGaller.clear();
    		mPreviewGaller = null;
    	}
    	if (mPreveiwAdapter != null) {
    		mPreveiwAdapter.close();
    		mPreveiwAdapter = null;
    	}
    	if (mAdapter != null) {
    		mAdapter.close();
    		mAdapter = null;
    	}
    	mCallBack = null;
        if (mObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
		mSearch = null;
		mSelected = null;
		mFolderSelected = null;
		mEmptyText = null;
		if (mEmptyImage != null) {
			mEmptyImage.setImageDrawable(null);;
			mEmptyImage = null;			
		}
		if (mHandler != null) {
			mHandler.removeMessages(HOVER_PREVIEW_MSG);
			mHandler = null;
		}
    	mLastAnimator = null;
    	mLastAnimatorListener = null;
    	if (mClickedPos != null) {
    		mClickedPos.clear();
    		mClickedPos = null;
    	}
    	super.onDestroyView();		
    }
    
	/**
	 * Dummy focus ids are cleared here and also on every click and long click.
	 */
	@Override
	public void onPause() {
        super.onPause();
		if (mAdapter != null) {
			mAdapter.clearDummyFocusIds();
		}
	}

	public void setCallback(Callback callback) {
		mCallBack = callback;
	}

	public void setSearch(String set) {
		mSearch = set;
	}
	public void setSketchId(int set) {
		mSketchId = set;
	}
	public void setProcessFolderId(int set) {
		mProcessFolderId = set;
	}
	public void setSubFolder(boolean set) {
		mSubFolder = set;
	}
    /**
     * Acts only on an actual change. Shows the check highlight only in wide, non-subfolder mode,
     * re-reads the column counts, and reapplies columns, spacing, shelf offset and background. It
     * then scrolls back to the current item, or, in delete mode, to the position captured before
     * relayout.
     */
    public void setWideDisplay(boolean set) {
        if (mWideDisplay != set) {
            mWideDisplay = set;
			if (mWideDisplay) {
				if (mGrid != null && !mSubFolder) {
					mGrid.setItemChecked(mCurCheckPosition, true);
				}
			} else {
	            if (mGrid != null) {
					mGrid.setItemChecked(mCurCheckPosition, false);
				}
			}
            if (mGrid != null) {
            	// Despite its name this holds the last visible position, taken before the column
            	// count changes so delete mode can return to the same region.
            	int firstPos = mGrid.getLastVisiblePosition();
				if (mSubFolder) {
                	mNorColumns = getActivity().getResources().getInteger(R.integer.LIST_GRID_NORMAL);
					mFullColumns = getActivity().getResources().getInteger(R.integer.LIST_GRID_FULL);
				} else {
                	mNorColumns = getActivity().getResources().getInteger(R.integer.FOLDER_GRID_NORMAL);
					mFullColumns = getActivity().getResources().getInteger(R.integer.FOLDER_GRID_FULL);
				}
				if (mDeleteMode) {
	                mGrid.setNumColumns(mFullColumns);
				} else {
	                mGrid.setNumColumns(mNorColumns);
				}
                mGrid.setVerticalSpacing(getActivity().getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
                if (!mSubFolder) {
                    mGrid.setShelf(R.drawable.list_bg_shelf);
				}
                if (mCurCheckPosition != -1) {
                    mGrid.requestPositionToScreenDelay(mCurCheckPosition);
                }
                if (mWideDisplay) {
                    mGrid.setShelfOffset(getResources().getDimensionPixelSize(R.dimen.list_shelf_offset_land));
                } else {
                    mGrid.setShelfOffset(getResources().getDimensionPixelSize(R.dimen.list_shelf_offset));
				}
                // Horizontal spacing exists only in the wide folder layout outside delete mode;
                // every other layout packs columns with 0.
                if (mWideDisplay && !mSubFolder && !mDeleteMode) {
                    mGrid.setHorizontalSpacing(getActivity().getResources().getDimensionPixelOffset(R.dimen.grid_h_offset));
				} else {
	                mGrid.setHorizontalSpacing(0);
				}
				if (mAdapter != null) {
					mAdapter.setWideDisplay(mWideDisplay);
				}
				if (getView() != null) {
					if (mWideDisplay && mSubFolder) {
						getView().setBackgroundResource(R.drawable.v_note_thumbnail_note_bg02_land);
					} else {
						getView().setBackgroundResource(R.drawable.skypen_thumbnail_note_bg);
					}						
				}
				if (!mDeleteMode) {
					requestSelectionToScreen();
				} else {
					mGrid.requestPositionToScreenDelay(firstPos);
				}
            }
        }
    }
	public int getFolderId() {
		return mFolderId;
	}
	/**
	 * Changing folders resets the current position to 0. When leaving the root (folder 0), the
	 * grid backs up its horizontal scroll so setRestoreScrollX can restore it on return. The
	 * adapter is not reloaded here; listAdapterRefresh must follow.
	 */
	public void setFolderId(int set) {
        if (mFolderId != set) {
            mCurCheckPosition = 0;
	        if (mFolderId == 0 && mGrid != null) {
				mGrid.backUpScrollX();
			}
		}
        mFolderId = set;
    }
    
	public void setRestoreScrollX() {
		if (mGrid != null) {
			mGrid.requestRestoreScroll();
		}
	}

	public void setDummyFocusIds(HashSet<Integer> set) {
		if (mAdapter != null) {
			mAdapter.setDummyFocusIds(set);
		}
	}

	/**
	 * Remembers whether the current item was a folder before refreshing, then finds it again by
	 * mProcessFolderId or mSketchId. If the lookup fails, the old position is kept and clamped to
	 * the last item. Example: 3 folders and 5 sketches, current position 7; after that sketch is
	 * deleted, the lookup returns -1 and 7 >= 7 clamps to 6. Needs mAdapter and mGrid, so it must
	 * run after initList.
	 */
	public void refreshList() {
		boolean folder = false;
		if (mCurCheckPosition < mAdapter.getFolderCount()) {
			folder = true;
		}
		mAdapter.refreshList();
		if (folder) {
			int new_folderId = mAdapter.getPositonByFolderid(mProcessFolderId);
			if(new_folderId != -1){
				mCurCheckPosition = new_folderId;
			} 
		} else {
			int new_sketchId = mAdapter.getPositonBySketchid(mSketchId);
			if(new_sketchId != -1){
				mCurCheckPosition = new_sketchId;
			}

		}
		// With an empty adapter the position is left as it was.
		if (mAdapter.getCount() > 0 && mCurCheckPosition >= mAdapter.getCount()) {
			mCurCheckPosition = mAdapter.getCount()-1;
		}
		if (mWideDisplay && !mSubFolder) {
			mGrid.setItemChecked(mCurCheckPosition, true);
		}
	}

	/**
	 * Before the grid exists the flag is only stored; initList passes it to the adapter
	 * constructor.
	 */
	public void setLoadSD(boolean set) {
        if (mLoadSD != set) {
            mLoadSD = set;
	        if (mGrid != null) {
    	       	listAdapterRefresh();
			}
		}
    }

	/**
	 * The check highlight appears only in wide, non-subfolder display; any other layout clears
	 * choices so nothing stays highlighted.
	 */
	public void setChoiceMode(int choiceMode) {
		mChoiceMode = choiceMode;
		
		if (mGrid != null) {
			mGrid.setChoiceMode(mChoiceMode);
			if (mWideDisplay && !mSubFolder) {
				mGrid.setItemChecked(mCurCheckPosition, true);
			} else {
				mGrid.clearChoices();
			}
		}
	}

	/**
	 * An id the adapter cannot find leaves everything unchanged; otherwise the item becomes
	 * current, the host is told through OnChange and the grid scrolls to it.
	 */
	public void setCurrentPosBySketchId(int set) {	
		int index = mAdapter.getPositonBySketchid(set);
		if (index != -1) {
			mSketchId = set;
			mCurCheckPosition = index;
			if (mWideDisplay && !mSubFolder) {
				mGrid.setItemChecked(mCurCheckPosition, true);
			}
			if (mCallBack != null) {
				mCallBack.onSketchpadFolderGridFragmentOnChangeCallBack(mCurCheckPosition);
			}
			requestSelectionToScreen();
		}
	}

	protected void requestSelectionToScreen() {
		if (mCurCheckPosition != -1 && mGrid != null) {
			mGrid.requestPositionToScreen(mCurCheckPosition);
		}
	}

	/**
	 * Requeries with the current search, folder and SD flag. Pending hover previews are dropped
	 * first because positions may shift. The current item is found again by sketch id first and
	 * folder id second, the reverse of refreshList. Empty text and image are updated only when a
	 * callback exists, just before NoView is sent. Assumes mGrid is set whenever mAdapter is.
	 */
	public void listAdapterRefresh() {
		if (mHandler != null) {
			mHandler.removeMessages(HOVER_PREVIEW_MSG);
		}
		if (mAdapter != null) {
			mGrid.clearChoices();
	   		mAdapter.refreshCursor(getActivity(), mSearch, mFolderId, mLoadSD);

	        if (mAdapter.getCount() > 0) {
				int new_sketchId = mAdapter.getPositonBySketchid(mSketchId);
				if(new_sketchId != -1){
					mCurCheckPosition = new_sketchId;
				} else {
					int new_sketchId1 = mAdapter.getPositonByFolderid(mProcessFolderId);
					if(new_sketchId1 != -1){
						mCurCheckPosition = new_sketchId1;
					}
				}

				if (mAdapter.getCount() > 0 && mCurCheckPosition >= mAdapter.getCount()) {
					mCurCheckPosition = mAdapter.getCount()-1;
				}
				if (mWideDisplay && !mSubFolder) {
					mGrid.setItemChecked(mCurCheckPosition, true);
				}
				if (mCallBack != null) {
					mCallBack.onSketchpadFolderGridFragmentOnChangeCallBack(mCurCheckPosition);
				}
	        } else if(mCallBack != null) {
        		if (mEmptyText != null) {
					if (mSearch != null) {
						mEmptyText.setText(R.string.no_search);
					} else {
	        			mEmptyText.setText(R.string.emptymemo);
					}
				}
	    		if (mEmptyImage != null) {
					if (mSearch != null) {
						mEmptyImage.setImageResource(R.drawable.no_search_01);						
					}else{
	    				mEmptyImage.setImageResource(R.drawable.no_memo_01);
					}
	    		}
				mCallBack.onSketchpadFolderGridFragmentNoView();
			}

			if (!mDeleteMode) {
				requestSelectionToScreen();
	        }
        }
    }

	/**
	 * Column counts must be read before initList, which applies mNorColumns, so mSubFolder has to
	 * be set before this callback.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mSubFolder) {
    		mNorColumns = getActivity().getResources().getInteger(R.integer.LIST_GRID_NORMAL);
			mFullColumns = getActivity().getResources().getInteger(R.integer.LIST_GRID_FULL);
		} else {
    		mNorColumns = getActivity().getResources().getInteger(R.integer.FOLDER_GRID_NORMAL);
			mFullColumns = getActivity().getResources().getInteger(R.integer.FOLDER_GRID_FULL);
		}
		initList();
	}

	/**
	 * Each of these returns 0 while the adapter is not yet built or has been released.
	 */
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}
	public int getFolderCount() {
		return mAdapter == null ? 0 : mAdapter.getFolderCount();
	}
	public int getCheckItemCount() {
		return mAdapter == null ? 0 : mAdapter.getCheckCount();
	}
	/**
	 * Wraps around the ends. With 5 items, next from 4 gives (4+1)%5 = 0, and previous from 0
	 * gives (0+5-1)%5 = 4; adding the count first keeps the dividend non-negative so % never
	 * yields -1.
	 */
	public void gotoNewPos(boolean next) {
		int newPos;
		if (next) {
			newPos = (mCurCheckPosition + 1) %mAdapter.getCount();
		} else {
			newPos = (mCurCheckPosition+mAdapter.getCount()-1) %mAdapter.getCount();
		}
		mGrid.setItemChecked(mCurCheckPosition, false);
		mCurCheckPosition = newPos;
		if (mWideDisplay && !mSubFolder) {
			mGrid.setItemChecked(mCurCheckPosition, true);
		}
		requestSelectionToScreen();
	}
	/**
	 * Same wraparound as gotoNewPos, without moving the selection.
	 */
	public String getSketchNextName() {
		int newPos = (mCurCheckPosition + 1) %mAdapter.getCount();
		return mAdapter.getSketchName(newPos);
	}
	public String getSketchPrevName() {
		int newPos = (mCurCheckPosition+mAdapter.getCount()-1) %mAdapter.getCount();
		return mAdapter.getSketchName(newPos);
	}

	public String getSketchName(int position) {
		return mAdapter.getSketchName(position);
	}

	public String getSketchFileName(int position) {
		return mAdapter.getSketchFileName(position);
	}

	/**
	 * Folder positions come first and yield 0 here rather than an adapter lookup.
	 */
	public int getSketchId(int position) {
		if (position < mAdapter.getFolderCount()) {
			return 0;
		}
		return mAdapter.getSketchId(position);
	}

	/**
	 * Returns 0 for negative positions and for any sketch position.
	 */
	public int getFolderId(int position) {
		if (position < 0 || position >= mAdapter.getFolderCount()) {
			return 0;
		}
		return mAdapter.getFolderId(position);
	}

	public int getSketchLock(int position) {
		return mAdapter.getSketchLock(position);
	}

	public int getCurrentPos() {
		return mCurCheckPosition;
	}

	/**
	 * Adapter positions are turned into child indexes by subtracting the first visible position.
	 * An off-screen item gives a null child and the point stays (0,0); otherwise it is the item's
	 * top-left corner in grid coordinates.
	 */
	public Point getCurItemPos() {
		Point pos = new Point();
		Rect pframe = new Rect();
		ViewGroup item = (ViewGroup) mGrid.getChildAt(mCurCheckPosition - mGrid.getFirstVisiblePosition());
		if (item != null) {
			item.getHitRect(pframe);
			pos.x = pframe.left;
			pos.y = pframe.top;
			return pos;
		}
		return pos;
	}

	/**
	 * One entry per adapter item, folders and sketches alike, each taken from getFolderName.
	 */
	public CharSequence[] getFolderNames() {
		int count = mAdapter.getCount();
		CharSequence[] names = new CharSequence[count];
		for (int i=0; i<count; i++) {
			names[i] = mAdapter.getFolderName(i);
		}
		return names;
	}

	/**
	 * Focus and the directional sound happen only when the grid has items.
	 */
	public void requestFocus(int direction) {
		if (mGrid != null && mGrid.getCount() > 0) {
			mGrid.requestFocus(direction);
			mGrid.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
		}
	}
	
	public boolean isFocus() {
		return mGrid != null ? mGrid.isFocused() : false;
	}
	
	/**
	 * True when the focused selection sits in the first column; with 4 columns, position 8 gives 8
	 * % 4 = 0, letting the host move focus out to the left.
	 */
	public boolean getLeftFocusMove() {
		boolean handle = false;
		if (mGrid != null && mGrid.isFocused() && mGrid.getSelectedItemPosition() % mGrid.getNumColumns() == 0) {
			handle = true;
		}
		return handle;
	}

	/**
	 * True in the last column or on the last item; with 4 columns, position 7 gives 7 % 4 = 3.
	 * Grid focus is cleared so the host can take it.
	 */
	public boolean getRightFocusMove() {
		boolean handle = false;
		if (mGrid != null && mGrid.isFocused() 
			&& ((mGrid.getSelectedItemPosition() % mGrid.getNumColumns() == mGrid.getNumColumns()-1) 
					|| (mGrid.getSelectedItemPosition() == mGrid.getCount()-1))) {
			handle = true;
			mGrid.clearFocus();
		}
		return handle;
	}
	
	/**
	 * Returns no view without a container. The preview starts GONE and its translation is set only
	 * by the first animation. Saved selections are restored here, which runs before
	 * onActivityCreated, so initList can apply them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.grid_preview_layout, container, false);

		mGrid = (AutoScrollGridView) view.findViewById(R.id.sketch_list_grid);
        mEmptyText = (TextView) view.findViewById(R.id.grid_empty_text);
        mEmptyImage = (ImageView) view.findViewById(R.id.grid_empty_image);
		mGrid.setEmptyView(view.findViewById(R.id.grid_empty_layout));
		mHoverPreview = (ViewGroup) view.findViewById(R.id.sketch_preview_gallery_layout);
		mPreviewGaller = (SkyPenGallery) view.findViewById(R.id.sketch_preview_gallery);
		mPreviewHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.hover_preview_height);
		mHoverPreview.setVisibility(View.GONE);


		if (mWideDisplay && mSubFolder) {
			view.setBackgroundResource(R.drawable.v_note_thumbnail_note_bg02_land);
		} else {
			view.setBackgroundResource(R.drawable.skypen_thumbnail_note_bg);
		}

		if (mWideDisplay && !mSubFolder) {
			mGrid.setHorizontalSpacing(getActivity().getResources().getDimensionPixelOffset(R.dimen.grid_h_offset));
		} else {
			mGrid.setHorizontalSpacing(0);
		}
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
       return view;
	}

    /**
     * Writes selections only in delete mode with at least one checked item, as "a;b;" strings.
     * Each key is put only when its set is non-empty, so restore reads null for a missing set. The
     * sketch set's values are later read back as sketch ids and the folder set's values as folder
     * ids.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        StringBuilder selected = new StringBuilder();
        StringBuilder folderselected = new StringBuilder();
        
		if (mDeleteMode) {
			selected.insert(0, "");
			folderselected.insert(0, "");
			if (mAdapter.getCheckCount() > 0) {
				Set<Integer>selectedItems = mAdapter.getSelectedSet();
				Iterator<Integer> saveItem = selectedItems.iterator();
				if (saveItem != null && saveItem.hasNext()) {
					do {
						int index = saveItem.next();
						selected.append(index+";");
					} while(saveItem.hasNext());
					mSelected = selected.toString();
					outState.putString(BUNDLE_SELECTED, mSelected);
				}
				Set<Integer>folderselectedItems = mAdapter.getFolderSelectedSet();
				Iterator<Integer> foldersaveItem = folderselectedItems.iterator();
				if (foldersaveItem != null && foldersaveItem.hasNext()) {
					do {
						int index = foldersaveItem.next();
						folderselected.append(index+";");
					} while(foldersaveItem.hasNext());
					mFolderSelected = folderselected.toString();
					outState.putString(BUNDLE_FOLDER_SELECTED, mFolderSelected);
				}
			}
		}
    } 

	/**
	 * A missing key yields null, which initList treats as nothing to reselect.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
		mFolderSelected = savedInstanceState.getString(BUNDLE_FOLDER_SELECTED);
	}

	/**
	 * The mode is recorded even without adapter or grid, so initList can apply it later. Delete
	 * mode disables long click and switches to full columns with multiple choice; leaving it
	 * restores normal columns and single choice.
	 */
	public void setDelete(boolean set) {

		if (mClickedPos != null) {
			mClickedPos.clear();
		}

		mDeleteMode = set;

        if (mAdapter != null && mGrid != null) {
            mAdapter.setDeleteView(mDeleteMode);
   			if (mDeleteMode) {
				mGrid.setLongClickable(false);
				mChoiceMode = CHOICE_MODE_MULTIPLE;
				mGrid.setNumColumns(mFullColumns);
			} else {
				mGrid.setLongClickable(true);
   				mGrid.setNumColumns(mNorColumns);
				mChoiceMode = CHOICE_MODE_SINGLE;
            }
			mGrid.setChoiceMode(mChoiceMode);
        }
	}

	/**
	 * Builds the adapter from the current fields, wires listeners and observers, picks the
	 * starting item, reapplies delete mode and restored selections, and creates the hover Handler
	 * last. Until the Handler exists, onHover returns false.
	 */
	private void initList() {
		mAdapter = new FolderGridAdapter(getActivity(), mSearch, mFolderId, mLoadSD, this);
		mGrid.setAdapter(mAdapter);
        if (!mSubFolder) {
            mGrid.setShelf(R.drawable.list_bg_shelf);
            if (mWideDisplay) {
                mGrid.setShelfOffset(getResources().getDimensionPixelSize(R.dimen.list_shelf_offset_land));
            } else {
                mGrid.setShelfOffset(getResources().getDimensionPixelSize(R.dimen.list_shelf_offset));
            }
        } else {
			if(SkyPenFeature.USE_REARBACK) {
				OemFramework.setDisableRearTouchEvent(mGrid, true);
			}
		}
		if(SkyPenFeature.USE_HOVER_PREVIEW)
		{
			mGrid.setOnHoverListener(this);
		}
		mGrid.setOnItemClickListener(this);
		// In delete mode it only records taps and returns false, so the grid still delivers item
		// clicks.
		mGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mDeleteMode) {
					if (event.getAction() != MotionEvent.ACTION_UP) {
						mPreDeleteMode = true;
					} else {
						mPreDeleteMode = false;
					}
					
					int pos;
					int x = (int) event.getX();
					int y = (int) event.getY();

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						mPreX = x;
						mPreY = y;
						
						pos = mGrid.pointToPosition(x, y);
						if(!mClickedPos.contains(pos)){
							mClickedPos.add(pos);
						}
						break;
					}
					case MotionEvent.ACTION_MOVE:{
						// Moving more than 30 px on either axis from the down point discards the
						// touched positions, so a scroll does not toggle items.
						if(Math.abs(mPreX-x) > 30 || Math.abs(mPreY-y) > 30){
							mClickedPos.clear();
						}
						break;
					}
					case MotionEvent.ACTION_UP:{
						break;
					}
					}
				} else {
					// Delete mode ended during this gesture: every event until the next DOWN is
					// consumed and pressed states are cleared, so no click fires.
					if (mPreDeleteMode) {
						if (event.getAction() != MotionEvent.ACTION_DOWN) {
							
							for (int i = 0; i < mGrid.getChildCount(); i++) {
								View view = mGrid.getChildAt(i);
								view.setPressed(false);
							}
							return true;
						} else {
							mPreDeleteMode = false;
						}
					}						
				}
				return false;
			}	
		});	
		// add new observer
		mObserver = new SketchContentObserver();
        // With notifyForDescendants true, a change to any child URI of either base URI triggers
        // onChange.
        getActivity().getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_FOLDER_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_URI, true, mObserver);
		mGrid.setOnItemLongClickListener(this);
		mGrid.setChoiceMode(mChoiceMode);
		mAdapter.setWideDisplay(mWideDisplay);

        // A sketch id of 0 or -1 means no sketch is chosen; the folder id then decides, and
        // position 0 is used when that is -1 as well.
        if (mSketchId == -1 ||mSketchId == 0) {
            if (mProcessFolderId == -1) {
               mCurCheckPosition = 0;
             } else {
                mCurCheckPosition = mAdapter.getPositonByFolderid(mProcessFolderId);
             }
        } else {
			int index = mAdapter.getPositonBySketchid(mSketchId);
			if (index != -1) {
				mCurCheckPosition = index;
			}
		}

		// getPositonByFolderid can return -1, in which case no check is set and the Init callback
		// is not sent.
		if (mCurCheckPosition != -1) {
			if (mWideDisplay && !mSubFolder) {
				mGrid.setItemChecked(mCurCheckPosition, true);
			}
			if (mCallBack != null) {
				mCallBack.onSketchpadFolderGridFragmentInitCallBack(mCurCheckPosition);
			}
		}
        mGrid.setNumColumns(mNorColumns);
        mGrid.setVerticalSpacing(getActivity().getResources().getDimensionPixelOffset(R.dimen.grid_v_offset));
		mPreveiwAdapter = new PreviewGalleryAdapter(getActivity());
		
		mPreviewGaller.setAdapter(mPreveiwAdapter);
		if (mDeleteMode) {
			setDelete(mDeleteMode);
			
			// split(";") on "12;40;" yields "12" and "40", since trailing empty strings are
			// dropped; each id is mapped back to a position before being selected.
			if (mSelected != null) {
				String[] ids = mSelected.split(";");
				for (int i=0; i<ids.length; i++) {
					int id = Integer.parseInt(ids[i]);
					mAdapter.setSelectPosion(mAdapter.getPositonBySketchid(id));
				}
			}
			if (mFolderSelected != null) {
				String[] ids = mFolderSelected.split(";");
				for (int i=0; i<ids.length; i++) {
					int id = Integer.parseInt(ids[i]);
					mAdapter.setSelectPosion(mAdapter.getPositonByFolderid(id));
				}
			}
			if (mCallBack != null) {
				mCallBack.onSketchpadFolderGridFragmentSelectDoneUpdate(mAdapter.getCheckCount());
			}
		}


        requestSelectionToScreen();
		// Bound to the thread running onActivityCreated. When the delayed message fires, a folder
		// position loads a folder preview (true) and a sketch position loads a sketch preview
		// (false) before sliding it in.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case HOVER_PREVIEW_MSG:
						if (mHandler != null && mPreviewPos >= 0) {
							if(mPreviewPos < mAdapter.getFolderCount())
							{
								int id = mAdapter.getFolderId(mPreviewPos);
								mPreveiwAdapter.refreshCursor(FolderGridFragment.this.getActivity(), id, true);
							}
							else						
							{
								int id = mAdapter.getSketchId(mPreviewPos);
								mPreveiwAdapter.refreshCursor(FolderGridFragment.this.getActivity(), id, false);
							}
							showHidePreview(true);
						}
						break;				   
				}
			}
		};
        if (mEmptyText != null) {
			if (mSearch != null) {
				mEmptyText.setText(R.string.no_search);	
			}else{
			mEmptyText.setText(R.string.emptymemo);
			}
		}
	    if (mEmptyImage != null) {
			if (mSearch != null) {
				mEmptyImage.setImageResource(R.drawable.no_search_01);	
			}else{
	        mEmptyImage.setImageResource(R.drawable.no_memo_01);
			}
	    }
	}

	/**
	 * In delete mode, positions touched earlier in the gesture are toggled first, then the clicked
	 * one; SelectDoneUpdate is sent when setSelectPosion returns true for the clicked position.
	 * Otherwise the item becomes current, its id is stored and the other id is set to -1. Narrow
	 * or subfolder display clears the check so nothing stays highlighted.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			mAdapter.clearDummyFocusIds();
		}
		if (mCallBack != null && mAdapter != null) {
			if (mDeleteMode) {
								
				if(mClickedPos != null){
					for(int i = 0; i < mClickedPos.size(); i++){
						int pos = mClickedPos.get(i);
						if(pos != position){
							mAdapter.setSelectPosion(pos);
						}
					}
				}

				if (mAdapter.setSelectPosion(position)) {
					mCallBack.onSketchpadFolderGridFragmentSelectDoneUpdate(mAdapter.getCheckCount());
				}

			} else {
				boolean checkLock = false;
				
				// Marks a tap on the item already shown as current in the wide folder layout,
				// which hosts receive as the boolean argument.
				if (mCurCheckPosition == position && mWideDisplay && !mSubFolder) {
					checkLock = true;
				}

			   if (position < mAdapter.getFolderCount()) {
		            mCurCheckPosition = position;
		    		mProcessFolderId = mAdapter.getFolderId(mCurCheckPosition);
		    		mSketchId = -1;
                    if (!mWideDisplay || mSubFolder) {
                        mGrid.setItemChecked(mCurCheckPosition, false);
                    }
			    	mCallBack.onSketchpadFolderGridFragmentItemFolderClickCallBack(mProcessFolderId, checkLock);
                } else {
		            mCurCheckPosition = position;
					mSketchId = mAdapter.getSketchId(mCurCheckPosition);
		    		mProcessFolderId = -1;
                    if (!mWideDisplay || mSubFolder) {
						mGrid.setItemChecked(mCurCheckPosition, false);
					}

					if (mCallBack != null) {
						mCallBack.onSketchpadFolderGridFragmentItemClickCallBack(position, checkLock);
		            }
		        }
			}
			if(mClickedPos != null){
				mClickedPos.clear();
			}
		}
	}
	
	/**
	 * Moves the check to the pressed item. OnChange is skipped when it was already current, and
	 * the long-click hook always follows. Returns true so no click is delivered afterwards; false
	 * comes back only when the adapter is gone.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter != null) {
			if(mClickedPos != null){
				mClickedPos.clear();
			}
			
			mAdapter.clearDummyFocusIds();
			boolean checkLock = false;
			if (mCurCheckPosition == position && mWideDisplay && !mSubFolder) {
				checkLock = true;
			}
            if (position < mAdapter.getFolderCount()) {
				mGrid.setItemChecked(mCurCheckPosition, false);
                mCurCheckPosition = position;
                mProcessFolderId = mAdapter.getFolderId(mCurCheckPosition);
				mSketchId = -1;
				if (mWideDisplay && !mSubFolder) {
					mGrid.setItemChecked(mCurCheckPosition, true);
				} else {
					mGrid.setItemChecked(mCurCheckPosition, false);						
				}
				
				int folderId = mAdapter.getFolderId(position);
				if (mCallBack != null) {
					if (!checkLock) {
						mCallBack.onSketchpadFolderGridFragmentOnChangeCallBack(mCurCheckPosition);
					}
					mCallBack.onSketchpadFolderGridFragmentItemFolderLongClickCallBack(folderId, checkLock);
	            }
				return true;
            } else {
				mGrid.setItemChecked(mCurCheckPosition, false);
				mCurCheckPosition = position;
				mSketchId = mAdapter.getSketchId(mCurCheckPosition);
                mProcessFolderId = -1;
				if (mWideDisplay && !mSubFolder) {
					mGrid.setItemChecked(mCurCheckPosition, true);
				} else {
					mGrid.setItemChecked(mCurCheckPosition, false);
				}
				if (mCallBack != null) {
					if (!checkLock) {
						mCallBack.onSketchpadFolderGridFragmentOnChangeCallBack(mCurCheckPosition);
					}
					mCallBack.onSketchpadFolderGridFragmentItemLongClickCallBack(position, checkLock);
	            }
				return true;
			}
		}
		return false;
	}

	public Set<Integer> getSelectedIds() {
		return mAdapter.getSelectedSet();
	}

	public Set<Integer> getFolderSelectedIds() {
		return mAdapter.getFolderSelectedSet();
	}

	/**
	 * Outside delete mode this reports false without asking the adapter, and selectAll and
	 * deselectAll below do nothing.
	 */
	public boolean checkSelectedLockNote() {
		return mDeleteMode ? mAdapter.checkSelectedLockNote() : false;
	}

	public void selectAll() {
		if (mDeleteMode) {
			mAdapter.selectAll();
		}
	}

	public void deselectAll() {
		if (mDeleteMode) {
			mAdapter.deselectAll();
		}
	}

	/**
	 * Its Handler is created on the thread that builds the observer, so onChange runs there.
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
				boolean folder = false;
				if (mCurCheckPosition < mAdapter.getFolderCount()) {
					folder = true;
				}
				mAdapter.refreshList();
				if (folder) {
					int new_folderId = mAdapter.getPositonByFolderid(mProcessFolderId);
					if(new_folderId != -1){
						mCurCheckPosition = new_folderId;
					} 
				} else {
	    			int new_sketchId = mAdapter.getPositonBySketchid(mSketchId);
					if(new_sketchId != -1){
						mCurCheckPosition = new_sketchId;
					}
				}

	            if (mAdapter.getCount() > 0) {
					if (mAdapter.getCount() > 0 && mCurCheckPosition >= mAdapter.getCount()) {
						mCurCheckPosition = mAdapter.getCount()-1;
					}
					if (!mDeleteMode) {
						mCallBack.onSketchpadFolderGridFragmentOnChangeCallBack(mCurCheckPosition);
					}
                } else {
                    mCurCheckPosition = 0;
		            mSketchId = -1;
					if (mCallBack != null) {
						if (mEmptyText != null) {
	         				if(mSearch != null) {
		        				mEmptyText.setText(R.string.no_search);
	         				} else {
	        					mEmptyText.setText(R.string.emptymemo);
	        				}
	        			}
	    				if (mEmptyImage != null) {
							if (mSearch != null) {
								mEmptyImage.setImageResource(R.drawable.no_search_01);
							}else{
	    	    				mEmptyImage.setImageResource(R.drawable.no_memo_01);
							}
	    					
	            		}
						mCallBack.onSketchpadFolderGridFragmentNoView();
					}
				}
				if (mWideDisplay && !mSubFolder) {
					mGrid.setItemChecked(mCurCheckPosition, true);
				}
			}
		}
	}

	/**
	 * The adapter calls this while binding views so each item's check state matches what it
	 * reports.
	 */
	@Override
	public void sketchpadFolderGridAdapterGetView(int position, boolean active) {
		mGrid.setItemChecked(position, active);
	}
	
	/**
	 * Ignores events until the Handler and preview exist. Exit cancels and hides. A move matters
	 * only when it reaches a new position: gaps, locked items and empty folders hide the preview;
	 * any other item restarts the 2-second timer. Hovering item 5 at time t shows it at t+2000 ms;
	 * moving to 6 at t+1500 ms cancels that and waits until t+3500 ms.
	 */
	@Override
	public boolean onHover(View v, MotionEvent event)
	{
		if (mHandler == null || mHoverPreview == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
			mHandler.removeMessages(HOVER_PREVIEW_MSG);
			if (mHoverPreview.getVisibility() == View.VISIBLE) {
				showHidePreview(false);
			}
			mPreviewPos = -1;
		} else {
			int x = (int)event.getX();
			int y = (int)event.getY();
			int itemnum = mGrid.pointToPosition(x, y);
			
			if(mPreviewPos != itemnum)
			{
				if (itemnum < 0 || mAdapter.getSketchLock(itemnum) != 0 || (itemnum < mAdapter.getFolderCount() && mAdapter.getNoteCountInFolder(itemnum) <= 0)) {
					mHandler.removeMessages(HOVER_PREVIEW_MSG);
					if (mHoverPreview.getVisibility() == View.VISIBLE) {
						showHidePreview(false);
					}
					mPreviewPos = -1;
					return false;
				}
				mPreviewPos = itemnum;
				mHandler.removeMessages(HOVER_PREVIEW_MSG);
				if (mHoverPreview.getVisibility() == View.VISIBLE) {
					showHidePreview(false);
				}
				if (mPreviewPos != -1) {
				   	mHandler.sendEmptyMessageDelayed(HOVER_PREVIEW_MSG, HOVER_PREVIEW_TIMEOUT);		
				}
			}
		}
		return true;
	}
	/**
	 * Show animates from mPreviewHeight to 0 and makes the view visible at the start. Hide stops
	 * the slide show first, animates from 0 to mPreviewHeight and sets GONE at the end. Both begin
	 * from fixed values rather than the current translation.
	 */
	private void showHidePreview(boolean show) {
		int currntTop;
		int expectedTop;
		AnimatorListener listener;
		if (show) {
			currntTop = mPreviewHeight;
			expectedTop = 0;
			listener = new AnimatorListener(mHoverPreview, null);
		} else {
			mPreviewGaller.stopSlideShow();
			currntTop = 0;
			expectedTop = mPreviewHeight;
			listener = new AnimatorListener(null, mHoverPreview);
		}

		startLayoutAnimation(ANIMATION_DURATION, listener,
				PropertyValuesHolder.ofInt(PROP_PREVIEW_TOP, currntTop,
						expectedTop));
	}

	/**
	 * ObjectAnimator calls this by reflection through PROP_PREVIEW_TOP, so it must stay public
	 * with a single int parameter.
	 */
	public void setPreviewTopAnim(int value) {
		if (mHoverPreview != null) {
			mHoverPreview.setTranslationY(value);
		}
	}

	/**
	 * The old listener is flagged before its animator is cancelled, because Animator.cancel also
	 * delivers onAnimationEnd, and unflagged that end would hide the view or start a slide show
	 * for the superseded animation.
	 */
	private void startLayoutAnimation(int duration, AnimatorListener listener,
			PropertyValuesHolder... values) {
		if (mLastAnimatorListener != null) {
			mLastAnimatorListener.cancel();
		}
		if (mLastAnimator != null) {
			mLastAnimator.cancel();
		}

		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
				values).setDuration(duration);
		animator.setInterpolator(INTERPOLATOR);
		if (listener != null) {
			animator.addListener(listener);
		}
		mLastAnimator = animator;
		mLastAnimatorListener = listener;
		animator.start();
	}

	/**
	 * Exactly one of the two views is non-null: a visible view is shown when the animation starts,
	 * and a gone view is hidden when it ends.
	 */
	private class AnimatorListener implements Animator.AnimatorListener {
		private final View mViewsVisible;
		private final View mViewsGone;
		private boolean mCancelled;

		public AnimatorListener(View viewsVisible, View viewsGone) {
			mViewsVisible = viewsVisible;
			mViewsGone = viewsGone;
		}

		private void log(String message) {
		}

		public void cancel() {
			log("cancel");
			mCancelled = true;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			if (mViewsVisible != null) {
				mViewsVisible.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// A flagged listener does nothing. The show animation (mViewsGone is null) starts the
			// slide show instead of hiding the view.
			if (mCancelled) {
				return;
			}
			if (mViewsGone == null) {
				if (mPreviewGaller != null)
					mPreviewGaller.startSlideShow();
				return;
			}
			mViewsGone.setVisibility(View.GONE);
		}
	}
}
