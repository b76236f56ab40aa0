package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.SharedListAdapter;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
import com.almero.app.skypen_extend.adapter.SimpleFolderTitleAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.SkyWheelSortingPicker;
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
import com.almero.app.skypen_extend.page.customview.lFilter;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives the callbacks of the list, grid, gallery, viewer and password fragments it hosts, plus
 * search, storage and template events. The sub-folder fragments report to the separate anonymous
 * callbacks declared below, not to this activity, so their clicks take different paths than clicks
 * in the main list.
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
	 * Fragment tags. The methods below pass the same text as string literals to findFragmentByTag
	 * and FragmentTransaction.replace, so a changed tag must also be changed at each of those
	 * calls or restored fragments will not be found.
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
	 * Keys for saved instance state. onSaveInstanceState and restoreInstanceState write the same
	 * text as literals, so a key changed here has to be changed in both methods too.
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
     * Message codes handled by mHandler: HANDLE_EVENT_UPDATE ends the one-second minimum display
     * of the loading dialog, HANDLE_EVENT_IMESHOW opens the soft keyboard for mInputNameView, and
     * HANDLE_EVENT_IMPORT_PSF moves the PSF import dialog to its next phase.
     */
    public static final int HANDLE_EVENT_UPDATE = 1;
    public static final int HANDLE_EVENT_IMESHOW = 2;
    public static final int HANDLE_EVENT_IMPORT_PSF = 3;

    // window layout
    private SkyPenMainLayout mMainLayout;
	// password layout
	private RelativeLayout mLockLayout;
	// Note selection
	private RelativeLayout mEmptyLayout;
	// note viewer
	private RelativeLayout mViewLayout;
	// password
	private TextView mLockText;

	/**
	 * Which pair of fragments is read everywhere depends on mFolderThumb. The list and grid
	 * fragment are both put into R.id.folderFrameLayout with replace, so switching mode swaps the
	 * one on screen while the other field may still hold an older instance.
	 */
	private FolderListFragment mFolderList;				// 폴더 리스트 fragment
	private FolderGridFragment mFolderThumbList;		// 폴더 리스트 gridview fragment
	/**
	 * Sub-folder fragments go into R.id.listFrameLayout and list the contents of mProcessFolderId.
	 * They are always told they are in wide mode and report to subFolderListCallback or
	 * subFolderGridCallback.
	 */
	private FolderListFragment mSubFolderList;
	private FolderGridFragment mSubFolderThumbList;
	// gallery
	private GalleryFragment mThumbGallery;
	// note viewer fragment
	private SkyPenViewFragment mView;
	// viewer 이미지 문서 보는곳 화면용
	private int mSketchId;
	/**
	 * The value -1 means no first page is set. Export and move then fall back to mSubFirstPageId.
	 */
	//add canvas 할때 페이지 추가할 base 페이지.
	private int mFirstPageId;
	// 화면에 보여지고 있는 폴더 ID.
	private int mFolderId;
	// 동작을 처리할 폴더 ID.
	private int mProcessFolderId;
	/**
	 * Target folder remembered when a note is being moved into a locked folder; the
	 * PASSWORD_MOVE_FOLDER branch reads it after the password is accepted and completes the move.
	 */
	private int mMoveFolderId;
	/**
	 * First page id of the note picked in the sub-folder pane. Every note action (rename, lock,
	 * export, delete, join, separation, move) uses it whenever mFirstPageId is -1.
	 */
	private int mSubFirstPageId;
	/**
	 * User template id returned by the theme picker together with template set 15; createTemplate
	 * forwards it to the editor only for that set.
	 */
	private int mTemplateUserId;
	private boolean mDeleteMode = false;                // 삭제모드 유무
	private LinearLayout mViewButtons;                  // view 화면 시 보이는 상단버튼 layout
	private ImageButton mFullView;
	private ImageButton mViewEdit;						// 노트 수정하기 버튼
	private ImageButton mViewFavorit;					// 즐겨찾기 버튼
	private ActionBar mActionBar;
	/**
	 * Inflated action_view_wide row holding the edit and favorite buttons; it is added into
	 * mViewButtons on wide layouts, so those buttons are found inside this view and not in the
	 * activity layout.
	 */
	private View mViewButton;
	/**
	 * Popups kept in fields so onDestroy, onResume and isSdCardAction can dismiss them; the
	 * dismiss listeners of these three reset the field to null.
	 */
	private Dialog mSelectMenuPopup;
	private AlertDialog mSortListPopup;
	private SkyWheelSortingPickerDialog mSkySortListPopup;
	/**
	 * Set by startResolvedActivity when a share target is launched. The share dialog's dismiss
	 * listener deletes mShared_uri only while this is still false, so a completed share keeps its
	 * file.
	 */
	private boolean mClick = false;
	// if wide display
	private boolean mWideDisplay = false;
	/**
	 * Main-thread handler created in initHandler. onDestroy sets it to null, and the
	 * HANDLE_EVENT_UPDATE case checks for that before touching dialogs.
	 */
	private Handler mHandler;
	private Dialog mLocationPopupList;
	/**
	 * One task slot shared by the storage sync, the picked-image import and the PSF import;
	 * whichever progress dialog is dismissed cancels the task held here and clears the slot.
	 */
	private AsyncTask<Void, Void, Void> mAsyncTask;
	/**
	 * When true, long-press menus are not shown and onCreate starts selection mode instead of
	 * restoring delete mode.
	 */
	private boolean mAttachMode;
	/**
	 * External storage state from the last check. onResume and isSdCardAction compare it with the
	 * current state to spot a mount change that happened while paused or running.
	 */
	private String mSdMount;
	private String mSearch;								// 검색어
	/**
	 * Options menu, null until onCreateOptionsMenu runs; updateActionBar returns at once while it
	 * is null, so early callbacks cannot touch menu items.
	 */
	private Menu mMenu;
	// Search
	private MenuItem mSearchMenu;
	private SearchView mSearchView;
	/**
	 * True when the activity was recreated from saved state. The list init callbacks then do not
	 * open the editor for an empty list, which they do on a fresh start.
	 */
	private boolean mRestart = false;
	/**
	 * True between onPause and onResume; showPasswordInput does nothing while it is set.
	 */
	private boolean mOnPause = false;
	/**
	 * Set right before the activity finishes with a result, so a following onResume skips the
	 * storage check and menu update.
	 */
	private boolean mFinish;
	/**
	 * Set when the fingerprint check for viewing the secret box succeeds; the next onResume clears
	 * it and starts the secret viewer action once.
	 */
	private boolean mStartSecretVnote;
	/**
	 * Temporary media entry created for a share; it is deleted when the share dialog closes
	 * without a pick or when no app accepts the intent.
	 */
	private Uri mShared_uri = null;
	
	/**
	 * Values of mViewState: -1 before any mode is chosen, 0 for the folder pane alone, 1 for wide
	 * mode. The methods below compare mViewState against the plain numbers 0 and 1 rather than
	 * these names.
	 */
	private static final int STATE_INIT = -1;
	private static final int STATE_FOLDER_VISIBLE = 0;
	private static final int STATE_WIDE_VISIBLE = 1;
	/**
	 * Pane state read from saved state. onCreate uses 6 and 7 to reopen a full pane before
	 * restoring delete mode, and gotoDeleteMode resets it to 0 after reading it.
	 */
	private int mPaneState;
	private Dialog mSharePopup;
	private Dialog mLongPopup;
	private Dialog mDeletePopup;
	/**
	 * Makes the list and grid init callbacks run their first-load setup only once per activity
	 * instance.
	 */
	private boolean mStart;
	// 검색 중에는 콜백의 동작 방지.
	private boolean mSearching;
	/**
	 * Loading dialog used by the storage sync and the picked-image import. Both create it only
	 * while this is null, and its dismiss listener sets it back to null and cancels mAsyncTask.
	 */
	private ProgressDialog mDialog;
	/**
	 * True when the secondary storage last reported mounted. When false, the delete queries add a
	 * locate = 0 condition, so only matching rows are queued.
	 */
	private boolean mLoadSd;
	/**
	 * Pending password action: -1 means none, any other value is one of the PASSWORD_* codes.
	 * showPasswordInput refuses to open a new prompt until it is back to -1.
	 */
	private int mLockMode = -1;
	/**
	 * Storage receiver. It is registered in onResume through initSdCard and unregistered in
	 * onPause and onDestroy through exitSdCard.
	 */
	private SdCardEvent mSdCardReceiver;
	/**
	 * Progress dialog shared by delete, separation and the three exports. The export handlers use
	 * its progress value as their page index and the separation loop uses it as the page number,
	 * so only one of these jobs may use it at a time.
	 */
	private ProgressDialog mProgressDialog;
    private AlertDialog mPasswordDialog;
    private AlertDialog mAddFolderPopup;
    private AlertDialog mOpenFolderPopup;
    /**
     * Progress of the background note creation from PDF pages; BG_SAVE_COMPLETE broadcasts move it
     * forward and close it.
     */
    private ProgressDialog mAddNoteDialog;
    /**
     * Receives the editor's draw-result broadcast. It is registered in onCreate and set to null
     * when onCreate gives up early, so onDestroy skips unregistering it.
     */
    private DrawResultEvent	mDrawResult = new DrawResultEvent();
    /**
     * Receives background-save progress and battery broadcasts; registered in initReceiver.
     */
    private BroadcastReceiver mServiceReceiver;
    /**
     * Folder chooser adapter for moving a note. It is closed before a new one is made and again in
     * onDestroy.
     */
    private SimpleFolderTitleAdapter mFolderTitleAdapter;
    
    /**
     * The code stored in mLockMode selects the branch that onSketchpadLockInputFragmentLockOff
     * runs after the password is accepted.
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

    /**
     * One Toast reused for every message through Util.callToast.
     */
    private Toast mToast;
    /**
     * Sort code picked in the sort dialog; onSort writes it to SettingInfo.mSort and reloads the
     * list only when it differs from the stored code.
     */
    private int mSort_select;
    /**
     * Current action mode. It is set in onCreateActionMode and cleared in onDestroyActionMode, and
     * isInSelectionMode tests it.
     */
    private ActionMode mSelectionMode;
    private SelectionModeCallback mLastSelectionModeCallback;
	private HashSet<Integer> mJoneItem;
	/**
	 * Background image for the next new note; createTemplate passes it to the editor once and then
	 * clears it, so a later note starts without it.
	 */
	private String mBackImgPath = null;
	/**
	 * Name for the note built from converted PDF pages; getImgMakeNote hands it to the save
	 * service and clears it.
	 */
	private String mMakeNoteName;
	/**
	 * Text field of the rename dialog that is open. HANDLE_EVENT_IMESHOW opens the keyboard for
	 * it, and the dialogs' dismiss listeners clear it.
	 */
	private EditText mInputNameView;

	// 삭제/분리 진행 상태
	private Iterator<Integer> mDelete;
	/**
	 * Note ids to delete, in the order mDeleteRunnable processes them through the mDelete
	 * iterator.
	 */
	private List<Integer> mDeleteItem;
	/**
	 * Folder ids removed only after every note in mDeleteItem has been deleted.
	 */
	private List<Integer> mDeleteFolderItem;
	/**
	 * Handler that runs one delete or separation step per posted message; it is created on first
	 * use.
	 */
	private Handler mRunner;
	/**
	 * Cleared by the Cancel button of the delete or export dialog, and by dismissal of the export
	 * dialog, to stop the job at its next step.
	 */
	private boolean mRunning;
	/**
	 * Set by onDestroy so a step posted earlier returns without touching the released lists.
	 */
	private boolean mPausing;
	/**
	 * A LinkedHashSet keeps the query order (page_number ascending), so separation numbers the new
	 * notes in page order.
	 */
	private HashSet<Integer> mSetperateIds;
	/**
	 * Name of the page whose page_number is 0; each separated page is named from it with a running
	 * suffix.
	 */
	private String mSetperatePrecessName;
	
	/**
	 * Set by HANDLE_EVENT_UPDATE one second after the loading dialog opens. Together with
	 * mPopupDismiss it keeps the dialog up until both the second has passed and runSync has
	 * finished; both flags are volatile because runSync runs on a background thread.
	 */
	private volatile boolean mPopupTimeUp;
	/**
	 * Phase of the PSF import text, 0 to 2, advanced by HANDLE_EVENT_IMPORT_PSF and reset to 0
	 * when the handler dismisses the dialog.
	 */
	private int mPsfState = 0;
	private Dialog mImportPopup;
	// Export PDF file path
	private String mPdfFilePath = "";
	/**
	 * Progress dialog shown while a PSF archive is unzipped and inserted; its show listener starts
	 * the import task.
	 */
	private ProgressDialog mImportPsfDialog;
	/**
	 * Handler that drives the export loops. Each export clears pending messages of the old handler
	 * before replacing it.
	 */
	private Handler mExportFilehandler;
	/**
	 * Set by runSync when the sync ends; read together with mPopupTimeUp.
	 */
	private volatile boolean mPopupDismiss;
	
	/**
	 * Starts at STATE_INIT so onCreate chooses the first mode, unless restoreInstanceState sets a
	 * saved mode first.
	 */
	private int mViewState = STATE_INIT ;
	// folder sort list
	private boolean mFolderThumb;
	/**
	 * Shared click listener for the wide layout's full-view, edit and favorite buttons.
	 */
	private View.OnClickListener viewButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks are ignored while a long-press menu is on screen.
			if (mLongPopup == null || !mLongPopup.isShowing()) {
				// The full-view button opens the separate viewer activity; any other button is
				// handled by the embedded viewer fragment.
				if (v.getId() == R.id.ImgBtn_View) {
					gotoViewMode();
				} else {
					mView.onClick(v);
					// After a favorite toggle the main list and the gallery are refreshed so their
					// favorite marks match the viewer.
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
	 * Callback of the sub-folder list. Item click and long click do the work; the other events are
	 * ignored because the main list callbacks already handle them.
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
				
				@Override
				public void onSketchpadFolderListFragmentItemClickCallBack(int index,
						boolean checkLock) {
					// Tapping a note in the sub-folder pane opens its folder in the main list with
					// that note selected: the processed folder becomes mFolderId, search is
					// cleared and collapsed, and the main list is pointed at the note before it
					// refreshes.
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
		    		// A locked note (lock value other than 0) shows the lock placeholder and asks
		    		// for the password with PASSWORD_SUB_TO_FOLDER, unless passwords are switched
		    		// off, in which case the note simply opens.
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
				    // The note id is stored before any password prompt, so the menu shown after
				    // unlocking acts on this sub-pane note.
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
	 * Grid counterpart of subFolderListCallback; the same two events do the same work on the grid
	 * fragments.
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
					// Same steps as the list version, reading mSubFolderThumbList and writing
					// mFolderThumbList.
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
				    // Same as the list long click: remember the note, then show its menu directly
				    // or after the password.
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
     * It has no mRunning check, so it runs until the iterator is empty or onDestroy sets mPausing.
     */
    private final Runnable mSeperateRunnable = new Runnable() {

		@Override
		public void run() {
			// Stops without posting again once onDestroy has set mPausing.
			if (mPausing) {
				return;
			}
			// When every id is done: mark the job idle, close the dialog and report completion.
			if (!mDelete.hasNext()) {
				mRunning = false;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;	
				}
				Util.callToast(mToast, R.string.separation_complete);
			} else {
				// The dialog's progress before the increment is the zero-based position, so the
				// first page gets suffix _1. For name Trip and ids 10, 11, 12 the notes become
				// Trip_1, Trip_2 and Trip_3.
				int id = mDelete.next();
				// more is true for every id except the last, so only the last update is written
				// without the not_send_update_noti flag.
				boolean more = mDelete.hasNext();

				setPagesToSketch(id, mProgressDialog.getProgress(), mSetperatePrecessName, more);
				mProgressDialog.incrementProgressBy(1);
				// Posting the next step instead of looping lets the progress dialog redraw between
				// notes.
				mRunner.post(mSeperateRunnable);
			}
		}
		
	};
	
	/**
	 * Deletes one note per posted message. deleteFolderProcess, deleteFirstPage and deleteFolder
	 * fill mDeleteItem, and onDelete starts this loop.
	 */
	private final Runnable mDeleteRunnable = new Runnable() {
		@Override
		public void run() {
			// Cancelled or destroyed: the selection title is reset to a count of 0 and the loop
			// stops, leaving the remaining ids undeleted.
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
			// Finished: folders are removed only now, after their notes are gone, and the screen
			// returns to normal mode.
			if (!mDelete.hasNext()) {
				mRunning = false;
				if(null != mDeleteFolderItem && mDeleteFolderItem.size() > 0){
				    Util.processFolderDelete(SkyPenMain.this, mDeleteFolderItem);
				}
				SkyPenMain.this.gotoNormalMode();
				// The completion toast is shown only when the dialog still exists.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;	
					Util.callToast(mToast, R.string.deleted);
				}	
			} else {
				// Each step removes one note's directory and database row through deleteNoteById.
				int id = mDelete.next();
				
				SkyPenMain.this.deleteNoteById(id);
				mProgressDialog.incrementProgressBy(1);
				mRunner.post(mDeleteRunnable);
			}
		}
		
	};
	
	/**
	 * Releases views, fragments, dialogs, receivers and job state in one place.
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
		
		// The suggestion adapter's cursor is closed here because the adapter is dropped together
		// with the SearchView.
		if (mSearchView != null) {
	         mSearchView.clearFocus();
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
		// mPausing is set before the job lists are nulled, so a step already posted returns early
		// instead of reading a null iterator.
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
		// mDrawResult is null when onCreate finished early, so only a receiver that was registered
		// is unregistered.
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
		// mServiceReceiver is null when onCreate returned before initReceiver, and then no
		// unregister is attempted.
		if (mServiceReceiver != null) {
			unregisterReceiver(mServiceReceiver);
		}

		if(mFolderTitleAdapter != null){
		    mFolderTitleAdapter.close();
		    mFolderTitleAdapter = null;
		}
		// Recycles drawables held by the view tree before the window goes away.
		Window win = getWindow();
		if(null != win){
		    RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		
		System.gc();
		super.onDestroy();
	}

    /*****************************************************
     * Uses : Activity life cycle
     *****************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters in onCreate: storage paths and canvas size first, then the layout, then
        // init (reads intent and settings) before initFragment (passes mFolderThumb to the
        // layout), then receivers, saved state and finally the fragments, which read the restored
        // ids.
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

        // Storage paths are set before any Util call builds a file path from SkyPenConst.
        SkyPenFeature.setModelFeature();

        if (SkyPenFeature.USE_SDCARD_STORAGE) {
            SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory()
                    .toString();
            SkyPenConst.DEFAULT_PATH = "/.almero.sketchpad";
        }

        if (SkyPenFeature.USE_MARKET) {
            SkyPenConst.setDataPathForMarket();
        }

        // A canvas size of 0 or less in either dimension is recomputed once; if it is still not
        // positive, the activity finishes before any layout or receiver is set up.
        if (SettingInfo.mSize[0] <= 0
                || SettingInfo.mSize[1] <= 0) {
            SettingInfo.mSize = SettingInfo.getCanvasSize(this);

            if (SettingInfo.mSize[0] <= 0
                    || SettingInfo.mSize[1] <= 0) {
                Util.callToast(mToast, R.string.size_error);
                // Cleared so onDestroy does not unregister a receiver that was never registered.
                mDrawResult = null;
                finish();
                return;
            }
        }

        mToast = Toast.makeText(this, R.string.inputcontent, Toast.LENGTH_SHORT);

        // With the wide_display resource the wide layout is always used, but wide mode is on only
        // in landscape: a 1280 x 800 window gives width above height and mWideDisplay true, while
        // 800 x 1280 leaves it false.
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

        // init must run before initFragment, which reads mFolderThumb, and initHandler before
        // anything that posts to mHandler.
        init();
        initFragment();
        initHandler();
        initReceiver();

        // Broadcast from the editor with the note and page just drawn; DrawResultEvent handles it.
        IntentFilter intentFilter = new IntentFilter(
                "com.almero.app.skypen_extend.draw_result");
        registerReceiver(mDrawResult, intentFilter);

        // Restoring before the fragments are created lets the changeTo methods hand the saved ids
        // to them.
        if (savedInstanceState != null) {
            mRestart = true;
            restoreInstanceState(savedInstanceState);
        }

        // Creates or reattaches the main and sub fragments for the current mode; each changeTo
        // call also sets mFolderThumb.
        if (mFolderThumb) {
            changeToFolderThumb();
            changeToSubFolderThumb();
        } else {
            changeToFolderList();
            changeToSubFolderList();
        }

        initThumbGallery();

        // The main layout sizes its panes from this width; without a navigation bar the full
        // display size is used instead of the reported width.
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

        // A saved mode is replayed by resetting mViewState to -1 first, since gotoFolderMode and
        // gotoWideMode do nothing when the state already matches.
        if (mViewState == -1) {
            if (!mWideDisplay) {
                gotoFolderMode(false);
            } else {
                gotoWideMode();
            }
        } else {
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

        // On devices without wide_display, folder mode keeps no chosen-row highlight in the list.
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

        // A password fragment recreated by the framework has lost its callback; this reattaches it
        // when a prompt was pending at save time.
        if (mLockMode != -1) {
            LockInputFragment fm = (LockInputFragment) getFragmentManager()
                    .findFragmentByTag("SketchPadMain.SketchpadLockInputFragment");
            if (fm != null) {
                fm.setCallBack(this);
            }
        }

        // Restored delete mode reopens the pane recorded in mPaneState (6 gives the folder full
        // pane, 7 the sub-folder full pane) before entering delete mode.
        if (mAttachMode) {
            updateSelectionMode(false, false);
        } else if (mDeleteMode) {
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
        // The keys are the literal values of the BUNDLE_KEY_* constants.
        super.onSaveInstanceState(outState);

        outState.putInt("NotePadFolderList.Status", mViewState);

        outState.putInt("SketchPadMain.mFolderId", mFolderId);
        outState.putInt("SketchPadMain.mFirstPageId", mFirstPageId);
        outState.putInt("SketchPadMain.mProcessFolderId", mProcessFolderId);

        outState.putInt("SketchPadMain.SketchId", mSketchId);

        outState.putInt("NotePadFolderList.LockMode", mLockMode);
        outState.putBoolean("NotePadFolderList.DeleteMode", mDeleteMode);

        // Pane state is taken from the layout, not from mPaneState, so the saved value reflects
        // what was on screen.
        outState.putInt("NotePadFolderList.PaneState", mMainLayout.getPaneState());
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // mWideDisplay is already known here because onCreate sets it before calling this method.
        mViewState = savedInstanceState.getInt("NotePadFolderList.Status");

        mFolderId = savedInstanceState.getInt("SketchPadMain.mFolderId");
        mFirstPageId = savedInstanceState.getInt("SketchPadMain.mFirstPageId");
        mProcessFolderId = savedInstanceState.getInt("SketchPadMain.mProcessFolderId");
        mSketchId = savedInstanceState.getInt("SketchPadMain.SketchId");
        mLockMode = savedInstanceState.getInt("NotePadFolderList.LockMode");
        mDeleteMode = savedInstanceState.getBoolean("NotePadFolderList.DeleteMode");

        mPaneState = savedInstanceState.getInt("NotePadFolderList.PaneState");

        // Wide mode always resumes in state 1. A narrow screen turns a saved wide state into
        // folder mode and reattaches the viewer fragment's callback.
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
        // Set first so a password prompt requested while pausing is not shown.
        mOnPause = true;

        if (mSharePopup != null) {
            mSharePopup.dismiss();
            mSharePopup = null;
        }

        super.onPause();

        // Activity가 다른 Activity 로 변경 되었을 때 , SD 카드의 상태가 변화하려면
        // 이벤트는 정지 해야 한다.
        if (mSdCardReceiver != null) {
            // Storage events are not received while paused; onResume registers again and compares
            // mSdMount to catch any change missed in between.
            exitSdCard();
        }
    }

    @Override
    protected void onResume() {
        mOnPause = false;

        super.onResume();

        // Same size check as onCreate, for a resume after the size became unusable.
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

        // The flag set by a successful secret-view check starts the viewer action once; any other
        // resume clears the recent-app lock.
        if (mStartSecretVnote) {
            mStartSecretVnote = false;
            Intent intent = new Intent();
            intent.setAction("com.almero.app.safebox.view.v_note");
            startActivity(intent);
        } else {
            Util.setLockRecentApp(this, false);
        }

        // Skipped when the activity is finishing with a result.
        if (!mFinish) {
            // Registers the storage receiver again; initSdCard also opens the storage notice
            // screen when no card is present.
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

                // The new state is stored before the lists reload, so later events compare against
                // it.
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

                // mLoadSd follows the new state and is pushed to the active list and the gallery
                // before the sync dialog starts.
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
                // Shows the loading dialog and resyncs the database with storage in the
                // background.
                popup();
            }

            // The embedded viewer fragment is created on the first resume that finds none.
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
        // The main layout exists in both layouts; everything else in this method only in the wide
        // one.
        mMainLayout = (SkyPenMainLayout) findViewById(R.id.mainLayout);

        // These views exist only in the wide layout, used with the wide_display resource or on
        // tablets. Otherwise they stay null.
        if (getResources().getBoolean(R.bool.wide_display)
                || getResources().getBoolean(R.bool.tablet)) {
            mLockLayout = (RelativeLayout) findViewById(R.id.lock_layout);

            // Tapping the lock placeholder asks for the password and, on success, opens whatever
            // the main list has selected (PASSWORD_GOTO_LIST).
            mLockLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showPasswordInput(R.string.lock, PASSWORD_GOTO_LIST);
                }
            });

            mLockText = (TextView) findViewById(R.id.lock_text);

            mEmptyLayout = (RelativeLayout) findViewById(R.id.empty_view_layout);

            mViewLayout = (RelativeLayout) findViewById(R.id.view_layout);

            mViewButtons = (LinearLayout) findViewById(R.id.view_buttons);

            // The edit and favorite buttons come from a separate layout inflated into
            // view_buttons, so they are looked up inside mViewButton.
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

            // Tells the layout whether grid or list fragments are in place.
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
        // A search launch carries its start text; mSearch set here makes onCreateOptionsMenu open
        // the search view with that text.
        Intent getIntent = getIntent();

        if (getIntent != null) {
            String str = getIntent.getAction();
            if (str != null) {
                if (str.equals("com.almero.app.skypen_extend.action.SEARCH_LIST")) {
                    mSearch = getIntent
                            .getStringExtra("start_search_text");
                }
            }
        }

        // Baseline storage state for the comparisons in onResume and isSdCardAction.
        mSdMount = Util.get2ndExternalStorageState();

        // Folder mode 0 means grid fragments; any other value leaves list mode.
        if (SettingInfo.mFolderMode == 0) {
            mFolderThumb = true;
        }

        // -1 marks no note and no folder selected; note actions check mFirstPageId against -1 to
        // choose between main and sub-pane ids.
        mFirstPageId = -1;
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
    }

    private void initHandler() {
        // Main-thread handler for timed UI steps and for messages sent from background tasks.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Popup display time elapsed
                    case HANDLE_EVENT_UPDATE:
                        // After onDestroy mHandler is null and a late timer message does nothing.
                        if (mHandler != null) {
                            mPopupTimeUp = true;

                            // The loading dialog closes at the later of the one-second timer and
                            // the end of runSync: a 300 ms sync closes it at 1 s, a 2.5 s sync
                            // closes it when the sync ends.
                            if (mPopupDismiss) {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                            }
                        }
                        break;

                    // Show the soft keyboard for the name input
                    case HANDLE_EVENT_IMESHOW:
                        // Sent 200 ms after a rename dialog shows, so the field is attached and
                        // focused before the keyboard is asked for.
                        if (mInputNameView != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mInputNameView,
                                    InputMethodManager.SHOW_IMPLICIT);
                        }
                        break;

                    // Advance the PSF import progress message
                    case HANDLE_EVENT_IMPORT_PSF:
                        if (mImportPsfDialog != null) {
                            // importPsfFile sends this message three times on a full import: the
                            // phase 1 text, the phase 2 text, then dismissal, which also resets
                            // the phase to 0 for the next import.
                            switch (mPsfState) {
                                case 0:
                                    mImportPsfDialog.setMessage(getString(R.string.import_psf_phase1));
                                    mPsfState++;
                                    break;
                                case 1:
                                    mImportPsfDialog.setMessage(getString(R.string.import_psf_phase2));
                                    mPsfState++;
                                    break;
                                // Dismissal runs the dialog's listener, which cancels the import
                                // task and refreshes the list.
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

    /**
     * Registers one receiver for background-save progress and battery changes.
     */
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
                        int level = intent.getIntExtra("level", 0);

                        // A reported level of 5 or less warns the viewer fragment.
                        if (level <= 5) {
                            if (mView != null) {
                                mView.onBatteryLowStatus();
                            }
                        }

                    } else if (action
                            .equals("com.almero.app.skypen_extend.action.BG_SAVE_COMPLETE")) {
                        boolean addNext = intent.getBooleanExtra("addNext",
                                false);

                        // addNext true means a page was saved and more follow: progress becomes
                        // addIndex + 1, so index 2 shows 3 of the total. addNext false closes the
                        // dialog.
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
        // Starts the selection action mode before the lists switch to delete mode.
        updateSelectionMode(false, true);

        // SEARCH STRING 에 대한 데이터를 초기화 해주어야 한다.
        mSearch = null;
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        }

        // In folder mode only the active list changes; search is cleared first so every item can
        // be selected.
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
            // In wide mode pane states 6, 0 and 2 give the folder list the full width; any other
            // state gives it to the sub-folder list. mPaneState is then reset to 0.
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

            mPaneState = 0;
        }

        // Set last so updateActionBar and the back key see delete mode.
        mDeleteMode = true;

        updateActionBar();
    }

    private void gotoNormalMode() {
        // Ends the action mode first. Finishing it triggers onDestroyActionMode, which clears
        // mSelectionMode and calls this method once more.
        updateSelectionMode(true, false);

        mDeleteMode = false;

        // Only the folder-based states restore the lists; any other state only refreshes the
        // gallery.
        if (mViewState == 0
                || mViewState == 1) {
            int folderCount;
            int currentPos;
            int folderAll;

            // Returns early when the active fragment is gone.
            if (mFolderThumb) {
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

            // In wide mode the right side is rebuilt from the current row. Rows below the folder
            // count are folders: with 3 folders, row 2 is a folder and row 3 the first note.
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

                    // A locked folder shows the lock placeholder over the wide pane unless
                    // passwords are off; an open one shows its contents in the sub-folder pane.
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
                    // For a note row only the placeholder changes; a locked note hides the viewer.
                    if (mFolderThumb) {
                        int lock = mFolderThumbList
                                .getSketchLock(currentPos);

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

                    // An empty list gives the folder list the whole width.
                    if (folderAll > 0) {
                        mMainLayout.showWidePane();
                    } else {
                        mMainLayout.showFolderFullPane();
                    }
                }
            }
        } else {
            if (mThumbGallery != null) {
                mThumbGallery.listAdapterRefresh();
            }
        }

        updateActionBar();
    }

    /**
     * Does nothing when already in wide mode, which onCreate relies on when replaying a saved
     * state.
     */
    private void gotoWideMode() {
        if (mViewState != 1) {
            mViewState = 1;

            mMainLayout.showWidePane();

            updateActionBar();
        }
    }

    /**
     * Does nothing when already in folder mode.
     */
    private void gotoFolderMode(boolean viewCanvas) {
        if (mViewState != 0) {
            mViewState = 0;

            mMainLayout.showFolderPane();

            updateActionBar();
        }
    }

    /**
     * Opens the full-screen viewer on the selected note and page for result REQUEST_VIEW.
     */
    private void gotoViewMode() {
        Intent intent = new Intent(this, SkyPenView.class);
        intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
        intent.putExtra("INDEX", mSketchId);
        startActivityForResult(intent, SkyPenConst.REQUEST_VIEW);
    }

	/**
	 * Builds a chooser list from the activities that accept the share intent, removes some entries
	 * and starts the picked one.
	 */
	public void onCreateChooseMemu(Intent shareIntent, boolean single) {
		PackageManager mPm = getPackageManager();
		mClick = false;
		final Intent resolvedIntent = new Intent(shareIntent);
		final List<ResolveInfo> list = mPm.queryIntentActivities(shareIntent, 0);
        // No app accepts the intent: the temporary share file is deleted at once.
        if (list.size() > 0) {
        	// With several targets the list is sorted by label. A multi-image share drops the
        	// first entry with one fixed label; every share drops the first entry of one fixed
        	// package and the first entry of this app.
        	if (list.size() > 1) {
        		Collections.sort(list, new ResolveInfo.DisplayNameComparator(mPm));
        		int pos = 0;
        		if (!single) {
        			for (pos = 0; pos < list.size(); pos++) {
                		ResolveInfo ri = list.get(pos);
                		if (ri.loadLabel(mPm).subSequence(0, ri.loadLabel(mPm).length()).equals("Picasa")){
		        			list.remove(pos);
		        			break;
        				}
                	}
        		}
        		
        		for (pos = 0; pos < list.size(); pos++) {
            		ResolveInfo ri = list.get(pos);
            		if (ri.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
	        			list.remove(pos);
	        			break;
    				}
            	}
        		
        		for (pos = 0; pos < list.size(); pos++) {
            		ResolveInfo ri = list.get(pos);
            		if (ri.activityInfo.packageName.equals(getPackageName())) {
	        			list.remove(pos);
	        			break;
    				}
            	}
        		
        		// Labels and icons are read after filtering, so dialog positions match list
        		// positions in the click handler.
        		CharSequence[] items = new CharSequence[list.size()];
        		Drawable[] itemsDrawble = new Drawable[list.size()];
        		for (pos = 0; pos < list.size(); pos++) {
        			ResolveInfo ri = list.get(pos);
        			items[pos] = ri.loadLabel(mPm).subSequence(0, ri.loadLabel(mPm).length());
        			itemsDrawble[pos] = ri.loadIcon(mPm);
        		}
        		
                final SharedListAdapter adapter = new SharedListAdapter(SkyPenMain.this, items, itemsDrawble); 
                mSharePopup = new AlertDialog.Builder(SkyPenMain.this)
                .setTitle(R.string.sendtitle)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
                        	// A single-image share first re-saves the image through shareFileSave
                        	// and sends that copy's URI instead of the file URI.
                        	if (single) {
                        		Uri temp = (Uri)resolvedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        						Uri share_uri = shareFileSave(temp);
        						resolvedIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
                        	}
                    		startResolvedActivity(resolvedIntent, list.get(which));
                    	} catch (Exception e) {
                			Util.callToast(mToast, R.string.not_excute_app);
                		}
                    }
                })
                .create();
                
                mSharePopup.show();
                // The listener is set after show and runs on any close, including after a pick.
                mSharePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						// drop the temporary shared file when no target was picked
						if (!mClick) {
							if (mShared_uri != null) {
    							ContentResolver cr = getContentResolver();
    							cr.delete(mShared_uri, null, null);
    						}
    						mShared_uri = null;
						}
						mSharePopup = null;
					}
            		
               	});
        	} else {
        		// With exactly one target no dialog is shown and that target starts directly; the
        		// image is not re-saved on this path.
        		startResolvedActivity(resolvedIntent, list.get(0));
        	}
        } else {
        	if (mShared_uri != null) {
        		ContentResolver cr = getContentResolver();
				cr.delete(mShared_uri, null, null);
    		}
    		mShared_uri = null;
        }
	}

	/**
	 * Marks the share as taken before launching, so the dialog's dismiss listener keeps the shared
	 * file, and sets an explicit component so the intent goes to the picked activity.
	 */
	private void startResolvedActivity(Intent aIntent, ResolveInfo aInfo) {
		mClick = true;
		ActivityInfo pInfo = aInfo.activityInfo;
		aIntent.setComponent(new ComponentName(
				pInfo.applicationInfo.packageName, pInfo.name));
		startActivity(aIntent);
	}

	/**
	 * Reuses a fragment the framework restored under the tag, otherwise creates one in the folder
	 * frame. The setters run in both cases, so the fragment always sees the current ids.
	 */
	private void changeToFolderList() {
		mFolderList = (FolderListFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadFolderListFragment");
		if (mFolderList == null) {
			mFolderList = new FolderListFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.folderFrameLayout, mFolderList,
					"SketchPadMain.SketchpadFolderListFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		// Marks list mode and hands over the folder, selected note, processed folder, search text
		// and storage state.
		if (mFolderList != null) {

			mFolderThumb = false;
			mFolderList.setCallback(this);
			mFolderList.setFolderId(mFolderId);
			mFolderList.setSketchId(mFirstPageId);
			mFolderList.setProcessFolderId(mProcessFolderId);
			mFolderList.setSearch(mSearch);
			mFolderList.setLoadSD(mLoadSd);
			mFolderList.setSubFolder(false);
			mFolderList.setWideDisplay(mWideDisplay);
		}
	}

	/**
	 * Sub-folder list in the list frame, showing the contents of mProcessFolderId; it is refreshed
	 * immediately.
	 */
	private void changeToSubFolderList() {
		mSubFolderList = (FolderListFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadSubFolderListFragment");
		if (mSubFolderList == null) {
			mSubFolderList = new FolderListFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.listFrameLayout, mSubFolderList,
					"SketchPadMain.SketchpadSubFolderListFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mSubFolderList != null) {

			mSubFolderList.setCallback(subFolderListCallback);
			mSubFolderList.setFolderId(mProcessFolderId);
			mSubFolderList.setLoadSD(mLoadSd);
			mSubFolderList.setSubFolder(true);
			mSubFolderList.setWideDisplay(true);
			mSubFolderList.listAdapterRefresh();
		}
	}

	/**
	 * Grid counterpart of changeToFolderList; it sets mFolderThumb to true.
	 */
	private void changeToFolderThumb() {
		mFolderThumbList = (FolderGridFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadFolderGridFragment");

		if (mFolderThumbList == null) {
			mFolderThumbList = new FolderGridFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.folderFrameLayout, mFolderThumbList,
					"SketchPadMain.SketchpadFolderGridFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mFolderThumbList != null) {

			mFolderThumb = true;
			mFolderThumbList.setCallback(this);
			mFolderThumbList.setFolderId(mFolderId);
			mFolderThumbList.setSketchId(mFirstPageId);
			mFolderThumbList.setProcessFolderId(mProcessFolderId);
			mFolderThumbList.setSearch(mSearch);
			mFolderThumbList.setLoadSD(mLoadSd);
			mFolderThumbList.setSubFolder(false);
			mFolderThumbList.setWideDisplay(mWideDisplay);
		}
	}

	/**
	 * Grid counterpart of changeToSubFolderList.
	 */
	private void changeToSubFolderThumb() {
		mSubFolderThumbList = (FolderGridFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadSubFolderGridFragment");

		if (mSubFolderThumbList == null) {
			mSubFolderThumbList = new FolderGridFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.listFrameLayout, mSubFolderThumbList,
					"SketchPadMain.SketchpadSubFolderGridFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mSubFolderThumbList != null) {

			mSubFolderThumbList.setCallback(subFolderGridCallback);
			mSubFolderThumbList.setFolderId(mProcessFolderId);
			mSubFolderThumbList.setSubFolder(true);
			mSubFolderThumbList.setWideDisplay(true);
			mSubFolderThumbList.setLoadSD(mLoadSd);
			mSubFolderThumbList.listAdapterRefresh();
		}
	}

	/**
	 * Gallery of the pages of the selected note, placed in the sublist frame.
	 */
	private void initThumbGallery() {
		
		mThumbGallery = (GalleryFragment) getFragmentManager()
				.findFragmentByTag("SketchPadMain.SketchpadGalleryFragment");
		if (mThumbGallery == null) {
			mThumbGallery = new GalleryFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.sublistFrameLayout, mThumbGallery,
					"SketchPadMain.SketchpadGalleryFragment");

			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		if (mThumbGallery != null) {
			mThumbGallery.setCallback(this);
			// The gallery's folder id is a first page id: it lists the pages of that note.
			mThumbGallery.setFolderId(mFirstPageId);
			mThumbGallery.setLoadSD(mLoadSd);
		}
	}

	/**
	 * Finds or creates the embedded viewer and wires the favorite button into it.
	 */
	private void initView() {
		mView = (SkyPenViewFragment) getFragmentManager().findFragmentByTag(
				"SketchPadMain.SkyPenViewFragment");
		if (mView == null) {
			mView = new SkyPenViewFragment();

			final FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.viewFrameLayout, mView, "SketchPadMain.SkyPenViewFragment");
			ft.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}

		mView.setCallback(this);
		// The viewer is given the favorite button to toggle; the second button slot is passed as
		// null.
		mView.setImageButtons(mViewFavorit, null);
		mView.setWideDisplay(true);
	}

	/**
	 * Builds the action bar menu and the search view; it runs again each time the menu is
	 * invalidated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_action, menu);
		mMenu = menu;
		mSearchMenu = menu.findItem(R.id.action_search);

		// Secret-box entries are hidden in builds without that feature.
		if (!SkyPenFeature.USE_SECRET_BOX) {
			mMenu.findItem(R.id.action_move_secret).setVisible(false);
			mMenu.findItem(R.id.action_view_secret).setVisible(false);
		}

		// A search started from the intent opens the search view at once and hides the editing
		// items; mSearching stops updateActionBar from showing them again.
		if (mSearch != null && mSearch.length() > 0) {
			mSearchMenu.expandActionView();
			mSearching = true;
			mMenu.findItem(R.id.action_add).setVisible(false);
			mMenu.findItem(R.id.action_addtemplate).setVisible(false);
			mMenu.findItem(R.id.action_delete).setVisible(false);
			mMenu.findItem(R.id.action_import).setVisible(false);
			mMenu.findItem(R.id.action_move_folder).setVisible(false);
			mMenu.findItem(R.id.action_arrange).setVisible(false);
			mMenu.findItem(R.id.action_cover_edit).setVisible(false);
			if (SkyPenFeature.USE_SECRET_BOX)
				mMenu.findItem(R.id.action_move_secret).setVisible(false);
			mSearchMenu.setVisible(false);
		}

		// Collapsing search clears the filter and refreshes the active list; expanding hides the
		// editing items until collapse.
		mSearchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				mSearch = null;
				mSearching = false;
				if (mFolderThumb) {
					mFolderThumbList.setSearch(mSearch);
					mFolderThumbList.listAdapterRefresh();
				} else {
					mFolderList.setSearch(mSearch);
					mFolderList.listAdapterRefresh();
				}
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
				updateActionBar();

				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				mSearching = true;
				mMenu.findItem(R.id.action_add).setVisible(false);
				mMenu.findItem(R.id.action_addtemplate).setVisible(false);
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_import).setVisible(false);
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				mMenu.findItem(R.id.action_arrange).setVisible(false);
				mMenu.findItem(R.id.action_cover_edit).setVisible(false);
				if (SkyPenFeature.USE_SECRET_BOX)
					mMenu.findItem(R.id.action_move_secret).setVisible(false);
				mSearchMenu.setVisible(false);
				mSearchView.requestFocus();

				return true;
			}
		});

		// release the previous SearchView and its suggestion cursor
		if (mSearchView != null) {
			mSearchView.clearFocus();
			CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
			if (adapter != null) {
				Cursor c = adapter.getCursor();
				if (c != null)
					c.close();
			}
			mSearchView = null;
		}

		// Each inflation brings a new SearchView, which gets this activity as query listener.
		mSearchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		if (mSearchView != null) {
			mSearchView.setIconifiedByDefault(false);
			mSearchView.setOnQueryTextListener(this);

			Window win = getWindow();
			if (win != null) {
				// let the SearchView span the full screen width
				int width = win.getWindowManager().getDefaultDisplay().getWidth();
				if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW){
					if(!Util.hasNavigationBar()){
						Point p = new Point();
						win.getWindowManager().getDefaultDisplay().getSize(p);
						width = p.x;
					}
				}
				mSearchView.setMaxWidth(width);
			}

			// Suggestions come from the search history provider sorted by text; without a cursor
			// the view gets no suggestion adapter.
			String[] PROJECTION_DETAIL = { "_id", "suggest_text_1" };
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver
					.query(SkyPenProvider.CONTENT_SEARCH_URI,
							PROJECTION_DETAIL, null, null,
							"suggest_text_1 ASC");
			if (cursor != null) {
				SearchListAdapter adapter = new SearchListAdapter(this, cursor);
				mSearchView.setSuggestionsAdapter(adapter);
				mSearchView.setOnSuggestionListener(this);
			}

			// Refills the restored or intent search text without submitting it.
			if (mSearch != null && mSearch.length() > 0) {
				mSearchView.setQuery(mSearch, false);
				mSearchView.clearFocus();
			}
		}

		updateActionBar();

		return true;
	}

	/**
	 * Menu visibility is recomputed every time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		updateActionBar();
		return true;
	}

	/**
	 * Sets the title, up button and every menu item from the mode, folder and list contents;
	 * skipped while searching so the search-time hiding stays.
	 */
	private void updateActionBar() {
		if (mMenu == null || mSearching) return;
		
		switch (mViewState)
		{			
		// Folder mode: inside a folder (mFolderId above 0) the title is the folder name and the up
		// button shows.
		case 0 :
		{
			if (mFolderId > 0) {
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				setTitle(Util.getFolderName(this, mFolderId));
			} else {
				mActionBar.setDisplayHomeAsUpEnabled(false);
				mActionBar.setHomeButtonEnabled(false);
				setTitle(R.string.app_name);
			}
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(true);
			
			mMenu.findItem(R.id.action_add).setVisible(true);
			mMenu.findItem(R.id.action_addtemplate).setVisible(true);
			// In folder mode delete sits in the overflow; wide mode shows it as an action button.
			mMenu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mMenu.findItem(R.id.action_list_view).setVisible(false);
			mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			mMenu.findItem(R.id.action_arrange).setVisible(false);
			mMenu.findItem(R.id.action_setting).setVisible(true);
			mMenu.findItem(R.id.action_import).setVisible(true);
			
			// Add-folder is offered only at the root, cover edit only inside a folder.
			if (mFolderId > 0) {
				mMenu.findItem(R.id.action_add_folder).setVisible(false);
				mMenu.findItem(R.id.action_cover_edit).setVisible(true);
			} else {
				mMenu.findItem(R.id.action_add_folder).setVisible(true);
				mMenu.findItem(R.id.action_cover_edit).setVisible(false);
			}				
												
			// listCount counts folders and notes together; folderCount only the folders, which
			// occupy the first rows.
			int listCount = 0, folderCount = 0;
			
			if (mFolderThumb)
				listCount = mFolderThumbList.getCount();
			else				
				listCount = mFolderList.getCount();			
			
			// An empty list hides search, delete, sort and move and stops here, leaving the
			// view-toggle items hidden.
			if (listCount == 0){
				mMenu.findItem(R.id.action_search).setVisible(false);
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_sort).setVisible(false);
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				
				if (SkyPenFeature.USE_SECRET_BOX)	mMenu.findItem(R.id.action_move_secret).setVisible(false);
				
				break;
			}
			
			if (mFolderThumb)
				folderCount = mFolderThumbList.getFolderCount();
			else				
				folderCount = mFolderList.getFolderCount();

			// Moving is hidden only at the root when there are no folders to move into.
			if (folderCount == 0 && mFolderId == 0)
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
			else
				mMenu.findItem(R.id.action_move_folder).setVisible(true);
			
			// A list of folders only, for example 3 rows of which 3 are folders, has nothing to
			// search, sort or move; the secret-box move then depends on the total note count.
			if ((listCount - folderCount)== 0 ){	// folder 만 존재할 경우.						
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				
				mMenu.findItem(R.id.action_search).setVisible(false);				
				mMenu.findItem(R.id.action_sort).setVisible(false);				
				
				if (SkyPenFeature.USE_SECRET_BOX) {
					if (Util.getNoteCount(this) > 0) 
						mMenu.findItem(R.id.action_move_secret).setVisible(true);
					else
						mMenu.findItem(R.id.action_move_secret).setVisible(false);
				}
				
			} else {
				mMenu.findItem(R.id.action_search).setVisible(true);
				
				mMenu.findItem(R.id.action_sort).setVisible(true);
				
				if (SkyPenFeature.USE_SECRET_BOX)
					mMenu.findItem(R.id.action_move_secret).setVisible(true);
			}
			
			// The toggle offers the other mode: grid shows the list-view item, list shows the
			// thumbnail item.
			if (mFolderThumb){
				mMenu.findItem(R.id.action_list_view).setVisible(true);
				mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			} else {				
				mMenu.findItem(R.id.action_list_view).setVisible(false);
				mMenu.findItem(R.id.action_thumb_view).setVisible(true);
			}
			
			mMenu.findItem(R.id.action_delete).setVisible(true);					

			break;
		}
		// Wide mode: same rules as folder mode, but delete, add and search start visible and
		// delete is an action button.
		case 1 :
		{
			if (mFolderId > 0) {
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				setTitle(Util.getFolderName(this, mFolderId));
			} else {
				mActionBar.setDisplayHomeAsUpEnabled(false);
				mActionBar.setHomeButtonEnabled(false);
				setTitle(R.string.app_name);
			}
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(true);

			
			mMenu.findItem(R.id.action_search).setVisible(true);
			
			mMenu.findItem(R.id.action_add).setVisible(true);
			mMenu.findItem(R.id.action_addtemplate).setVisible(true);
			mMenu.findItem(R.id.action_delete).setVisible(true);
			mMenu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mMenu.findItem(R.id.action_arrange).setVisible(false);
			mMenu.findItem(R.id.action_import).setVisible(true);
			mMenu.findItem(R.id.action_list_view).setVisible(false);
			mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			
			if (mFolderId > 0) {
				mMenu.findItem(R.id.action_add_folder).setVisible(false);
				mMenu.findItem(R.id.action_cover_edit).setVisible(true);
			} else {
				mMenu.findItem(R.id.action_add_folder).setVisible(true);
				mMenu.findItem(R.id.action_cover_edit).setVisible(false);
			}			
			
			mMenu.findItem(R.id.action_sort).setVisible(true);			
			mMenu.findItem(R.id.action_setting).setVisible(true);			

								
			int listCount = 0, folderCount = 0;
			
			if (mFolderThumb)
				listCount = mFolderThumbList.getCount();
			else				
				listCount = mFolderList.getCount();
			
			// Same empty-list rule as folder mode, with the same early stop.
			if (listCount == 0){
				mMenu.findItem(R.id.action_search).setVisible(false);
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_sort).setVisible(false);
				mMenu.findItem(R.id.action_move_folder).setVisible(false);				
				
				if (SkyPenFeature.USE_SECRET_BOX)	mMenu.findItem(R.id.action_move_secret).setVisible(false);
				
				break;
			}
			
			if (mFolderThumb)
				folderCount = mFolderThumbList.getFolderCount();
			else				
				folderCount = mFolderList.getFolderCount();
			
			if (folderCount == 0 && mFolderId == 0)
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
			else
				mMenu.findItem(R.id.action_move_folder).setVisible(true);

			if ((listCount - folderCount) == 0) {	// folder 만 존재할 경우.							
				mMenu.findItem(R.id.action_move_folder).setVisible(false);
				
				mMenu.findItem(R.id.action_search).setVisible(false);				
				mMenu.findItem(R.id.action_sort).setVisible(false);				
				
				if (SkyPenFeature.USE_SECRET_BOX) {
					if (Util.getNoteCount(this) > 0) 
						mMenu.findItem(R.id.action_move_secret).setVisible(true);
					else
						mMenu.findItem(R.id.action_move_secret).setVisible(false);
				}
			} else {
				mMenu.findItem(R.id.action_search).setVisible(true);
				mMenu.findItem(R.id.action_sort).setVisible(true);
				
				if (SkyPenFeature.USE_SECRET_BOX)
					mMenu.findItem(R.id.action_move_secret).setVisible(true);
			}
			
			if (mFolderThumb){
				mMenu.findItem(R.id.action_list_view).setVisible(true);
				mMenu.findItem(R.id.action_thumb_view).setVisible(false);
			} else {				
				mMenu.findItem(R.id.action_list_view).setVisible(false);
				mMenu.findItem(R.id.action_thumb_view).setVisible(true);
			}			
			break;
		}		
		default :
			break;
		}
	}

    /**
     * finish true ends selection mode; otherwise a running mode is refreshed, or a new one is
     * started with a fresh callback kept in mLastSelectionModeCallback.
     */
    public void updateSelectionMode(boolean finish, boolean isAllChecked) {
        if (finish) {
        	finishSelectionMode();
        } else {
        	if (isInSelectionMode()) {
                updateSelectionModeView();
            } else {
                mLastSelectionModeCallback = new SelectionModeCallback();
                startActionMode(mLastSelectionModeCallback);
            }        	
        }
	}

    private void finishSelectionMode() {
    	if (isInSelectionMode()) {
    		mSelectionMode.finish();
    	}
    }

    /**
     * Ends selection mode and refreshes whichever list or gallery is showing so the check marks
     * disappear.
     */
    public void onDeselectAll() {
    	if (isInSelectionMode()) {
    		finishSelectionMode();
    	}
    	if (mViewState == 0 || mViewState == 1){
        	if (mFolderThumb){
        		if (mFolderThumbList != null)
        			mFolderThumbList.listAdapterRefresh();
        	} else {
        		if (mFolderList != null)
        			mFolderList.listAdapterRefresh();        		
        	}
    	} else {
    		if (mThumbGallery != null)
    			mThumbGallery.listAdapterRefresh();
    	}
    }

	public boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	private void updateSelectionModeView() {
        mSelectionMode.invalidate();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		
		// Key events are consumed until the main layout has been drawn.
		if (mMainLayout == null || !mMainLayout.isDraw()){
			return true;
		}	
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:				
				// In pane state 3 with grids, left from the sub-folder grid's edge moves focus to
				// the main grid; in pane state 2, left from the full-view button returns focus to
				// the list or grid.
				if (mMainLayout.getPaneState() == 3 && mFolderThumb && 
						mSubFolderThumbList != null) {	
					if (mSubFolderThumbList.getLeftFocusMove()){
						mFolderThumbList.requestFocus(View.FOCUS_LEFT);
						return true;							
					}
				} else if (mMainLayout.getPaneState() == 2 && 
						mFullView != null && mFullView.isFocused() == true){
					if (mFolderThumb && mFolderThumbList != null) {
						mFullView.clearFocus();
						mFolderThumbList.requestFocus(View.FOCUS_LEFT);
						return true;
						
					} else if (mFolderList != null) {
						mFolderList.requestFocus(View.FOCUS_LEFT);
						return true;						
					}
					
				}
				break;
			// In pane state 2 with the viewer showing, right from the main list or grid moves
			// focus to the full-view button and plays the focus sound; in pane state 3 it moves
			// from the main grid to the sub-folder grid.
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (mMainLayout.getPaneState() == 2 &&
						mViewLayout != null && mViewLayout.getVisibility() == View.VISIBLE){
					
					if (mFolderThumb){
						if (mFolderThumbList != null && mFolderThumbList.getRightFocusMove() &&
								mFullView != null){
							mFullView.requestFocus(View.FOCUS_RIGHT);
							mFullView.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(View.FOCUS_RIGHT));
				    		return true;							
						}
					} else {						
						if (mFolderList != null && mFolderList.isFocus() && mFullView != null){
							mFullView.requestFocus(View.FOCUS_RIGHT);
							mFullView.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(View.FOCUS_RIGHT));
				    		return true;
						}
					}

				} else if (mMainLayout.getPaneState() == 3 &&
						mFolderThumb && mFolderThumbList != null){
					if (mFolderThumbList.getRightFocusMove()){
						mSubFolderThumbList.requestFocus(View.FOCUS_RIGHT);
						return true;						
					}
				}					
			}
		}
		 
		ret = super.dispatchKeyEvent(event);
		
		 return ret;
	}

	/**
	 * Back and Delete share one path.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK :
		case KeyEvent.KEYCODE_DEL :
		{
			// In delete mode either key only leaves delete mode.
			if (mDeleteMode) {
				gotoNormalMode();
				
				return true;
			}
			
			// Delete inside an open search field is left to the text field.
			if (keyCode == KeyEvent.KEYCODE_DEL &&
					mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
				break;
			}
			
			switch (mViewState)
			{
			case 0 :
			case 1 :				
			{					
				// Inside a folder the key returns to the root list and restores its scroll; at the
				// root the activity finishes.
				if (mFolderId > 0) {					
					if (mSearchMenu != null) {
						mSearchMenu.collapseActionView();
					}
					
					// The folder close animation runs only in folder mode.
					if (mViewState == 0)
						mMainLayout.showFolderCloseAni();
					
					mFolderId = 0;
					
					if (mFolderThumb){
						if (mFolderThumbList != null) {
							mFolderThumbList.setFolderId(0);
							mFolderThumbList.listAdapterRefresh();
							mFolderThumbList.setRestoreScrollX();
							
							return true;
						}						
					} else {
						if (mFolderList != null){
							mFolderList.setFolderId(0);
							mFolderList.listAdapterRefresh();
							mFolderList.setRestoreScrollX();
							return true;
						}
					}				
				} else {
					finish();
				}
				return super.onKeyUp(keyCode, event);
			}
			default :
				return super.onKeyUp(keyCode, event);			
			}	
		}
		default :
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
    	// Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
        	// Up leaves the open folder like the back key, without collapsing search.
        	case android.R.id.home:            
                switch (mViewState) {
                case 0 :
                case 1 :
                	if (mFolderId > 0) {
                        mMainLayout.showFolderCloseAni();
            			mFolderId = 0;
            			
            			if (mFolderThumb){
            				if (mFolderThumbList != null){
            					mFolderThumbList.setFolderId(0);
            					mFolderThumbList.listAdapterRefresh();
            					mFolderThumbList.setRestoreScrollX();
            				} else {
            					// Without the active fragment the event is reported as not
            					// handled.
            					return ret;
            				}
            			} else {
            				if (mFolderList != null){
            					mFolderList.setFolderId(0);
            					mFolderList.listAdapterRefresh();
            					mFolderList.setRestoreScrollX();
            				} else {
            					return ret;
            				}            				
            			}
                	}
                	break;
				default:
					break;
				}
                ret = true;
                
                break;
            case R.id.action_add :
            case R.id.action_addtemplate :
            {
            	boolean bAddTemplate = false;
            	if (item.getItemId() == R.id.action_addtemplate) {
            		bAddTemplate = true;
				}
            	// From the list modes a new note is created (id 0); otherwise a page is added to
            	// the selected note.
            	if (mViewState == 0 || mViewState == 1) {
            		gotoCreate(0, bAddTemplate);
            	} else {
            		gotoCreate(mFirstPageId, bAddTemplate);
            	}            	
            }
                ret = true;
                break;
			case R.id.action_import:
			{
				showImportMenuPopup();
                ret = true;
				break;
			}
			case R.id.action_list_view :
			case R.id.action_thumb_view :
			{
				changeViewMode();
                ret = true;
				break;
			}
            // Folder mode enters delete mode directly; wide mode does too when the lock or empty
            // placeholder is showing, otherwise a menu asks what to delete.
            case R.id.action_delete :
            {
            	if (mViewState == 0) {
            		gotoDeleteMode();
    			} else if (mViewState == 1 && (mLockLayout.getVisibility() == View.VISIBLE
    					|| mEmptyLayout.getVisibility() == View.VISIBLE)) {
    				gotoDeleteMode();
    			} else {
    				showDeleteMenu();
    			}
                ret = true;
                break;
            }  
            case R.id.action_sort:
            	showSortListDialog();
                ret = true;
                break;
            case R.id.action_arrange:
            	gotoRearrenge(mFirstPageId);
                ret = true;
            	break;
           case R.id.action_cover_edit:
            	gotoFolderCoverEdit(false);
				ret = true;
				break;
			case R.id.action_add_folder:
				gotoFolderCoverEdit(true);
				ret = true;
				break;
			case R.id.action_move_folder:
				procMoveToFolder();
				ret = true;
				break;
            // Both secret-box items first pass the secret box's lock screen; the results are
            // handled in onActivityResult.
            case R.id.action_move_secret:
            	try {
					Intent intent = new Intent();
					intent.setAction("com.almero.app.safebox.lockscreen");
					startActivityForResult(intent, 26);
				} catch (Exception e) {
					Util.callToast(mToast, R.string.not_excute_app);
				}
                ret = true;
                break;
            case R.id.action_view_secret:
            	try {
					Intent intent = new Intent();
					intent.setAction("com.almero.app.safebox.lockscreen");
					startActivityForResult(intent, SkyPenConst.REQUEST_FINGERSCAN_VIEW);
				} catch (Exception e) {
					Util.callToast(mToast, R.string.not_excute_app);
				}
                ret = true;
				break;
            case R.id.action_setting:
            	gotoPWSetting(); 
                ret = true;
				break;
            default:
            	ret = super.onOptionsItemSelected(item);
                break;
        }
        
        return ret;
    }

	/**
	 * Opens the screen that deletes notes inside mProcessFolderId.
	 */
	private void gotoDeleteSubFolder() {
		Intent intent = new Intent(this, SkyPenDeleteSubFolder.class);
		intent.putExtra("FOLDER_INDEX", mProcessFolderId);		
		startActivity(intent);
	}

	/**
	 * Offers two delete choices in wide mode: the main list, or the current folder's contents or
	 * current note.
	 */
	private void showDeleteMenu() {
		String text1 = ""; 
		final String text2;
		
		String[] text = new String[2];		
		boolean[] enable = {true, true};
		
		// The first label names the main list when at the root with folders, otherwise the note
		// list.
		if (mFolderId > 0){
			text1 = getString(R.string.delete_menu_list);			
		} else {
			if (mFolderThumb){
				if (mFolderThumbList.getFolderCount() > 0) {
	        		text1 = getString(R.string.delete_menu_main_list);
	        	} else {
	        		text1 = getString(R.string.delete_menu_list);
	        	}     		
        	} else {
        		if (mFolderList.getFolderCount() > 0) {
	        		text1 = getString(R.string.delete_menu_main_list);
	        	} else {
	        		text1 = getString(R.string.delete_menu_list);
	        	}
        	}
		}
		
		text[0] = text1;

		// A folder row with an empty sub-folder list skips the menu and enters delete mode
		// directly.
		if (mFolderThumb){
			if (mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()) {
				
				if (mSubFolderThumbList != null && mSubFolderThumbList.getCount() > 0) {
					text2 = getString(R.string.delete_menu_list);
				} else {
					gotoDeleteMode();
					return;
				}
			} else {
				text2 = getString(R.string.delete_menu_note);
			}
		} else {
			if (mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
				if (mSubFolderList != null && mSubFolderList.getCount() > 0) {
					text2 = getString(R.string.delete_menu_list);
				} else {
					gotoDeleteMode();
					return;
				}
			} else {
				text2 = getString(R.string.delete_menu_note);
			}
		}
		
		text[1] = text2;
		
		SimpleAdapter adapter = new SimpleAdapter(this, text, enable);
		// Choice 0 enters delete mode; choice 1 deletes the folder contents or the note, asking
		// for the password first when the lock placeholder is showing.
		mSelectMenuPopup = new AlertDialog.Builder(this)
        .setTitle(R.string.delete)
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
         @Override
		public void onClick(DialogInterface dialog, int which) {
         	switch(which) {
         		case 0:
         			gotoDeleteMode();
         			break;
         		case 1:         			
         			if (mFolderThumb){
	         			if (mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()){
	         				//폴더목록  삭제때 
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, PASSWORD_DELETE_MENU_SUB_FOLDER);
	         				} else {
	         					gotoDeleteSubFolder();
	         				}
	         			} else {
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, PASSWORD_DELETE_MENU_NOTE);
	         				} else {
	         					deleteFirstPage();
	         				}
	         			}	         			
         			} else {
         				if (mFolderList.getCurrentPos() < mFolderList.getFolderCount()){
	         				//폴더목록  삭제때 
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, PASSWORD_DELETE_MENU_SUB_FOLDER);
	         				} else {
	         					gotoDeleteSubFolder();
	         				}
	         			} else {
	         				if (mLockLayout.getVisibility() == View.VISIBLE) {         			
			        			showPasswordInput(R.string.input_password, PASSWORD_DELETE_MENU_NOTE);
	         				} else {
	         					deleteFirstPage();
	         				}
	         			}
         			}
            		break;
         	}
         }
        })
		.create();
		mSelectMenuPopup.show();
		mSelectMenuPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mSelectMenuPopup = null;
			}
		});
	}

    /**
     * Matches the page image in a page directory: names that start with MemoView and end in .jpg.
     */
    private class fileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if(name.startsWith("MemoView") && name.endsWith(".jpg")) {
                return true;
            }
        return false;
        }
    }

    /**
     * Renames the selected note: the main-list note when mFirstPageId is set, otherwise the
     * sub-pane note.
     */
    private void procReNameSave(String name) {
        int id;
        if(mFirstPageId != -1) {
            id = mFirstPageId;
        } else {
            id = mSubFirstPageId;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        Util.setDbUpdate(this, id, values);
        Util.callToast(mToast, R.string.saved);
    }

    /**
     * Rename dialog for a note; initName true fills in the current name of the selected row.
     */
    private void callRenamePopup(boolean initName) {
        mInputNameView = new EditText(new ContextThemeWrapper(this, R.style.main_theme));
        String name = null;
        if(initName) {
            if(mFirstPageId != -1) {
                if(mFolderThumb) {
                    name = mFolderThumbList.getSketchFileName(mFolderThumbList.getCurrentPos());
                } else {
                    name = mFolderList.getSketchFileName(mFolderList.getCurrentPos());
                }
            } else {
                if(mFolderThumb) {
                    name = mSubFolderThumbList.getSketchFileName(mSubFolderThumbList.getCurrentPos());
                } else {
                    name = mSubFolderList.getSketchFileName(mSubFolderList.getCurrentPos());
                }
            }
            mInputNameView.setText(name);
        }
        // lFilter caps the name at 200 characters and shows a toast when the cap is hit.
        mInputNameView.setFilters(new InputFilter[] {new lFilter(200, new lFilter.Callback(){
            public void lFilterMaxLenght() {
                Util.callToast(mToast, R.string.input_limit);
            }})});
        mInputNameView.setSingleLine();
        mInputNameView.setSelection(0, mInputNameView.length());
        final String initialName = name;
        // initialName is captured so the watcher can keep OK disabled for an unchanged name.
        final AlertDialog popup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.main_theme))
        .setView(mInputNameView)
        .setCancelable(true)
        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String folderName = mInputNameView.getText().toString().trim();
                // A name that is empty after trimming is ignored.
                if(folderName.length() == 0) {
                    return;
                }
                procReNameSave(folderName);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        })
        .create();

        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mInputNameView = null;
            }
        });

        // OK starts disabled, margins are set on the field, and the keyboard is asked for after
        // 200 ms.
        popup.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                Button okButton = popup.getButton(AlertDialog.BUTTON1);
                if(okButton != null) {
                    okButton.setEnabled(false);
                }
                if(mInputNameView != null) {
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    param.setMargins(Util.getPxFromDip(SkyPenMain.this, 14), Util.getPxFromDip(SkyPenMain.this, 12), Util.getPxFromDip(SkyPenMain.this, 14), Util.getPxFromDip(SkyPenMain.this, 13));
                    mInputNameView.setLayoutParams(param);
                }
                mHandler.sendEmptyMessageDelayed(HANDLE_EVENT_IMESHOW, 200L);
            }
        });

        // OK is enabled only for a trimmed name that is not empty and differs from the initial
        // one: with initial Memo, typing "Memo " trims to Memo and keeps OK disabled.
        this.mInputNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = popup.getButton(AlertDialog.BUTTON1);
                if(okButton != null) {
                    String str = mInputNameView.getText().toString().trim();
                    if(TextUtils.isEmpty(str)) {
                        okButton.setEnabled(false);
                    } else if((initialName != null) && str.equals(initialName)) {
                        okButton.setEnabled(false);
                    } else {
                        okButton.setEnabled(true);
                    }
                }
            }
        });

        if(initName) {
            popup.setTitle(R.string.change_foldername);
        } else {
            popup.setTitle(R.string.create_foldername);
        }
        if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
            popup.setIcon(-2);
        }
        popup.show();
    }

    /**
     * Shares every page image of the selected note; with no free space only a toast is shown.
     */
    private void sendMultiItem() {
        if(Util.checkEmptySdcardSpace()) {
            Util.callToast(mToast, R.string.internal_full);
        } else {
            int id;
            if(mFirstPageId != -1) {
                id = mFirstPageId;
            } else {
                id = mSubFirstPageId;
            }
            // Each entry is a page directory; its MemoView image is looked up with fileFilter.
            ArrayList<String> imagePath = Util.getFirstPageData(this, id);
            final int count = imagePath.size();
            // Several pages go out as one SEND_MULTIPLE with the first matching image of each
            // page; pages without an image are left out.
            if(count > 1) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for(int i = 0; i < count; i++) {
                    String getFileName = imagePath.get(i);
                    File dir = new File(getFileName);
                    File [] files = dir.listFiles(new fileFilter());
                    if(files != null && files.length > 0) {
                        Uri filePathUri = Uri.fromFile(files[0]);
                        uris.add(filePathUri);
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("image/jpeg");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                onCreateChooseMemu(sendIntent, false);
            } else {
                // One page goes out as a single SEND; with no pages nothing is sent.
                if(count == 1) {
                    String getFileName = imagePath.get(0);
                    File dir = new File(getFileName);
                    File [] files = dir.listFiles(new fileFilter());
                    if(files != null && files.length > 0) {
                        Uri filePathUri = Uri.fromFile(files[0]);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, filePathUri);
                        onCreateChooseMemu(intent, true);
                }
            }
        }
    }
}

    /**
     * Shares the image of the page selected in the gallery.
     */
    private void sendItem() {
        if(Util.checkEmptySdcardSpace()) {
            Util.callToast(mToast, R.string.internal_full);
        } else {
            String getFileName = mThumbGallery.getSketchName(mThumbGallery.getCurrentPos());
            File dir = new File(getFileName);
            File [] files = dir.listFiles(new fileFilter());
            if(files != null && files.length > 0) {
                Uri filePathUri = Uri.fromFile(files[0]);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, filePathUri);
                onCreateChooseMemu(intent, true);
            }
        }
    }

    /**
     * Clears the notification posted under the note id, removes the note's directory and then its
     * database row.
     */
    private void deleteNoteById(int id) {
        NotificationManager mNotimanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotimanager.cancel(id);
        String dir = Util.getDirNameById(this, id);
        Util.deleteDir(dir);
        Util.setDbDelete(this,  id);
    }

    /**
     * Toggles folder mode between 1 (list) and 0 (grid), swaps both fragment pairs and saves the
     * setting.
     */
    private void changeViewMode() {
        if(SettingInfo.mFolderMode == 1) {
            SettingInfo.mFolderMode = 0;
            changeToFolderThumb();
            changeToSubFolderThumb();
            mFolderThumb = true;
            mMenu.findItem(R.id.action_list_view).setVisible(true);
            mMenu.findItem(R.id.action_thumb_view).setVisible(false);
        } else {
            SettingInfo.mFolderMode = 1;
            changeToFolderList();
            changeToSubFolderList();
            mFolderThumb = false;
            mMenu.findItem(R.id.action_list_view).setVisible(false);
            mMenu.findItem(R.id.action_thumb_view).setVisible(true);
        }
        Util.saveConfig(SkyPenMain.this);
        mMainLayout.setThumbMode(mFolderThumb);
    }

    /**
     * Template creation goes through the theme picker and returns as REQUEST_TEMPLATE; a plain
     * note opens the editor with template set 1. sketchId 0 creates a new note.
     */
    private void gotoCreate(int sketchId, boolean template) {
        if(Util.checkEmptySdcardSpace()) {
            Util.callToast(mToast, R.string.internal_full);
        } else {
            if(template) {
                Intent intent = new Intent(this, SkyPenSetTheme.class);
                intent.putExtra("EDIT_ID", sketchId);
                startActivityForResult(intent, SkyPenConst.REQUEST_TEMPLATE);
            } else {
                createTemplate(sketchId, 1);
            }
        }
    }

    /**
     * Opens the page reorder screen for the selected note; its result arrives as
     * REQUEST_REARRENGE.
     */
    private void gotoRearrenge(int folderId) {
        Intent intent = new Intent(this, SkyPenDragList.class);
        intent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
        startActivityForResult(intent, SkyPenConst.REQUEST_REARRENGE);
    }

    /**
     * Typing away from the submitted text forgets it, so a recreated menu no longer reopens the
     * search; the list stays filtered until the next submit or collapse.
     */
    @Override // OnQueryTextListener
    public boolean onQueryTextChange(String newText) {
        if(mSearch != null && !mSearch.equals(newText)) {
            mSearch = null;
        }
        return false;
    }

    /**
     * Submitting stores the query in the search history when it is new, then filters the active
     * list.
     */
    @Override // OnQueryTextListener
    public boolean onQueryTextSubmit(String query) {
        boolean insert = false;
        final String[] PROJECTION_DETAIL = new String[] {
                    "_id",
                    "suggest_text_1" };
        final ContentResolver resolver = getContentResolver();
        final String[] args = new String[]{query};
        // LIKE without a wildcard finds an entry with the same text; an underscore or percent sign
        // in the query still acts as a wildcard.
        Cursor cursor = resolver.query(SkyPenProvider.CONTENT_SEARCH_URI, PROJECTION_DETAIL,
                "suggest_text_1 LIKE ?", args, null);
        if(cursor != null ) {
            if(cursor.getCount() == 0) {
                insert = true;
            }
            cursor.close();
        }
        if(insert) {
            final ContentValues values = new ContentValues();
            values.put("suggest_text_1", query);
            Util.searchDbInsert(this, values);
        }
        // The filter is kept in mSearch so list and grid switches can reapply it.
        mSearch = query;
        if(mFolderThumb) {
            mFolderThumbList.setSearch(mSearch);
            mFolderThumbList.listAdapterRefresh();
        } else {
            mFolderList.setSearch(mSearch);
            mFolderList.listAdapterRefresh();
        }
        mSearchView.clearFocus();
        return false;
    }

    /**
     * Points the viewer at the selected note and page; does nothing while no page is chosen
     * (mSketchId 0).
     */
    private void updateView() {
        if(mSketchId != 0) {
            mView.setFolderId(mFirstPageId);
            mView.setSketchId(mSketchId);
            mView.reFresh();
        }
    }

    /**
     * Long-press menu for a note of the sub-folder pane; its lock value decides between lock and
     * unlock.
     */
    private void showSubFolderLongClickPopup() {
        if(!mAttachMode) {
            int lock;
            if(mFolderThumb) {
                lock = mSubFolderThumbList.getSketchLock(mSubFolderThumbList.getCurrentPos());
            } else {
                lock = mSubFolderList.getSketchLock(mSubFolderList.getCurrentPos());
            }
            showFirstPageMenuPopup(lock);
        }
    }

    /**
     * Long-press menu for a note of the main list.
     */
    private void showFolderLongClickPopup() {
        if(!mAttachMode) {
            int lock;
            if(mFolderThumb) {
                lock = mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos());
            } else {
                lock = mFolderList.getSketchLock(mFolderList.getCurrentPos());
            }
            showFirstPageMenuPopup(lock);
        }
    }

    /**
     * Builds the note menu from the note and folder state; clicks are matched by label text, not
     * position, because the entries vary.
     */
    private void showFirstPageMenuPopup(int folderlock) {
        int id, pageCount;
        boolean folderMove;
        // For a main-list note the folder on screen is counted; moving is offered inside a folder,
        // or at the root when folders exist.
        if(mFirstPageId != -1) {
            id = mFirstPageId;
            pageCount = Util.getNoteCountByFolderId(this, mFolderId);
            if(mFolderId > 0) {
                folderMove = true;
            } else {
                if(mFolderThumb) {
                    if(mFolderThumbList.getFolderCount() > 0) {
                        folderMove = true;
                    } else {
                        folderMove = false;
                    }
                } else {
                    if(mFolderList.getFolderCount() > 0) {
                        folderMove = true;
                    } else {
                        folderMove = false;
                    }
                }
            }
        } else {
            // For a sub-pane note the processed folder is counted and moving is offered in every
            // case.
            pageCount = Util.getNoteCountByFolderId(this, mProcessFolderId);
            id = mSubFirstPageId;
            folderMove = true;
        }

        ArrayList<String> menuList = new ArrayList<String>();
        menuList.add(getString(R.string.note_export));
        menuList.add(getString(R.string.change_foldername));
        menuList.add(getString(R.string.cover_edit_title));
        if(SkyPenFeature.USE_SDCARD_STORAGE) {
            menuList.add(getString(R.string.sendtitle));
        }
        menuList.add(getString(R.string.delete));
        if(!SettingInfo.mPassword_off) {
            if(folderlock == 0) {
                menuList.add(getString(R.string.lock));
            } else {
                menuList.add(getString(R.string.unlock));
            }
        }
        if(folderMove) {
            menuList.add(getString(R.string.move_folder));
        }
        // Separation is offered when Util.getCountByFirstPageId finds rows for the note, join when
        // the folder count is above 1: rows found with a count of 1 give separation only.
        if(Util.getCountByFirstPageId(this, id) > 0 ) {
            if(pageCount > 1) {
                menuList.add(getString(R.string.join));
                menuList.add(getString(R.string.separation));
            } else {
                menuList.add(getString(R.string.separation));
            }
        } else {
            if(pageCount > 1) {
                menuList.add(getString(R.string.join));
            }
        }
        if(SkyPenFeature.USE_SECRET_BOX) {
            menuList.add(getString(R.string.secret_move));
        }
        // Every entry is enabled.
        final String [] list = new String [menuList.size()];
        final boolean [] sets = new boolean [menuList.size()];
        for (int index = 0; index < menuList.size(); index ++) {
            list[index] = menuList.get(index);
            sets[index] = true;
        }

        final SimpleAdapter adapter =  new SimpleAdapter(this, list, sets);
        mLongPopup = new AlertDialog.Builder(SkyPenMain.this)
            .setTitle(R.string.menu)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String selectItem = list[which];
                if(selectItem.equals(getString(R.string.note_export))) {
                    showExportMenuPopup();
                } else if(selectItem.equals(getString(R.string.change_foldername))) {
                    callRenamePopup(true);
                } else if(selectItem.equals(getString(R.string.cover_edit_title))) {
                    // With no note selected, cover edit goes to the folder cover.
                    if(mFirstPageId == -1 && mSubFirstPageId == -1) {
                        gotoFolderCoverEdit(false);
                    } else {
                        gotoCoverEdit();
                    }
                } else if(selectItem.equals(getString(R.string.sendtitle))) {
                    sendMultiItem();
                } else if(selectItem.equals(getString(R.string.delete))) {
                    deleteFirstPage();
                } else if(selectItem.equals(getString(R.string.lock))) {
                    // With a password set, locking asks for it; without one, the user is sent to
                    // set a password and PASSWORD_LOCK stays pending until PASSWORD_INPUT returns.
                    if(SettingInfo.mPassword != null && SettingInfo.mPassword.length()> 0) {
                        showPasswordInput(R.string.lock, PASSWORD_LOCK);
                    } else {
                        mPasswordDialog = new AlertDialog.Builder(SkyPenMain.this)
                        .setTitle(R.string.lock)
                        .setMessage(R.string.password_setting_messsage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(SkyPenMain.this, SkyPenPassWordInput.class);
                                startActivityForResult(intent, SkyPenConst.PASSWORD_INPUT);
                                mLockMode = PASSWORD_LOCK;
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                          mPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                mPasswordDialog = null;
                            }
                        });
                        if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
                            mPasswordDialog.setIcon(-2);
                        }
                        mPasswordDialog.show();
                    }
                } else if(selectItem.equals(getString(R.string.unlock))) {
                    // Unlocking needs no password here.
                    procFirstPageLock(false);
                    Util.callToast(mToast, R.string.do_unlock);
                } else if(selectItem.equals(getString(R.string.move_folder))) {
                    showFolderMoveMenuPopup();
                } else if(selectItem.equals(getString(R.string.join))) {
                    procSketchToPages();
                } else if(selectItem.equals(getString(R.string.separation))) {
                    // Separation asks for confirmation before procPagesToSketch starts the loop.
                    AlertDialog popup = new AlertDialog.Builder(SkyPenMain.this)
                    .setTitle(R.string.separation)
                    .setMessage(R.string.separation_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            procPagesToSketch();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
                    if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
                        popup.setIcon(-2);
                    }
                    popup.show();
                } else if(selectItem.equals(getString(R.string.secret_move))) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("com.almero.app.safebox.lockscreen");
                        // The secret-box move passes its lock screen first; onActivityResult then
                        // calls exportSecretBox.
                        startActivityForResult(intent, 25);
                    } catch(Exception e) {
                        Util.callToast(mToast, R.string.not_excute_app);
                    }
                }
            }
        }).create();
        mLongPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mLongPopup = null;
            }
        });
        mLongPopup.show();
    }

    /**
     * Folder picker for moving the selected note; the old adapter is closed before a new one is
     * made.
     */
    private void showFolderMoveMenuPopup() {
        if(mFolderTitleAdapter != null) {
            mFolderTitleAdapter.close();
            mFolderTitleAdapter = null;
        }

        int folderid;
        // Folder that currently holds the note, passed to the adapter.
        if(mFirstPageId != -1) {
            folderid = mFolderId;
        } else {
            folderid = mProcessFolderId;
        }
        mFolderTitleAdapter = new SimpleFolderTitleAdapter(this, folderid);
        Dialog popup = new AlertDialog.Builder(SkyPenMain.this)
        .setTitle(getString(R.string.move_folder))
        .setAdapter(mFolderTitleAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A locked target folder stores its id and asks for the password; the
                // PASSWORD_MOVE_FOLDER branch finishes the move.
                if(mFolderTitleAdapter.getLock(which)) {
                    mMoveFolderId = (int)mFolderTitleAdapter.getItemId(which);
                    showPasswordInput(R.string.folder_lock, PASSWORD_MOVE_FOLDER);
                } else {
                    int id;
                    if(mFirstPageId != -1) {
                        id = mFirstPageId;
                    } else {
                        id = mSubFirstPageId;
                    }
                    Util.setMoveFolder(SkyPenMain.this, id, (int)mFolderTitleAdapter.getItemId(which));
                    Util.callToast(mToast, R.string.move_folder_complete);
                }
            }
        }).create();
        popup.show();
    }

	/**
	 * Gallery page menu with send and delete.
	 */
	private void showLongClickPopup() {
		if (!mAttachMode) {
			final String[] items = new String[] { getString(R.string.sendtitle), getString(R.string.delete) };
			mLongPopup = new AlertDialog.Builder(SkyPenMain.this).setTitle(R.string.menu)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								sendItem();
							} else if (which == 1) {
								// Deleting the first page: when it is the only page the whole note
								// goes and the screen returns to folder mode; otherwise the second
								// page takes over the note data first.
								if (mThumbGallery.getCurrentPos() == 0) {
									if (mThumbGallery.getCount() == 1) {
										deleteNoteById(mSketchId);
										Util.callToast(mToast, R.string.deleted);
										gotoFolderMode(true);
										return;
									} else if (mThumbGallery.getCount() > 1) {
										// The next page becomes the first page of the note
										int id = mThumbGallery.getSketchId(1);
										// copyNoteDbById gets true when at least two pages remain
										// after the deletion: 3 pages give true, 2 pages give
										// false.
										if (mThumbGallery.getCount() - 1 > 1) {
											Util.copyNoteDbById(SkyPenMain.this, mSketchId, id, true, null);
										} else {
											Util.copyNoteDbById(SkyPenMain.this, mSketchId, id, false, null);
										}
										// Lists and gallery now follow the new first page id.
										mFirstPageId = id;
										mProcessFolderId = -1;
										if (mFolderThumb) {
											mFolderThumbList.setSketchId(mFirstPageId);
										} else {
											mFolderList.setSketchId(mFirstPageId);
										}
										mThumbGallery.setFolderId(mFirstPageId);
									}
								}
								// For any other page only that page is deleted.
								deleteNoteById(mSketchId);
								Util.callToast(mToast, R.string.deleted);
								mThumbGallery.listAdapterRefresh();
								updateActionBar();
								// The note's favorite state is recomputed from its remaining
								// pages.
								Util.updateFirstPageFavorite(SkyPenMain.this, mFirstPageId);
							}
						}
					}).create();
			mLongPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mLongPopup = null;
				}
			});
			mLongPopup.show();
		}
	}

	/**
	 * Puts the picked suggestion's text (column 1) into the field without submitting it.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			cursor.moveToPosition(position);
			String query = cursor.getString(1);
			mSearchView.setQuery(query, false);
		}
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Registers for storage events and, when no card is present, opens the storage notice screen
	 * and returns false.
	 */
	private boolean initSdCard() {
		boolean result = true;
		mSdCardReceiver = new SdCardEvent();
		mSdCardReceiver.setSdCardListener(this);
		registerReceiver(mSdCardReceiver, Util.getSdCardIntentFilter());
		if (!Util.isSdCard()) {
			Intent intent = new Intent(this, SkyPenSdCard.class);
			startActivityForResult(intent, SkyPenConst.REQUEST_RESULT);
			result = false;
		}
		return result;
	}

	/**
	 * Unregisters the receiver if there is one and clears the field, so the next onResume
	 * registers a new one.
	 */
	private void exitSdCard() {
		if (mSdCardReceiver != null) {
			unregisterReceiver(mSdCardReceiver);
		}
		mSdCardReceiver = null;
	}

	/**
	 * Opens the loading dialog and starts the sync once it shows; does nothing while a loading
	 * dialog is already open.
	 */
	protected void popup() {
		if (mDialog == null) {
			mPopupTimeUp = false;
			mPopupDismiss = false;
			// A timer left from an earlier dialog is removed before the new one-second timer
			// starts.
			mHandler.removeMessages(HANDLE_EVENT_UPDATE);
			mHandler.sendEmptyMessageDelayed(HANDLE_EVENT_UPDATE, 1000L);
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
					if (mAsyncTask != null) {
						mAsyncTask.cancel(true);
						mAsyncTask = null;
					}
				}
			});
			// The task starts in the show listener, so the dialog is visible before work begins.
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					mAsyncTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							runSync();
							return null;
						}
					}.execute();
				}
			});
			mDialog.show();
		}
	}

	/**
	 * Runs on the AsyncTask thread: reloads the settings and calls Util.syncSketchPad on the
	 * provider's content URI.
	 */
	protected void runSync() {
		Util.loadConfig(SkyPenMain.this);
		Util.syncSketchPad(SkyPenMain.this, SkyPenProvider.CONTENT_URI);
		// Marks the sync done; if the timer has also fired the dialog closes here, otherwise the
		// timer message closes it.
		mPopupDismiss = true;
		if (mPopupTimeUp) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Reacts to storage broadcasts forwarded by SdCardEvent.
	 */
	@Override
	public void isSdCardAction(String aNowAction) {
		if (aNowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED) || aNowAction.equals(Intent.ACTION_MEDIA_EJECT)
				|| aNowAction.equals(Intent.ACTION_MEDIA_MOUNTED) || aNowAction.equals(Intent.ACTION_MEDIA_REMOVED)
				|| aNowAction.equals(Intent.ACTION_MEDIA_SHARED)) {

			// While the storage is still being checked the event is ignored; a later event brings
			// the final state.
			if (Util.get2ndExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
				return;
			}
			// Losing the card moves the save location setting from 1 back to 0 and saves it.
			if (aNowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				if (SettingInfo.mLocation == 1) {
					SettingInfo.mLocation = 0;
					Util.saveConfig(this);
				}
			} else if (aNowAction.equals(Intent.ACTION_MEDIA_SHARED)) {
				// Shared storage opens the storage notice screen and stops.
				Intent intent = new Intent(this, SkyPenSdCard.class);
				startActivityForResult(intent, SkyPenConst.REQUEST_RESULT);
				return;
			}
			if (aNowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED) || aNowAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				if (Util.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						|| Util.get2ndExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
					// Only a real change from the stored state reloads: popups close, the sync
					// reruns, search clears and the lists learn the new storage state.
					if (!mSdMount.equals(Util.get2ndExternalStorageState())) {
						if (mLongPopup != null)
							mLongPopup.dismiss();
						if (mSharePopup != null)
							mSharePopup.dismiss();
						if (mLocationPopupList != null)
							mLocationPopupList.dismiss();
						if (mDeletePopup != null)
							mDeletePopup.dismiss();
						if (mSelectMenuPopup != null)
							mSelectMenuPopup.dismiss();
						if (mOpenFolderPopup != null)
							mOpenFolderPopup.dismiss();
						if (mSortListPopup != null)
							mSortListPopup.dismiss();
						if (mSkySortListPopup != null)
							mSkySortListPopup.dismiss();
						mSdMount = Util.get2ndExternalStorageState();
						popup();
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
						if (Util.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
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
						updateActionBar();
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Result of the secret-view check: success flags the viewer start for onResume.
		if (requestCode == SkyPenConst.REQUEST_FINGERSCAN_VIEW) {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case SkyPenConst.RESULT_VERIFY_OK:
			case SkyPenConst.RESULT_ENROL_OK:
			case SkyPenConst.RESULT_ADD_ENROL_OK:
				try {
					mStartSecretVnote = true;
					Util.setLockRecentApp(this, true);
				} catch (Exception e) {
					Util.callToast(mToast, R.string.not_excute_app);
				}
				break;
			case SkyPenConst.RESULT_OTHER_APP_FINGERSCAN_FAIL:
				Util.callToast(mToast, R.string.not_excute_app);
				break;
			default:
				break;
			}
		} else if (requestCode == 25) {
			// Result of the lock screen before moving a note to the secret box.
			switch (resultCode) {
			case Activity.RESULT_OK:
			case SkyPenConst.RESULT_VERIFY_OK:
			case SkyPenConst.RESULT_ENROL_OK:
			case SkyPenConst.RESULT_ADD_ENROL_OK:
				exportSecretBox();
				break;
			case SkyPenConst.RESULT_OTHER_APP_FINGERSCAN_FAIL:
				Util.callToast(mToast, R.string.not_excute_app);
				break;
			default:
				break;
			}
		} else if (requestCode == 26) {
			// Result of the lock screen before the secret move list; that list's own result comes
			// back as request 20.
			switch (resultCode) {
			case Activity.RESULT_OK:
			case SkyPenConst.RESULT_VERIFY_OK:
			case SkyPenConst.RESULT_ENROL_OK:
			case SkyPenConst.RESULT_ADD_ENROL_OK:
				mMainLayout.showWidePane();
				Intent intent = new Intent(this, SkyPenSecretMoveList.class);
				intent.putExtra("FOLDER_INDEX", mFolderId);
				startActivityForResult(intent, 20);
				break;
			case SkyPenConst.RESULT_OTHER_APP_FINGERSCAN_FAIL:
				Util.callToast(mToast, R.string.not_excute_app);
				break;
			default:
				break;
			}
		} else {
			// Only an OK result with data goes straight to the per-code handling. Otherwise just
			// 18, 19, 14 and 13 are handled, and 14 and 13 go on to their handling below.
			if (resultCode == Activity.RESULT_OK && data != null) {
			} else {
				// A successful join that returns no data needs no further handling.
				if (requestCode == SkyPenConst.REQUEST_JOIN && resultCode == Activity.RESULT_OK) {
					return;
				}
				// A successful PASSWORD_INPUT means a password was just set, so the pending lock
				// action runs; otherwise the pending action is dropped.
				if (requestCode == SkyPenConst.PASSWORD_INPUT) {
					if (resultCode == Activity.RESULT_OK) {
						onSketchpadLockInputFragmentLockOff();
					} else {
						mLockMode = -1;
					}
				} else if (requestCode == SkyPenConst.REQUEST_FOLDER_EDIT) {
					// Returning from cover edit refreshes the list whatever the result.
					if (mFolderThumb) {
						mFolderThumbList.refreshList();
					} else {
						mFolderList.refreshList();
					}
					return;
				} else if (requestCode == SkyPenConst.REQUEST_PDF_TO_JPG || requestCode == SkyPenConst.REQUEST_JPG_TO_PDF) {
					// A failed PDF conversion is handled below
				} else {
					return;
				}
			}
			// Reorder and secret-move results carry the note's first page id, which may have
			// changed; the lists and gallery follow it.
			if (requestCode == SkyPenConst.REQUEST_REARRENGE || requestCode == 20) {
				if (data != null) {
					int firstPageId = data.getIntExtra("FIRST_PGAE_INDEX", 0);
					if (firstPageId != 0) {
						mFirstPageId = firstPageId;
						mProcessFolderId = -1;
						if (mFolderThumb) {
							mFolderThumbList.setCurrentPosBySketchId(mFirstPageId);
						} else {
							mFolderList.setCurrentPosBySketchId(mFirstPageId);
						}
						mThumbGallery.setFolderId(mFirstPageId);
						mThumbGallery.listAdapterRefresh();
					}
				}
			} else if (requestCode == 3) {
				// Forwards the returned extras as this activity's result and finishes.
				if (data != null) {
					Intent intent = new Intent();
					Bundle data_bundle = data.getExtras();
					if (data_bundle != null) {
						intent.putExtras(data_bundle);
					}
					setResult(RESULT_OK, intent);
					mFinish = true;
					finish();
					return;
				}
			} else if (requestCode == SkyPenConst.REQUEST_JPG_TO_PDF) {
				// Removes the copied page images; on success the PDF is added to the media index
				// and the export-done popup opens.
				String path = SkyPenConst.SKYPEN_PATH + "/" + "/temp";
				Util.removeFolder(path);
				if (resultCode == RESULT_OK) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
							+ mPdfFilePath)));
					showOpenFolderPopup();
				}
			} else if (requestCode == SkyPenConst.REQUEST_PDF_TO_JPG) {
				// A failed conversion removes the temp images.
				if (data == null || resultCode != RESULT_OK) {
					String path = SkyPenConst.SKYPEN_PATH + "/temp";
					Util.removeFolder(path);
					Util.callToast(mToast, R.string.savefailed);
				} else if (data != null && resultCode == RESULT_OK) {
					File file = new File(SkyPenConst.SKYPEN_PATH + "/temp");
					// Returned page image names are sorted in plain string order before the note
					// is built from them.
					String[] list_string = data.getStringArrayExtra("saved");
					if (!file.isDirectory() || list_string.length == 0) {
						Util.callToast(mToast, R.string.not_image);
						return;
					} else {
						Arrays.sort(list_string);
						getImgMakeNote(list_string);
					}
				}
			} else if (requestCode == SkyPenConst.REQUEST_FILEMANGER_PDF) {
				if (data != null && resultCode == RESULT_OK) {
					try {
						// The temp folder receives the converted pages.
						File file = new File(SkyPenConst.SKYPEN_PATH + "/temp");
						if (!file.isDirectory()) {
							file.mkdirs();
						}

						// Convert the picked PDF into page images in the temp folder
						Uri pdfUri = data.getData();
						String path = Util.getFilePathToUri(this, pdfUri);
						mMakeNoteName = Util.getFileNameToPath(path);
						// Pages are converted no larger than the canvas size.
						int[] res = SettingInfo.getCanvasSize(this);
						final int WIDTH = res[0];
						final int HEIGTH = res[1];
						// External PDF-to-image conversion; a missing converter throws and lands
						// in the catch.
						Intent intent = new Intent("com.tf.intent.action.PDF2IMG");
						intent.putExtra("input", path);
						intent.putExtra("output", SkyPenConst.SKYPEN_PATH + "/temp");
						intent.putExtra("max_width", WIDTH);
						intent.putExtra("max_height", HEIGTH);
						intent.putExtra("img_type", "JPG");
						startActivityForResult(intent, SkyPenConst.REQUEST_PDF_TO_JPG);
					} catch (Exception e) {
						String path = SkyPenConst.SKYPEN_PATH + "/temp";
						Util.removeFolder(path);
						Util.callToast(mToast, R.string.not_excute_app);
					}
				}
			} else if (requestCode == SkyPenConst.REQUEST_FILEMANGER_JPG) {
				if (data != null && resultCode == RESULT_OK) {
					// Images from one gallery provider path are resolved in the background through
					// importJpgPopup; others are resolved here and a note is opened with the image
					// as background.
					Uri selectedImgUri = data.getData();
					String selectedImgPath = selectedImgUri.toString();
					// Picasa images are loaded in the background
					if (selectedImgPath.indexOf("content://") >= 0) {
						if (selectedImgPath.indexOf("//com.android.gallery3d.provider/picasa/item/") >= 0) {
							importJpgPopup(selectedImgUri);
							return;
						}
					}
					mBackImgPath = Util.getFilePathToUri(this, selectedImgUri);
					gotoCreate(0, false);
				}
			} else if (requestCode == SkyPenConst.REQUEST_FILEMANGER_PSF) {
				if (data != null && resultCode == RESULT_OK) {
					// A picked PSF archive is imported on a background task.
					Uri selectedImgUri = data.getData();
					String selectedFilePath = Util.getFilePathToUri(this, selectedImgUri);
					importPsfThread(selectedFilePath);
				}
			} else if (requestCode == SkyPenConst.REQUEST_TEMPLATE) {
				if (data != null && resultCode == RESULT_OK) {
					// Template set 15 also returns the user template id kept in mTemplateUserId.
					int templateSet = data.getIntExtra("TEMPLATE_SET", 1);
					int id = data.getIntExtra("EDIT_ID", 0);
					if (templateSet == 15) {
						mTemplateUserId = data.getIntExtra("USER_TEMPLATE_ID", 0);
					}
					createTemplate(id, templateSet);
				}
			}
			// A child screen asking to exit closes this one too and passes the request on.
			if (data != null && data.getStringExtra("result_proc") != null
					&& data.getStringExtra("result_proc").equals("result_exit")) {
				Intent intent = new Intent();
				intent.putExtra("result_proc", "result_exit");
				setResult(RESULT_OK, intent);
				mFinish = true;
				finish();
			}
		}
	}

	/**
	 * Resolves the picked image URI off the main thread, then opens the editor with it as
	 * background; does nothing while another loading dialog is open.
	 */
	protected void importJpgPopup(final Uri uri) {
		if (mDialog == null) {
			final Uri importUri = uri;
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
					if (mAsyncTask != null) {
						mAsyncTask.cancel(true);
						mAsyncTask = null;
					}
				}
			});
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					mAsyncTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							mBackImgPath = Util.getFilePathToUri(SkyPenMain.this, importUri);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (mDialog != null) {
								mDialog.dismiss();
							}
							// gotoCreate runs on the main thread after the dialog is dismissed.
							gotoCreate(0, false);
						}
					}.execute();
				}
			});
			mDialog.show();
		}
	}

	/**
	 * The list reports no items; in wide mode the folder list takes the full width.
	 */
	@Override
	public void onSketchpadFolderListFragmentNoView() {
		if (mViewState == 1) {
			mMainLayout.showFolderFullPane();
		}
		updateActionBar();
	}

	/**
	 * Runs the first-load setup once per activity.
	 */
	@Override
	public void onSketchpadFolderListFragmentInitCallBack(int noFolderCurrentPos) {
		if (!mStart) {
			mStart = true;
			int count = mFolderList.getCount();
			// Wide layouts pick the placeholder from the current row: empty, lock or the viewer.
			if (mWideDisplay) {
				if (count == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mLockLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.GONE);
					if (mDeleteMode) {
						gotoNormalMode();
					}
				} else {
					if (mFolderList.getSketchLock(mFolderList.getCurrentPos()) != 0
							&& !SettingInfo.mPassword_off) {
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
			}
			// A fresh start with no notes opens the editor for a new note.
			if (count == 0 && mRestart == false) {
				gotoCreate(0, false);
			}
			// In wide mode a folder row fills the sub-folder pane, or the lock placeholder when
			// the folder is locked; delete mode keeps the layout as it is.
			if (mViewState == 1 && mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
				mProcessFolderId = mFolderList.getFolderId(mFolderList.getCurrentPos());
				mFirstPageId = -1;
				int state = Util.getFolderLock(this, mProcessFolderId);
				if (state != 0 && !SettingInfo.mPassword_off) {
					if (!mDeleteMode) {
						mMainLayout.showWidePane();
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.VISIBLE);
						mViewLayout.setVisibility(View.GONE);
						mLockText.setText(R.string.locked_folder);
					}
				} else {
					if (!mDeleteMode) {
						mMainLayout.showSubFolderPane();
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
					}
				}
				mSubFolderList.setFolderId(mProcessFolderId);
				mSubFolderList.listAdapterRefresh();
			} else {
				// A note row becomes the selected note; mProcessFolderId is kept when a folder
				// lock action is pending.
				mFirstPageId = mFolderList.getSketchId(mFolderList.getCurrentPos());
				if (mLockMode != PASSWORD_LOCK_FOLDER) {
					mProcessFolderId = -1;
				}
				if (mViewState == 1) {
					mThumbGallery.setFolderId(mFirstPageId);
					mThumbGallery.listAdapterRefresh();
				}
			}
		}
		updateActionBar();
	}

    /**
     * A note tapped in the main list becomes the selected note; the sub-pane selection and the
     * processed folder are cleared.
     */
    @Override
    public void onSketchpadFolderListFragmentItemClickCallBack(int position, boolean restart) {
        if(mWideDisplay) mMainLayout.closeListPane();
        mFirstPageId = mFolderList.getSketchId(position);
        mSubFirstPageId = -1;
        mProcessFolderId = -1;
        mThumbGallery.setFolderId(mFirstPageId);
        mThumbGallery.listAdapterRefresh();
        if(mWideDisplay) mMainLayout.showWidePane();
        // The password is asked when the note is locked and passwords are on, unless restart is
        // set while the lock placeholder is hidden.
        if((mFolderList.getSketchLock(mFolderList.getCurrentPos()) != 0) && !(SettingInfo.mPassword_off)
                && (!restart || mLockLayout.getVisibility() == View.VISIBLE)){
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.VISIBLE);
                mViewLayout.setVisibility(View.GONE);
                mLockText.setText(R.string.locked_file);
            }
            showPasswordInput(R.string.input_password, PASSWORD_GOTO_LIST);
        } else {
            if(mWideDisplay){
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            // In folder mode an open note goes to the full viewer; in wide mode it shows in the
            // embedded viewer.
            if(mViewState == 0) gotoViewMode();
        }
    }

    /**
     * Same selection as a tap, then the note menu, after the password when needed.
     */
    @Override
    public void onSketchpadFolderListFragmentItemLongClickCallBack(int position, boolean restart) {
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
            showPasswordInput(R.string.input_password, PASSWORD_LONGCLICK);
        } else {
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            showFolderLongClickPopup();
        }
    }

    /**
     * Grid counterpart of onSketchpadFolderListFragmentNoView.
     */
    @Override
    public void onSketchpadFolderGridFragmentNoView() {
        if(mViewState == 1) mMainLayout.showFolderFullPane();
        updateActionBar();
    }

    /**
     * Grid counterpart of the list init callback; here the empty-list editor launch and the
     * folder-row branch exclude each other.
     */
    @Override
    public void onSketchpadFolderGridFragmentInitCallBack(int position) {
        int count = mFolderThumbList.getCount();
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
            if(count == 0 && !mRestart) {
                gotoCreate(0, false);
            } else if(mViewState == 1 && mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()){
                mProcessFolderId = mFolderThumbList.getFolderId(mFolderThumbList.getCurrentPos());
                mFirstPageId = -1;
                int isLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
                if(isLock != 0 && !(SettingInfo.mPassword_off)){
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
                if(mLockMode != PASSWORD_LOCK_FOLDER) mProcessFolderId = -1;
                if(mViewState == 1) {
                    mThumbGallery.setFolderId(mFirstPageId);
                    mThumbGallery.listAdapterRefresh();
                }
            }
        }
        updateActionBar();
    }

    /**
     * Grid counterpart of the list item click.
     */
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
            showPasswordInput(R.string.input_password, PASSWORD_GOTO_LIST);
        } else {
            if(mWideDisplay){
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            if(mViewState == 0) gotoViewMode();
        }
    }

    /**
     * Grid counterpart of the list long click.
     */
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
            showPasswordInput(R.string.input_password, PASSWORD_LONGCLICK);
        } else {
            if(mWideDisplay) {
                mEmptyLayout.setVisibility(View.GONE);
                mLockLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
            }
            showFolderLongClickPopup();
        }
    }

    /**
     * wide_display devices switch between wide and folder mode on rotation without recreating the
     * activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getResources().getBoolean(R.bool.wide_display)){
            if(mSelectMenuPopup != null) {
                mSelectMenuPopup.dismiss();
                mSelectMenuPopup = null;
            }
            // Portrait: wide mode ends, the pane width comes from the canvas width, and the
            // gallery is cleared with -1.
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(mViewState == 1) { // frag to port
                    int screen_width = 0;
                    Window window = getWindow();
                    if(window != null) {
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
                // Landscape: wide mode starts and the right side is rebuilt from the current row,
                // as on first load.
                if(mViewState == 0) {
                    int screen_width = 0;
                    Window window = getWindow();
                    if(window != null) {
                        screen_width = window.getWindowManager().getDefaultDisplay().getWidth();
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
                    // Delete mode keeps a full pane and only switches the state to 1.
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
                                // A folder row selects the folder and shows its contents or the
                                // lock placeholder.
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
                        // The gallery follows the selected note and is refreshed unless the empty
                        // placeholder shows.
                        if(mThumbGallery != null) {
                            mThumbGallery.setFolderId(mFirstPageId);
                            if(mEmptyLayout.getVisibility() != View.VISIBLE) mThumbGallery.listAdapterRefresh();
                        }
                    }
                }
            }
        } else {
            // Tablets keep their layout; phones only pass the new width on.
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
        // While searching the menu is not rebuilt, so the search-time hiding stays.
        if(!mSearching) invalidateOptionsMenu();
        if(mSearchView != null) mSearchView.clearFocus();
    }

    /**
     * Writes the lock flag of the selected note's first page.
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

    /**
     * Collects the note's first page and all its pages in page order and starts mSeperateRunnable,
     * which turns each page into a note of its own.
     */
    private void procPagesToSketch() {
        // Any earlier progress dialog is closed before the new one is made.
        if(mRunner == null) mRunner = new Handler();
        if (mProgressDialog != null) mProgressDialog.dismiss();
        int first_id = -1;
        if (mFirstPageId != -1) first_id = mFirstPageId;
        else first_id = mSubFirstPageId;
        if (mSetperateIds != null) mSetperateIds.clear();
        else mSetperateIds = new LinkedHashSet<Integer>();
        final String[] PROJECTION_DETAIL = new String[] {"_id", "name", "page_number"};
        ContentResolver cr = getContentResolver();
        // The where clause matches the first page by _id and its pages by firstpage_id.
        String searchWhere = "_id = " + first_id + " OR firstpage_id = " + first_id;
        Cursor mCursor = cr.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, "page_number ASC");
        if (mCursor != null) {
            if ( mCursor.getCount() > 0 ) {
                mCursor.moveToFirst();
                do{
                    int pageNumber = mCursor.getInt(mCursor.getColumnIndex("page_number"));
                    if(pageNumber == 0) mSetperatePrecessName = mCursor.getString(mCursor.getColumnIndex("name"));
                    mSetperateIds.add(mCursor.getInt(mCursor.getColumnIndex("_id")));
                } while(mCursor.moveToNext());
            }
            mCursor.close();
        }
        mDelete = mSetperateIds.iterator();
        mProgressDialog = new ProgressDialog(SkyPenMain.this);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
        mProgressDialog.setTitle(R.string.separation);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The progress maximum is the number of pages, first page included.
        mProgressDialog.setMax(mSetperateIds.size());
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setProgress(0);
        mRunning = true; mPausing = false;
        mRunner.post(mSeperateRunnable);
    }

    /**
     * Detaches one page row: it becomes a first page (firstpage_id 0, page_number 0) named
     * name_(page+1), with no cover, unlocked, and its Favorite value copied into Favorite_Tag.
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
                subValues.put("name", name+"_"+Integer.toString(page+1));
                subValues.put("page_number", 0);
                subValues.put("Favorite_Tag", fav);
                subValues.put("lock", false);
                // The flag is written only when more notes follow; separation sets it for every
                // page but the last.
                if(not_send_update_noti){
                    subValues.put("not_send_update_noti", true);
                }
                cr.update(SkyPenProvider.CONTENT_URI, subValues, "_id = " + bp_id, null);
            }
            mCursor.close();
        }
    }

    /**
     * Opens the move list for the folder on screen.
     */
    private void procMoveToFolder() {
        Intent intent = new Intent(SkyPenMain.this, SkyPenMoveList.class);
        intent.putExtra("FOLDER_INDEX", mFolderId);
        startActivity(intent);
    }

    /**
     * Opens the join screen for the selected note together with the folder it lives in.
     */
    private void procSketchToPages() {
        int first_id = -1;
        if (mFirstPageId != -1) first_id = mFirstPageId;
        else first_id = mSubFirstPageId;
        Intent intent = new Intent(SkyPenMain.this, SkyPenJoinList.class);
        intent.putExtra("FIRST_PGAE_INDEX", first_id);
        if (mFirstPageId != -1) intent.putExtra("FOLDER_INDEX", mFolderId);
        else intent.putExtra("FOLDER_INDEX", mProcessFolderId);
        startActivityForResult(intent, SkyPenConst.REQUEST_JOIN);
    }

    /**
     * Shows the password dialog and records which action follows; nothing happens while paused,
     * while an action is pending, or while the dialog fragment already exists.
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
                // mLockMode is set after show; LockOff and LockDissmiss reset it.
                mLockMode = lock_mode;
            }
        }
    }

	@Override
	public void onSketchpadLockInputFragmentLockOff() {
		// Runs the action recorded by showPasswordInput; mLockMode returns to -1 after the switch.
		switch(mLockMode) {
		// PASSWORD_GOTO_LIST opens what the main list has selected: a folder row opens the folder
		// (folder mode) or its contents (wide mode); a note row opens the viewer.
		case PASSWORD_GOTO_LIST:
			// open the unlocked folder or note
			if(!mFolderThumb) {
				if(mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
					if(mViewState == 0) {
						mFolderId = mProcessFolderId;
						mSearch = null;
						if(mSearchView != null) {
							mSearchView.setQuery("", false);
							mSearchView.clearFocus();
						}
						if(mSearchMenu != null) {
							if(mSearchMenu.isActionViewExpanded()) {
								mSearchMenu.collapseActionView();
							}
						}
						mMainLayout.showFolderOpenAni();
						mFolderList.setSearch(mSearch);
						mFolderList.setFolderId(mFolderId);
						mFolderList.listAdapterRefresh();
						int count = mFolderList.getCount();
						if(mWideDisplay && count == 0) {
							mEmptyLayout.setVisibility(View.VISIBLE);
							mLockLayout.setVisibility(View.GONE);
							mViewLayout.setVisibility(View.GONE);						
						}
						updateActionBar();
					} else {
						mMainLayout.showSubFolderPane();
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
						mSubFolderList.setFolderId(mProcessFolderId);
						mSubFolderList.listAdapterRefresh();
					}
				} else {
					if(mViewState == 0) {
						gotoViewMode();
					} else {
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if(mFolderThumbList.getCurrentPos() < mFolderThumbList.getFolderCount()) {
					if(mViewState == 0) {
						mFolderId = mProcessFolderId;
						mSearch = null;
						if(mSearchView != null) {
							mSearchView.setQuery("", false);
							mSearchView.clearFocus();
						}
						if(mSearchMenu != null) {
							if(mSearchMenu.isActionViewExpanded()) {
								mSearchMenu.collapseActionView();
							}
						}
						mMainLayout.showFolderOpenAni();
						mFolderThumbList.setSearch(mSearch);
						mFolderThumbList.setFolderId(mFolderId);
						mFolderThumbList.listAdapterRefresh();
						int count = mFolderThumbList.getCount();
						if(mWideDisplay && count == 0) {
							mEmptyLayout.setVisibility(View.VISIBLE);
							mLockLayout.setVisibility(View.GONE);
							mViewLayout.setVisibility(View.GONE);						
						}
						updateActionBar();
					} else {
						mMainLayout.showSubFolderPane();
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);						
						mSubFolderThumbList.setFolderId(mProcessFolderId);
						mSubFolderThumbList.listAdapterRefresh();
					}
				} else {
					if(mViewState == 0) {
						gotoViewMode();
					} else {
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		// Shows the note menu for the selected main-list note, uncovering the viewer in wide mode.
		case PASSWORD_LONGCLICK:
			// folder long click
			if(mViewState == 1 && mWideDisplay) {
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.VISIBLE);
			}
			showFolderLongClickPopup();
			break;
		// The checked items were already gathered into mDeleteItem by deleteFolderProcess.
		case PASSWORD_DELETE:
			// delete the selection
			onDelete();
			break;
		case PASSWORD_LOCK:
			// lock the first page
			procFirstPageLock(true);
			Util.callToast(mToast, R.string.do_lock);
			break;
		case PASSWORD_LOCK_FOLDER:
			// lock the folder
			procFolderLock(true);
			Util.callToast(mToast, R.string.do_lock);
			break;
		// The folder menu gets lock value 1, so it offers unlock.
		case PASSWORD_LONGCLICK_FOLDER:
			// folder long menu
			showFolderLongMenuPopup(1);	
			if(mViewState == 1) {
				mMainLayout.showSubFolderPane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.GONE);
				if(mFolderThumb) {
					mSubFolderThumbList.setFolderId(mProcessFolderId);
					mSubFolderThumbList.listAdapterRefresh();
				} else {
					mSubFolderList.setFolderId(mProcessFolderId);
					mSubFolderList.listAdapterRefresh();
				}
			}
			break;
		// Wide mode fills the sub-folder pane; folder mode enters the folder with search cleared.
		case PASSWORD_TO_FOLDER:
			// open the unlocked folder
			if(mViewState == 1) {
				mMainLayout.showSubFolderPane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.GONE);
				if(mFolderThumb) {
					mSubFolderThumbList.setFolderId(mProcessFolderId);
					mSubFolderThumbList.listAdapterRefresh();
				} else {
					mSubFolderList.setFolderId(mProcessFolderId);
					mSubFolderList.listAdapterRefresh();
				}
			} else {
				mFolderId = mProcessFolderId;
				mSearch = null;
				if(mSearchView != null) {
					mSearchView.setQuery("", false);
					mSearchView.clearFocus();
				}
				if(mSearchMenu != null) {
					if(mSearchMenu.isActionViewExpanded()) {
						mSearchMenu.collapseActionView();
					}
				}
				int count;
				if(mFolderThumb) {
					mMainLayout.showFolderOpenAni();
					mFolderThumbList.setSearch(mSearch);
					mFolderThumbList.setFolderId(mFolderId);
					mFolderThumbList.listAdapterRefresh();
					count = mFolderThumbList.getCount();
				} else {
					mMainLayout.showFolderOpenAni();
					mFolderList.setSearch(mSearch);
					mFolderList.setFolderId(mFolderId);
					mFolderList.listAdapterRefresh();
					count = mFolderList.getCount();
				}
				if(mWideDisplay && count == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mLockLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.GONE);
				}
			}
			updateActionBar();
			break;
		// Opens the sub-pane note's folder in the main list, selects the note and uncovers the
		// viewer; folder mode then goes on to the full viewer.
		case PASSWORD_SUB_TO_FOLDER:
			// open the note chosen in the sub folder
			mMainLayout.showWidePane();
			mFolderId = mProcessFolderId;
			mSearch = null;
			if(mSearchView != null) {
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
			}
			if(mSearchMenu != null) {
				if(mSearchMenu.isActionViewExpanded()) {
					mSearchMenu.collapseActionView();
				}
			}
			if(mFolderThumb) {
				mFolderThumbList.setSearch(mSearch);
				mFolderThumbList.setFolderId(mFolderId);
				mFolderThumbList.setSketchId(mSubFolderThumbList.getSketchId(mSubFolderThumbList.getCurrentPos()));
				mFolderThumbList.listAdapterRefresh();
			} else {
				mFolderList.setSearch(mSearch);
				mFolderList.setFolderId(mFolderId);
				mFolderList.setSketchId(mSubFolderList.getSketchId(mSubFolderList.getCurrentPos()));
				mFolderList.listAdapterRefresh();
			}
			mEmptyLayout.setVisibility(View.GONE);
			mLockLayout.setVisibility(View.GONE);
			mViewLayout.setVisibility(View.VISIBLE);
			updateActionBar();
			if(mViewState == 0) {
				gotoViewMode();
			}
			break;
		// Each of these runs the action its menu chose before the password was asked.
		case PASSWORD_SUB_LONGCLICK:
			showSubFolderLongClickPopup();
			break;
		case PASSWORD_DELETE_MENU_SUB_FOLDER:
			gotoDeleteSubFolder();
			break;
		case PASSWORD_DELETE_MENU_NOTE:
			deleteFirstPage();
			break;
		case PASSWORD_DELETE_FOLDER:
			deleteFolder();
			break;
		// Moves the selected note into the locked folder chosen in showFolderMoveMenuPopup.
		case PASSWORD_MOVE_FOLDER:
			// move the first page to another folder
			int movePageId = -1;
			if(mFirstPageId != -1) {
				movePageId = mFirstPageId;
			} else {
				movePageId = mSubFirstPageId;
			}
			Util.setMoveFolder(this, movePageId, mMoveFolderId);
			Util.callToast(mToast, R.string.move_folder_complete);
			updateActionBar();
			break;
		}
		// Cleared after the switch so the next prompt can open.
		mLockMode = -1;
	}

	/**
	 * A password error opens the password screen with the foget_launch extra set.
	 */
	@Override
	public void onSketchpadLockInputFragmentLockError() {
		Intent intent = new Intent(SkyPenMain.this, SkyPenPassWordInput.class);
		intent.putExtra("foget_launch", true);
		startActivityForResult(intent, SkyPenConst.PASSWORD_ERROR);
	}

	/**
	 * Closing the prompt without a password drops the pending action.
	 */
	@Override
	public void onSketchpadLockInputFragmentLockDissmiss() {
		mLockMode = -1;
	}

	@Override
	public void onMemoViewAniSet(int select) {}

	@Override
	public void onMemoViewAniStop() {}

	/**
	 * Width of the favorite button, read by the viewer fragment; the button exists only on wide
	 * layouts.
	 */
	@Override
	public int getActionbarButtonWidth() {
		return mViewFavorit.getWidth();
	}

	private void gotoPWSetting() {
    	Intent intent = new Intent(SkyPenMain.this, SkyPenSetting.class);
    	startActivityForResult(intent, SkyPenConst.PWSYNC_SETTING);
	}

	/**
	 * The selected row changed without a click; in wide mode the right side follows it, otherwise
	 * only the ids change.
	 */
	@Override
	public void onSketchpadFolderListFragmentOnChangeCallBack(int pos) {
		if(mViewState == 1) {
			if(mWideDisplay) {
				mMainLayout.closeListPane();
			}
			// A folder row shows its contents or the lock placeholder; an empty list shows the
			// empty placeholder.
			if(pos < mFolderList.getFolderCount()) {
				mFirstPageId = -1;
				mProcessFolderId = mFolderList.getFolderId(mFolderList.getCurrentPos());
				int lock = Util.getFolderLock(this, mProcessFolderId);
				if(lock == 0 || SettingInfo.mPassword_off) {
					if(mFolderList.getCount() == 0) {
						mEmptyLayout.setVisibility(View.VISIBLE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.GONE);
					} else {
						mMainLayout.showSubFolderPane();
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
						mSubFolderList.setFolderId(mProcessFolderId);
						mSubFolderList.listAdapterRefresh();
					}	
				} else {
					mMainLayout.showWidePane();
					mEmptyLayout.setVisibility(View.GONE);
					mLockLayout.setVisibility(View.VISIBLE);
					mViewLayout.setVisibility(View.GONE);
					mLockText.setText(R.string.locked_folder);
				}
			} else {
				// A note row loads its pages into the gallery; a note with no pages shows the
				// empty placeholder.
				mFirstPageId = mFolderList.getSketchId(pos);
				mSubFirstPageId = -1;
				mMainLayout.showWidePane();
				mThumbGallery.setFolderId(mFirstPageId);
				mThumbGallery.listAdapterRefresh();
				if(mThumbGallery.getCount() == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mLockLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.GONE);
				} else {
					if(mFolderList.getSketchLock(mFolderList.getCurrentPos()) == 0 || SettingInfo.mPassword_off) {
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
					} else {
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.VISIBLE);
						mViewLayout.setVisibility(View.GONE);
						mLockText.setText(R.string.locked_file);
					}
				}
			}
		} else {
			mFirstPageId = mFolderList.getSketchId(pos);
			mSubFirstPageId = -1;
			if(mThumbGallery != null) {
				mThumbGallery.setFolderId(mFirstPageId);
				mThumbGallery.listAdapterRefresh();
			}
		}
		updateActionBar();
	}

	/**
	 * Grid counterpart of the list change callback.
	 */
	@Override
	public void onSketchpadFolderGridFragmentOnChangeCallBack(int pos) {
		if(mViewState == 1) {
			if(mWideDisplay) {
				mMainLayout.closeListPane();
			}
			if(pos < mFolderThumbList.getFolderCount()) {
				mFirstPageId = -1;
				mProcessFolderId = mFolderThumbList.getFolderId(mFolderThumbList.getCurrentPos());
				int lock = Util.getFolderLock(this, mProcessFolderId);
				if(lock == 0 || SettingInfo.mPassword_off) {
					if(mFolderThumbList.getCount() == 0) {
						mEmptyLayout.setVisibility(View.VISIBLE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.GONE);
					} else {
						mMainLayout.showSubFolderPane();
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
						mSubFolderThumbList.setFolderId(mProcessFolderId);
						mSubFolderThumbList.listAdapterRefresh();
					}
				} else {
					mMainLayout.showWidePane();
					mEmptyLayout.setVisibility(View.GONE);
					mLockLayout.setVisibility(View.VISIBLE);
					mViewLayout.setVisibility(View.GONE);
					mLockText.setText(R.string.locked_folder);
				}
			} else {
				mFirstPageId = mFolderThumbList.getSketchId(pos);
				mSubFirstPageId = -1;
				mMainLayout.showWidePane();
				mThumbGallery.setFolderId(mFirstPageId);
				mThumbGallery.listAdapterRefresh();
				if(mThumbGallery.getCount() == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mLockLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.GONE);
				} else {
					if(mFolderThumbList.getSketchLock(mFolderThumbList.getCurrentPos()) == 0 || SettingInfo.mPassword_off) {
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.GONE);
						mViewLayout.setVisibility(View.VISIBLE);
					} else {
						mEmptyLayout.setVisibility(View.GONE);
						mLockLayout.setVisibility(View.VISIBLE);
						mViewLayout.setVisibility(View.GONE);
						mLockText.setText(R.string.locked_file);
					}
				}
			}
		} else {
			mFirstPageId = mFolderThumbList.getSketchId(pos);
			mSubFirstPageId = -1;
			if(mThumbGallery != null) {
				mThumbGallery.setFolderId(mFirstPageId);
				mThumbGallery.listAdapterRefresh();
			}
		}
		updateActionBar();
	}

	/**
	 * Updates the selection title with the checked count read from the list fragment.
	 */
	@Override
	public void onSketchpadFolderListFragmentSelectDoneUpdate(int cnt) {
		if (mLastSelectionModeCallback != null) {
			int count = mFolderList.getCheckItemCount();
			String title = String.format(getResources().getQuantityString(
					R.plurals.selected_message_count, count), count);
			mLastSelectionModeCallback.setTitleUpdate(title);
			mLastSelectionModeCallback.updateActionMode();
		}
	}

	@Override
	public void onSketchpadFolderGridFragmentSelectDoneUpdate(int cnt) {
		if (mLastSelectionModeCallback != null) {
			int count = mFolderThumbList.getCheckItemCount();
			String title = String.format(getResources().getQuantityString(
					R.plurals.selected_message_count, count), count);
			mLastSelectionModeCallback.setTitleUpdate(title);
			mLastSelectionModeCallback.updateActionMode();
		}
	}

	/**
	 * Queues the selected note with all its pages for deletion and starts the loop.
	 */
	private void deleteFirstPage() {
		if(mDeleteItem == null) {
			mDeleteItem = new ArrayList<Integer>();
		}
		// Clears folder ids from an earlier run so this run removes no folder.
		mDeleteItem.clear();
		if(mDeleteFolderItem != null) {
			mDeleteFolderItem.clear();
		}
		String[] PROJECTION_DETAIL = new String[] {"_id"};
		int delete = -1;
		if(mFirstPageId != -1) {
			delete = mFirstPageId;
		} else {
			delete = mSubFirstPageId;
		}
		// Pages come highest page_number first, so the page numbered 0 is removed last; pages
		// numbered 0, 1, 2 are deleted as 2, 1, 0.
		String sorting = "page_number DESC";
		String searchWhere;
		// Without mounted storage only rows with locate = 0 are queued.
		if(mLoadSd) {
			searchWhere = "_id = " + delete + " OR firstpage_id = " + delete;
		} else {
			searchWhere = "(_id = " + delete + " OR firstpage_id = " + delete + ") AND locate = 0";
		}

		Cursor c = getContentResolver().query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, sorting);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			while(true) {
				int id = c.getInt(c.getColumnIndex("_id"));
				mDeleteItem.add(Integer.valueOf(id));
				if(!c.moveToNext()) {
					break;
				}
			}
		}
		if(c != null) {
			c.close();
		}
		onDelete();
	}

	/**
	 * Queues every checked note with its pages and every note of each checked folder, then
	 * deletes, after a password when any checked note is locked.
	 */
	private void deleteFolderProcess() {
		if(mDeleteItem == null) {
			mDeleteItem = new ArrayList<Integer>();
		}
		mDeleteItem.clear();
		if(mDeleteFolderItem == null) {
			mDeleteFolderItem = new ArrayList<Integer>();
		}
		mDeleteFolderItem.clear();
		Set<Integer> select = null;
		Set<Integer> folderselect = null;
		if(mFolderThumb) {
			select = mFolderThumbList.getSelectedIds();
			folderselect = mFolderThumbList.getFolderSelectedIds();
		} else {
			select = mFolderList.getSelectedIds();
			folderselect = mFolderList.getFolderSelectedIds();
		}

		String[] PROJECTION_DETAIL = new String[] {"_id"};
		// Nothing checked: leaves delete mode instead.
		if(select.size() > 0 || folderselect.size() > 0) {
			Iterator<Integer> iterator = select.iterator();
			while(iterator.hasNext()) {
				int note = iterator.next().intValue();
				String sorting = "page_number DESC";
				String searchWhere;
				if(mLoadSd) {
					searchWhere = "_id = " + note + " OR firstpage_id = " + note;
				} else {
					searchWhere = "(_id = " + note + " OR firstpage_id = " + note + ") AND locate = 0";	
				}
				Cursor c = getContentResolver().query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, sorting);
				if(c != null && c.getCount() > 0) {
					c.moveToFirst();
					while(true) {
						int id = c.getInt(c.getColumnIndex("_id"));
						mDeleteItem.add(Integer.valueOf(id));
						if(!c.moveToNext()) {
							break;
						}
					}
				}
				if(c != null) {
					c.close();
				}
			}
			Iterator<Integer> iter = folderselect.iterator();
			while(iter.hasNext()) {
				int folder = iter.next().intValue();
				String sorting = "page_number DESC";
				String searchWhere;
				// Folder contents are selected by folder_id, and the folder id is queued for
				// removal after its notes.
				if(mLoadSd) {
					searchWhere = "folder_id = " + folder;
				} else {
					searchWhere = "folder_id = " + folder + " AND locate = 0";	
				}
				Cursor c = getContentResolver().query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, sorting);
				if(c != null && c.getCount() > 0) {
					c.moveToFirst();
					while(true) {
						int id = c.getInt(c.getColumnIndex("_id"));
						mDeleteItem.add(Integer.valueOf(id));
						if(!c.moveToNext()) {
							break;
						}
					}
				}	
				if(c != null) {
					c.close();
				}
				mDeleteFolderItem.add(Integer.valueOf(folder));
			}
		

			// With passwords off no lock check is made.
			boolean havelock = false;
			if(!SettingInfo.mPassword_off) {
				if(mFolderThumb) {
					havelock = mFolderThumbList.checkSelectedLockNote();
				} else {
					havelock = mFolderList.checkSelectedLockNote();
				}
			}
			if(havelock) {
				showPasswordInput(R.string.input_password, PASSWORD_DELETE);
			} else {
				onDelete();
			}
		} else {
			gotoNormalMode();
		}
	}

	/**
	 * Starts the delete loop over mDeleteItem, which the caller must have filled.
	 */
	public void onDelete() {
		if (mRunner == null) {
			mRunner = new Handler();
		}
		// The iterator is taken first; selections are then cleared because the items are about to
		// go.
		mDelete = mDeleteItem.iterator();
		
		if(mFolderThumb) {
			mFolderThumbList.deselectAll();
		} else {
			mFolderList.deselectAll();
		}
		// The progress dialog exists before the first step increments it.
		popupRunDelete();
		mRunning = true;
		mPausing = false;
		mRunner.post(mDeleteRunnable);
	}

	/**
	 * The progress maximum counts notes plus queued folders.
	 */
	private void popupRunDelete() {
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
        mProgressDialog.setTitle(R.string.delete);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if(mDeleteFolderItem != null && mDeleteFolderItem.size() > 0) {
			mProgressDialog.setMax(mDeleteItem.size()+mDeleteFolderItem.size());
		} else {
			mProgressDialog.setMax(mDeleteItem.size());
		}
		mProgressDialog.setCancelable(false);
		// Cancel stops the loop at its next step.
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mRunning = false;
			}
		});
		mProgressDialog.show();
		mProgressDialog.setProgress(0);
	}

	/**
	 * Progress dialog for the exports; Cancel or any dismissal stops the export handler.
	 */
	private void popupRunExportJpg(int max) {
    	
    	mProgressDialog = new ProgressDialog(this);
    	mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
    	mProgressDialog.setTitle(R.string.note_export);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mProgressDialog.setMax(max);
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mRunning = false;
			}
		});
    	mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mRunning = false;
			}
		});
    	mProgressDialog.show();
    	mProgressDialog.setProgress(0);
        	
    }

	/**
	 * Sort picker: a list dialog, or the wheel picker when USE_NEW_PICKER_COMPONENT is on.
	 */
	private void showSortListDialog() {
    	
    	if(!SkyPenFeature.USE_NEW_PICKER_COMPONENT) {
    		
	    	mSort_select = SettingInfo.mSort;
	    	
	    	String[] str_array = getResources().getStringArray(R.array.sort_list_items);
			boolean[] checkList = new boolean[str_array.length];
			
			for(int i = 0; i < checkList.length; i++) {
				checkList[i] = true;
			}
	
			// Rows map to sort codes 17, 16, 0, 1 and 33 in that order; the current code picks the
			// checked row, and any other code checks row 0.
			int checkedItem = 0;
			if(mSort_select == 17) {
				checkedItem = 0;
			} else if(mSort_select == 16) {
				checkedItem = 1;
			} else if(mSort_select == 0) {
				checkedItem = 2;
			} else if(mSort_select == 1) {
				checkedItem = 3;
			} else if(mSort_select == 33) {
				checkedItem = 4;
			}
	
			mSortListPopup = new AlertDialog.Builder(this).setTitle(getString(R.string.sort)).
						setSingleChoiceItems(str_array, checkedItem, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
	
								// Choosing a row only stages the code; OK applies it.
								if(which == 0) {
									mSort_select = 17;
									
								} else if(which == 1) {
									mSort_select = 16;
									 
								} else if(which == 2) {
									mSort_select = 0;
									 
								} else if(which == 3) {
									mSort_select = 1;
									
								} else if(which == 4) {
									mSort_select = 33;
								}
							}
						}).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onSort();
							}
						}).
						setNegativeButton(R.string.cancel, null).
						create();
    		
			mSortListPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					mSortListPopup = null;
				}
			});
			
			mSortListPopup.show();
    	} else {
    		
    		mSort_select = SettingInfo.mSort;
    		
    		// Wheel picker: key 1 gives 16 or 17 by value, key 0 gives 0 or 1, any other key 33;
    		// the choice applies at once.
    		mSkySortListPopup = new SkyWheelSortingPickerDialog(this, 5, new SkyWheelSortingPickerDialog.OnSortSetListener() {
				
				@Override
				public void onSortSet(SkyWheelSortingPicker view, int key, int value) {
					
					if(key == 1) {
						
						if(value == 0) {
							mSort_select = 16;
							
						} else {
							mSort_select = 17;
						}
						
					} else if(key == 0) {
						
						if(value == 0) {
							mSort_select = 0;
							
						} else {
							mSort_select = 1;
						}
						
					} else {
						mSort_select = 33;
					}
					
					onSort();
				}
			});
    		
    		// The wheel opens on the position of the current code, the inverse of the mapping
    		// above.
    		mSkySortListPopup.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface arg0) {
					
					if(mSort_select == 17) {
						mSkySortListPopup.setInitPosition(1, 1);
						
					} else if(mSort_select == 16) {
						mSkySortListPopup.setInitPosition(1, 0);
						
					} else if(mSort_select == 0) {
						mSkySortListPopup.setInitPosition(0, 0);
						
					} else if(mSort_select == 1) {
						mSkySortListPopup.setInitPosition(0, 1);
						
					} else if(mSort_select == 33) {
						mSkySortListPopup.setInitPosition(2, 1);
					}
				}
			});
    		
    		mSkySortListPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					mSkySortListPopup = null;
				}
			});
    		
    		mSkySortListPopup.show();
    		
    	}
    	
    }

	//////////// call back ///////////////
	public void onSort() {
		
		// Only a changed code is saved and reloads the list; the menu is updated either way.
		if(mSort_select != SettingInfo.mSort) {
			SettingInfo.mSort = mSort_select;
			SettingInfo.save_dat(this);
			
			if(mFolderThumb) {
				mFolderThumbList.listAdapterRefresh();
				
			} else {
				mFolderList.listAdapterRefresh();
			}
		}
		
		updateActionBar();
	}

	/**
	 * The viewer moved to another page; the gallery selection follows it.
	 */
	@Override
	public void onMemoViewMemoChange(int id) {
		mSketchId = id;
		mThumbGallery.setCurrentPosBySketchId(id, false);
		
	}

	/**
	 * Deleting in the viewer: the first page hands the note data to the next page before it goes,
	 * as in the gallery menu; a single-page note is deleted and folder mode returns unless in wide
	 * mode.
	 */
	@Override
	public void onMemoViewDeleteMemo(int id) {

		if(mView.getCurrentPos() == 0) {
			if(mView.getCount() == 1) {
				deleteNoteById(mSketchId);
				
				if(mViewState != 1) {
					gotoFolderMode(true);
				}
				
				return;
			}else {
				
				int nextid = mView.getIdByPosition(1);
				// copyNoteDbById gets true when at least two pages remain after the deletion.
				if(mView.getCount() - 1 > 1) {
					Util.copyNoteDbById(this, mSketchId, nextid, true, null);
				} else {
					Util.copyNoteDbById(this, mSketchId, nextid, false, null);
				}
				
			}
		}

		deleteNoteById(mSketchId);
	}

	/**
	 * The viewer has nothing to show: the empty placeholder replaces it.
	 */
	@Override
	public void onMemoViewNoMemo() {
		if(mViewLayout.getVisibility() == View.VISIBLE) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mLockLayout.setVisibility(View.GONE);
			mViewLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * The viewer loaded pages: the empty placeholder gives way.
	 */
	@Override
	public void onMemoViewInitCallBack() {
		if(mEmptyLayout.getVisibility() == View.VISIBLE) {
			if(mView.getCount() > 0) {
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A folder tapped in the grid becomes the processed folder and no note stays selected.
	 */
	@Override
	public void onSketchpadFolderGridFragmentItemFolderClickCallBack(int folder_id, boolean islock) {
		
		mProcessFolderId = folder_id;
		mFirstPageId = -1;
		
		int lock = Util.getFolderLock(this, mProcessFolderId);
		
		// Opens without a password when the folder is unlocked, passwords are off, or islock is
		// set while the lock placeholder is hidden.
		if(lock == 0 || SettingInfo.mPassword_off == true || (islock == true && mLockLayout.getVisibility() != View.VISIBLE)) {
			if(mViewState == 1) {
				mMainLayout.showSubFolderPane();
				mSubFolderThumbList.setFolderId(mProcessFolderId);
				mSubFolderThumbList.listAdapterRefresh();
				
			} else {
				mFolderId = mProcessFolderId;
				mSearch = null;
				
				if(mSearchView != null) {
					mSearchView.setQuery("", false);
					mSearchView.clearFocus();
				}
				
				if(mSearchMenu != null) {
					if(mSearchMenu.isActionViewExpanded()) {
						mSearchMenu.collapseActionView();
					}
				}
				
				if(mFolderThumb) {
					mMainLayout.showFolderOpenAni();
					mFolderThumbList.setSearch(null);
					mFolderThumbList.setFolderId(mFolderId);
					mFolderThumbList.listAdapterRefresh();
					
				} else {
					mMainLayout.showFolderOpenAni();
					mFolderList.setSearch(null);
					mFolderList.setFolderId(mFolderId);
					mFolderList.listAdapterRefresh();
				}
				
				updateActionBar();
				
			}
			
		} else {
			// Otherwise wide mode shows the lock placeholder and the password is asked with
			// PASSWORD_TO_FOLDER.
			if(mViewState == 1) {
				mMainLayout.showWidePane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.VISIBLE);
				mViewLayout.setVisibility(View.GONE);
				mLockText.setText(R.string.locked_folder);
			}
			
			showPasswordInput(R.string.input_password, PASSWORD_TO_FOLDER);
		}
		
	}

	/**
	 * Folder long-press in the grid; the same lock rule decides between the password first and the
	 * menu at once.
	 */
	@Override
	public void onSketchpadFolderGridFragmentItemFolderLongClickCallBack(int folder_id, boolean islock) {
		mProcessFolderId = folder_id;
		mFirstPageId = -1;
		
		int lock = Util.getFolderLock(this, mProcessFolderId);
		
		if(lock != 0 && SettingInfo.mPassword_off == false && (islock == false || mLockLayout.getVisibility() == View.VISIBLE)) {
			
			showPasswordInput(R.string.input_password, PASSWORD_LONGCLICK_FOLDER);
			
		}else {
			showFolderLongMenuPopup(lock);
		}
	}

	/**
	 * Folder menu: rename, cover, delete, and lock or unlock unless passwords are off.
	 */
	private void showFolderLongMenuPopup(final int lock) {
		
		String[] str_array;
		boolean[] checkList;
		
		// Arrays are sized for the optional fourth entry.
		if(SettingInfo.mPassword_off) {
			str_array = new String[3];
			checkList = new boolean[3];
			
		} else {
			str_array = new String[4];
			checkList = new boolean[4];
		}
		
		str_array[0] = getString(R.string.change_foldername);
		str_array[1] = getString(R.string.cover_edit_title);
		str_array[2] = getString(R.string.delete);
		
		if(!SettingInfo.mPassword_off) {
			if(lock == 0) {
				str_array[3] = getString(R.string.folder_lock);
			} else {
				str_array[3] = getString(R.string.unlock);
			}
		}
		
		checkList[0] = true;
		checkList[1] = true;
		checkList[2] = true;
		
		if(!SettingInfo.mPassword_off) {
			checkList[3] = true;
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, str_array, checkList);

		mLongPopup = new AlertDialog.Builder(this).
				setTitle(R.string.menu).
				setAdapter(adapter, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								if(which == 0) {
									callRenameFolderPopup();
									
								} else if(which == 1) {
									gotoFolderCoverEdit(false);
									
								} else if(which == 2) {
									AlertDialog popup;
									popup = new AlertDialog.Builder(SkyPenMain.this).setTitle(R.string.delete).setMessage(R.string.folder_delete).
													setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface arg0, int arg1) {
															// A folder holding locked notes needs the password
															// before it is deleted.
															if(Util.checkLockNoteByFolderId(SkyPenMain.this, mProcessFolderId)) {
																showPasswordInput(R.string.folder_lock, PASSWORD_DELETE_FOLDER);
																
															} else {
																deleteFolder();
															}
														}
													}).
													setNegativeButton(R.string.cancel, null).
													create();
									
									if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
										popup.setIcon(-2);
									}
									
									popup.show();
								} else if(which == 3){
									
									// Without a password, locking sends the user to set one, with
									// PASSWORD_LOCK_FOLDER pending.
									if(SettingInfo.mPassword == null || SettingInfo.mPassword.length() <= 0) {
										mPasswordDialog = new AlertDialog.Builder(SkyPenMain.this).setTitle(R.string.folder_lock).setMessage(R.string.password_setting_messsage).
														setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

															public void onClick(DialogInterface arg0, int arg1) {
																Intent intent = new Intent(SkyPenMain.this, SkyPenPassWordInput.class);
																startActivityForResult(intent, SkyPenConst.PASSWORD_INPUT);
																mLockMode = PASSWORD_LOCK_FOLDER;
															}
														}).
														setNegativeButton(R.string.cancel, null).
														create();
										
										if(SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
											mPasswordDialog.setIcon(-2);
										}
										
										mPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
											
											@Override
											public void onDismiss(DialogInterface arg0) {
												mPasswordDialog = null;
											}
										});
										mPasswordDialog.show();
									} else {
									
										// Locking asks for the password; unlocking does not.
										if(lock == 0) {
											showPasswordInput(R.string.folder_lock, PASSWORD_LOCK_FOLDER);
										} else {
											procFolderLock(false);
											Util.callToast(mToast, R.string.do_unlock);
										}
									}
									
								}
								
							}
						}).create();
		
		mLongPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				mLongPopup = null;
			}
		});
		
		mLongPopup.show();
		
	}

	/**
	 * Opens the editor for a new note (pageid 0) or a new page of a note, with the chosen template
	 * set.
	 */
	@Override
	public void createTemplate(int pageid, int templateSet) {
		
		Intent intent = new Intent(this, SkyPenEdit.class);
		intent.putExtra("FOLDER_INDEX", mFolderId);
		intent.putExtra("FIRST_PGAE_INDEX", pageid);
		intent.putExtra("PAGE_STATE", 1);
		intent.putExtra("TEMPLATE_SET", templateSet);
		
		// Set 15 opens in edit mode with the user template id.
		if(templateSet == 15) {
			intent.putExtra("EDIT_MODE", 1);
			intent.putExtra("USER_TEMPLATE_ID", mTemplateUserId);
		}
		
		// The background image is used for one note only.
		if(mBackImgPath != null) {
			intent.putExtra("BG_JPG_PATH", mBackImgPath);
			mBackImgPath = null;
		}

		startActivityForResult(intent, SkyPenConst.REQUEST_DRAW);
	}

	//////////////////// call back Memo processing ////////////////////////

	private void deleteFolder() {
		// Queues all notes of mProcessFolderId on any storage, then the folder itself, and starts
		// the loop.
		if(mDeleteItem == null) {
			mDeleteItem = new ArrayList<Integer>();
		}
		
		mDeleteItem.clear();
		
		if(mDeleteFolderItem == null) {
			mDeleteFolderItem = new ArrayList<Integer>();
		}
		
		mDeleteFolderItem.clear();
		
		Cursor cursor = null;
		String[] PROJECTION_DETAIL = {"_id"};
		String searchWhere = "folder_id = " + mProcessFolderId;
		
		cursor = getContentResolver().query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, searchWhere, null, null);
		
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			do {
				int col_index = cursor.getColumnIndex("_id");
				int id = cursor.getInt(col_index);
				
				mDeleteItem.add(id);
				
			} while(cursor.moveToNext());
		}
		
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		mDeleteFolderItem.add(mProcessFolderId);
		
		onDelete();
		
	}

	/**
	 * Writes the folder lock flag, refreshes the list and, in wide mode, covers or uncovers the
	 * sub-folder pane.
	 */
	private void procFolderLock(boolean isLock) {
		ContentValues cvs = new ContentValues();
		cvs.put("lock", isLock);
		
		Util.setFolderDbUpdate(this, mProcessFolderId, cvs);
		
		if(mFolderThumb) {
			mFolderThumbList.refreshList();
			
		} else {
			mFolderList.refreshList();
		}
		
		if(mViewState == 1) {
			
			if(isLock) {
				mMainLayout.showWidePane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.VISIBLE);
				mViewLayout.setVisibility(View.GONE);
				mLockText.setText(R.string.locked_folder);
				
			} else {
				mMainLayout.showSubFolderPane();
			}
		}
	}

	//////////////////// cover edit ////////////////////////
	private void gotoFolderCoverEdit(boolean isExpendMode) {
		
		// With expand mode false the current folder is passed; with true no folder index is given.
		if(Util.checkEmptySdcardSpace()) {
			Util.callToast(mToast, R.string.internal_full);
		} else {
			Intent intent = new Intent(this, SkyPenCoverEdit.class);
			
			if(isExpendMode == false) {
				
				if(mFirstPageId != -1) {
					
					intent.putExtra("FOLDER_INDEX", mFolderId);
					
				} else {
					intent.putExtra("FOLDER_INDEX", mProcessFolderId);
				}
			}
			
			startActivityForResult(intent, SkyPenConst.REQUEST_FOLDER_EDIT);
		}
	}

	/**
	 * Cover edit for the selected note; it returns as REQUEST_FOLDER_EDIT, which refreshes the
	 * list.
	 */
	private void gotoCoverEdit() {
		
		if(Util.checkEmptySdcardSpace()) {
			
			Util.callToast(mToast, R.string.internal_full);
			
		} else {
			int id;
			
			if(mFirstPageId != -1) {
				id = mFirstPageId;
			} else {
				id = mSubFirstPageId;
			}
			
			Intent intent = new Intent(this, SkyPenCoverEdit.class);
			intent.putExtra("FIRST_PGAE_INDEX", id);
			
			startActivityForResult(intent, SkyPenConst.REQUEST_FOLDER_EDIT);
		}
		
	}

	//////////////////// rename ////////////////////////
	private void procRenameFolder(String folderName) {
		
		// Saves the folder name, refreshes the list and confirms.
		ContentValues cvs = new ContentValues();
		cvs.put("name", folderName);
		
		Util.setFolderDbUpdate(this, mProcessFolderId, cvs);
		
		if(mFolderThumb) {
			mFolderThumbList.refreshList();
			
		} else {
			mFolderList.refreshList();
		}
		
		Util.callToast(mToast, R.string.saved);
	}

	/**
	 * Rename dialog for mProcessFolderId, with its current name selected.
	 */
	private void callRenameFolderPopup() {
		
		mInputNameView = new EditText(new ContextThemeWrapper(this, R.style.main_theme));
		
		// Same 200-character limit as note names, set through Util.setMaxText.
		Util.setMaxText(mInputNameView, 200);
		
		final String name = Util.getFolderName(this, mProcessFolderId);
		mInputNameView.setText(name);
		mInputNameView.setSingleLine();
		mInputNameView.setSelection(0, mInputNameView.length());
		
		mAddFolderPopup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.main_theme)).
				setTitle(R.string.folder_rename).setView(mInputNameView).setCancelable(true).
				setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String folderName = mInputNameView.getText().toString().trim();
						procRenameFolder(folderName);
					}
				}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).
				create();
		
		mAddFolderPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				mAddFolderPopup = null;
				mInputNameView = null;
			}
		});
		
		// OK starts disabled and the keyboard is asked for after 200 ms.
		mAddFolderPopup.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				Button button = mAddFolderPopup.getButton(AlertDialog.BUTTON_POSITIVE);
				
				if(button != null) {
					button.setEnabled(false);
				}
				
				mHandler.sendEmptyMessageDelayed(HANDLE_EVENT_IMESHOW, 200);
			}
		});
		
		mInputNameView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				Button button = mAddFolderPopup.getButton(AlertDialog.BUTTON_POSITIVE);
				
				if(button != null) {
				
					String str = mInputNameView.getText().toString().trim();
					
					// Enable only for a non-empty name that differs from the current one
					if(TextUtils.isEmpty(str) || (name != null && str.equals(name))) {
						button.setEnabled(false);
					} else {
						button.setEnabled(true);
					}
				}
			}
		});
		
		mAddFolderPopup.show();
	}

	/**
	 *  Folder item click
	 */
	@Override
	public void onSketchpadFolderListFragmentItemFolderClickCallBack(int folderid, boolean isCheckLock) {
		/*
		 *  Folder click put
		 *  Select by checking folder items and inquiring password
		 */
		mProcessFolderId = folderid;
		// A folder tapped in the list becomes the processed folder and no note stays selected.
		mFirstPageId = -1;
		int mLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
		// Locked folder: ask for the password first
		if (mLock != 0 && !SettingInfo.mPassword_off && (!isCheckLock || (mLockLayout.getVisibility() == View.VISIBLE))) {
			if (mViewState == 1) {
				mMainLayout.showWidePane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.VISIBLE);
				mViewLayout.setVisibility(View.GONE);

				mLockText.setText(R.string.locked_folder);
			}
			showPasswordInput(R.string.input_password, PASSWORD_TO_FOLDER);
		} else {
			// Wide mode shows its contents in the sub pane; folder mode enters it with search
			// cleared, showing the empty placeholder on wide layouts when it is empty.
			if (mViewState == 1) {
				mMainLayout.showSubFolderPane();
				mSubFolderList.setFolderId(mProcessFolderId);
				mSubFolderList.listAdapterRefresh();
			} else {
				mFolderId = mProcessFolderId;
				mSearch = null;

				if (mSearchView != null) {
					mSearchView.setQuery(""	, false);
					mSearchView.clearFocus();
				}
				if (mSearchMenu != null && mSearchMenu.isActionViewExpanded())
					mSearchMenu.collapseActionView();

				int count = 0;
				if (mFolderThumb) {
					mMainLayout.showFolderOpenAni();
					mFolderThumbList.setSearch(null);
					mFolderThumbList.setFolderId(mFolderId);
					mFolderThumbList.listAdapterRefresh();
					count = mFolderThumbList.getCount();
				} else {
					mMainLayout.showFolderOpenAni();
					mFolderList.setSearch(null);
					mFolderList.setFolderId(mFolderId);
					mFolderList.listAdapterRefresh();
					count = mFolderList.getCount();
				}
				if (mWideDisplay && (count == 0)) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mLockLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.GONE);
				}

				updateActionBar();
			}
		}
	}

	/**
	 *  Folder item long click
	 */
	@Override
	public void onSketchpadFolderListFragmentItemFolderLongClickCallBack(
			int folderid, boolean isCheckLock) {
		/*
		 *  folder long click place input
		 *  folder check items to search the password than longclick put
		 */
		mProcessFolderId = folderid;
		// Folder long-press in the list; the lock value also picks lock or unlock in the menu.
		mFirstPageId = -1;
		int mLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
		// Locked folder: ask for the password first
		if (mLock != 0 && !SettingInfo.mPassword_off && (!isCheckLock || (mLockLayout.getVisibility() == View.VISIBLE))) {
			showPasswordInput(R.string.input_password, PASSWORD_LONGCLICK_FOLDER);
		} else {
			showFolderLongMenuPopup(mLock);
		}
	}

	/**
	 * Makes a shareable copy: decodes the image, saves it again as JPEG through Util, adds it to
	 * the media store and returns that URI.
	 */
	private Uri shareFileSave(Uri fileUri) {
		Uri mUri = null;

		File dir = new File(SkyPenConst.SKYPEN_PATH);
		if(!dir.isDirectory()) {
			dir.mkdir();
		}
		String imgPath = fileUri.getPath();
		Bitmap src = BitmapFactory.decodeFile(imgPath);
		String getImgPath = Util.exportSaveBitmap(src, Bitmap.CompressFormat.JPEG);
		mUri = Util.insertMediaDB(SkyPenMain.this, getImgPath, "image/jpeg");
		if (src != null)
			src.recycle();

		return mUri;
	}

	/**
	 * Launches a picker: 15 a file-manager pick of PDF files, 16 of PSF files, 17 the standard
	 * image picker; a missing picker gives a toast.
	 */
	private void callFileManger(int flag) {
		try {
			Intent intent = new Intent();
			if (flag == 15) {
				intent.setAction("com.almero.filemanager.GET_CONTENT_SPECIAL");
				intent.putExtra("extension", "pdf");
				startActivityForResult(intent, SkyPenConst.REQUEST_FILEMANGER_PDF);
			} else if (flag == 16) {
				intent.setAction("com.almero.filemanager.GET_CONTENT_SPECIAL");
				intent.putExtra("extension", "psf");
				startActivityForResult(intent, SkyPenConst.REQUEST_FILEMANGER_PSF);
			} else if (flag == 17) {
				intent.setAction("android.intent.action.GET_CONTENT");
				intent.setType("image/*");
				startActivityForResult(intent, SkyPenConst.REQUEST_FILEMANGER_JPG);
			}
		} catch (Exception e) {
			Util.callToast(mToast, R.string.not_excute_app);
		}
	}

	/**
	 * PSF import: the dialog's show starts the background import, and its dismissal cancels the
	 * task and refreshes the list.
	 */
	private void importPsfThread(final String importFilePath) {
		if (mImportPsfDialog != null) {
			mImportPsfDialog = null;
		}
		mPsfState = 0;
		mImportPsfDialog = new ProgressDialog(this);
		mImportPsfDialog.setMessage(getString(R.string.loading));
		mImportPsfDialog.setIndeterminate(true);
		mImportPsfDialog.setCancelable(false);
		mImportPsfDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				mImportPsfDialog = null;
				if (mAsyncTask != null) {
					mAsyncTask.cancel(true);
					mAsyncTask = null;
					onMemoRefreshList();
				}
			}
		});

		mImportPsfDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
                mAsyncTask = new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                    	importPsfFile(importFilePath);
                        return null;
                    }
                }.execute();
			}
		});

		mImportPsfDialog.show();

	}

	/**
	 * Runs on the background task: unzips the archive to a temp folder, renames the page folders,
	 * reads the note name and inserts the pages into the folder on screen.
	 */
	private void importPsfFile(String importFilePath) {
		String tempPath = SkyPenConst.SDCARD_PATH+ SkyPenConst.DEFAULT_PATH +"/ziptemp";
		File f = new File(tempPath);
		if(!f.exists()) {
			f.mkdirs();
		}

		// First of the three progress messages.
		mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
		if (Util.unZip(importFilePath, tempPath)) {
			String[] zipList = Util.unZipList();
			mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
			if (zipList != null) {
				String[] zipListString = null;
				String nameFilePath = null;
				// With more than one entry the last one is the name file and the others are page
				// folders.
				if (zipList.length > 1) {
					zipListString = new String[zipList.length-1];
					for (int i=0; i < zipListString.length; i++) {
						zipListString[i] = Util.renameNoteDirName(zipList[i]);
					}
					nameFilePath = Util.loadText(zipList[(zipList.length -1)]);
					Util.removeFile(zipList[(zipList.length -1)]);
				} else {
					zipListString = new String[zipList.length];
					zipListString[0] = Util.renameNoteDirName(zipList[0]);
				}
				// Without a name file the archive name is used: trip.psf gives trip.
				if (nameFilePath == null) {
					File getPsfFile = new File(importFilePath);
					nameFilePath = getPsfFile.getName().substring(0, getPsfFile.getName().length() - ".psf".length());
				}
				// psf to sketch insert
				mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
				// The note goes into mFolderId.
				insertDbPsfPageNote(zipListString, nameFilePath, mFolderId);
				Util.callToast(mToast, R.string.saved);

			} else {
				mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
			}
		 } else {
			if (mImportPsfDialog != null)
				mImportPsfDialog.dismiss();
			Util.callToast(mToast, R.string.savefailed);
		}
		// The temp folder is removed on success and failure.
		Util.deleteDir(tempPath);
	}

	/**
	 * Import menu: image, PDF and, with USE_PSF_FILE, PSF; the row index picks the picker flag.
	 */
	private void showImportMenuPopup() {
		if (Util.checkEmptySdcardSpace()) {
			// out of memory
			Util.callToast(mToast, R.string.internal_full);
			return;
		}

		String[] list;
		boolean[] sets;
		if (SkyPenFeature.USE_PSF_FILE) {
			list = new String[] {
					getResources().getText(R.string.jpg_file).toString(),
					getResources().getText(R.string.pdf_file).toString(),
					getResources().getText(R.string.psf_file).toString() };
			sets = new boolean[] { true, true, true };
		} else {
			list = new String[] {
					getResources().getText(R.string.jpg_file).toString(),
					getResources().getText(R.string.pdf_file).toString() };
			sets = new boolean[] { true, true };
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list, sets);
		mImportPopup = new AlertDialog.Builder(this).setTitle(R.string.note_import).
				setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					callFileManger(17);
				} else if (which == 1) {
					callFileManger(15);
				} else if (which == 2) {
					callFileManger(16);
				}
			}
		}).create();

		mImportPopup.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				mImportPopup = null;
			}
		});

		mImportPopup.show();
	}

	/**
	 * Request how  created note to service
	 */
	private void getImgMakeNote(String[] getImgList) {
		// File copy service call put
		if (mAddNoteDialog != null) {
			mAddNoteDialog.dismiss();
			mAddNoteDialog = null;
		}
		// Background note creation from PDF page images; the maximum is the image count and
		// BG_SAVE_COMPLETE broadcasts move it.
		mAddNoteDialog = new ProgressDialog(this);
		mAddNoteDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
		mAddNoteDialog.setTitle(R.string.adding_note); // make note(Adding 노트 추가중입니다...)
		mAddNoteDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mAddNoteDialog.setMax(getImgList.length);
		mAddNoteDialog.setCancelable(false);
		mAddNoteDialog.show();
		mAddNoteDialog.setProgress(0);

		// The background save service receives the note name, the image list and the folder.
		Intent newfolderIntent = new Intent("com.almero.app.skypen_extend.action.BG_SAVE");
		newfolderIntent.putExtra("PDF_BG_NAME", mMakeNoteName);
		newfolderIntent.putExtra("PDF_BG_LIST", getImgList);
		newfolderIntent.putExtra("FOLDER_INDEX", mFolderId);
		startService(newfolderIntent);

		mMakeNoteName = null;// Initialization
	}

	/**
	 * Asks the external image-to-PDF action to build the file; the result arrives as
	 * REQUEST_JPG_TO_PDF.
	 */
	private void exportPdfFile(final String[] inputArray) {
		File f = new File(SkyPenConst.SKYPEN_PATH);
		if(!f.isDirectory())
			f.mkdirs();

		try {
			// Export PDF file path
			mPdfFilePath = Util.getExportFilePath(2);

			// mPdfFilePath is kept so the result handler can add the file to the media index.
			Intent viewInfo = new Intent("com.tf.intent.action.IMG2PDF");
			viewInfo.putExtra("input", inputArray);
			viewInfo.putExtra("output", mPdfFilePath);
			startActivityForResult(viewInfo, SkyPenConst.REQUEST_JPG_TO_PDF);

		} catch (Exception e) {
			// PDF converter app not available
			Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
			Util.callToast(mToast, R.string.not_excute_app);
		}

	}

	// Batch saved before  It is displayed after operating by the progress bar
	private void exportJpgFile() {
		// Exports the note's page images as separate JPEG files, one per handler message.
		final int id;
		if (mFirstPageId != -1) {
			id = mFirstPageId;
		} else {
			id = mSubFirstPageId;
		}
		final ArrayList<String> imagePath = Util.getFirstPageData(SkyPenMain.this, id);
		final int count = imagePath.size();
		final String[] inputArray = new String[count];

		for (int i = 0; i < count; i++) {
			final String getFileName = imagePath.get(i);
			// Page directories are turned into their MemoView.jpg image paths.
			inputArray[i] = getFileName + "/" + "MemoView" + ".jpg";
		}
		File f = new File(SkyPenConst.SKYPEN_PATH);
		if(!f.isDirectory()) {
			f.mkdirs();
		}

		mRunning = true;
		popupRunExportJpg(inputArray.length);

		if (mExportFilehandler != null) {
			mExportFilehandler.removeMessages(0);
			mExportFilehandler = null;
		}
		mExportFilehandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!mRunning) {
					return;
				}
				if(mProgressDialog != null)
				{
					final int count = inputArray.length;
					final int saveCount = 0;
					// Progress counts up from 0, so pages are copied last to first: for 3 pages
					// the indexes are 2, 1, 0, and then -1 ends the loop.
					final int progress = count - mProgressDialog.getProgress() - 1;
					if(progress >= 0) {
						// Files are named Note_<date>.jpg with the date as yyyy-MM-dd.
						final String date  = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
						final String fileTitle = "Note" + "_" + date;
						String filePath = SkyPenConst.SKYPEN_PATH + "/" + fileTitle + ".jpg";
						final File srcFile = new File(inputArray[(progress)]);
						File dstFile = new File(filePath);
						int index = saveCount;
						// A taken name gets a counter: with Note_<date>.jpg and Note_<date>(1).jpg
						// present, the copy becomes Note_<date>(2).jpg.
						while(dstFile.exists()) {
							index++;
							filePath = SkyPenConst.SKYPEN_PATH + "/" + fileTitle +"("+ index+")" + ".jpg";
							dstFile = new File(filePath);
						}
						if (Util.copyFile(srcFile, dstFile)) {
							mProgressDialog.incrementProgressBy(1);
							// The next message is queued before the media entry is added.
							mExportFilehandler.sendEmptyMessage(0);
							Uri uri = Util.insertMediaDB(SkyPenMain.this,
									filePath,
									"image/jpeg");
							sendBroadcast(new Intent("com.almero.app.skypen_extend.action.PIC_SAVE", uri));
						} else {
							mProgressDialog.dismiss();
							mProgressDialog = null;
							Util.callToast(mToast, R.string.file_savefail);
						}
					} else {
						// All pages done: the dialog closes and the open-folder popup shows.
						mProgressDialog.dismiss();
						mProgressDialog = null;
						showOpenFolderPopup();
					}
				}
			}

		};
		mExportFilehandler.sendEmptyMessage(0);
	}

	/**
	 * Exports the note as one zip archive of its page folders plus a name file; it requires free
	 * space.
	 */
	private void exportPsfFile() {
		if (!Util.checkEmptySdcardSpace()) {
			final int id;
			if (mFirstPageId != -1) {
				id = mFirstPageId;
			} else {
				id = mSubFirstPageId;
			}
			final ArrayList<String> imagePath = Util.getFirstPageData(SkyPenMain.this, id);
			final int count = imagePath.size();
			final String[] inputArray = new String[count];
			final String nameFilePath = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + "FolderName.dat";
			for (int i = 0; i < count; i++) {
				final String getFileName = imagePath.get(i);
				inputArray[i] = getFileName;
			}
			File f = new File(SkyPenConst.SKYPEN_PATH);
			if(!f.isDirectory()) {
				f.mkdirs();
			}

			mRunning = true;
			popupRunExportJpg(inputArray.length);

			if (mExportFilehandler != null) {
				mExportFilehandler.removeMessages(0);
				mExportFilehandler = null;
			}
            // The note name is written to a name file that goes into the archive last;
            // importPsfFile reads it back as the note name.
            String sketchFileName = null;
			if (mFolderThumb) {
				sketchFileName = mFolderThumbList.getSketchFileName(mFolderThumbList.getCurrentPos());
			} else {
				sketchFileName = mFolderList.getSketchFileName(mFolderList.getCurrentPos());
			}
			// A note of the sub-folder list is not the main list's current row.
			if (mFirstPageId == -1) {
				sketchFileName = Util.getNoteName(SkyPenMain.this, id);
			}
			if (sketchFileName != null) {
                Util.saveText(sketchFileName, nameFilePath);
            }

			final String saveZipFilePath = Util.getExportFilePath(3);
			if(saveZipFilePath != null) {
			    // A failed zip start closes the dialog and stops the export.
			    if(!Util.saveZipInit(saveZipFilePath)) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					Util.callToast(mToast, R.string.file_savefail);
					return;
			    }
			}

			mExportFilehandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A cancelled export closes the archive and removes the name file.
					if(!mRunning) {
						Util.saveZipClose();
						Util.removeFile(nameFilePath);
						return;
					}

					if(mProgressDialog != null)
					{
						// Here the progress value is the page index in forward order.
						final int progress = mProgressDialog.getProgress();
						if(progress < inputArray.length) {
							try {
								if (Util.saveZipProcess(inputArray[(progress)])) {
									mProgressDialog.incrementProgressBy(1);
									mExportFilehandler.sendEmptyMessage(0);
								} else {
									Util.saveZipClose();
									Util.removeFile(nameFilePath);
									mProgressDialog.dismiss();
									mProgressDialog = null;
									Util.callToast(mToast, R.string.file_savefail);
								}
							} catch (Exception e) {
								Util.saveZipClose();
								Util.removeFile(nameFilePath);
								e.printStackTrace();
								mProgressDialog.dismiss();
								mProgressDialog = null;
								Util.callToast(mToast, R.string.file_savefail);
							}
						} else {
							// After the last page the name file is added, the archive closed and
							// indexed, and the popup shown.
							Util.saveZipProcess(nameFilePath);
							Util.saveZipClose();
							Util.removeFile(nameFilePath);
							mProgressDialog.dismiss();
							mProgressDialog = null;
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saveZipFilePath)));
							showOpenFolderPopup();
						}
					} else {
						// progress dialog gone: close the archive
						Util.saveZipClose();
						Util.removeFile(nameFilePath);
					}
				}

			};
			mExportFilehandler.sendEmptyMessage(0);

		} else {
			Util.callToast(mToast, R.string.internal_full);
		}
	}

	// open Export SKYPEN Folder popup
	private void showOpenFolderPopup() {
		// Export-finished popup; open folder starts a file manager on SKYPEN_PATH.
		mOpenFolderPopup = new AlertDialog.Builder(this).setTitle(R.string.note_export_completed).
				setMessage(R.string.note_export_completed_comment).
				setPositiveButton(R.string.open_folder, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Util.callFileManagerToFolder(SkyPenMain.this, SkyPenConst.SKYPEN_PATH);
						} catch (Exception e) {
							Util.callToast(mToast, R.string.not_excute_app);
						}
					}
				}).
				setNegativeButton(R.string.close, null).create();
		if (SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
			mOpenFolderPopup.setIcon(-2);
		}
		mOpenFolderPopup.show();
		mOpenFolderPopup.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				mOpenFolderPopup = null;
			}
		});
	}

	@Override
	public void onMemoMenuInitCallBack(boolean cancel) {
	}

	/**
	 * View when replacing the image Already Memoview changes internal ID
	 */
	@Override
	public void onSketchpadGalleryFragmentOnChangeCallBack(int id) {
		// The gallery selection changed: the shown page follows, and the embedded viewer reloads
		// in wide mode.
		mSketchId = mThumbGallery.getSketchId(mThumbGallery.getCurrentPos());
		if (mViewState == 1) {
			updateView();
		}
	}

	/**
	 * Update viewer initialization
	 */
	@Override
	public void onSketchpadGalleryFragmentInitCallBack(int id) {
		// Show the init viewer Already memoview Conversion
		initView();

		// Gallery loaded for a note: the viewer gets the note, and its first page when no page was
		// chosen yet.
		if (mFirstPageId > 0) {
			mView.setFolderId(mFirstPageId);

			if (mSketchId == 0)
				mSketchId = mFirstPageId;

			mView.setSketchId(mSketchId);
		}
	}

	/**
	 *  Gallery item click: select the sketch
	 */
	@Override
	public void onSketchpadGalleryFragmentItemClickCallBack(int id) {
		// Position -1 means nothing is selected and clears the page.
		if (mThumbGallery != null) {
			if (mThumbGallery.getCurrentPos() == -1) {
				mSketchId = 0;
			} else {
				mSketchId = mThumbGallery.getSketchId(mThumbGallery.getCurrentPos());

				if (mViewState == 1) {
					updateView();
				}
			}
		}
	}

	/**
	 *  Gallery item long press
	 */
	@Override
	public void onSketchpadGalleryFragmentItemLongClickCallBack(int id) {
		// get sketch index
		mSketchId = mThumbGallery.getSketchId(mThumbGallery.getCurrentPos());
		// The long-press menu acts on this page.
		showLongClickPopup();
	}

	// Returns internal delete
	@Override
	public void onSketchpadGalleryFragmentDeleteButtonClick() {
		// Delete card view
		mMainLayout.showWidePane();
		// Page delete screen for the selected note, returning as REQUEST_DELETE.
		Intent newIntent = new Intent(SkyPenMain.this, SkyPenDeleteList.class);
		newIntent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
		startActivityForResult(newIntent, SkyPenConst.REQUEST_DELETE);
	}

	@Override
	public void onSketchpadGalleryFragmentCloseButtonClick() {
		mMainLayout.showWidePane();
	}

    public void onSketchpadGalleryFragmentRearrangeButtonClick() {
        mMainLayout.showWidePane();
        gotoRearrenge(mFirstPageId);
    }

    /**
     * The page list pane opens only for a note with more than one page.
     */
    public void onMemoViewPageClick() {
        if (mThumbGallery.getCount() > 1) {
            mMainLayout.showWideListPane();
        }
    }

    /**
     * Export menu: JPEG, PDF and, with USE_PSF_FILE, PSF; rows map by index.
     */
    private void showExportMenuPopup() {
    	if (!Util.checkEmptySdcardSpace()) {
            ArrayList<String> menuList = new ArrayList<String>();
            menuList.add(getResources().getText(R.string.jpg_file).toString());
            menuList.add(getResources().getText(R.string.pdf_file).toString());
            if (SkyPenFeature.USE_PSF_FILE) {
                menuList.add(getResources().getText(R.string.psf_file).toString());
            }

            String[] list = new String[menuList.size()];
            boolean[] sets = new boolean[menuList.size()];

            for (int index = 0;index < menuList.size();index++) {
                list[index] = menuList.get(index);
                sets[index] = true;
            }

            SimpleAdapter adapter = new SimpleAdapter(this, list, sets);
            
            Dialog popup = new AlertDialog.Builder(this)
            .setTitle(R.string.note_export)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        exportJpgFile();
                    } else if (which == 1) {
                    	exportPdfFileInit();
                    } else if (which == 2) {
                        exportPsfFile();
                    }
                }
            })
            .create();

            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            
            popup.show();
            
        } else {
            Util.callToast(mToast, R.string.internal_full);
        }
    }

    /**
     * Adapter for search history suggestions, filtering by prefix.
     */
    public static class SearchListAdapter extends CursorAdapter implements Filterable {
        public static final String[] PROJECTION_DETAIL = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
        };

        /**
         * Index of suggest_text_1 in PROJECTION_DETAIL.
         */
        private static final int COLUMN_DISPLAY_NAME = 1;

        private ContentResolver mContent;

        public SearchListAdapter(Context context, Cursor c) {
            super(context, c);
            mContent = context.getContentResolver();
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line,
                    parent, false);
            view.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            return view;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            final TextView text = (TextView) view;

            text.setText(cursor.getString(COLUMN_DISPLAY_NAME));
        }

        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(COLUMN_DISPLAY_NAME);
        }

        /**
         * Filter query: a set FilterQueryProvider wins; otherwise text ca queries suggest_text_1
         * LIKE 'ca%' sorted ascending, and null text falls back to the base class.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            final FilterQueryProvider filter = getFilterQueryProvider();
            final Cursor cursor;
            if (filter != null) {
                cursor = filter.runQuery(constraint);
            } else if (constraint != null) {
                final String where = SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?";
                final String[] whereArgs = new String[] {
                        constraint.toString() + '%'
                };
                final String order = SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC";

                cursor = mContent.query(SkyPenProvider.CONTENT_SEARCH_URI,
                        PROJECTION_DETAIL, where, whereArgs, order);
            } else {
                cursor = super.runQueryOnBackgroundThread(constraint);
            }
            return cursor;
        }
    }

    /**
     * Copies the note's page images into the temp folder, one per message, then passes the copies
     * to exportPdfFile.
     */
    private void exportPdfFileInit() {
		int id;
		if (mFirstPageId != -1) {
			id = mFirstPageId;
		} else {
			id = mSubFirstPageId;
		}
		ArrayList<String> imagePath = Util.getFirstPageData(this, id);
		final int count = imagePath.size();
		final String[] inputArray = new String[count];
		for (int i = 0; i < count; i++) {
			String getFileName = imagePath.get(i);
			inputArray[i] = getFileName + "/" + "MemoView" + ".jpg";
		}
		// The temp folder is cleared before copying.
		String filePath = SkyPenConst.SKYPEN_PATH + "/" + "/temp";
		Util.removeFolder(filePath);
		File file = new File(filePath);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		mRunning = true;
		popupRunExportJpg(inputArray.length);

		if (mExportFilehandler != null) {
			mExportFilehandler.removeMessages(0);
			mExportFilehandler = null;
		}
		// copies one page per message, from the last page to the first, then builds the PDF
		mExportFilehandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mRunning) {
					if (mProgressDialog != null) {
						String filePath = SkyPenConst.SKYPEN_PATH + "/"
								+ "/temp";
						// Copied last to first as NoteN.jpg: 2 pages give Note1.jpg then
						// Note0.jpg, then index -1 starts the PDF step.
						int index = inputArray.length - mProgressDialog.getProgress() - 1;
						if (index >= 0) {
							String destFilePath = filePath + "/" + "Note" + index + ".jpg";
							File srcFile = new File(inputArray[index]);
							File destFile = new File(destFilePath);
							// Array entries are replaced with the copy paths, so the PDF step
							// receives the copies in page order.
							inputArray[index] = destFilePath;

							if (Util.copyFile(srcFile, destFile)) {
								mProgressDialog.incrementProgressBy(1);
								mExportFilehandler.sendEmptyMessage(0);
							} else {
								mProgressDialog.dismiss();
								mProgressDialog = null;
								Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/"
										+ "/temp");
								Util.callToast(mToast, R.string.file_savefail);
							}
						} else {
							// The dialog closes before the converter is launched.
							mProgressDialog.dismiss();
							mProgressDialog = null;
							exportPdfFile(inputArray);
						}
					} else {
						Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
					}
				} else {
					Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
				}
			};
		};
		mExportFilehandler.sendEmptyMessage(0);
	}

    /**
     * Moves the selected note to the secret box through a service, unless a move service is
     * already running.
     */
    private void exportSecretBox() {
        if (Util.getMoveServiceExsit(this)) {
            Util.callToast(mToast, R.string.not_use_service);
        } else {
            int[] noteId = new int[1];
            if (mFirstPageId != -1) {
                noteId[0] = mFirstPageId;
            } else {
                noteId[0] = mSubFirstPageId;
            }

            Util.callMoveService(this, noteId);
        }
    }

    @Override
    public void onMemoViewMoveVnote( int folderId ) {
    }

    @Override
    public void onMemoViewUpdateFolderId(int folderId, int sketchId) {
    }

    @Override
    public void onMemoMenuClick() {

    }

    /**
     * Refreshes the active main list; it also runs after a PSF import dialog closes.
     */
    @Override
    public void onMemoRefreshList() {
        if (mFolderThumb) {
           if (mFolderThumbList != null) mFolderThumbList.refreshList();
        } else {
	       if (mFolderList != null) mFolderList.refreshList();
        }
    }

    @Override
    public void onMemoDelete() {
    }

    /**
     * Inserts an imported note: the first page folder becomes the first page row, the others page
     * rows linked to it by firstpage_id.
     */
    private void insertDbPsfPageNote(String[] pageDir, String makeNoteName, int folderId) {

        // cover.png becomes the cover only when the archive contained it.
        File coverFile = new File(pageDir[0] + "/" + "cover.png");

        ContentValues values = new ContentValues();

        String path = Util.getFilePath(pageDir[0], 0);

        values.put("dir", pageDir[0]);
        values.put("path", path);
        values.put("name", makeNoteName);
        values.put("folder_id", folderId);

        if (coverFile.exists()) {
            values.put("cover", coverFile.getPath());
        }

        // not_send_update_noti is set on every row but the last: for 3 folders rows 0 and 1 get it
        // and row 2 does not.
        if (pageDir.length > 1) {
            values.put("not_send_update_noti", true);
        }

        Uri uri = Util.setDbInsert(this, values);

        // The new row's id links the following pages.
        int pageFirstID = (int)ContentUris.parseId(uri);
        Util.changeFolderPermission(pageDir[0]);

        // Pages after the first get the default note name.
        String subName = Util.getDefaultNoteName();

        for (int index = 1;index < pageDir.length;index++) {
            values = new ContentValues();
            values.put("page_number", index);
            values.put("firstpage_id", pageFirstID);
            values.put("folder_id", folderId);

            path = Util.getFilePath(pageDir[index], 0);

            values.put("dir", pageDir[index]);
            values.put("name", subName);
            values.put("path", path);

            if (pageDir.length > index + 1) {
                values.put("not_send_update_noti", true);
            }

            Util.setDbInsert(this, values);
            Util.changeFolderPermission(pageDir[index]);
        }
    }

    /**
     * Handles the editor's result broadcast by selecting the note and page that were drawn.
     */
    public class DrawResultEvent extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int folderId = intent.getIntExtra("FIRST_PGAE_INDEX" , 0);
            int sketchId = intent.getIntExtra("INDEX" , 0);
            
            // A non-zero first page id selects that note in the list and gallery; zero leaves the
            // selection as it is.
            if (folderId != 0) {
            	mFirstPageId = folderId;
                mSubFirstPageId = -1;
                
                if (mFolderThumb) {
                    mFolderThumbList.setCurrentPosBySketchId(mFirstPageId);
                } else {
                    mFolderList.setCurrentPosBySketchId(mFirstPageId);
                }
                
                if (mThumbGallery != null) {
                    mThumbGallery.setFolderId(mFirstPageId);
                    mThumbGallery.listAdapterRefresh();
                }
            }
            if (sketchId != 0) {
                mSketchId = sketchId;
            }
            // Wide mode moves the gallery to the page; folder mode returns to the folder pane.
            if (mViewState == 1) {
                if (mThumbGallery != null) {
                    mThumbGallery.setCurrentPosBySketchId(mSketchId, true);
                }
            } else {
                gotoFolderMode(false);
            }
        }
    }

    /**
     * Action mode for multi-select deletion, with a dropdown button for select all and deselect
     * all.
     */
    private class SelectionModeCallback implements ActionMode.Callback, PopupMenu.OnMenuItemClickListener {
        private PopupMenu mPopupMenu;
        private Button mButton;
        boolean mClosedByUser = true;
        private Menu mMenu;
        private Menu mDrowDownMenu;

        public void setTitleUpdate(String title) {
            if (mButton != null) {
                mButton.setText(title);
            }
        }

        /**
         * Stores the mode in mSelectionMode, which isInSelectionMode and updateSelectionModeView
         * read.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mSelectionMode = mode;
            getMenuInflater().inflate(R.menu.select_action, menu);
            mMenu = menu;
            LayoutInflater inflater = LayoutInflater.from(SkyPenMain.this);
            View customView = inflater.inflate(R.layout.selectmode_drowdown_view, null);
            mButton = (Button)customView.findViewById(R.id.selection_menu);
            mPopupMenu = new PopupMenu(SkyPenMain.this, mButton);
            mDrowDownMenu = mPopupMenu.getMenu();
            mPopupMenu.getMenuInflater().inflate(R.menu.select_mode_dropdown_action, mDrowDownMenu);
            mPopupMenu.setOnMenuItemClickListener(this);
            // The dropdown offers select all until every item is checked, then deselect all; both
            // branches of the state test compute the same thing.
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int count = 0;
                    int checkCount = 0;
                    if (mViewState == 0) {
                        if (mFolderThumb) {
                            count = mFolderThumbList.getCount();
                            checkCount = mFolderThumbList.getCheckItemCount();
                        } else {
                            count = mFolderList.getCount();
                            checkCount = mFolderList.getCheckItemCount();
                        }
                        
                        if (checkCount > 0) {
                            if (checkCount == count) {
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
                    } else {
                        if (mFolderThumb) {
                            count = mFolderThumbList.getCount();
                            checkCount = mFolderThumbList.getCheckItemCount();
                        } else {
                            count = mFolderList.getCount();
                            checkCount = mFolderList.getCheckItemCount();
                        }
                        
                        if (checkCount > 0) {
                            if (checkCount == count) {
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
                    }
                    mPopupMenu.show();
                }
            });

            // The title starts at a count of 0.
            mode.setCustomView(customView);
            int count = 0;

            String title = String.format(
                        getResources().getQuantityString(
                                R.plurals.selected_message_count, count),
                        Integer.valueOf(count));

            setTitleUpdate(title);
            return true;
        }

        /**
         * Delete is ignored while a delete or export job runs.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.select_action_delete:
                    if (!mRunning) {
                        deleteFolderProcess();
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * mSelectionMode is cleared before gotoNormalMode, whose finishSelectionMode then sees no
         * mode and does not finish it again.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mPopupMenu.dismiss();
            mButton.setOnClickListener(null);
            mSelectionMode = null;
            if (mClosedByUser) {
                onDeselectAll();
            }
            gotoNormalMode();
        }

        /**
         * Dropdown choices: select all checks every row and shows the total; deselect all clears
         * them and shows 0.
         */
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;
            int count = 0;
            String title = "";
            switch(item.getItemId()) {
            case R.id.action_select_all:
                // update selected item
                if (mViewState == 0) {
                    if (mFolderThumb) {
                        mFolderThumbList.selectAll();
                        count = mFolderThumbList.getCount();
                    } else {
                        mFolderList.selectAll();
                        count = mFolderList.getCount();
                    }
                } else {
                    if (mFolderThumb) {
                        mFolderThumbList.selectAll();
                        count = mFolderThumbList.getCount();
                    } else {
                        mFolderList.selectAll();
                        count = mFolderList.getCount();
                    }
                }
                
                title = String.format(
                        getResources().getQuantityString(
                                R.plurals.selected_message_count, count),
                        Integer.valueOf(count));
                setTitleUpdate(title);

                updateActionMode();
                break;

            case R.id.action_deselect_all:
                if (mViewState == 0 || mViewState == 1) {
                    if (mFolderThumb) {
                        mFolderThumbList.deselectAll();
                    } else {
                        mFolderList.deselectAll();
                    }
                }
                title = String.format(
                        getResources().getQuantityString(
                                R.plurals.selected_message_count, 0),
                        Integer.valueOf(0));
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
         * Delete is shown only while at least one item is checked.
         */
        public void updateActionMode() {
            if (mViewState == 0) {
                if (mFolderThumb) {
                    if (mFolderThumbList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                } else {
                    if (mFolderList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                }
            } else {
                if (mFolderThumb) {
                    if (mFolderThumbList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                } else {
                    if (mFolderList.getCheckItemCount() > 0) {
                        mMenu.findItem(R.id.select_action_delete).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setVisible(false);
                    }
                }
            }
        }

        /**
         * Returns false after updating the delete item.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionMode();
            return false;
        }
    }

}
