/*
 * Shows one list whose first getFolderCount() rows are folders and whose remaining rows are
 * sketches, backed by a FolderListAdapter, and reports the current row and clicks to a host
 * through Callback. mCurCheckPosition is the shared current row: clicks, key navigation, refreshes
 * and content-change notifications all move it and then find it again by the stored sketch or
 * folder id. onCreateView binds the views, onActivityCreated runs initList to build the adapter,
 * listeners, observer and handler, and onDestroyView releases them. In delete mode a touch
 * listener lets the user drag down the checkbox column to set or clear a run of rows, and the
 * selection is carried across recreation as semicolon-joined id strings in the saved Bundle.
 * Hovering over a row arms a delayed message that loads a preview gallery and slides it in with an
 * ObjectAnimator.
 */
package com.almero.app.skypen_extend.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Fragment;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.FolderListAdapter;
import com.almero.app.skypen_extend.adapter.PreviewGalleryAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.AutoScrollListView;
import com.almero.app.skypen_extend.page.customview.SkyPenGallery;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oem.OemFramework;

public class FolderListFragment extends Fragment implements View.OnHoverListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FolderListAdapter.Callback {

    /**
     * Host receiving position changes, clicks and selection counts; most call sites test it for
     * null, and onDestroyView clears it.
     */
    private Callback mCallBack;

    private FolderListAdapter mListAdapter;
    private PreviewGalleryAdapter mPreveiwAdapter;

    private AutoScrollListView mListView;
    /**
     * Adapter position of the current row; because folders come first, a value below
     * getFolderCount() means a folder is current. initList can leave it at -1 when the process
     * folder is not found, which requestSelectionToScreen skips.
     */
    private int mCurCheckPosition = 0;
    private SkyPenGallery mPreviewGaller;
    private ImageView mEmptyImage;
    private TextView mEmptyText;
    private ViewGroup mHoverPreview;
    /**
     * Message code for the delayed hover preview; it is removed whenever the hovered row changes,
     * the list is requeried or the view is destroyed.
     */
    private static final int HOVER_PREVIEW_MSG = 100;
    /**
     * Milliseconds the pointer must rest on one row before the preview is loaded.
     */
    private static final int HOVER_PREVIEW_TIMEOUT = 2000;
    /**
     * Pixel height read from dimens; used as the translationY that puts the preview panel fully
     * below its resting place.
     */
    private int mPreviewHeight;
    
    /**
     * Adapter position the pending or shown preview belongs to; set to -1 when the pointer leaves
     * or rests on a row that cannot be previewed.
     */
    private int mPreviewPos;
    private Handler mHandler;
    /**
     * ObjectAnimator turns this property name into a call to setPreviewTopAnim(int) on this
     * fragment.
     */
    private static final String PROP_PREVIEW_TOP = "PreviewTopAnim";

    /**
     * Non-null means the list is a search result, which also picks the search-specific empty text
     * and image.
     */
    private String mSearch;
    private SketchContentObserver mObserver;
    /**
     * Folder whose contents are listed; setFolderId resets the current row whenever it changes.
     */
    private int mFolderId;
    /**
     * Id of the current sketch; the click handlers set it to -1 when a folder becomes current, so
     * refreshes look the row up by folder id instead.
     */
    private int mSketchId;
    /**
     * Id of the current folder; set to -1 when a sketch becomes current, mirroring mSketchId.
     */
    private int mProcessFolderId;

    private boolean mSubFolder;
    private boolean mLoadSD;
    private boolean mWideDisplay;
    private boolean mDeleteMode;

    /**
     * Sketch ids selected in delete mode, joined with ";"; filled from the saved Bundle and
     * reapplied by initList.
     */
    private String mSelected;
    /**
     * Folder ids selected in delete mode, in the same ";"-joined form as mSelected.
     */
    private String mFolderSelected;

    /**
     * Touches whose x is greater than the list width minus this many pixels fall in the checkbox
     * column and drive drag selection.
     */
    private int mCheckBoxWidth;
    /**
     * True while a drag that started on a checkbox is still tracking rows; cleared when the list
     * scrolls or the pointer leaves the column.
     */
    private boolean mDrageCheck;
    /**
     * Checked state the start row took when the drag first moved off it; every row the drag then
     * crosses is brought to this same state.
     */
    private boolean mDrageCheckValue;
    /**
     * Row last handled by the drag, used as the anchor for filling skipped rows; INVALID_POSITION
     * when no drag is active.
     */
    private int mDrageStartCheckPosition;
    /**
     * Set once the gesture leaves the checkbox column or the rows, so later moves are swallowed
     * until ACTION_UP.
     */
    private boolean mDrageCheckOut;
    /**
     * First visible position at ACTION_DOWN; if it differs later the list scrolled and the drag
     * stops selecting.
     */
    private int mDragStartFirstPos;
    /**
     * True until the start row has been toggled, either on the first move to another row or on
     * ACTION_UP for a plain tap.
     */
    private boolean mDrageStartCheck;

    // 애니메이션 인터폴레이터 등록
    private static final int ANIMATION_DURATION = 300;
    /**
     * Decelerate with factor 1.5, so the preview slides in fast and settles slowly over the 300 ms
     * duration.
     */
    private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /**
     * setDelete switches this between SINGLE and NONE, and initList applies it to the list.
     */
    private int     mChoiceMode = ListView.CHOICE_MODE_SINGLE;

    /**
     * Bundle key for mSelected; only written while delete mode has checked rows.
     */
    private static final String BUNDLE_SELECTED = "SketchpadFolderListFragment.Selected";
    private static final String BUNDLE_FOLDER_SELECTED = "SketchpadFolderListFragment.FolderSelected";

    /**
     * Item callbacks receive adapter positions while folder callbacks receive folder ids; chkLock
     * is true when the row tapped was already the current row in the wide, top-level layout.
     */
    public interface Callback {
        void onSketchpadFolderListFragmentInitCallBack(int pos);
        void onSketchpadFolderListFragmentOnChangeCallBack(int pos);
        void onSketchpadFolderListFragmentItemClickCallBack(int pos, boolean chkLock);
        void onSketchpadFolderListFragmentItemLongClickCallBack(int pos, boolean chkLock);
        void onSketchpadFolderListFragmentNoView();
        void onSketchpadFolderListFragmentItemFolderClickCallBack(int id, boolean chkLock);
        void onSketchpadFolderListFragmentItemFolderLongClickCallBack(int id, boolean chkLock);
        void onSketchpadFolderListFragmentSelectDoneUpdate(int count);
    }

