package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.SkyWheelSortingPickerDialog;
import com.almero.app.skypen_extend.component.listener.SdCardEvent;
import com.almero.app.skypen_extend.component.listener.SdCardListener;
import com.almero.app.skypen_extend.component.listener.TemplateDialogListener;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.FolderGridFragment;
import com.almero.app.skypen_extend.fragment.FolderListFragment;
import com.almero.app.skypen_extend.fragment.GalleryFragment;
import com.almero.app.skypen_extend.fragment.LockInputFragment;
import com.almero.app.skypen_extend.fragment.SkyPenViewFragment;
import com.almero.app.skypen_extend.page.customview.SkyPenMainLayout;

public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SdCardListener, TemplateDialogListener,
        FolderGridFragment.Callback, FolderListFragment.Callback,
        GalleryFragment.Callback, LockInputFragment.Callback,
        SkyPenViewFragment.Callback {

    private boolean mLoadSd;

    private SkyPenMainLayout mMainLayout;
    private FolderListFragment mFolderList;
    private FolderGridFragment mFolderThumbList;
    private GalleryFragment mThumbGallery;
    private int mFirstPageId;
    private int mSubFirstPageId;
    private int mFolderId;
    private int mProcessFolderId;
    private int mSketchId;

    private boolean mFolderThumb;
    private int mViewState = -1;

    private int mLockMode = -1;

    private boolean mAttachMode;
    private boolean mDeleteMode;

    private boolean mRestart;

    private boolean mFinish;

    private Toast mToast;
    private boolean mOnPause;

    private boolean mPopupTimeUp;
    private boolean mPopupDismiss;

    private TextView mLockText;
    private RelativeLayout mLockLayout;
    private RelativeLayout mEmptyLayout;

    private RelativeLayout mViewLayout;
    private boolean mWideDisplay;
    private SkyPenViewFragment mView;

    private ImageButton mFullView;
    private ImageButton mViewEdit;
    private ImageButton mViewFavorit;
    private LinearLayout mViewButtons;
    private View mViewButton;

    private EditText mInputNameView;

    private Handler mHandler;
    private ProgressDialog mDialog;

    private String mSdMount;
    private SdCardEvent mSdCardReceiver;

    private String mSearch;
    private SearchView mSearchView;

    private AsyncTask<Void, Void, Void> mAsyncTask;

    private ProgressDialog mAddNoteDialog;

    private int mPaneState;

    private ActionBar mActionBar;

    private AlertDialog mOpenFolderPopup;
    private SkyWheelSortingPickerDialog mSkySortListPopup;

    private AlertDialog mSortListPopup;
    private Dialog mLongPopup;
    private Dialog mDeletePopup;
    private Dialog mSelectMenuPopup;
    private Dialog mLocationPopupList;
    private Dialog mSharePopup;

    private boolean mStartSecretVnote;

    private ProgressDialog mImportPsfDialog;

    private BroadcastReceiver mServiceReceiver;

    private DrawResultEvent mDrawResult = new DrawResultEvent();

    private int mPsfState = 0;

    /*****************************************************
     * Uses : Activity life cycle
     *****************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

        // Model features must be set before any SkyPenFeature flag is read below.
        SkyPenFeature.setModelFeature();

        if (SkyPenFeature.USE_SDCARD_STORAGE) {
            // Storage paths are set before init and the fragments, which may use them.
            SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory()
                    .toString();
            SkyPenConst.DEFAULT_PATH = "/.almero.sketchpad";
        }

        if (SkyPenFeature.USE_MARKET) {
            SkyPenConst.setDataPathForMarket();
        }

        // A canvas size of zero or less on either axis is recomputed once. If it is still
        // unusable, the activity ends before any layout is built.
        if (SettingInfo.mSize[0] <= 0
                || SettingInfo.mSize[1] <= 0) {
            SettingInfo.mSize = SettingInfo.getCanvasSize(this);

            if (SettingInfo.mSize[0] <= 0
                    || SettingInfo.mSize[1] <= 0) {
                Util.callToast(mToast, R.string.size_error);
                finish();
                return;
            }
        }

        mToast = Toast.makeText(this, R.string.inputcontent, Toast.LENGTH_SHORT);

        // With the wide_display resource, the wide layout is always used, but mWideDisplay is set
        // only when the window is wider than it is tall. Tablets are always treated as wide.
        if (getResources().getBoolean(R.bool.wide_display)) {
            Window win = getWindow();
            if (win != null) {
                int screenHeight = win.getWindowManager().getDefaultDisplay()
                        .getHeight();
                int screenWidth = win.getWindowManager().getDefaultDisplay()
                        .getWidth();
                if (SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW) {
                    // Without a navigation bar, use the full display width.
                    if (!Util.hasNavigationBar()) {
                        Point p = new Point();
                        win.getWindowManager().getDefaultDisplay()
                                .getSize(p);
                        screenWidth = p.x;
                    }
                }
                if (screenWidth > screenHeight) {
                    mWideDisplay = true;
                }
            }
            setContentView(R.layout.list_main_wide);
        } else if (getResources().getBoolean(R.bool.tablet)) {
            setContentView(R.layout.list_main_wide);
            mWideDisplay = true;
        } else {
            setContentView(R.layout.list_main);
        }

        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE);

        init();
        initFragment();
        initHandler();
        initReceiver();

        IntentFilter intentFilter = new IntentFilter(
                "com.almero.app.skypen_extend.draw_result");
        registerReceiver(mDrawResult, intentFilter);

        // restoreInstanceState reads mWideDisplay, so it must run after the layout choice above
        // has set that flag, and before the view state is applied below.
        if (savedInstanceState != null) {
            mRestart = true;
            restoreInstanceState(savedInstanceState);
        }

        if (mFolderThumb) {
            changeToFolderThumb();
            changeToSubFolderThumb();
        } else {
            changeToFolderList();
            changeToSubFolderList();
        }

        initThumbGallery();

        // The width is measured again here so the main layout gets the portrait width on narrow
        // screens and the landscape width on wide ones.
        Window win = getWindow();
        if (win != null) {
            int screenWidth = win.getWindowManager().getDefaultDisplay()
                    .getWidth();
            if (SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW) {
                // Without a navigation bar, use the full display width.
                if (!Util.hasNavigationBar()) {
                    Point p = new Point();
                    win.getWindowManager().getDefaultDisplay().getSize(p);
                    screenWidth = p.x;
                }
            }

            if (!mWideDisplay) {
                mMainLayout.setDevicePortWidth(screenWidth);
            } else {
                mMainLayout.setDeviceLandWidth(screenWidth);
            }
        }

        if (mViewState == -1) {
            if (!mWideDisplay) {
                gotoFolderMode(false);
            } else {
                gotoWideMode();
            }
        } else {
            // The restored state is copied and mViewState reset to -1 because gotoFolderMode and
            // gotoWideMode do nothing when the state already matches. Without the reset, the
            // restored pane would never be shown.
            int status = mViewState;
            mViewState = -1;
            switch (status) {
            case 0:
                gotoFolderMode(false);
                break;
            case 1:
                gotoWideMode();
                break;
            }
        }

        // On layouts without the wide_display resource, folder mode shows no selected row.
        if (!getResources().getBoolean(R.bool.wide_display)) {
            if (mViewState == 0) {
                if (mFolderThumb) {
                    mFolderThumbList
                            .setChoiceMode(ListView.CHOICE_MODE_NONE);
                } else {
                    mFolderList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            }
        }

        // After recreation, the lock input fragment survives by tag. It has to get this activity
        // back as its callback, or its result would go nowhere.
        if (mLockMode != -1) {
            LockInputFragment fm = (LockInputFragment) getFragmentManager()
                    .findFragmentByTag("SketchPadMain.SketchpadLockInputFragment");
            if (fm != null) {
                fm.setCallBack(this);
            }
        }

        // Attach mode takes precedence over restoring delete mode.
        if (mAttachMode) {
            updateSelectionMode(false, false);
        } else if (mDeleteMode) {
            // The full pane for a restored pane state of 6 or 7 is shown before gotoDeleteMode,
            // which reads mPaneState to pick its own pane and then resets it to 0.
            if (mPaneState == 6) {
                mMainLayout.showFolderFullPane();
            } else if (mPaneState == 7) {
                mMainLayout.showSubFolderFullPane();
            }

            gotoDeleteMode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("NotePadFolderList.Status", mViewState);

        outState.putInt("SketchPadMain.mFolderId", mFolderId);
        outState.putInt("SketchPadMain.mFirstPageId", mFirstPageId);
        outState.putInt("SketchPadMain.mProcessFolderId", mProcessFolderId);

        outState.putInt("SketchPadMain.SketchId", mSketchId);

        outState.putInt("NotePadFolderList.LockMode", mLockMode);
        outState.putBoolean("NotePadFolderList.DeleteMode", mDeleteMode);

        // The pane state is read from the layout rather than from mPaneState, so the pane on
        // screen at save time is what gets restored. Every key here must match the keys read in
        // restoreInstanceState.
        outState.putInt("NotePadFolderList.PaneState", mMainLayout.getPaneState());
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        mViewState = savedInstanceState.getInt("NotePadFolderList.Status");

        mFolderId = savedInstanceState.getInt("SketchPadMain.mFolderId");
        mFirstPageId = savedInstanceState.getInt("SketchPadMain.mFirstPageId");
        mProcessFolderId = savedInstanceState.getInt("SketchPadMain.mProcessFolderId");
        mSketchId = savedInstanceState.getInt("SketchPadMain.SketchId");
        mLockMode = savedInstanceState.getInt("NotePadFolderList.LockMode");
        mDeleteMode = savedInstanceState.getBoolean("NotePadFolderList.DeleteMode");

        mPaneState = savedInstanceState.getInt("NotePadFolderList.PaneState");

        // A wide display always resumes in state 1. A narrow display never keeps state 1: it falls
        // back to folder state 0 and hands this activity back to the recreated view fragment as
        // its callback.
        if (mWideDisplay) {
            mViewState = 1;
        } else {
            if (mViewState == 1) {
                mViewState = 0;

                SkyPenViewFragment fm = (SkyPenViewFragment) getFragmentManager()
                        .findFragmentByTag("SketchPadMain.SkyPenViewFragment");
                if (fm != null) {
                    fm.setCallback(this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The pause flag is set before the superclass call, and the share popup is dropped so it
        // is not reused after resume.
        mOnPause = true;

        if (mSharePopup != null) {
            mSharePopup.dismiss();
            mSharePopup = null;
        }

        super.onPause();

        // Activity가 다른 Activity 로 변경 되었을 때 , SD 카드의 상태가 변화하려면
        // 이벤트는 정지 해야 한다.
        if (mSdCardReceiver != null) {
            exitSdCard();
        }
    }

    @Override
    protected void onResume() {
        mOnPause = false;

        super.onResume();

        // The same canvas size check is repeated on resume, since the shared size can be zero
        // again by the time the activity returns.
        if (SettingInfo.mSize[0] <= 0
                || SettingInfo.mSize[1] <= 0) {
            SettingInfo.mSize = SettingInfo.getCanvasSize(this);

            if (SettingInfo.mSize[0] <= 0
                    || SettingInfo.mSize[1] <= 0) {
                Util.callToast(mToast, R.string.size_error);
                finish();
                return;
            }
        }

        // The secure note screen is launched once per request, because the flag is cleared first.
        // Only when it is not launched is the recent-apps lock released.
        if (mStartSecretVnote) {
            mStartSecretVnote = false;
            Intent intent = new Intent();
            intent.setAction("com.almero.app.safebox.view.v_note");
            startActivity(intent);
        } else {
            Util.setLockRecentApp(this, false);
        }

        // Once the activity is finishing, SD listening, the view and the action bar are not set up
        // again.
        if (!mFinish) {
            if (mSdCardReceiver == null) {
                initSdCard();
            }

            // The external storage state changed while paused: reset popups, search and lists.
            if (!mSdMount.equals(Util.get2ndExternalStorageState())) {
                if (mAsyncTask != null) {
                    mAsyncTask.cancel(true);
                    mAsyncTask = null;
                }

                if (mLongPopup != null) {
                    mLongPopup.dismiss();
                }
                if (mSharePopup != null) {
                    mSharePopup.dismiss();
                }
                if (mLocationPopupList != null) {
                    mLocationPopupList.dismiss();
                }
                if (mDeletePopup != null) {
                    mDeletePopup.dismiss();
                }
                if (mSelectMenuPopup != null) {
                    mSelectMenuPopup.dismiss();
                }
                if (mOpenFolderPopup != null) {
                    mOpenFolderPopup.dismiss();
                }
                if (mSortListPopup != null) {
                    mSortListPopup.dismiss();
                }
                if (mSkySortListPopup != null) {
                    mSkySortListPopup.dismiss();
                }

                // The new state is recorded before reloading, so the next resume only resets again
                // if the state changes once more.
                mSdMount = Util.get2ndExternalStorageState();

                mSearch = null;

                if (mFolderThumb) {
                    mFolderThumbList.setSearch(mSearch);
                } else {
                    mFolderList.setSearch(mSearch);
                }
                if (mSearchView != null) {
                    mSearchView.setQuery("", false);
                    mSearchView.clearFocus();
                }

                // SD content is loaded only when the second external storage reports
                // MEDIA_MOUNTED. Any other state, including shared or removed, turns loading off.
                if (Util.get2ndExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    mLoadSd = true;
                } else {
                    mLoadSd = false;
                }

                if (mFolderThumb) {
                    mFolderThumbList.setLoadSD(mLoadSd);
                } else {
                    mFolderList.setLoadSD(mLoadSd);
                }

                mThumbGallery.setLoadSD(mLoadSd);
                popup();
            }

            if (mView == null) {
                initView();
            }

            updateActionBar();
        }
    }

    /*****************************************************
     * Ending : Activity life cycle
     *****************************************************/

    /*****************************************************
     * UI Setting
     *****************************************************/

    private void initFragment() {
        mMainLayout = (SkyPenMainLayout) findViewById(R.id.mainLayout);

        // These views exist only in the wide_display layout. Without that resource they stay null.
        if (getResources().getBoolean(R.bool.wide_display)) {
            mLockLayout = (RelativeLayout) findViewById(R.id.lock_layout);

            mLockLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showPasswordInput(R.string.lock, 0);
                }
            });

            mLockText = (TextView) findViewById(R.id.lock_text);

            mEmptyLayout = (RelativeLayout) findViewById(R.id.empty_view_layout);

            mViewLayout = (RelativeLayout) findViewById(R.id.view_layout);

            mViewButtons = (LinearLayout) findViewById(R.id.view_buttons);

            // The button row is inflated without a parent, so its layout params are set by hand
            // before it is added: full width, height wrapping the content.
            mViewButton = View.inflate(this, R.layout.action_view_wide,
                    null);

            mFullView = (ImageButton) findViewById(R.id.ImgBtn_View);
            mFullView.setOnClickListener(viewButtonClick);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mViewButton.setLayoutParams(params);

            mViewButtons.addView(mViewButton);

            mViewEdit = (ImageButton) mViewButton.findViewById(R.id.ImgBtn_Edit);
            mViewEdit.setOnClickListener(viewButtonClick);

            mViewFavorit = (ImageButton) mViewButton
                    .findViewById(R.id.ImgBtn_Favorit);
            mViewFavorit.setOnClickListener(viewButtonClick);

            mMainLayout.setThumbMode(mFolderThumb);
        }
    }

    /*****************************************************
     * Ending : UI Setting
     *****************************************************/

    /*****************************************************
     * Uses : Handler - SD Card Event - Fragment Callback
     *****************************************************/
    private void init() {
        Intent getIntent = getIntent();

        if (getIntent != null) {
            String str = getIntent.getAction();
            if (str != null) {
                // A start search text is taken only from the SEARCH_LIST action. Any other intent
                // starts with no search.
                if (str.equals("com.almero.app.skypen_extend.action.SEARCH_LIST")) {
                    mSearch = getIntent
                            .getStringExtra("start_search_text");
                }
            }
        }

        mSdMount = Util.get2ndExternalStorageState();

        // Folder mode 0 selects the thumbnail grid. Any other value keeps the list.
        if (SettingInfo.mFolderMode == 0) {
            mFolderThumb = true;
        }

        // -1 marks that no page or folder is chosen yet.
        mFirstPageId = -1;
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
    }

    private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Popup display time elapsed
                    case 1:
                        if (mHandler != null) {
                            mPopupTimeUp = true;

                            // The progress dialog closes only when both the display time has
                            // elapsed and a dismiss has been requested, so it stays up for at
                            // least that time.
                            if (mPopupDismiss) {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                            }
                        }
                        break;

                    // Show the soft keyboard for the name input
                    case 2:
                        if (mInputNameView != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mInputNameView,
                                    InputMethodManager.SHOW_IMPLICIT);
                        }
                        break;

                    // Advance the PSF import progress message
                    case 3:
                        if (mImportPsfDialog != null) {
                            // Each message advances one step: phase 1 text, phase 2 text, then
                            // dismiss. The counter returns to 0 so the next import starts again at
                            // phase 1.
                            switch (mPsfState) {
                                case 0:
                                    mImportPsfDialog.setMessage(getString(R.string.import_psf_phase1));
                                    mPsfState++;
                                    break;
                                case 1:
                                    mImportPsfDialog.setMessage(getString(R.string.import_psf_phase2));
                                    mPsfState++;
                                    break;
                                case 2:
                                    mImportPsfDialog.dismiss();
                                    mPsfState = 0;
                                    break;
                            }
                        }
                        break;
                }
            }
        };
    }

    private void initReceiver() {
        final IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction("com.almero.app.skypen_extend.action.BG_SAVE_COMPLETE");
        serviceFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        mServiceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(
                            Intent.ACTION_BATTERY_CHANGED)) {
                        // A missing level extra defaults to 0, which counts as low battery. The
                        // view is told at 5 or below.
                        int level = intent.getIntExtra("level", 0);

                        if (level <= 5) {
                            if (mView != null) {
                                mView.onBatteryLowStatus();
                            }
                        }

                    } else if (action
                            .equals("com.almero.app.skypen_extend.action.BG_SAVE_COMPLETE")) {
                        boolean addNext = intent.getBooleanExtra("addNext",
                                false);

                        // For each note saved while more follow, the progress shows the zero-based
                        // index plus one. For example, addIndex 2 gives progress 3. Any other
                        // completion closes the dialog.
                        if (addNext) {
                            if (mAddNoteDialog != null) {
                                if (mAddNoteDialog.isShowing()) {
                                    int addIndex = intent.getIntExtra(
                                            "addIndex", 0);
                                    mAddNoteDialog
                                            .setProgress(addIndex + 1);
                                }
                            }
                        } else {
                            if (mAddNoteDialog != null) {
                                if (mAddNoteDialog.isShowing()) {
                                    mAddNoteDialog.dismiss();
                                }
                            }
                        }
                    }
                }
            }
        };

        registerReceiver(mServiceReceiver, serviceFilter);
    }

    /*****************************************************
     * Ending : Uses - SD Card Event - Fragment Callback
     * *******************************************************
     */

    /*****************************************************
     * Uses : Mode change
     *****************************************************/

    private void gotoDeleteMode() {
        updateSelectionMode(false, true);

        // SEARCH STRING 에 대한 데이터를 초기화 해주어야 한다.
        mSearch = null;
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        }

        // In folder mode only the folder list is switched. In wide mode the pane also changes.
        if (mViewState == 0) {
            if (mFolderThumb) {
                mFolderThumbList.setSearch(null);
                mFolderThumbList.setDelete(true);
                mFolderThumbList.listAdapterRefresh();
            } else {
                mFolderList.setSearch(null);
                mFolderList.setDelete(true);
                mFolderList.listAdapterRefresh();
            }
        } else {
            // In wide mode, pane states 6, 0 and 2 put the folder list into delete mode and show
            // it full pane. Any other state shows the sub folder full pane without touching the
            // folder list.
            switch (mPaneState) {
                case 6:
                case 0:
                case 2:
                    if (mFolderThumb) {
                        // STRING 데이터를 null 값으로 초기화 하였으므로, 데이터를 새롭게 갱신 해주어야
                        // 한다.
                        mFolderThumbList.setSearch(null);
                        mFolderThumbList.setDelete(true);
                        mFolderThumbList.listAdapterRefresh();
                    } else {
                        // STRING 데이터를 null 값으로 초기화 하였으므로, 데이터를 새롭게 갱신 해주어야
                        // 한다.
                        mFolderList.setSearch(null);
                        mFolderList.setDelete(true);
                        mFolderList.listAdapterRefresh();
                    }

                    mMainLayout.showFolderFullPane();
                    break;

                default:
                    mMainLayout.showSubFolderFullPane();
                    break;
            }

            // mPaneState is reset so a later gotoDeleteMode does not reuse the pane state restored
            // from a saved bundle.
            mPaneState = 0;
        }

        // The flag is set before updateActionBar so the action bar shows the delete state.
        mDeleteMode = true;

        updateActionBar();
    }

    private void gotoNormalMode() {
        updateSelectionMode(true, false);

        mDeleteMode = false;

        if (mViewState == 0
                || mViewState == 1) {
            int folderCount;
            int currentPos;
            int folderAll;

            if (mFolderThumb) {
                // If the fragment does not exist yet, the method returns before the action bar
                // update below.
                if (mFolderThumbList == null) {
                    return;
                }

                mFolderThumbList.setDelete(false);
                mFolderThumbList.listAdapterRefresh();

                folderCount = mFolderThumbList.getFolderCount();
                currentPos = mFolderThumbList.getCurrentPos();
                folderAll = mFolderThumbList.getCount();
            } else {
                if (mFolderList == null) {
                    return;
                }

                mFolderList.setDelete(false);
                mFolderList.listAdapterRefresh();

                folderCount = mFolderList.getFolderCount();
                currentPos = mFolderList.getCurrentPos();
                folderAll = mFolderList.getCount();
            }

            if (mViewState == 1) {
                // Positions below the folder count are folders, the rest are sketches.
                if (currentPos < folderCount) {
                    if (mFolderThumb) {
                        mProcessFolderId = mFolderThumbList
                                .getFolderId(mFolderThumbList
                                        .getCurrentPos());
                    } else {
                        mProcessFolderId = mFolderList.getFolderId(mFolderList
                                .getCurrentPos());
                    }

                    int folderLock = Util
                            .getFolderLock(this, mProcessFolderId);

                    // A locked folder, while passwords are on, keeps the wide pane and covers the
                    // view with the lock message instead of opening the sub folder.
                    if (folderLock != 0
                            && !SettingInfo.mPassword_off) {
                        mMainLayout.showWidePane();

                        mEmptyLayout.setVisibility(View.GONE);
                        mLockLayout.setVisibility(View.VISIBLE);
                        mLockText.setText(R.string.locked_folder);

                        mViewLayout.setVisibility(View.GONE);
                    } else {
                        mMainLayout.showSubFolderPane();
                    }
                } else {
                    if (mFolderThumb) {
                        int lock = mFolderThumbList
                                .getSketchLock(currentPos);

                        // A locked sketch, while passwords are on, hides both the empty view and
                        // the sketch view behind the lock message.
                        if (lock != 0) {
                            if (!SettingInfo.mPassword_off) {
                                mEmptyLayout.setVisibility(View.GONE);
                                mLockLayout.setVisibility(View.VISIBLE);
                                mViewLayout.setVisibility(View.GONE);

                                mLockText.setText(R.string.locked_file);
                            }
                        }
                    } else {
                        int lock = mFolderList.getSketchLock(currentPos);

                        if (lock != 0) {
                            if (!SettingInfo.mPassword_off) {
                                mEmptyLayout.setVisibility(View.GONE);
                                mLockLayout.setVisibility(View.VISIBLE);
                                mViewLayout.setVisibility(View.GONE);

                                mLockText.setText(R.string.locked_file);
                            }
                        }
                    }

                    // With no items at all, the folder list takes the full pane rather than
                    // leaving an empty view pane.
                    if (folderAll > 0) {
                        mMainLayout.showWidePane();
                    } else {
                        mMainLayout.showFolderFullPane();
                    }
                }
            }
        } else {
            // Outside folder and wide state, only the gallery is refreshed.
            if (mThumbGallery != null) {
                mThumbGallery.listAdapterRefresh();
            }
        }

        updateActionBar();
    }

    private void gotoWideMode() {
        // Calling this again in the same state does nothing, so the pane and action bar are not
        // reset.
        if (mViewState != 1) {
            mViewState = 1;

            mMainLayout.showWidePane();

            updateActionBar();
        }
    }

    private void gotoFolderMode(boolean viewCanvas) {
        if (mViewState != 0) {
            mViewState = 0;

            mMainLayout.showFolderPane();

            updateActionBar();
        }
    }

    private void gotoViewMode() {
        Intent intent = new Intent(this, SkyPenView.class);
        // These extra keys must match the ones read by SkyPenView, spelling included. The result
        // returns with request code 7.
        intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
        intent.putExtra("INDEX", mSketchId);
        startActivityForResult(intent, 7);
    }

}
