package com.almero.app.skypen_extend.page;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SdCardListener;
import com.almero.app.skypen_extend.component.listener.TemplateDialogListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.FolderGridFragment;
import com.almero.app.skypen_extend.fragment.FolderListFragment;
import com.almero.app.skypen_extend.fragment.GalleryFragment;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.fragment.SkyPenViewFragment;
import com.almero.app.skypen_extend.page.customview.SkyPenMainLayout;
import java.util.HashSet;
import java.util.Iterator;

/*
 * This file is one excerpt of the SkyPenMain activity. It covers the folder and
 * gallery selection callbacks, configuration change handling, and the helpers
 * for lock, separation, joining and password input. The members below are
 * declared elsewhere in the class and are used here:
 *
 *   private final Runnable mSeperateRunnable
 *   private void gotoNormalMode()
 *   private void gotoWideMode()
 *   private void gotoFolderMode(boolean ani)
 *   private void gotoViewMode()
 *   private void updateActionBar()
 *   private void gotoCreate(int sketchId, boolean template)
 *   private void updateView()
 *   private void showFolderLongClickPopup()
 */
public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SdCardListener, TemplateDialogListener, FolderGridFragment.Callback, FolderListFragment.Callback, GalleryFragment.Callback,
        LockInputFragment.Callback, SkyPenViewFragment.Callback {

    private int mSubFirstPageId;
    private int mProcessFolderId;
    private int mFirstPageId;

    /**
     * -1 until a layout is chosen; 0 is the single pane and 1 the split layout.
     */
    private int mViewState = -1;

    // if wide display
    private boolean mWideDisplay;
    private boolean mStart;
    private boolean mRestart;
    private boolean mDeleteMode;
    private boolean mSearching;
    private boolean mFolderThumb;
    /**
     * -1 means no password dialog is pending. showPasswordInput opens a new one only in that
     * state.
     */
    private int mLockMode = -1;
    private Dialog mSelectMenuPopup;

    @Override
    public void onSketchpadFolderListFragmentItemClickCallBack(int position, boolean restart) {
        if(mWideDisplay) mMainLayout.closeListPane();
        // Selecting a sketch clears the sub-folder page and the process folder, so later page
        // operations use mFirstPageId.
        mFirstPageId = mFolderList.getSketchId(position);
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
        mThumbGallery.setFolderId(mFirstPageId);
        mThumbGallery.listAdapterRefresh();
        if(mWideDisplay) mMainLayout.showWidePane();
        // A prompt is needed only when the sketch at the list's current position is locked and
        // passwords are not switched off. On a restart, it is needed only if the lock screen was
        // already showing, so a restart does not prompt for an item that was shown unlocked.
        if((mFolderList.getSketchLock(mFolderList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)
                && (!restart || mLockLayout.getVisibility() == View.VISIBLE)){
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.VISIBLE);
                mViewLayout.setVisibility(View.GONE);
                mLockText.setText(R.string.locked_file);
            }
            showPasswordInput(R.string.input_password, 0);
        } else {
            if(mWideDisplay){
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            // State 0 is the single-pane view and needs an explicit switch. In state 1 the wide
            // pane already shows the sketch.
            if(mViewState == 0) gotoViewMode();
        }
    }

    @Override
    public void onSketchpadFolderListFragmentItemLongClickCallBack(int position, boolean restart) {
        // Unlike the click path, a long click closes the list pane without calling showWidePane.
        if(mWideDisplay) mMainLayout.closeListPane();
        mFirstPageId = mFolderList.getSketchId(position);
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
        mThumbGallery.setFolderId(mFirstPageId);
        mThumbGallery.listAdapterRefresh();
        if((mFolderList.getSketchLock(mFolderList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)
                && (!restart || mLockLayout.getVisibility() == View.VISIBLE)){
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.VISIBLE);
                mViewLayout.setVisibility(View.GONE);
                mLockText.setText(R.string.locked_file);
            }
            showPasswordInput(R.string.input_password, 1);
        } else {
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            showFolderLongClickPopup();
        }
    }

    @Override
    public void onSketchpadFolderGridFragmentNoView() {
        // When the grid has nothing to show in the split layout, the folder pane is widened to
        // full width.
        if(mViewState == 1) mMainLayout.showFolderFullPane();
        updateActionBar();
    }

    @Override
    public void onSketchpadFolderGridFragmentInitCallBack(int position) {
        int count = mFolderThumbList.getCount();
        // Only the first init callback after start chooses the initial pane and selection. Later
        // calls just refresh the action bar.
        if(!mStart) {
            mStart = true;
            if(mWideDisplay){
                if(count == 0) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mLockLayout.setVisibility(View.GONE);
                    mViewLayout.setVisibility(View.GONE);
                    if(mDeleteMode) gotoNormalMode();
                } else if((mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)){
                    mEmptyLayout.setVisibility(View.GONE);
                    mLockLayout.setVisibility(View.VISIBLE);
                    mViewLayout.setVisibility(View.GONE);
                    mLockText.setText(R.string.locked_file);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    mLockLayout.setVisibility(View.GONE);
                    mViewLayout.setVisibility(View.VISIBLE);
                }
            }
            // An empty list on a fresh start opens the create screen directly. After a restart it
            // stays on the empty view.
            if(count == 0 && !mRestart) {
                gotoCreate(0, false);
            } else if(mViewState == 1 && mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()){
                mProcessFolderId = mFolderThumbList.getFolderId(mFolderThumbList.getCurrentPos());
                mFirstPageId = -1;
                int isLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
                if(isLock != 0 && !(SettingInfo.mPassword_off)){
                    // In delete mode the panes are left unchanged, but the sub-folder list is
                    // still pointed at the folder below.
                    if(!mDeleteMode) {
                        mMainLayout.showWidePane();
                        mEmptyLayout.setVisibility(View.GONE);
                        mLockLayout.setVisibility(View.VISIBLE);
                        mViewLayout.setVisibility(View.GONE);
                        mLockText.setText(R.string.locked_folder);
                    }
                } else {
                    if(!mDeleteMode) {
                        mMainLayout.showSubFolderPane();
                        mEmptyLayout.setVisibility(View.GONE);
                        mLockLayout.setVisibility(View.GONE);
                        mViewLayout.setVisibility(View.VISIBLE);
                    }
                }
                mSubFolderThumbList.setFolderId(mProcessFolderId);
                mSubFolderThumbList.listAdapterRefresh();
            }  else {
                mFirstPageId = mFolderThumbList.getSketchId(mFolderThumbList.getCurrentPos());
                // While mLockMode is 4 the current process folder id is kept.
                if(mLockMode != 4) mProcessFolderId = -1;
                if(mViewState == 1) {
                    mThumbGallery.setFolderId(mFirstPageId);
                    mThumbGallery.listAdapterRefresh();
                }
            }
        }
        updateActionBar();
    }

    @Override
    public void onSketchpadFolderGridFragmentItemClickCallBack(int position, boolean restart) {
        if(mWideDisplay) mMainLayout.closeListPane();
        mFirstPageId = mFolderThumbList.getSketchId(position);
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
        mThumbGallery.setFolderId(mFirstPageId);
        mThumbGallery.listAdapterRefresh();
        if(mWideDisplay) mMainLayout.showWidePane();
        if((mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)
                &&  (!restart || mLockLayout.getVisibility() == View.VISIBLE)){
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.VISIBLE);
                mViewLayout.setVisibility(View.GONE);
                mLockText.setText(R.string.locked_file);
            }
            showPasswordInput(R.string.input_password, 0);
        } else {
            if(mWideDisplay){
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            if(mViewState == 0) gotoViewMode();
        }
    }

    @Override
    public void onSketchpadFolderGridFragmentItemLongClickCallBack(int position, boolean restart) {
        if(mWideDisplay) mMainLayout.closeListPane();
        mFirstPageId = mFolderThumbList.getSketchId(position);
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
        mThumbGallery.setFolderId(mFirstPageId);
        mThumbGallery.listAdapterRefresh();
        if((mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)
                &&  (!restart || mLockLayout.getVisibility() == View.VISIBLE)){
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.VISIBLE);
                mViewLayout.setVisibility(View.GONE);
                mLockText.setText(R.string.locked_file);
            }
            showPasswordInput(R.string.input_password, 1);
        } else {
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            showFolderLongClickPopup();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only wide_display devices switch between single-pane and split layouts on rotation. An
        // open select popup is dropped on every change here.
        if(getResources().getBoolean(R.bool.wide_display)){
            if(mSelectMenuPopup != null) {
                mSelectMenuPopup.dismiss();
                mSelectMenuPopup = null;
            }
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // mViewState 1 is the split layout and 0 the single pane. Portrait always
                // collapses to the folder pane, and the gallery loses its folder id.
                if(mViewState == 1) { // frag to port
                    int screen_width = 0;
                    Window window = getWindow();
                    if(window != null) {
                        // Portrait width comes from SettingInfo.getCanvasSize, not from the
                        // display.
                        int size[] = SettingInfo.getCanvasSize(SkyPenMain.this);
                        screen_width = size[0];
                        mMainLayout.setDevicePortWidth(screen_width);
                        if(mSearchView != null){
                            mSearchView.setMaxWidth(screen_width);
                        }
                    }
                    mWideDisplay = false;
                    if(mFolderThumb) mFolderThumbList.setWideDisplay(mWideDisplay);
                    else mFolderList.setWideDisplay(mWideDisplay);
                    gotoFolderMode(false);
                    if(mThumbGallery != null) mThumbGallery.setFolderId(-1);
                }
            } else { // port to frag
                if(mViewState == 0) {
                    int screen_width = 0;
                    Window window = getWindow();
                    if(window != null) {
                        screen_width = window.getWindowManager().getDefaultDisplay().getWidth();
                        // With a selectable navigation bar and none present, the width from
                        // getSize() overrides getWidth().
                        if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW && !Util.hasNavigationBar()) {
                            Point point = new Point();
                            window.getWindowManager().getDefaultDisplay().getSize(point);
                            screen_width = point.x;
                        }
                        mMainLayout.setDeviceLandWidth(screen_width);
                        if(mSearchView != null){
                            mSearchView.setMaxWidth(screen_width);
                        }
                    }
                    mWideDisplay = true;
                    if(mFolderThumb) mFolderThumbList.setWideDisplay(mWideDisplay);
                    else mFolderList.setWideDisplay(mWideDisplay);
                    // Delete mode skips gotoWideMode. It only widens the current list pane and
                    // forces mViewState to 1 so that later rotations collapse it again.
                    if(mDeleteMode) {
                        if(mViewState == 0) mMainLayout.showFolderFullPane();
                        else mMainLayout.showSubFolderFullPane();
                        mViewState = 1;
                        updateActionBar();
                    }
                    else {
                        gotoWideMode();
                        if(mFolderThumb) {
                            if(mFolderThumbList.getCount() == 0)
                                mMainLayout.showFolderFullPane();
                            else if(mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()) {
                                // A folder at the current position: mFirstPageId becomes -1 and
                                // the sub-folder list is loaded. When unlocked, the view layout
                                // stays hidden behind the sub-folder pane.
                                mFirstPageId = -1;
                                mProcessFolderId = mFolderThumbList.getFolderId(mFolderThumbList.getCurrentPos());
                                int isLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
                                if(isLock != 0 && !(SettingInfo.mPassword_off)) {
                                    mMainLayout.showWidePane();
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.VISIBLE);
                                    mViewLayout.setVisibility(View.GONE);
                                    mLockText.setText(R.string.locked_folder);
                                } else {
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.GONE);
                                    mViewLayout.setVisibility(View.GONE);
                                    mMainLayout.showSubFolderPane();
                                }
                                mSubFolderThumbList.setFolderId(mProcessFolderId);
                                mSubFolderThumbList.listAdapterRefresh();
                            } else {
                                // A sketch at the current position: a locked one shows the lock
                                // screen, and an unlocked one shows the view and refreshes it.
                                if((mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)) {
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.VISIBLE);
                                    mViewLayout.setVisibility(View.GONE);
                                    mLockText.setText(R.string.locked_file);
                                } else {
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.GONE);
                                    mViewLayout.setVisibility(View.VISIBLE);
                                    if(mFolderThumbList.getCount() > 0) {
                                        updateView();
                                    } else {
                                        mEmptyLayout.setVisibility(View.VISIBLE);
                                        mLockLayout.setVisibility(View.GONE);
                                        mViewLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            if(mFolderList.getCount() == 0)
                                mMainLayout.showFolderFullPane();
                            else if(mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
                                mFirstPageId = -1;
                                mProcessFolderId = mFolderList.getFolderId(mFolderList.getCurrentPos());
                                int isLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
                                if(isLock != 0 && !(SettingInfo.mPassword_off)) {
                                    mMainLayout.showWidePane();
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.VISIBLE);
                                    mViewLayout.setVisibility(View.GONE);
                                    mLockText.setText(R.string.locked_folder);
                                } else {
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.GONE);
                                    mViewLayout.setVisibility(View.GONE);
                                    mMainLayout.showSubFolderPane();
                                }
                                mSubFolderList.setFolderId(mProcessFolderId);
                                mSubFolderList.listAdapterRefresh();
                            } else {
                                if((mFolderList.getSketchLock(mFolderList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)) {
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.VISIBLE);
                                    mViewLayout.setVisibility(View.GONE);
                                    mLockText.setText(R.string.locked_file);
                                } else {
                                    mEmptyLayout.setVisibility(View.GONE);
                                    mLockLayout.setVisibility(View.GONE);
                                    mViewLayout.setVisibility(View.VISIBLE);
                                    if(mFolderList.getCount() > 0) {
                                        updateView();
                                    } else {
                                        mEmptyLayout.setVisibility(View.VISIBLE);
                                        mLockLayout.setVisibility(View.GONE);
                                        mViewLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        // The gallery always takes mFirstPageId, which is -1 when a folder is
                        // selected. It is refreshed only when the empty view is not showing.
                        if(mThumbGallery != null) {
                            mThumbGallery.setFolderId(mFirstPageId);
                            if(mEmptyLayout.getVisibility() != View.VISIBLE) mThumbGallery.listAdapterRefresh();
                        }
                    }
                }
            }
        } else {
            // Tablets without a wide display return here. This also skips the menu rebuild and the
            // search focus clearing at the end.
            if(getResources().getBoolean(R.bool.tablet)) return;
            Window window = getWindow();
            if(window != null) {
                int screen_width = window.getWindowManager().getDefaultDisplay().getWidth();
                if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW && !Util.hasNavigationBar()) {
                    Point point = new Point();
                    window.getWindowManager().getDefaultDisplay().getSize(point);
                    screen_width = point.x;
                }
                mMainLayout.setDevicePortWidth(screen_width);
                if(mSearchView != null){
                    mSearchView.setMaxWidth(screen_width);
                }
            }
        }
        // The options menu is rebuilt unless a search is active, which leaves the search UI in
        // place.
        if(!mSearching) invalidateOptionsMenu();
        if(mSearchView != null) mSearchView.clearFocus();
    }

    private boolean mOnPause;

    /**
     * Writes the lock flag of the selected sketch's first page. mFirstPageId wins when it is set;
     * otherwise mSubFirstPageId is used. If both are -1, -1 is passed on as the id.
     */
    private void procFirstPageLock(boolean lock) {
        int first_id = -1;
        if (mFirstPageId != -1)
            first_id = mFirstPageId;
        else
            first_id = mSubFirstPageId;
        ContentValues values = new ContentValues();
        values.put("lock", lock);
        Util.setDbUpdate(this, first_id, values);
    }

    private HashSet<Integer> mSetperateIds;
    private String mSetperatePrecessName;
    private Iterator<Integer> mDelete;
    private ProgressDialog mProgressDialog;
    private Handler mRunner;

    private boolean mRunning;
    private boolean mPausing;

    /**
     * Collects the first page and every page whose firstpage_id points at it, then starts
     * mSeperateRunnable on the main-thread Handler behind a non-cancelable progress dialog.
     */
    private void procPagesToSketch() {
        if(mRunner == null) mRunner = new Handler();
        // Any previous progress dialog is dismissed before it is replaced, so two dialogs are
        // never shown at once.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        int first_id = -1;
        if (mFirstPageId != -1) first_id = mFirstPageId;
        else first_id = mSubFirstPageId;
        if (mSetperateIds != null) mSetperateIds.clear();
        else mSetperateIds = new HashSet<Integer>();
        final String[] PROJECTION_DETAIL = new String[] {"_id", "name", "page_number"};
        ContentResolver cr = getContentResolver();
        String searchWhere = "_id = " + first_id + " OR firstpage_id = " + first_id;
        Cursor mCursor = cr.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, "page_number ASC");
        if (mCursor != null) {
            if ( mCursor.getCount() > 0 ) {
                mCursor.moveToFirst();
                do{
                    int pageNumber = mCursor.getInt(mCursor.getColumnIndex("page_number"));
                    // The base name comes only from the row with page_number 0. If no such row
                    // exists, the name left over from an earlier run stays in place.
                    if(pageNumber == 0) mSetperatePrecessName = mCursor.getString(mCursor.getColumnIndex("name"));
                    mSetperateIds.add(mCursor.getInt(mCursor.getColumnIndex("_id")));
                } while(mCursor.moveToNext());
            }
            mCursor.close();
        }
        // The HashSet iterator does not keep the page_number ASC order of the query, so pages are
        // handed out in hash order.
        mDelete = mSetperateIds.iterator();
        mProgressDialog = new ProgressDialog(SkyPenMain.this);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
        mProgressDialog.setTitle(R.string.separation);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress max is the number of distinct ids found. It is 0 if the query returned nothing
        // or a null cursor.
        mProgressDialog.setMax(mSetperateIds.size());
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setProgress(0);
        // Both flags are set before the post, so the runnable sees a running, unpaused state on
        // its first pass.
        mRunning = true; mPausing = false;
        mRunner.post(mSeperateRunnable);
    }

    /**
     * Turns page bp_id into a standalone sketch. It clears firstpage_id, cover and lock, sets
     * page_number to 0, and copies Favorite into Favorite_Tag. Nothing is written when the row is
     * missing.
     */
    public void setPagesToSketch(int bp_id, int page, String name, boolean not_send_update_noti){
        final String[] PROJECTION_DETAIL = new String[] {"_id", "Favorite"};
        ContentResolver cr = getContentResolver();
        String searchWhere = "_id = " + bp_id;
        Cursor mCursor = cr.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, "page_number ASC");
        if (mCursor != null) {
            if ( mCursor.getCount() > 0 ) {
                mCursor.moveToFirst();
                int fav = mCursor.getInt(mCursor.getColumnIndex("Favorite"));
                ContentValues subValues = new ContentValues();
                subValues.put("firstpage_id", 0);
                subValues.putNull("cover");
                // Page numbers are zero-based. For example, name "Memo" with page 2 becomes
                // "Memo_3".
                subValues.put("name", name+"_"+Integer.toString(page+1));
                subValues.put("page_number", 0);
                subValues.put("Favorite_Tag", fav);
                subValues.put("lock", false);
                // The flag is written only when true. A false value leaves the column out of the
                // update entirely.
                if(not_send_update_noti){
                    subValues.put("not_send_update_noti", true);
                }
                cr.update(SkyPenProvider.CONTENT_URI, subValues, "_id = " + bp_id, null);
            }
            mCursor.close();
        }
    }

    private void procMoveToFolder() {
        Intent intent = new Intent(SkyPenMain.this, SkyPenMoveList.class);
        intent.putExtra("FOLDER_INDEX", mFolderId);
        startActivity(intent);
    }

    /**
     * Opens the join list for the selected first page. FOLDER_INDEX is mFolderId for a top-level
     * sketch and mProcessFolderId for a sketch inside a sub folder. The result comes back with
     * request code 9.
     */
    private void procSketchToPages() {
        int first_id = -1;
        if (mFirstPageId != -1) first_id = mFirstPageId;
        else first_id = mSubFirstPageId;
        Intent intent = new Intent(SkyPenMain.this, SkyPenJoinList.class);
        intent.putExtra("FIRST_PGAE_INDEX", first_id);
        if (mFirstPageId != -1) intent.putExtra("FOLDER_INDEX", mFolderId);
        else intent.putExtra("FOLDER_INDEX", mProcessFolderId);
        startActivityForResult(intent, 9);
    }

    /**
     * Opens at most one password dialog. It does nothing while paused, while mLockMode is not -1,
     * or while a fragment with this tag still exists.
     */
    private void showPasswordInput(int folder_title, int lock_mode) {
        if(!mOnPause) {
            LockInputFragment fragment = (LockInputFragment) getFragmentManager().findFragmentByTag("SketchPadMain.SketchpadLockInputFragment");
            if(mLockMode == -1 && fragment == null){
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                LockInputFragment fragment1 = new LockInputFragment();
                fragment1.setCallBack(this);
                fragment1.setFolderName(folder_title);
                fragment1.show(ft, "SketchPadMain.SketchpadLockInputFragment");
                // lock_mode is recorded only when the dialog is actually shown. The click
                // callbacks pass 0 and the long-click callbacks pass 1.
                mLockMode = lock_mode;
            }
        }
    }

    private SearchView mSearchView;
    private int mFolderId;

    private FolderGridFragment mFolderThumbList;
    private FolderListFragment mFolderList;
    private GalleryFragment mThumbGallery;

    // wide control
    private SkyPenMainLayout mMainLayout;
    private RelativeLayout mLockLayout;
    private TextView mLockText;
    private RelativeLayout mEmptyLayout;
    private FolderGridFragment mSubFolderThumbList;
    private FolderListFragment mSubFolderList;
    private RelativeLayout mViewLayout;
}