    /**
     * Drops view references and closes both adapters; the observer must be unregistered here
     * because initList registered it against the activity's content resolver.
     */
    @Override
    public void onDestroyView() {
        mListView = null;
        mHoverPreview = null;
        
        if ( mPreviewGaller != null ) {
            mPreviewGaller.clear();
            mPreviewGaller = null;
        }
        
        if ( mPreveiwAdapter != null ) {
            mPreveiwAdapter.close();
            mPreveiwAdapter = null;
        }
        
        if ( mListAdapter != null ) {
            mListAdapter.close();
            mListAdapter = null;
        }

        mCallBack = null;

        if ( mObserver != null ) {
            // Runs while getActivity() is still attached, since onDestroyView comes before the
            // fragment is detached.
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

        mSearch = null;
        mSelected = null;
        mFolderSelected = null;

        mEmptyText = null;
        if ( mEmptyImage != null ) {
            mEmptyImage.setImageDrawable(null);
            mEmptyImage = null;
        }

        // A pending preview message would otherwise reach handleMessage after the adapters it
        // reads are closed and nulled.
        if ( mHandler != null ) {
            mHandler.removeMessages(HOVER_PREVIEW_MSG);
            mHandler = null;
        }
        // Dropped without cancelling; a new showHidePreview starts fresh with nothing to flag or
        // cancel.
        mLastAnimator = null;
        mLastAnimatorListener = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter's dummy focus ids are also cleared on every item click and long click.
        if ( mListAdapter != null ) {
            mListAdapter.clearDummyFocusIds();
        }
    }

    public void setCallback(final Callback callback) {
        mCallBack = callback;
    }

    public void setSearch(final String search) {
        mSearch = search;
    }

    public void setSketchId(final int sketchId) {
        mSketchId = sketchId;
    }

    public void setProcessFolderId(final int processFolderId) {
        mProcessFolderId = processFolderId;
    }

    public void setSubFolder(final boolean subFolder) {
        mSubFolder = subFolder;
    }

    /**
     * Nothing happens when the mode is unchanged, so repeated calls do not re-check rows or
     * rescroll.
     */
    public void setWideDisplay(final boolean wideDisplay) {
        if ( mWideDisplay == wideDisplay ) {
            return;
        }
        mWideDisplay = wideDisplay;

        if ( mWideDisplay ) {
            // The wide layout highlights the current row and draws a list background, but only for
            // the top-level list outside delete mode.
            if ( mListView != null && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
                mListView.setBackgroundResource(R.drawable.fragment_list_bg);
            }
        } else {
            if ( mListView != null ) {
                // The narrow layout never keeps a checked row and uses a transparent background.
                mListView.setItemChecked(mCurCheckPosition, false);
                mListView.setBackgroundResource(R.drawable.transparent_bg);
            }
        }

        if ( mListAdapter != null ) {
            mListAdapter.setWideDisplay(mWideDisplay);
        }

        // Delete mode keeps its own scroll position instead of jumping to the current row.
        if ( !mDeleteMode )
            requestSelectionToScreen();
    }

    public int getFolderId() {
        return mFolderId;
    }

    /**
     * Moving to another folder resets the current row to 0; leaving folder 0 first backs up the
     * list's horizontal scroll so setRestoreScrollX can bring it back. For example 0 to 5 backs
     * up, 5 to 0 does not.
     */
    public void setFolderId(final int folderId) {
        if ( mFolderId != folderId ) {
            mCurCheckPosition = 0;
            if ( mFolderId == 0 ) {
                if ( mListView != null )
                    mListView.backUpScrollX();
            }
        }
        mFolderId = folderId;
    }

    public void setRestoreScrollX() {
        if ( mListView != null )
            mListView.requestRestoreScroll();
    }

    /**
     * Ignored until initList has created the adapter.
     */
    public void setDummyFocusIds(final HashSet<Integer> dummyFocusIds) {
        if ( mListAdapter != null )
            mListAdapter.setDummyFocusIds(dummyFocusIds);
    }

    /**
     * Requires the adapter and list from initList. The folder-or-sketch test is made before the
     * refresh because the refresh can change the folder count and shift every position.
     */
    public void refreshList() {
        boolean folder = (mCurCheckPosition < mListAdapter.getFolderCount());
        mListAdapter.refreshList();

        if ( folder ) {
            // Finds the same folder again by id, so the current row follows it when rows above
            // were added or removed; when not found the old index is kept.
            int new_folderId = mListAdapter.getPositonByFolderid(mProcessFolderId);
            if ( new_folderId != -1 ) {
                mCurCheckPosition = new_folderId;
            }
        } else {
            int new_sketchId = mListAdapter.getPositonBySketchid(mSketchId);
            if ( new_sketchId != -1 ) {
                mCurCheckPosition = new_sketchId;
            }
        }

        // Keeps the index inside the list when rows were removed: with 10 rows at index 9 and an
        // unknown id, a refresh down to 7 rows moves it to 6.
        if ( mListAdapter.getCount() > 0 ) {
            if ( mListAdapter.getCount() > 0 && mCurCheckPosition >= mListAdapter.getCount() ) {
                mCurCheckPosition = mListAdapter.getCount() - 1;
            }
        }

        if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
            mListView.setItemChecked(mCurCheckPosition, true);
        }
    }

    /**
     * Only a real change requeries, and only once the list exists; before that initList passes the
     * value to the adapter constructor.
     */
    public void setLoadSD(final boolean loadSD) {
        if ( mLoadSD != loadSD ) {
            mLoadSD = loadSD;
            if ( mListView != null ) {
                listAdapterRefresh();
            }
        }
    }

