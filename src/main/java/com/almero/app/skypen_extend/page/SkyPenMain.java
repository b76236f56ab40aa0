package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.adapter.SimpleFolderTitleAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Main screen. It hosts the folder list or grid, the sub-folder list or grid, the gallery and the
 * note view, and receives their callbacks plus search, SD card and template events.
 */
public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener,
															SearchView.OnSuggestionListener,
															SdCardListener, TemplateDialogListener,
															FolderGridFragment.Callback,
															FolderListFragment.Callback,
															GalleryFragment.Callback,
															LockInputFragment.Callback,
															SkyPenViewFragment.Callback {
	/**
	 * Fragment identifiers. Each value must stay distinct.
	 */
	public static final String FOLDER_LIST_FRAGMENT_KEY = "SketchPadMain.SketchpadFolderListFragment";
	public static final String FOLDER_GRID_FRAGMENT_KEY = "SketchPadMain.SketchpadFolderGridFragment";
	public static final String GRID_FRAGMENT_KEY = "SketchPadMain.SketchpadGridFragment";
	public static final String GALLERY_FRAGMENT_KEY = "SketchPadMain.SketchpadGalleryFragment";
	public static final String VIEW_FRAGMENT_KEY = "SketchPadMain.SkyPenViewFragment";
	public static final String LOCK_INPUT_DIALOG_KEY = "SketchPadMain.SketchpadLockInputFragment";
	public static final String SUB_FOLDER_LIST_FRAGMENT_KEY = "SketchPadMain.SketchpadSubFolderListFragment";
	public static final String SUB_FOLDER_GRID_FRAGMENT_KEY = "SketchPadMain.SketchpadSubFolderGridFragment";

	/**
	 * Keys for saved instance state. Renaming one loses the value it holds across a restart.
	 */
	private static final String BUNDLE_KEY_SKETCH_ID = "SketchPadMain.SketchId";
	private static final String BUNDLE_KEY_FIRST_PAGE_ID = "SketchPadMain.mFirstPageId";
	private static final String BUNDLE_KEY_DELETE_MODE = "NotePadFolderList.DeleteMode";
	private static final String BUNDLE_KEY_LOCK_MODE = "NotePadFolderList.LockMode";
	private static final String BUNDLE_KEY_FOLDER_ID = "SketchPadMain.mFolderId";
	private static final String BUNDLE_KEY_PROCESS_FOLDER_ID = "SketchPadMain.mProcessFolderId";
	private static final String BUNDLE_KEY_STATUS = "NotePadFolderList.Status";
	private static final String BUNDLE_KEY_PANE_STATE = "NotePadFolderList.PaneState";

    /**
     * Message codes for mHandler.
     */
    public static final int HANDLE_EVENT_UPDATE = 1;
    public static final int HANDLE_EVENT_IMESHOW = 2;
    public static final int HANDLE_EVENT_IMPORT_PSF = 3;

    private SkyPenMainLayout mMainLayout;
	private RelativeLayout mLockLayout;
	private RelativeLayout mEmptyLayout;
	private RelativeLayout mViewLayout;
	private TextView mLockText;

	private FolderListFragment mFolderList;				// 폴더 리스트 fragment
	private FolderGridFragment mFolderThumbList;		// 폴더 리스트 gridview fragment
	private FolderListFragment mSubFolderList;
	private FolderGridFragment mSubFolderThumbList;
	private GalleryFragment mThumbGallery;
	private SkyPenViewFragment mView;
	private int mSketchId;
	private int mFirstPageId;
	private int mFolderId;
	private int mProcessFolderId;
	private int mMoveFolderId;
	private int mSubFirstPageId;
	private int mTemplateUserId;
	private boolean mDeleteMode = false;                // 삭제모드 유무
	private LinearLayout mViewButtons;                  // view 화면 시 보이는 상단버튼 layout
	private ImageButton mFullView;
	private ImageButton mViewEdit;						// 노트 수정하기 버튼
	private ImageButton mViewFavorit;					// 즐겨찾기 버튼
	private ActionBar mActionBar;
	private View mViewButton;
	private Dialog mSelectMenuPopup;
	private AlertDialog mSortListPopup;
	private SkyWheelSortingPickerDialog mSkySortListPopup;
	private boolean mClick = false;
	private boolean mWideDisplay = false;
	private Handler mHandler;
	private Dialog mLocationPopupList;
	private AsyncTask<Void, Void, Void> mAsyncTask;
	private boolean mAttachMode;
	private String mSdMount;
	private String mSearch;								// 검색어
	private Menu mMenu;
	private MenuItem mSearchMenu;
	private SearchView mSearchView;
	private boolean mRestart = false;
	private boolean mOnPause = false;
	private boolean mFinish;
	private boolean mStartSecretVnote;
	private Uri mShared_uri = null;
	
	/**
	 * Values of mPaneState and mViewState. STATE_INIT means no pane has been chosen yet.
	 */
	private static final int STATE_INIT = -1;
	private static final int STATE_FOLDER_VISIBLE = 0;
	private static final int STATE_WIDE_VISIBLE = 1;
	private int mPaneState;
	private Dialog mSharePopup;
	private Dialog mLongPopup;
	private Dialog mDeletePopup;
	private boolean mStart;
	private boolean mSearching;
	private ProgressDialog mDialog;
	private boolean mLoadSd;
	/**
	 * -1 until a lock mode is set.
	 */
	private int mLockMode = -1;
	private SdCardEvent mSdCardReceiver;
	private ProgressDialog mProgressDialog;
    private AlertDialog mPasswordDialog;
    private AlertDialog mAddFolderPopup;
    private AlertDialog mOpenFolderPopup;
    private ProgressDialog mAddNoteDialog;
    private DrawResultEvent	mDrawResult = new DrawResultEvent();
    private BroadcastReceiver mServiceReceiver;
    private SimpleFolderTitleAdapter mFolderTitleAdapter;
    
    /**
     * Request codes for showPasswordInput. They choose what happens after the password is
     * accepted, so each must stay unique.
     */
    private static final int PASSWORD_GOTO_LIST = 0; // 리스트 모드로 전환할 때
	private static final int PASSWORD_LONGCLICK = 1; // 그리드뷰에서 롱클릭
	private static final int PASSWORD_DELETE = 2; // 선택 삭제
	private static final int PASSWORD_LOCK = 3; // 선택 잠금/해제
	private static final int PASSWORD_LOCK_FOLDER = 4; // 폴더 설정에서 잠금/해제
	private static final int PASSWORD_LONGCLICK_FOLDER = 5; // 그리드뷰에서 폴더 롱클릭
	private static final int PASSWORD_TO_FOLDER = 6; // 선택 하였을 때 페스워드 입력 창 보이게
	private static final int PASSWORD_SUB_TO_FOLDER = 7;
	private static final int PASSWORD_SUB_LONGCLICK = 8; // 검색/폴더 리스트에서 롱클릭
	private static final int PASSWORD_DELETE_MENU_SUB_FOLDER = 9; // 검색/폴더 리스트에서 롱클릭에서 삭제
	private static final int PASSWORD_DELETE_MENU_NOTE = 10;
	private static final int PASSWORD_DELETE_FOLDER = 11; // 노트 전체 삭제모드 일 경우 폴더선택 불가시 선택했을 때
	private static final int PASSWORD_MOVE_FOLDER = 12; // 파일선택삭제모드에서 폴더 선택해서 이동시

    private Toast mToast;
    private int mSort_select;
    private ActionMode mSelectionMode;
    private SelectionModeCallback mLastSelectionModeCallback;
	/**
	 * Ids of the selected items. Cleared and dropped in onDestroy.
	 */
	private HashSet<Integer> mJoneItem;
	private String mBackImgPath = null;
	private String mMakeNoteName;
	private EditText mInputNameView;

	// 삭제/분리 진행 상태
	private Iterator<Integer> mDelete;
	private List<Integer> mDeleteItem;
	private List<Integer> mDeleteFolderItem;
	private Handler mRunner;
	private boolean mRunning;
	private boolean mPausing;
	private HashSet<Integer> mSetperateIds;
	private String mSetperatePrecessName;
	
	private boolean mPopupTimeUp;
	private int mPsfState = 0;
	private Dialog mImportPopup;
	private String mPdfFilePath = "";
	private ProgressDialog mImportPsfDialog;
	private Handler mExportFilehandler;
	private boolean mPopupDismiss;
	
	private int mViewState = STATE_INIT ;
	private boolean mFolderThumb;
	/**
	 * Ignored while the long-click popup is showing, so the buttons behind it cannot act.
	 */
	private View.OnClickListener viewButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mLongPopup == null || !mLongPopup.isShowing()) {
				if (v.getId() == R.id.ImgBtn_View) {
					gotoViewMode();
				} else {
					mView.onClick(v);
					// A favourite toggle changes how the item is drawn. The folder view that is
					// showing (grid when mFolderThumb is set, list otherwise) and the gallery are
					// refreshed to match.
					if (R.id.ImgBtn_Favorit == v.getId()) {
						if (mFolderThumb) {
							mFolderThumbList.refreshList();
						} else {
							mFolderList.refreshList();
						}
						if (null != mThumbGallery) {
							mThumbGallery.listAdapterRefresh();
						}
					}
				}
			}
		}
	};

	/**
	 * Callbacks for the sub-folder list. Only item click and item long click are handled; the
	 * other events are ignored.
	 */
	FolderListFragment.Callback subFolderListCallback = new FolderListFragment.Callback() {
				
				@Override
				public void onSketchpadFolderListFragmentNoView() {
				}
				
				@Override
				public void onSketchpadFolderListFragmentOnChangeCallBack(int index) {
				}
				
				@Override
				public void onSketchpadFolderListFragmentInitCallBack(int position) {
				}
				
				// Opening a note from the sub-folder list switches to folder mProcessFolderId. The
				// search query and the expanded search view are cleared first, so the main list
				// shows that folder and not the search results.
				@Override
				public void onSketchpadFolderListFragmentItemClickCallBack(int index,
						boolean checkLock) {
					mMainLayout.showWidePane();
					mFolderId = mProcessFolderId;
		            mSearch = null;
		    		if (mSearchView != null) {
		    			mSearchView.setQuery("", false);
		    			mSearchView.clearFocus(); 
		    		}
		    		if (mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
		    			mSearchMenu.collapseActionView();
		    		}
		            mFolderList.setSearch(null);
		    		mFolderList.setFolderId(mFolderId);
		    		mFolderList.setSketchId(mSubFolderList.getSketchId(mSubFolderList.getCurrentPos()));
		    		mFolderList.listAdapterRefresh();
		    		updateActionBar();
		    		// A locked note is hidden behind the lock layout until the password is
		    		// entered. When passwords are turned off, it opens with no prompt.
		    		if (mSubFolderList.getSketchLock(mSubFolderList.getCurrentPos()) != 0) {
		    			if (!SettingInfo.mPassword_off) {
				    		mEmptyLayout.setVisibility(View.GONE);
				    		mLockLayout.setVisibility(View.VISIBLE);
				    		mViewLayout.setVisibility(View.GONE);
				    		mLockText.setText(R.string.locked_file);
		    				showPasswordInput(R.string.input_password, PASSWORD_SUB_TO_FOLDER);
		    			}
				    }
				}
				
				@Override
				public void onSketchpadFolderListFragmentItemFolderClickCallBack(
						int index, boolean checkLock) {
				}
				
				@Override
				public void onSketchpadFolderListFragmentItemLongClickCallBack(
						int index, boolean checkLock) {
				    // The id is stored before any password prompt so the long-click popup can use
				    // it after PASSWORD_SUB_LONGCLICK succeeds.
				    mSubFirstPageId = mSubFolderList.getSketchId(mSubFolderList.getCurrentPos());
				    if (mSubFolderList.getSketchLock(mSubFolderList.getCurrentPos()) != 0) {
				        if (!SettingInfo.mPassword_off) {
				            showPasswordInput(R.string.input_password, PASSWORD_SUB_LONGCLICK); 
				        } else {
				            showSubFolderLongClickPopup();
				        }
				    } else {
				        showSubFolderLongClickPopup();
				    }
				}
				
				@Override
				public void onSketchpadFolderListFragmentItemFolderLongClickCallBack(
						int index, boolean checkLock) {
				}
				
				@Override
				public void onSketchpadFolderListFragmentSelectDoneUpdate(int id) {
				}
			};
			
	/**
	 * Same handling as subFolderListCallback, but for the grid fragments.
	 */
	FolderGridFragment.Callback subFolderGridCallback = new FolderGridFragment.Callback() {
				
				@Override
				public void onSketchpadFolderGridFragmentNoView() {
				}
				
				@Override
				public void onSketchpadFolderGridFragmentOnChangeCallBack(int index) {
				}
				
				@Override
				public void onSketchpadFolderGridFragmentInitCallBack(int position) {
				}
				
				@Override
				public void onSketchpadFolderGridFragmentItemClickCallBack(int index,
						boolean checkLock) {
					mMainLayout.showWidePane();
					mFolderId = mProcessFolderId;
		            mSearch = null;
		    		if (mSearchView != null) {
		    			mSearchView.setQuery("", false);
		    			mSearchView.clearFocus(); 
		    		}
		    		if (mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
		    			mSearchMenu.collapseActionView();
		    		}
		            mFolderThumbList.setSearch(null);
		    		mFolderThumbList.setFolderId(mFolderId);
		    		mFolderThumbList.setSketchId(mSubFolderThumbList.getSketchId(mSubFolderThumbList.getCurrentPos()));
		    		mFolderThumbList.listAdapterRefresh();
		    		updateActionBar();
		    		if (mSubFolderThumbList.getSketchLock(mSubFolderThumbList.getCurrentPos()) != 0) {
		    			if (!SettingInfo.mPassword_off) {
				    		mEmptyLayout.setVisibility(View.GONE);
				    		mLockLayout.setVisibility(View.VISIBLE);
				    		mViewLayout.setVisibility(View.GONE);
				    		mLockText.setText(R.string.locked_file);
		    				showPasswordInput(R.string.input_password, PASSWORD_SUB_TO_FOLDER);
		    			}
				    }
				}
				
				@Override
				public void onSketchpadFolderGridFragmentItemFolderClickCallBack(
						int index, boolean checkLock) {
				}
				
				@Override
				public void onSketchpadFolderGridFragmentItemLongClickCallBack(
						int index, boolean checkLock) {
				    mSubFirstPageId = mSubFolderThumbList.getSketchId(mSubFolderThumbList.getCurrentPos());
				    if (mSubFolderThumbList.getSketchLock(mSubFolderThumbList.getCurrentPos()) != 0) {
				        if (!SettingInfo.mPassword_off) {
				            showPasswordInput(R.string.input_password, PASSWORD_SUB_LONGCLICK); 
				        } else {
				            showSubFolderLongClickPopup();
				        }
				    } else {
				        showSubFolderLongClickPopup();
				    }
				}
				
				@Override
				public void onSketchpadFolderGridFragmentItemFolderLongClickCallBack(
						int index, boolean checkLock) {
				}
				
				@Override
				public void onSketchpadFolderGridFragmentSelectDoneUpdate(int id) {
				}
			};
    
    /**
     * Splits one note per run, the same way the delete loop does. It shares mDelete and
     * mProgressDialog with mDeleteRunnable, so only one of the two loops may be running at a time.
     * It has no mRunning or mPausing check, so it runs until the iterator is empty.
     */
    private final Runnable mSeperateRunnable = new Runnable() {

		@Override
		public void run() {
			if (!mDelete.hasNext()) {
				mRunning = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;	
				}
				Util.callToast(mToast, R.string.separation_complete);
			} else {
				int id = mDelete.next();
				boolean more = mDelete.hasNext();

				// The current progress value is the zero-based index of this id. For three ids it
				// passes 0, 1 and 2. "more" is false only for the last one.
				setPagesToSketch(id, mProgressDialog.getProgress(), mSetperatePrecessName, more);
				mProgressDialog.incrementProgressBy(1);
				mRunner.post(mSeperateRunnable);
			}
		}
		
	};
	
	/**
	 * Deletes one note per run and re-posts itself on mRunner, so a long selection is worked off
	 * in small steps between UI events instead of blocking the main thread. The progress bar gains
	 * 1 per note, so its maximum should equal the number of ids in mDelete.
	 */
	private final Runnable mDeleteRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops early once mRunning is cleared or the activity is pausing. onDestroy sets
			// mPausing before it nulls mDelete and mRunner, so a run still queued returns here and
			// never touches them. The selection title is reset to a count of zero.
			if (!mRunning || mPausing) {
				if (mLastSelectionModeCallback != null) {
					String title = String.format(getResources()
							.getQuantityString(R.plurals.selected_message_count,
									0),0);
					mLastSelectionModeCallback
								.setTitleUpdate(title);
						mLastSelectionModeCallback.updateActionMode();
				}
				return;
			}
			if (!mDelete.hasNext()) {
				mRunning = false;
				// Folders are deleted only after every note id has been used up, so their notes
				// are gone first.
				if(null != mDeleteFolderItem && mDeleteFolderItem.size() > 0){
				    Util.processFolderDelete(SkyPenMain.this, mDeleteFolderItem);
				}
				SkyPenMain.this.gotoNormalMode();
				// The "deleted" toast appears only when a progress dialog was showing.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;	
					Util.callToast(mToast, R.string.deleted);
				}	
			} else {
				int id = mDelete.next();
				
				SkyPenMain.this.deleteNoteById(id);
				mProgressDialog.incrementProgressBy(1);
				mRunner.post(mDeleteRunnable);
			}
		}
		
	};
	
	/**
	 * Dismisses every dialog and drops view, fragment and adapter references, so nothing outlives
	 * the activity window.
	 */
	@Override
	protected void onDestroy() {
		mMainLayout = null;
		mLockLayout = null;
		mEmptyLayout = null;
		mViewLayout = null;
		mLockText = null;
		mViewButtons = null;
		mViewButtons = null;
		mViewButton = null;
		
		if (mSearchView != null) {
	         mSearchView.clearFocus();
	         // The suggestion cursor is closed here because the search view is dropped along with
	         // it.
	         CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
	         if (adapter != null) {
	             Cursor c = adapter.getCursor();
	             if (c != null) {
	                 c.close();
	             }
	         }
	         mSearchView = null;
	    }
		mSearchMenu = null;
		mFolderList = null;
		mFolderThumbList = null;
		mSubFolderList = null;
		mSubFolderThumbList = null;
		mThumbGallery = null;
		mView = null;
		mSearch = null;
		mMenu = null;
		
		if (mSdCardReceiver != null) {
			exitSdCard();
			mSdCardReceiver = null;
		}
		
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		mSdMount = null;

		if (mLocationPopupList != null) {
			mLocationPopupList.dismiss();
			mLocationPopupList = null;
		}
		
		if (mSharePopup != null) {
			mSharePopup.dismiss();
			mSharePopup = null;
		}
		
		if (mLongPopup != null) {
			mLongPopup.dismiss();
			mLongPopup = null;
		}
		
		if (mDeletePopup != null) {
			mDeletePopup.dismiss();
			mDeletePopup = null;
		}

		if (mSelectMenuPopup != null) {
			mSelectMenuPopup.dismiss();
			mSelectMenuPopup = null;
		}
		
		if(mOpenFolderPopup != null){
		    mOpenFolderPopup.dismiss();
		    mOpenFolderPopup = null;
		}
		if(mSortListPopup != null){
		    mSortListPopup.dismiss();
		    mSortListPopup = null;
		}
		if(mSkySortListPopup != null){
		    mSkySortListPopup.dismiss();
		    mSkySortListPopup = null;
		}
		if (mPasswordDialog != null) {
			mPasswordDialog.dismiss();
			mPasswordDialog = null;
		}
		if (mImportPopup != null) {
		    mImportPopup.dismiss();
		    mImportPopup = null;
		}
		// Must be set before mDelete and mRunner are cleared; see mDeleteRunnable.
		mPausing = true;
		if (mDeleteItem != null) {
			mDeleteItem.clear();
			mDeleteItem = null;
		}
		mDelete = null;
		if (mDeleteFolderItem != null) {
		    mDeleteFolderItem.clear();
		    mDeleteFolderItem = null;
		}
		mRunner = null;
		mExportFilehandler = null;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mAddNoteDialog != null) {
		    mAddNoteDialog.dismiss();
		    mAddNoteDialog = null;
		}
		
		mToast = null;
		mSelectionMode = null;
		mLastSelectionModeCallback = null;
		mHandler = null;
		mActionBar = null;
		mFullView = null;
		mViewEdit = null;
		mViewFavorit = null;
		if (mJoneItem != null) {
			mJoneItem.clear();
			mJoneItem = null;
		}
		if (mDrawResult != null) {
			unregisterReceiver(mDrawResult);
			mDrawResult = null;
		}
		if (mAddFolderPopup != null) {
		    mAddFolderPopup.dismiss();
		    mAddFolderPopup = null;
		}
		mBackImgPath = null;
		mMakeNoteName = null;
		mInputNameView = null;
		if (mSetperateIds != null) {
			mSetperateIds.clear();
			mSetperateIds = null;
		}
		mSetperatePrecessName = null;
		if (mServiceReceiver != null) {
			unregisterReceiver(mServiceReceiver);
		}

		if(mFolderTitleAdapter != null){
		    mFolderTitleAdapter.close();
		    mFolderTitleAdapter = null;
		}
		// Recycles the view tree only after all dialogs and fragments have been released above.
		Window win = getWindow();
		if(null != win){
		    RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		
		System.gc();
		super.onDestroy();
	}

}
