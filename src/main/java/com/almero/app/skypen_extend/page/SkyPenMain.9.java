package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.SkyWheelSortingPicker;
import com.almero.app.skypen_extend.component.SkyWheelSortingPickerDialog;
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
import java.util.List;

public class SkyPenMain extends Activity
			implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SdCardListener, TemplateDialogListener,
						FolderGridFragment.Callback, FolderListFragment.Callback, GalleryFragment.Callback,
						LockInputFragment.Callback, SkyPenViewFragment.Callback {

	private SkyPenViewFragment			mView;
	private FolderListFragment			mFolderList;
	private FolderGridFragment			mSubFolderThumbList;
	private FolderGridFragment			mFolderThumbList;
	private GalleryFragment				mThumbGallery;
	private SkyPenMainLayout			mMainLayout;
	private RelativeLayout				mEmptyLayout, mViewLayout, mLockLayout;
	private TextView					mLockText;
	
	private Dialog						mLongPopup;
	private AlertDialog					mPasswordDialog;
	private AlertDialog					mSortListPopup;
	private SkyWheelSortingPickerDialog	mSkySortListPopup;
	private AlertDialog					mAddFolderPopup;
	private EditText					mInputNameView;
	
	private ProgressDialog				mProgressDialog;
	
	private SearchView 					mSearchView;
	private MenuItem					mSearchMenu;
	private Toast						mToast;

	private int 						mProcessFolderId, mFolderId, mSort_select, mFirstPageId, mSubFirstPageId, mSketchId, mTemplateUserId;

	private boolean		mRunning, mFolderThumb;
	private	int			mViewState		= -1;
	private	String		mSearch;
	
	private	int			mLockMode			= -1;
	private	String  	mBackImgPath			= null;
	private Handler		mHandler;
	
	private void popupRunExportJpg(int max) {
    	
    	// Both the cancel button and any dismissal clear mRunning, so the flag is false whenever
    	// the dialog is gone. Back cannot cancel it.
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
    	// Progress starts at 0 of max, where max is the count the caller passes.
    	mProgressDialog.setProgress(0);
        	
    }
    
	private void showSortListDialog() {
    	
    	if(!SkyPenFeature.USE_NEW_PICKER_COMPONENT) {
    		
	    	mSort_select = SettingInfo.mSort;
	    	
	    	String[] str_array = getResources().getStringArray(R.array.sort_list_items);
			boolean[] checkList = new boolean[str_array.length];
			
			for(int i = 0; i < checkList.length; i++) {
				checkList[i] = true;
			}
	
			int checkedItem = 0;
			// Sort codes 17, 16, 0, 1 and 33 map to list rows 0 to 4, and the click handler below
			// maps them back. Both tables must change together. An unknown code leaves row 0
			// checked.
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
					// Each dialog field is cleared on dismiss, so a non-null field means that
					// dialog is still up.
					mSortListPopup = null;
				}
			});
			
			mSortListPopup.show();
    	} else {
    		
    		mSort_select = SettingInfo.mSort;
    		
    		mSkySortListPopup = new SkyWheelSortingPickerDialog(this, 5, new SkyWheelSortingPickerDialog.OnSortSetListener() {
				
				@Override
				public void onSortSet(SkyWheelSortingPicker view, int key, int value) {
					
					// Key 1 gives 16 or 17, key 0 gives 0 or 1, and any other key gives 33
					// whatever the value. Choosing applies the sort at once, without an OK step.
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
    		
    		mSkySortListPopup.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface arg0) {
					
					// Mirrors the mapping in onSortSet. Code 33 starts at (2, 1), and the value in
					// that column is ignored on set.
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
		
		// Saves and refreshes only when the sort actually changed; the action bar is updated
		// either way.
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
	
	@Override
	public void onMemoViewMemoChange(int id) {
		mSketchId = id;
		mThumbGallery.setCurrentPosBySketchId(id, false);
		
	}

	@Override
	public void onMemoViewDeleteMemo(int id) {

		// Deleting the first page copies the note's database rows onto the next page's id before
		// deleting. The last argument is true only when more than one page is left afterwards;
		// with a single page, the note is deleted and the folder view is reopened unless
		// mViewState is 1.
		if(mView.getCurrentPos() == 0) {
			if(mView.getCount() == 1) {
				deleteNoteById(mSketchId);
				
				if(mViewState != 1) {
					gotoFolderMode(true);
				}
				
				return;
			}else {
				
				int nextid = mView.getIdByPosition(1);
				if(mView.getCount() - 1 > 1) {
					Util.copyNoteDbById(this, mSketchId, nextid, true, null);
				} else {
					Util.copyNoteDbById(this, mSketchId, nextid, false, null);
				}
				
			}
		}

		// Deletion always uses mSketchId, which onMemoViewMemoChange keeps current, not the id
		// argument.
		deleteNoteById(mSketchId);
	}

	@Override
	public void onMemoViewNoMemo() {
		// The empty pane replaces the memo pane only when the memo pane was showing; the lock pane
		// is left alone otherwise.
		if(mViewLayout.getVisibility() == View.VISIBLE) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mLockLayout.setVisibility(View.GONE);
			mViewLayout.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onMemoViewInitCallBack() {
		// Leaves the empty pane only once the view has at least one memo.
		if(mEmptyLayout.getVisibility() == View.VISIBLE) {
			if(mView.getCount() > 0) {
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSketchpadFolderGridFragmentItemFolderClickCallBack(int folder_id, boolean islock) {
		
		mProcessFolderId = folder_id;
		// -1 marks that a folder, not a page, is being processed; the cover-edit methods test for
		// it.
		mFirstPageId = -1;
		
		int lock = Util.getFolderLock(this, mProcessFolderId);
		
		// This test and the one in the long-click handler are exact complements, so keep them in
		// step. The folder opens when it is unlocked, when passwords are off, or when islock is
		// set while the lock screen is hidden; otherwise a password is asked with mode 6.
		if(lock == 0 || SettingInfo.mPassword_off == true || (islock == true && mLockLayout.getVisibility() != View.VISIBLE)) {
			// In view state 1, the folder opens in the sub-folder pane and mFolderId is left
			// unchanged.
			if(mViewState == 1) {
				mMainLayout.showSubFolderPane();
				mSubFolderThumbList.setFolderId(mProcessFolderId);
				mSubFolderThumbList.listAdapterRefresh();
				
			} else {
				mFolderId = mProcessFolderId;
				mSearch = null;
				
				// Opening a folder drops any search, so the list shows the whole folder.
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
			if(mViewState == 1) {
				mMainLayout.showWidePane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.VISIBLE);
				mViewLayout.setVisibility(View.GONE);
				mLockText.setText(R.string.locked_folder);
			}
			
			showPasswordInput(R.string.input_password, 6);
		}
		
	}

	@Override
	public void onSketchpadFolderGridFragmentItemFolderLongClickCallBack(int folder_id, boolean islock) {
		mProcessFolderId = folder_id;
		mFirstPageId = -1;
		
		int lock = Util.getFolderLock(this, mProcessFolderId);
		
		// Complement of the click test; the password prompt uses mode 5 here, then the menu.
		if(lock != 0 && SettingInfo.mPassword_off == false && (islock == false || mLockLayout.getVisibility() == View.VISIBLE)) {
			
			showPasswordInput(R.string.input_password, 5);
			
		}else {
			showFolderLongMenuPopup(lock);
		}
	}

	private void showFolderLongMenuPopup(final int lock) {
		
		String[] str_array;
		boolean[] checkList;
		
		// The lock/unlock entry at index 3 exists only while passwords are on, so which == 3 can
		// only arrive then.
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
															// (mode 11) before it is deleted.
															if(Util.checkLockNoteByFolderId(SkyPenMain.this, mProcessFolderId)) {
																showPasswordInput(R.string.folder_lock, 11);
																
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
									
									// With no password stored yet, the user is sent to set one
									// (request 18), and mLockMode 4 is recorded for when that
									// activity returns.
									if(SettingInfo.mPassword == null || SettingInfo.mPassword.length() <= 0) {
										mPasswordDialog = new AlertDialog.Builder(SkyPenMain.this).setTitle(R.string.folder_lock).setMessage(R.string.password_setting_messsage).
														setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

															public void onClick(DialogInterface arg0, int arg1) {
																Intent intent = new Intent(SkyPenMain.this, SkyPenPassWordInput.class);
																startActivityForResult(intent, 18);
																mLockMode = 4;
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
									
										// Locking asks for the password first. Unlocking does not,
										// because the menu is reached on a locked folder only
										// after the password check or the islock path.
										if(lock == 0) {
											showPasswordInput(R.string.folder_lock, 4);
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

	@Override
	public void createTemplate(int pageid, int what) {
		
		Intent intent = new Intent(this, SkyPenEdit.class);
		intent.putExtra("FOLDER_INDEX", mFolderId);
		intent.putExtra("FIRST_PGAE_INDEX", pageid);
		intent.putExtra("PAGE_STATE", 1);
		intent.putExtra("TEMPLATE_SET", what);
		
		// Only template 15 opens in edit mode with the user template id.
		if(what == 15) {
			intent.putExtra("EDIT_MODE", 1);
			intent.putExtra("USER_TEMPLATE_ID", mTemplateUserId);
		}
		
		// The background path is passed to one editor launch only, then cleared.
		if(mBackImgPath != null) {
			intent.putExtra("BG_JPG_PATH", mBackImgPath);
			mBackImgPath = null;
		}

		startActivityForResult(intent, 2);
	}



	//////////////////// call back Memo processing ////////////////////////
	private List<Integer> mDeleteItem;
	private List<Integer> mDeleteFolderItem;
	/**
	 * The lists are reused and cleared on every call. All note ids of the folder are queued, then
	 * the folder id itself, so an empty folder still queues the folder.
	 */
	private void deleteFolder() {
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
		
		// The cursor is closed whether or not it held rows.
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		mDeleteFolderItem.add(mProcessFolderId);
		
		onDelete();
		
	}

	private void procFolderLock(boolean isLock) {
		ContentValues cvs = new ContentValues();
		cvs.put("lock", isLock);
		
		Util.setFolderDbUpdate(this, mProcessFolderId, cvs);
		
		if(mFolderThumb) {
			mFolderThumbList.refreshList();
			
		} else {
			mFolderList.refreshList();
		}
		
		// In view state 1, locking hides the contents behind the lock screen, and unlocking
		// returns to the sub-folder pane.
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
		
		// A true result means there is no room, so nothing is launched.
		if(Util.checkEmptySdcardSpace()) {
			Util.callToast(mToast, R.string.internal_full);
		} else {
			Intent intent = new Intent(this, SkyPenCoverEdit.class);
			
			if(isExpendMode == false) {
				
				// A page id set means the folder already open is used; otherwise the folder picked
				// in the list is used.
				if(mFirstPageId != -1) {
					
					intent.putExtra("FOLDER_INDEX", mFolderId);
					
				} else {
					intent.putExtra("FOLDER_INDEX", mProcessFolderId);
				}
			}
			
			startActivityForResult(intent, 19);
		}
	}

	private void gotoCoverEdit() {
		
		if(Util.checkEmptySdcardSpace()) {
			
			Util.callToast(mToast, R.string.internal_full);
			
		} else {
			int id;
			
			// Falls back to mSubFirstPageId when no first-page id is set.
			if(mFirstPageId != -1) {
				id = mFirstPageId;
			} else {
				id = mSubFirstPageId;
			}
			
			Intent intent = new Intent(this, SkyPenCoverEdit.class);
			intent.putExtra("FIRST_PGAE_INDEX", id);
			
			startActivityForResult(intent, 19);
		}
		
	}

	//////////////////// rename ////////////////////////
	private void procRenameFolder(String folderName) {
		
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

	private void callRenameFolderPopup() {
		
		mInputNameView = new EditText(new ContextThemeWrapper(this, R.style.main_theme));
		
		// Folder names are capped at 200 characters.
		Util.setMaxText(mInputNameView, 200);
		
		final String name = Util.getFolderName(this, mProcessFolderId);
		mInputNameView.setText(name);
		mInputNameView.setSingleLine();
		// Selecting the whole name lets typing replace it.
		mInputNameView.setSelection(0, mInputNameView.length());
		
		mAddFolderPopup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.main_theme)).
				setTitle(R.string.folder_rename).setView(mInputNameView).setCancelable(true).
				setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The trimmed name is stored; the watcher keeps Done disabled for an empty
						// or unchanged name.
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
		
		mAddFolderPopup.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				// The current name is shown at first, so Done starts disabled until the watcher
				// sees a different, non-empty name.
				Button button = mAddFolderPopup.getButton(AlertDialog.BUTTON_POSITIVE);
				
				if(button != null) {
					button.setEnabled(false);
				}
				
				mHandler.sendEmptyMessageDelayed(2, 200);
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

}