    /**
     * The row check is set or cleared after the mode changes, so that no row keeps a check that
     * the rule above does not allow.
     */
    public void setChoiceMode(final int choiceMode) {
        // The list receives the mode at once when it exists; otherwise initList applies the stored
        // value.
        mChoiceMode = choiceMode;
        if ( mListView != null ) {
            mListView.setChoiceMode(mChoiceMode);
            if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
            } else {
                mListView.clearChoices();
            }
        }
    }

    /**
     * An id that is not in the list leaves the current row, stored id and host untouched.
     */
    public void setCurrentPosBySketchId(final int sketchId) {
        final int index = mListAdapter.getPositonBySketchid(sketchId);
        if ( index != -1 ) {
            mSketchId = sketchId;
            mCurCheckPosition = index;
            if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
            }

            if ( mCallBack != null )
                mCallBack.onSketchpadFolderListFragmentOnChangeCallBack(mCurCheckPosition);

            requestSelectionToScreen();
        }
    }

    /**
     * Scrolls the list so the current row is visible; skipped when no current row exists or the
     * view is gone.
     */
    protected void requestSelectionToScreen() {
        if ( mCurCheckPosition != -1 && mListView != null ) {
            mListView.requestPositionToScreen(mCurCheckPosition);
        }
    }

    /**
     * Requeries the adapter with the current search, folder and SD setting and then finds the
     * current row again, trying the sketch id first and the folder id second.
     */
    public void listAdapterRefresh() {
        // Pending preview messages hold a position from the old cursor, so they are dropped before
        // the requery.
        if ( mHandler != null )
            mHandler.removeMessages(HOVER_PREVIEW_MSG);

        if ( mListAdapter != null ) {
            // Cleared before the requery so a check on an old position does not stay on a
            // different row.
            mListView.clearChoices();

            mListAdapter.refreshCursor(getActivity(), mSearch, mFolderId, mLoadSD);

            if ( mListAdapter.getCount() > 0 ) {
                int new_sketchId = mListAdapter.getPositonBySketchid(mSketchId);
                if ( new_sketchId != -1 ) {
                    mCurCheckPosition = new_sketchId;
                } else {
                    int new_sketchId1 = mListAdapter.getPositonByFolderid(mProcessFolderId);
                    if ( new_sketchId1 != -1 ) {
                        mCurCheckPosition = new_sketchId1;
                    }
                }

                // Same clamp as refreshList: an index past the end moves to the last row.
                if ( mListAdapter.getCount() > 0 && mCurCheckPosition >= mListAdapter.getCount() ) {
                    mCurCheckPosition = mListAdapter.getCount() - 1;
                }

                if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                    mListView.setItemChecked(mCurCheckPosition, true);
                }

                if ( mCallBack != null )
                    mCallBack.onSketchpadFolderListFragmentOnChangeCallBack(mCurCheckPosition);
            } else {
                // The empty view texts are only updated when a host is attached, because the
                // NoView callback goes with them.
                if ( mCallBack != null ) {
                    if ( mEmptyText != null ) {
                        if ( mSearch != null ) {
                            mEmptyText.setText(R.string.no_search);
                        } else {
                            mEmptyText.setText(R.string.emptymemo);
                        }
                    }

                    if ( mEmptyImage != null ) {
                        if ( mSearch != null ) {
                            mEmptyImage.setImageResource(R.drawable.no_search_01);
                        } else {
                            mEmptyImage.setImageResource(R.drawable.no_memo_01);
                        }
                    }

                    mCallBack.onSketchpadFolderListFragmentNoView();
                }
            }

            requestSelectionToScreen();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initList();
    }

    /**
     * Returns 0 before initList and after onDestroyView, when no adapter exists.
     */
    public int getCount() {
        return (mListAdapter == null ? 0 : mListAdapter.getCount());
    }

    public int getFolderCount() {
        return (mListAdapter == null ? 0 : mListAdapter.getFolderCount());
    }

    public int getCheckItemCount() {
        return (mListAdapter == null ? 0 : mListAdapter.getCheckCount());
    }

    /**
     * Steps the current row forward or back with wrap-around; needs at least one row, since a
     * count of 0 makes the % throw ArithmeticException.
     */
    public void gotoNewPos(final boolean next) {
        int newPos;
        if ( next )
            newPos = (mCurCheckPosition + 1) % mListAdapter.getCount();
        else
            newPos = (mCurCheckPosition + mListAdapter.getCount() - 1) % mListAdapter.getCount();
        // The old row is unchecked before moving so at most one row stays checked.
        mListView.setItemChecked(mCurCheckPosition, false);

        mCurCheckPosition = newPos;

        if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
            mListView.setItemChecked(mCurCheckPosition, true);
        }

        requestSelectionToScreen();
    }

    /**
     * Uses the same wrap-around as gotoNewPos without moving: with 5 rows and the current row 4,
     * this reads row 0.
     */
    public String getSketchNextName() {
        final int newPos = (mCurCheckPosition + 1) % mListAdapter.getCount();
        return mListAdapter.getSketchName(newPos);
    }

    public String getSketchPrevName() {
        final int newPos = (mCurCheckPosition + mListAdapter.getCount() - 1) % mListAdapter.getCount();
        return mListAdapter.getSketchName(newPos);
    }

    public String getSketchName(final int position) {
        return mListAdapter.getSketchName(position);
    }

    public String getSketchFileName(final int position) {
        return mListAdapter.getSketchFileName(position);
    }

    /**
     * Folder rows have no sketch id and return 0 without asking the adapter.
     */
    public int getSketchId(final int position) {
        return (position < mListAdapter.getFolderCount()) ? 0 : mListAdapter.getSketchId(position);
    }

    /**
     * Positions outside the folder rows, including negative ones, return 0.
     */
    public int getFolderId(final int position) {
        return (position < 0 || position >= mListAdapter.getFolderCount()) ? 0 : mListAdapter.getFolderId(position);
    }

    public int getSketchLock(final int position) {
        return mListAdapter.getSketchLock(position);
    }

    public int getCurrentPos() {
        return mCurCheckPosition;
    }

    /**
     * Returns the top-left of the current row's hit rectangle in list coordinates, or (0, 0) when
     * that row is scrolled off screen.
     */
    public Point getCurItemPos() {
        final Point pos = new Point();
        final Rect pframe = new Rect();

        // List children exist only for visible rows, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        final ViewGroup item = (ViewGroup) mListView.getChildAt(mCurCheckPosition - mListView.getFirstVisiblePosition());
        if ( item != null ) {
            item.getHitRect(pframe);
            pos.x = pframe.left;
            pos.y = pframe.top;
        }
        return pos;
    }

    public CharSequence[] getFolderNames() {

        // One name per adapter row, using getFolderName for every position including sketch rows.
        final int count = mListAdapter.getCount();
        final CharSequence[] names = new CharSequence[count];
        for ( int i = 0; i < count; i++ ) {
            names[i] = mListAdapter.getFolderName(i);
        }

        return names;
    }

    /**
     * Moves focus only when the list has rows, and plays the sound that matches the focus
     * direction.
     */
    public void requestFocus(final int direction) {
        if ( mListView != null && mListView.getCount() > 0 ) {
            mListView.requestFocus(direction);
            mListView.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        }
    }
    public boolean isFocus() {
        return ((mListView != null) ? mListView.isFocused() : false);
    }
    
    /**
     * The flag is stored even before the views exist, so initList can restore delete mode after
     * recreation.
     */
    public void setDelete(final boolean delete) {
        if ( mDeleteMode == delete ) {
            return;
        }
        
        mDeleteMode = delete;
        if ( mListAdapter == null || mListView == null ) {
            return;
        }
        
        mListAdapter.setDeleteView(mDeleteMode);
        
        
        // Item clicks and long clicks are detached so taps only drive the checkboxes through the
        // touch and key listeners.
        if ( mDeleteMode ) {
            mListView.setBackgroundResource(R.drawable.transparent_bg);
            mListView.setOnItemClickListener(null);
            mListView.setOnItemLongClickListener(null);
            
            mListView.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light_multi));
            mListView.setDividerHeight( Util.getPxFromDip(getActivity(), 1) );
            
            mChoiceMode = ListView.CHOICE_MODE_NONE;
        } else {
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);
            
            mListView.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
            mListView.setDividerHeight( Util.getPxFromDip(getActivity(), 1) );
            
            mChoiceMode = ListView.CHOICE_MODE_SINGLE;
            
            if ( mWideDisplay && !mSubFolder)
                mListView.setBackgroundResource(R.drawable.fragment_list_bg);
            else
                mListView.setBackgroundResource(R.drawable.transparent_bg);
        }
        
        // Applied after both branches so the list always matches mChoiceMode.
        mListView.setChoiceMode(mChoiceMode);
    }

    private void initList() {
        // Builds the adapter from the settings stored by the setters before onActivityCreated.
        mListAdapter = new FolderListAdapter(getActivity(), mSearch, mFolderId, mLoadSD, this);
        mListAdapter.setSubFolder(mSubFolder);
        mListView.setAdapter(mListAdapter);
        mListView.setSelector(R.drawable.transparent_bg);
        if (SkyPenFeature.USE_HOVER_PREVIEW) {
            mListView.setOnHoverListener(this);
        }
        mListView.setOnItemClickListener(this);

        final Resources res = getActivity().getResources();
        // Width of the checkbox column used by the touch listener below.
        mCheckBoxWidth = res.getDimensionPixelSize(R.dimen.checkbox_width);

        // In delete mode Enter or D-pad center, on key up, toggles the selected row and reports
        // the new check count; returning false lets the list keep its own key handling.
        mListView.setOnKeyListener(new View.OnKeyListener() {
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		if( mDeleteMode ) {
	        		if ( v.isFocused() ) {
	        			if ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
	        				if ( event.getAction() == KeyEvent.ACTION_UP ) {
		        				final int pos = mListView.getSelectedItemPosition();
		        				mListAdapter.setSelectPosion(pos);
		        				mListAdapter.notifyDataSetChanged();
		        				if (mCallBack != null)
		        					mCallBack.onSketchpadFolderListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
	        				}
	        			}
	        		}
        		}
				return false;
			}
		});

        // Turns touches in the checkbox column into drag selection while delete mode is on;
        // returning true consumes the event so the list does not also scroll or click.
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mDeleteMode) {
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();

                    /* 멀티 터치는 처리하지 않음 */
                    if (event.getPointerCount() > 1)
                        return false;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            mDrageCheckOut = false;
                            // Only a press inside the checkbox column on a real row starts a drag;
                            // the row's check view is enabled as pressed feedback.
                            if (x > mListView.getWidth() - mCheckBoxWidth) {
                                final int itemnum = mListView.pointToPosition(x, y);
                                if (itemnum != ListView.INVALID_POSITION) {
                                    mDrageCheck = true;
                                    mDrageStartCheckPosition = itemnum;
                                    mDrageStartCheck = true;

                                    mListView.playSoundEffect(SoundEffectConstants.CLICK);

                                    mDragStartFirstPos = mListView.getFirstVisiblePosition();
                                    final View view = mListView.getChildAt(mDrageStartCheckPosition
                                            - mListView.getFirstVisiblePosition());
                                    if (view != null) {
                                        final View check = view.findViewById(R.id.ImageItem_Check);
                                        if (check != null)
                                            check.setEnabled(true);
                                    }
                                    return true;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mDrageCheckOut) {
                                return true;
                            }

                            // A scroll since ACTION_DOWN would make the stored row positions point
                            // at other rows, so the drag stops selecting.
                            if (mDragStartFirstPos != mListView.getFirstVisiblePosition()) {
                                mDrageCheck = false;
                            }
                            if (mDrageCheck) {
                                if (x > mListView.getWidth() - mCheckBoxWidth) {
                                    final int itemnum = mListView.pointToPosition(x, y);

                                    // The first move onto another row toggles the start row and
                                    // records its new state, which every crossed row will then
                                    // copy.
                                    if (itemnum != mDrageStartCheckPosition && mDrageStartCheck) {
                                        mDrageStartCheck = false;
                                        mListAdapter.setSelectPosion(mDrageStartCheckPosition);
                                        mDrageCheckValue = mListAdapter.checkSelectedNote(mDrageStartCheckPosition);
                                        mListAdapter.notifyDataSetChanged();
                                        if (mCallBack != null)
                                            mCallBack.onSketchpadFolderListFragmentSelectDoneUpdate(mListAdapter
                                                    .getCheckCount());
                                        final View view = mListView.getChildAt(mDrageStartCheckPosition
                                                - mListView.getFirstVisiblePosition());
                                        if (view != null) {
                                            final View check = view.findViewById(R.id.ImageItem_Check);
                                            if (check != null)
                                                check.setEnabled(false);
                                        }
                                    }

                                    // A fast move can skip rows; those strictly between the anchor
                                    // and the current row are brought to the same state. With the
                                    // anchor at 3 and the pointer on 7, rows 4, 5 and 6 are set,
                                    // then row 7 below.
                                    if (itemnum != ListView.INVALID_POSITION) {
                                        if (Math.abs(mDrageStartCheckPosition - itemnum) > 1) {
                                            int start, end;
                                            if (mDrageStartCheckPosition > itemnum) {
                                                start = itemnum + 1;
                                                end = mDrageStartCheckPosition;
                                            } else {
                                                start = mDrageStartCheckPosition + 1;
                                                end = itemnum;
                                            }
                                            for (int i = start; i < end; i++) {
                                                if (mDrageCheckValue) {
                                                    if (!mListAdapter.checkSelectedNote(i))
                                                        mListAdapter.setSelectPosion(i);
                                                } else {
                                                    if (mListAdapter.checkSelectedNote(i))
                                                        mListAdapter.setSelectPosion(i);
                                                }
                                            }
                                        }

                                        // Each row is changed only when its state differs, so
                                        // passing over a row twice leaves it as set.
                                        if (itemnum != mDrageStartCheckPosition) {
                                            if (mDrageCheckValue) {
                                                if (!mListAdapter.checkSelectedNote(itemnum))
                                                    mListAdapter.setSelectPosion(itemnum);
                                            } else {
                                                if (mListAdapter.checkSelectedNote(itemnum))
                                                    mListAdapter.setSelectPosion(itemnum);
                                            }
                                        }
                                        // The current row becomes the new anchor for the next
                                        // fill.
                                        mDrageStartCheckPosition = itemnum;
                                        mListAdapter.notifyDataSetChanged();

                                        if (mCallBack != null)
                                            mCallBack.onSketchpadFolderListFragmentSelectDoneUpdate(mListAdapter
                                                    .getCheckCount());
                                    } else {
                                        // Leaving the rows ends the drag; later moves are
                                        // swallowed by the mDrageCheckOut test.
                                        mDrageCheck = false;
                                        mDrageCheckOut = true;
                                    }
                                } else {
                                    mDrageCheck = false;
                                    mDrageCheckOut = true;
                                }
                                return true;
                            } else {
                                // Without an active drag, a move into the checkbox column is
                                // swallowed so the list does not scroll from there.
                                if (x > mListView.getWidth() - mCheckBoxWidth) {
                                    mDrageCheckOut = true;
                                    if (mDrageStartCheck) {
                                        mDrageStartCheck = false;
                                        mDrageStartCheckPosition = ListView.INVALID_POSITION;
                                        final View view = mListView.getChildAt(mDrageStartCheckPosition
                                                - mListView.getFirstVisiblePosition());
                                        if (view != null) {
                                            final View check = view.findViewById(R.id.ImageItem_Check);
                                            if (check != null)
                                                check.setEnabled(false);
                                        }
                                    }
                                    return true;
                                }
                            }
                            break;
                        // When the drag never left its start row, ACTION_UP treats it as a tap and
                        // toggles that row, unless the list scrolled in the meantime.
                        case MotionEvent.ACTION_UP:
                            if (mDrageCheck) {
                                mDrageCheck = false;
                                if (mDrageStartCheck && mDrageStartCheckPosition != ListView.INVALID_POSITION) {
                                    mDrageStartCheck = false;
                                    if (mDragStartFirstPos == mListView.getFirstVisiblePosition()) {
                                        mListAdapter.setSelectPosion(mDrageStartCheckPosition);
                                        mDrageCheckValue = mListAdapter.checkSelectedNote(mDrageStartCheckPosition);
                                        mListAdapter.notifyDataSetChanged();
                                    }
                                    if (mCallBack != null)
                                        mCallBack.onSketchpadFolderListFragmentSelectDoneUpdate(mListAdapter
                                                .getCheckCount());
                                }
                                mDrageStartCheckPosition = ListView.INVALID_POSITION;
                                // Every visible check view goes back to disabled, ending the
                                // pressed look started on ACTION_DOWN.
                                for (int i = 0; i < mListView.getChildCount(); i++) {
                                    final View view = mListView.getChildAt(i);
                                    if (view != null) {
                                        final View check = view.findViewById(R.id.ImageItem_Check);
                                        if (check != null)
                                            check.setEnabled(false);
                                    }
                                }
                                return true;
                            }

                            // A gesture that left the column is consumed to its end and its
                            // pressed look is removed.
                            if (mDrageCheckOut) {
                                mDrageCheckOut = false;
                                for (int i = 0; i < mListView.getChildCount(); i++) {
                                    final View view = mListView.getChildAt(i);
                                    if (view != null) {
                                        final View check = view.findViewById(R.id.ImageItem_Check);
                                        if (check != null)
                                            check.setEnabled(false);
                                    }
                                }
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // notifyForDescendants is true, so changes to any child URI also trigger onChange; the
        // folder URI is watched only by the top-level list.
        mObserver = new SketchContentObserver();
        if (!mSubFolder)
            getActivity().getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_FOLDER_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(SkyPenProvider.CONTENT_URI, true, mObserver);

        mListView.setOnItemLongClickListener(this);

        if ( mSubFolder && SkyPenFeature.USE_REARBACK ) {
            OemFramework.setDisableRearTouchEvent(mListView, true);
        }
        mListView.setChoiceMode(mChoiceMode);
        mListAdapter.setWideDisplay(mWideDisplay);

        // An id of -1 or 0 means no current sketch, so the row comes from the process folder id,
        // or row 0 when that is -1; a sketch id not found keeps the previous row.
        if ( mSketchId == -1 || mSketchId == 0 ) {
            if ( mProcessFolderId == -1 ) {
                mCurCheckPosition = 0;
            } else {
                mCurCheckPosition = mListAdapter.getPositonByFolderid(mProcessFolderId);
            }
        } else {
            final int index = mListAdapter.getPositonBySketchid(mSketchId);
            if ( index != -1 ) {
                mCurCheckPosition = index;
            }
        }

        if ( mCurCheckPosition != -1 ) {
            if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
            }

            if ( mCallBack != null )
                mCallBack.onSketchpadFolderListFragmentInitCallBack(mCurCheckPosition);
        }

        /* 미리보기 초기화 */
        mPreveiwAdapter = new PreviewGalleryAdapter(getActivity());
        mPreviewGaller.setAdapter(mPreveiwAdapter);

        /* 삭제모드 복원 */
        if ( mDeleteMode ) {
            // Reset first, because setDelete returns early when the flag already matches and would
            // then skip the delete-mode view setup.
            mDeleteMode = false;
            setDelete(true);

            if (mSelected != null) {
                // String.split drops trailing empty strings, so "3;8;" gives exactly the ids 3 and
                // 8.
                final String[] id = mSelected.split(";");
                for (int i = 0; i < id.length; i++) {
                    final int sid = Integer.parseInt(id[i]);
                    mListAdapter.setSelectPosion(mListAdapter.getPositonBySketchid(sid));
                }
            }

            if (mFolderSelected != null) {
                final String[] id = mFolderSelected.split(";");
                for (int i = 0; i < id.length; i++) {
                    final int fid = Integer.parseInt(id[i]);
                    mListAdapter.setSelectPosion(mListAdapter.getPositonByFolderid(fid));
                }
            }
            // The host's selection count is refreshed once after all saved ids are applied.
            if (mCallBack != null)
                mCallBack.onSketchpadFolderListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
        }

        requestSelectionToScreen();

        /* 미리보기 처리용 핸들러 */
        mHandler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {

                switch (msg.what) {
                    case HOVER_PREVIEW_MSG:
                        if ( mHandler != null && mPreviewPos >= 0 ) {
                            // Folder rows load the folder's preview and sketch rows the sketch's;
                            // the boolean passed tells the gallery adapter which id kind it got.
                            if (mPreviewPos < mListAdapter.getFolderCount()) {
                                int id = mListAdapter.getFolderId(mPreviewPos);
                                mPreveiwAdapter.refreshCursor(getActivity(), id, true);
                            } else {
                                int id = mListAdapter.getSketchId(mPreviewPos);
                                mPreveiwAdapter.refreshCursor(getActivity(), id, false);
                            }
                            showHidePreview(true);
                        }
                        break;
                }
            }

        };
        
        // Matches the background rule used by setWideDisplay and setDelete.
        if ( mWideDisplay && mListView != null && !mSubFolder && !mDeleteMode) {
            mListView.setBackgroundResource(R.drawable.fragment_list_bg);
        }
        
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
            } else {
                mEmptyImage.setImageResource(R.drawable.no_memo_01);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no container there is nothing to attach, so no view is built and initList must not
        // run for this fragment.
        if (container == null) {
            return null;
        }

        View view = null;
        // mSubFolder must be set before this runs, because it picks the layout.
        if ( mSubFolder )
            view = inflater.inflate(R.layout.sub_list_layout, container, false);
        else
            view = inflater.inflate(R.layout.list_layout, container, false);

        mListView = (AutoScrollListView)view.findViewById(R.id.sketch_list);
        mEmptyText = (TextView)view.findViewById(R.id.list_empty_text);
        mEmptyImage = (ImageView)view.findViewById(R.id.list_empty_image);
        mListView.setEmptyView(view.findViewById(R.id.list_empty_layout));

        mHoverPreview = (ViewGroup)view.findViewById(R.id.sketch_preview_gallery_layout);

        mPreviewGaller = (SkyPenGallery)view.findViewById(R.id.sketch_preview_gallery);

        final Resources res = getActivity().getResources();
        mPreviewHeight = res.getDimensionPixelSize(R.dimen.hover_preview_height);

        // The preview panel starts hidden; showHidePreview makes it visible at the start of the
        // slide-in.
        mHoverPreview.setVisibility(View.GONE);

        // Only the selection strings are read here; initList applies them once the adapter exists.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        return view;
    }

    /**
     * Saves checked sketch and folder ids only in delete mode; each id is followed by ";", so a
     * set {3, 8} is saved as "3;8;".
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final StringBuilder selected = new StringBuilder();
        final StringBuilder folderselected = new StringBuilder();

        if (mDeleteMode) {
            selected.insert(0, "");
            folderselected.insert(0, "");
            if (mListAdapter.getCheckCount() > 0) {
                final Iterator<Integer> itr = mListAdapter.getSelectedSet().iterator();
                if (itr != null && itr.hasNext()) {
                    int index;
                    do {
                        index = itr.next();
                        selected.append(index + ";");
                    } while (itr.hasNext());
                    // Also kept in the field, so an initList on this same instance reapplies the
                    // selection.
                    mSelected = selected.toString();
                    outState.putString(BUNDLE_SELECTED, mSelected);
                }

                final Iterator<Integer> folderItr = mListAdapter.getFolderSelectedSet().iterator();
                if (folderItr != null && folderItr.hasNext()) {
                    int folderindex;
                    do {
                        folderindex = folderItr.next();
                        folderselected.append(folderindex + ";");
                    } while (folderItr.hasNext());
                    mFolderSelected = folderselected.toString();
                    outState.putString(BUNDLE_FOLDER_SELECTED, mFolderSelected);
                }
            }
        }
    }

    private void restoreInstanceState(final Bundle savedInstanceState) {
        mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
        mFolderSelected = savedInstanceState.getString(BUNDLE_FOLDER_SELECTED);

    }

    /**
     * In delete mode a tap only records the row; elsewhere it makes the row current, stores its
     * folder or sketch id with -1 in the other, and tells the host.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        if ( mListAdapter != null )
            mListAdapter.clearDummyFocusIds();

        if ( mCallBack == null || mListAdapter == null )
            return;

        if ( mDeleteMode ) {
            mCurCheckPosition = position;
            mListView.setItemChecked(mCurCheckPosition, false);
        } else {
            boolean chkLock = false;
            // chkLock flags a second tap on the row that is already current in the wide top-level
            // layout.
            if ( mCurCheckPosition == position && mWideDisplay && !mSubFolder ) {
                chkLock = true;
            }

            if ( position < mListAdapter.getFolderCount() ) {
                mCurCheckPosition = position;
                mProcessFolderId = mListAdapter.getFolderId(mCurCheckPosition);
                mSketchId = -1;

                // Outside the wide top-level layout no row keeps a check after a tap.
                if ( (mWideDisplay && !mSubFolder) == false ) {
                    mListView.setItemChecked(mCurCheckPosition, false);
                }

                mCallBack.onSketchpadFolderListFragmentItemFolderClickCallBack(mProcessFolderId, chkLock);
            } else {
                mCurCheckPosition = position;
                mSketchId = mListAdapter.getSketchId(mCurCheckPosition);
                mProcessFolderId = -1;

                if ( (mWideDisplay && !mSubFolder) == false ) {
                    mListView.setItemChecked(mCurCheckPosition, false);
                }

                if ( mCallBack != null )
                    mCallBack.onSketchpadFolderListFragmentItemClickCallBack(position, chkLock);
            }
        }
    }

    /**
     * Always returns true, which consumes the long press so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (mListAdapter == null)
            return false;

        mListAdapter.clearDummyFocusIds();

        boolean chkLock = false;
        if (mCurCheckPosition == position && mWideDisplay && !mSubFolder ) {
            chkLock = true;
        }

        // The old row is unchecked, the pressed row becomes current, and it is checked only in the
        // wide top-level layout outside delete mode.
        if (position < mListAdapter.getFolderCount()) {
            mListView.setItemChecked(mCurCheckPosition, false);
            mCurCheckPosition = position;
            mProcessFolderId = mListAdapter.getFolderId(mCurCheckPosition);
            mSketchId = -1;

            if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
            } else {
                mListView.setItemChecked(mCurCheckPosition, false);
            }

            final int folderId = mListAdapter.getFolderId(position);

            if ( mCallBack != null ) {
                // The change callback is skipped when the row was already current, since the
                // current row has not moved.
                if ( !chkLock ) {
                    mCallBack.onSketchpadFolderListFragmentOnChangeCallBack(mCurCheckPosition);
                }
                mCallBack.onSketchpadFolderListFragmentItemFolderLongClickCallBack(folderId, chkLock);
            }
        } else {
            mListView.setItemChecked(mCurCheckPosition, false);

            mCurCheckPosition = position;
            mSketchId = mListAdapter.getSketchId(mCurCheckPosition);
            mProcessFolderId = -1;

            if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
            } else {
                mListView.setItemChecked(mCurCheckPosition, false);
            }

            if ( mCallBack != null ) {
                if ( !chkLock ) {
                    mCallBack.onSketchpadFolderListFragmentOnChangeCallBack(mCurCheckPosition);
                }
                mCallBack.onSketchpadFolderListFragmentItemLongClickCallBack(position, chkLock);
            }
        }
        return true;
    }

    /**
     * Whatever set the adapter holds; only meaningful while delete mode tracks selections.
     */
    public Set<Integer> getSelectedIds() {
        return mListAdapter.getSelectedSet();
    }

    public Set<Integer> getFolderSelectedIds() {
        return mListAdapter.getFolderSelectedSet();
    }

    /**
     * Outside delete mode there is no selection, so the answer is false.
     */
    public boolean checkSelectedLockNote() {
        if ( mDeleteMode )
            return mListAdapter.checkSelectedLockNote();
        
        return false;
    }

    /**
     * Select and deselect act only in delete mode; other calls are ignored.
     */
    public void selectAll() {
        if ( mDeleteMode )
            mListAdapter.selectAll();
    }

    public void deselectAll() {
        if ( mDeleteMode )
            mListAdapter.deselectAll();
    }

    /**
     * Called by the adapter when it binds a row; reports the current check count to the host.
     */
    @Override
    public void sketchpadFolderListAdapterGetView(final int position, final boolean active) {
        mCallBack.onSketchpadFolderListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
    }

    /* 호버링 미리보기 */
    @Override
    public boolean onHover(final View v, final MotionEvent event) {
        if ( mHandler == null || mHoverPreview == null )
            return false;

        if ( event.getAction() == MotionEvent.ACTION_HOVER_EXIT ) {
            /* 호버링이 밖으로 벗어나서 작동이 중지 처리 */
            mHandler.removeMessages(HOVER_PREVIEW_MSG);
            if ( mHoverPreview.getVisibility() == View.VISIBLE ) {
                showHidePreview(false);
            }
            mPreviewPos = -1;
            return false;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // pointToPosition gives INVALID_POSITION (-1) between or below rows, which the test below
        // rejects.
        final int itemnum = mListView.pointToPosition(x, y);

        if ( mPreviewPos != itemnum ) {
            // && binds tighter than ||, so a row is rejected when no row is hit, when it is
            // locked, or when it is a folder with no notes.
            if (itemnum < 0 || mListAdapter.getSketchLock(itemnum) != 0
                            || itemnum < mListAdapter.getFolderCount()
                            && mListAdapter.getNoteCountInFolder(itemnum) <= 0) {
                /* 미리보기 대상이 아니면 작동 중지 처리 */
                mHandler.removeMessages(HOVER_PREVIEW_MSG);
                if (mHoverPreview.getVisibility() == View.VISIBLE) {
                    showHidePreview(false);
                }
                mPreviewPos = -1;
                return false;
            }

            // Each new qualifying row hides any shown preview and restarts the 2000 ms timer;
            // hovering on the same row returns true without resetting it.
            mPreviewPos = itemnum;
            mHandler.removeMessages(HOVER_PREVIEW_MSG);
            if ( mHoverPreview.getVisibility() == View.VISIBLE ) {
                showHidePreview(false);
            }
            if ( mPreviewPos != -1 ) {
                mHandler.sendEmptyMessageDelayed(HOVER_PREVIEW_MSG, HOVER_PREVIEW_TIMEOUT);
            }
        }
        return true;
    }

    /**
     * Showing animates translationY from mPreviewHeight to 0, so with a 200-pixel height the panel
     * rises from 200 to 0 in 300 ms; hiding stops the slide show and runs the reverse.
     */
    private void showHidePreview(final boolean show) {
        final int currntTop;
        final int expectedTop;
        AnimatorListener listener;
        if ( show ) {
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
                                    PropertyValuesHolder.ofInt(PROP_PREVIEW_TOP, currntTop, expectedTop));
    }

    /**
     * Public because ObjectAnimator finds this setter by reflection from PROP_PREVIEW_TOP;
     * renaming either breaks the animation.
     */
    public void setPreviewTopAnim(final int value) {
        if ( mHoverPreview != null )
            mHoverPreview.setTranslationY(value);
    }

    /**
     * The running preview animation and its listener, kept so the next one can flag and cancel
     * them.
     */
    private Animator mLastAnimator;
    private AnimatorListener mLastAnimatorListener;

    private void startLayoutAnimation(final int duration, final AnimatorListener listener,
                                                final PropertyValuesHolder... values) {

        // The previous listener is flagged before its animator is cancelled, so the end callback
        // that the cancel fires neither hides a preview that is being shown again nor restarts the
        // slide show.
        if ( mLastAnimatorListener != null ) {
            mLastAnimatorListener.cancel();
        }

        if ( mLastAnimator != null ) {
            mLastAnimator.cancel();
        }
        // The target is this fragment, so each frame calls setPreviewTopAnim with the interpolated
        // value.
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, values).setDuration(duration);
        animator.setInterpolator(INTERPOLATOR);

        if ( listener != null ) {
            animator.addListener(listener);
        }

        mLastAnimator = animator;
        mLastAnimatorListener = listener;
        animator.start();
    }

    /**
     * A listener used to change visibility states of views animated by the preview animation.
     */
    private class AnimatorListener implements Animator.AnimatorListener {
        /**
         * Set by cancel(); makes onAnimationEnd do nothing.
         */
        private boolean mCancelled;
        /**
         * Made VISIBLE when the animation starts; null for a hide animation.
         */
        private final View mViewsVisible;
        /**
         * Set to GONE when the animation ends; null for a show animation.
         */
        private final View mViewsGone;

        /**
         * Creates an animation listener to ensure visibility states of views.
         *
         * @param viewsVisible views that need to be visible when the animation is started
         * @param viewsGone views that states must be changed to {@link View#GONE} when the
         *            animation ends
         */
        public AnimatorListener(final View viewsVisible, final View viewsGone) {
            mViewsVisible = viewsVisible;
            mViewsGone = viewsGone;
        }

        private void log(final String message) {
        }

        public void cancel() {
            log("cancel");
            mCancelled = true;
        }

        /**
         * Making the panel visible at the start lets it be seen for the whole slide-in.
         */
        @Override
        public void onAnimationStart(final Animator animation) {
            if ( mViewsVisible != null ) {
                mViewsVisible.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {
            // Do nothing
        }

        @Override
        public void onAnimationCancel(final Animator animation) {
        }

        /**
         * A flagged listener does nothing. When there is no view to hide (a show animation), the
         * gallery slide show starts. Only a normal hide end sets the preview to GONE.
         */
        @Override
        public void onAnimationEnd(final Animator animation) {
            if ( mCancelled ) {
                return;
            }
            if ( mViewsGone == null ) {
                if ( mPreviewGaller != null )
                    mPreviewGaller.startSlideShow();
                return;
            }

            mViewsGone.setVisibility(View.GONE);
        }
    }

    /**
     * Requeries when sketches or folders change; the Handler is created in initList on the main
     * thread, so onChange runs there.
     */
    private class SketchContentObserver extends ContentObserver {
        public SketchContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returns ContentObserver's default, which is false.
            return super.deliverSelfNotifications();
        }

        /**
         * Follows refreshList, but also clears the current row when the list is empty and skips
         * the change callback in delete mode.
         */
        @Override
        public void onChange(final boolean selfChange) {
            boolean folder = (mCurCheckPosition < mListAdapter.getFolderCount());
            mListAdapter.refreshList();

            if ( folder ) {
                int new_folderId = mListAdapter.getPositonByFolderid(mProcessFolderId);
                if ( new_folderId != -1 ) {
                    mCurCheckPosition = new_folderId;
                }
            } else {
                int new_sketchId = mListAdapter.getPositonBySketchid(mSketchId);
                if ( new_sketchId != -1 ) {
                    mCurCheckPosition = new_sketchId;
                }
            }

            if ( mListAdapter.getCount() > 0 ) {
                if ( mListAdapter.getCount() > 0 && mCurCheckPosition >= mListAdapter.getCount() ) {
                    mCurCheckPosition = mListAdapter.getCount() - 1;
                }
                if ( !mDeleteMode ) {
                    mCallBack.onSketchpadFolderListFragmentOnChangeCallBack(mCurCheckPosition);
                }
            } else {
                // With no rows the current row goes back to 0 and no sketch stays current.
                mCurCheckPosition = 0;
                mSketchId = -1;

                if ( mCallBack != null ) {
                    if ( mEmptyText != null ) {
                        if ( mSearch != null ) {
                            mEmptyText.setText(R.string.no_search);
                        } else {
                            mEmptyText.setText(R.string.emptymemo);
                        }
                    }

                    if ( mEmptyImage != null ) {
                        if ( mSearch != null ) {
                            mEmptyImage.setImageResource(R.drawable.no_search_01);
                        } else {
                            mEmptyImage.setImageResource(R.drawable.no_memo_01);
                        }
                    }
                    mCallBack.onSketchpadFolderListFragmentNoView();
                }
            }

            // Rechecks the current row, since the refresh may have moved it.
            if ( mWideDisplay && !mSubFolder && !mDeleteMode ) {
                mListView.setItemChecked(mCurCheckPosition, true);
            }
        }
    }
}
