package com.almero.app.skypen_extend.page;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The main screen. It hosts the folder list or grid fragments, the gallery and the lock input, and
 * it routes their callbacks, search, and deletion with progress.
 */
public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SdCardListener, TemplateDialogListener,
                                                                     FolderGridFragment.Callback, FolderListFragment.Callback, GalleryFragment.Callback, 
                                                                     LockInputFragment.Callback, SkyPenViewFragment.Callback {
	
	private SkyPenMainLayout mMainLayout;
	private FolderGridFragment mFolderThumbList;
	private FolderListFragment mFolderList;
	private FolderListFragment mSubFolderList;
	private FolderGridFragment mSubFolderThumbList;
	private GalleryFragment mThumbGallery;
	
	private Handler mRunner;

	private boolean mWideDisplay;
	private boolean mFolderThumb;
	
	private SearchView mSearchView;
	private MenuItem mSearchMenu;
	private ImageButton mViewFavorit;
	private RelativeLayout mEmptyLayout;
	private RelativeLayout mLockLayout;
	private RelativeLayout mViewLayout;
	private TextView mLockText;
	
	private List<Integer> mDeleteItem;
	private List<Integer> mDeleteFolderItem;
	private Iterator<Integer> mDelete;
	private ProgressDialog mProgressDialog;
	private boolean mRunning;
	private boolean mPausing;
	
	/**
	 * Starts at -1, before any view state is chosen. The handlers branch on 0 and 1.
	 */
	private int mViewState = -1;
	private Toast mToast;
	private boolean mLoadSd;
	private SelectionModeCallback mLastSelectionModeCallback;
	
	private String mSearch;
	
	private int mProcessFolderId;
	private int mFirstPageId;
	private int mSubFirstPageId;
	private int mMoveFolderId;
	private int mFolderId;
	
	/**
	 * Holds the action waiting on password entry; -1 means none.
	 * onSketchpadLockInputFragmentLockOff runs the matching case, and both it and the dismiss
	 * callback reset the field to -1.
	 */
	private int mLockMode = -1;
	
	@Override
	public void onSketchpadLockInputFragmentLockOff() {
		switch(mLockMode) {
		case 0:
			// open the unlocked folder or note
			if(!mFolderThumb) {
				// Positions below getFolderCount are folders; positions from there on are notes.
				// For example, with 3 folders, position 3 is the first note.
				if(mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
					if(mViewState == 0) {
						mFolderId = mProcessFolderId;
						// The search is cleared before opening so the folder lists unfiltered.
						// setQuery with false does not submit the empty query.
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
						// Only the wide layout shows the empty pane for a folder with no entries.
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
		case 1:
			// folder long click
			if(mViewState == 1 && mWideDisplay) {
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.VISIBLE);
			}
			showFolderLongClickPopup();
			break;
		case 2:
			// delete the selection
			onDelete();
			break;
		case 3:
			// lock the first page
			procFirstPageLock(true);
			Util.callToast(mToast, R.string.do_lock);
			break;
		case 4:
			// lock the folder
			procFolderLock(true);
			Util.callToast(mToast, R.string.do_lock);
			break;
		case 5:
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
		case 6:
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
		case 7:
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
				// The sketch id is read from the sub-folder list's current position before the
				// main list is refreshed.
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
			// In state 0 the note also has to switch to view mode. Other states already show the
			// view layout set just above.
			if(mViewState == 0) {
				gotoViewMode();
			}
			break;
		case 8:
			showSubFolderLongClickPopup();
			break;
		case 9:
			gotoDeleteSubFolder();
			break;
		case 10:
			deleteFirstPage();
			break;
		case 11:
			deleteFolder();
			break;
		case 12:
			// move the first page to another folder
			int delete = -1;
			if(mFirstPageId != -1) {
				delete = mFirstPageId;
			} else {
				delete = mSubFirstPageId;
			}
			Util.setMoveFolder(this, delete, mMoveFolderId);
			Util.callToast(mToast, R.string.move_folder_complete);
			updateActionBar();
			break;
		}
		// Reset after every dispatch so a later unlock cannot repeat the same action.
		mLockMode = -1;
	}
	
	@Override
	public void onSketchpadLockInputFragmentLockError() {
		// After a failed password the password input screen opens with request code 5, using the
		// extra key as spelled.
		Intent intent = new Intent(SkyPenMain.this, SkyPenPassWordInput.class);
		intent.putExtra("foget_launch", true);
		startActivityForResult(intent, 5);
	}
	
	@Override
	public void onSketchpadLockInputFragmentLockDissmiss() {
		// Dismissing the lock input drops the pending action.
		mLockMode = -1;
	}

	@Override
	public void onMemoViewAniSet(int select) {}

	@Override
	public void onMemoViewAniStop() {}

	@Override
	public int getActionbarButtonWidth() {
		// The favourite button's width serves as the action bar button width.
		return mViewFavorit.getWidth();
	}
	
	private void gotoPWSetting() {
    	Intent intent = new Intent(SkyPenMain.this, SkyPenSetting.class);
    	// Settings open with request code 4, so the result can be told apart from the password
    	// screen's.
    	startActivityForResult(intent, 4);
	}

	@Override
	public void onSketchpadFolderListFragmentOnChangeCallBack(int pos) {
		if(mViewState == 1) {
			if(mWideDisplay) {
				mMainLayout.closeListPane();
			}
			// Same folder-or-note split by position as the unlock handler.
			if(pos < mFolderList.getFolderCount()) {
				mFirstPageId = -1;
				mProcessFolderId = mFolderList.getFolderId(mFolderList.getCurrentPos());
				int lock = Util.getFolderLock(this, mProcessFolderId);
				// The folder opens without a password if it has no lock or passwords are turned
				// off. Otherwise only the lock message is shown.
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
				mFirstPageId = mFolderList.getSketchId(pos);
				mSubFirstPageId = -1;
				mMainLayout.showWidePane();
				mThumbGallery.setFolderId(mFirstPageId);
				mThumbGallery.listAdapterRefresh();
				// An empty gallery shows the empty layout, whatever the note's lock state.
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

	@Override
	public void onSketchpadFolderListFragmentSelectDoneUpdate(int cnt) {
		if (mLastSelectionModeCallback != null) {
			int count = mFolderList.getCheckItemCount();
			// The title uses the fragment's own checked count, which also picks the plural form.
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
	
	private void deleteFirstPage() {
		// The lists are reused between deletes and cleared so ids from an earlier run are not
		// deleted again.
		if(mDeleteItem == null) {
			mDeleteItem = new ArrayList<Integer>();
		}
		mDeleteItem.clear();
		if(mDeleteFolderItem != null) {
			mDeleteFolderItem.clear();
		}
		String[] PROJECTION_DETAIL = new String[] {"_id"};
		// mFirstPageId is -1 when the note did not come from the main list, so the sub-folder page
		// id is used.
		int delete = -1;
		if(mFirstPageId != -1) {
			delete = mFirstPageId;
		} else {
			delete = mSubFirstPageId;
		}
		// Collects the note and every page whose firstpage_id points to it, highest page_number
		// first.
		String sorting = "page_number DESC";
		String searchWhere;
		// When mLoadSd is false, only rows with locate = 0 are collected.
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
		// With nothing selected, selection mode ends without deleting anything.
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
				// The folder id is recorded even when its query returns no notes, so empty folders
				// are still deleted and counted in the progress maximum.
				mDeleteFolderItem.add(Integer.valueOf(folder));
			}
		

			// A password is asked for only when passwords are on and at least one selected note is
			// locked. Otherwise the delete starts at once.
			boolean havelock = false;
			if(!SettingInfo.mPassword_off) {
				if(mFolderThumb) {
					havelock = mFolderThumbList.checkSelectedLockNote();
				} else {
					havelock = mFolderList.checkSelectedLockNote();
				}
			}
			if(havelock) {
				// Mode 2 brings a successful unlock back into onDelete, and mDeleteItem and
				// mDeleteFolderItem are already filled by then.
				showPasswordInput(R.string.input_password, 2);
			} else {
				onDelete();
			}
		} else {
			gotoNormalMode();
		}
	}
	
	/**
	 * Requires mDeleteItem to be non-null, as deleteFirstPage and deleteFolderProcess leave it. An
	 * empty list still shows the dialog with a maximum of 0.
	 */
	public void onDelete() {
		if (mRunner == null) {
			mRunner = new Handler();
		}
		// A fresh iterator each run makes deletion start from the first collected id.
		mDelete = mDeleteItem.iterator();
		
		if(mFolderThumb) {
			mFolderThumbList.deselectAll();
		} else {
			mFolderList.deselectAll();
		}
		popupRunDelete();
		// Both flags are set before the post, so the runnable sees a running, unpaused state on
		// its first step.
		mRunning = true;
		mPausing = false;
		mRunner.post(mDeleteRunnable);
	}
	
	private void popupRunDelete() {
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
        mProgressDialog.setTitle(R.string.delete);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum counts notes and folders together. For example, 5 notes in 2 selected
		// folders gives a maximum of 7.
		if(mDeleteFolderItem != null && mDeleteFolderItem.size() > 0) {
			mProgressDialog.setMax(mDeleteItem.size()+mDeleteFolderItem.size());
		} else {
			mProgressDialog.setMax(mDeleteItem.size());
		}
		// Back cannot close the dialog. The cancel button only clears mRunning, so the posted
		// delete work has to check that flag to stop.
		mProgressDialog.setCancelable(false);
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
}
