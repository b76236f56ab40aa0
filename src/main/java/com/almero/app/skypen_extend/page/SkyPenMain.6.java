package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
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

import java.io.File;
import java.util.Arrays;

/**
 * Main screen activity: coordinates the folder list or grid, sub-folder list and page gallery
 * fragments, reacts to SD card events and routes every child-activity result by request code.
 */
public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
		SdCardListener, TemplateDialogListener, FolderGridFragment.Callback, FolderListFragment.Callback,
		GalleryFragment.Callback, LockInputFragment.Callback, SkyPenViewFragment.Callback {
	private SkyPenMainLayout mMainLayout;
	private GalleryFragment mThumbGallery;
	private FolderListFragment mFolderList;
	private FolderGridFragment mFolderThumbList;
	private FolderListFragment mSubFolderList;
	private AsyncTask<Void, Void, Void> mAsyncTask;
	private Handler mHandler;
	private boolean mPopupTimeUp = false;
	private boolean mPopupDismiss = false;
	private boolean mDeleteMode;
	private boolean mAttachMode;
	private int mProcessFolderId;
	private int mFirstPageId;
	private int mFolderId;
	private int mSketchId;
	private int mTemplateUserId;
	private int mViewState = -1;
	private int mLockMode = -1;
	private boolean mRestart;
	private boolean mStart;
	private boolean mWideDisplay;
	private boolean mFolderThumb;
	private boolean mFinish;
	private boolean mStartSecretVnote;
	private AlertDialog mOpenFolderPopup;
	private SearchView mSearchView;
	private String mSearch;
	private boolean mLoadSd;
	private RelativeLayout mLockLayout;
	private RelativeLayout mEmptyLayout;
	private RelativeLayout mViewLayout;
	private AlertDialog mSortListPopup;
	private SkyWheelSortingPickerDialog mSkySortListPopup;
	private TextView mLockText;
	private Toast mToast;
	private String mBackImgPath = null;
	private String mSdMount;
	private SdCardEvent mSdCardReceiver;
	private Dialog mLongPopup;
	private Dialog mDeletePopup;
	private Dialog mSelectMenuPopup;
	private Dialog mSharePopup;
	private Dialog mLocationPopupList;
	private ProgressDialog mDialog;
	private String mPdfFilePath = "";
	private String mMakeNoteName;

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
								// Deleting the first page needs extra work, since the note is
								// reached through its first page's id.
								if (mThumbGallery.getCurrentPos() == 0) {
									// The only page: the whole note goes, and the screen returns
									// to folder mode instead of refreshing an empty gallery.
									if (mThumbGallery.getCount() == 1) {
										deleteNoteById(mSketchId);
										Util.callToast(mToast, R.string.deleted);
										gotoFolderMode(true);
										return;
									} else if (mThumbGallery.getCount() > 1) {
										// The next page becomes the first page of the note
										int id = mThumbGallery.getSketchId(1);
										// The flag is true only if two or more pages stay after
										// the delete: 3 pages leave 2, so true; 2 pages leave 1,
										// so false.
										if (mThumbGallery.getCount() - 1 > 1) {
											Util.copyNoteDbById(SkyPenMain.this, mSketchId, id, true, null);
										} else {
											Util.copyNoteDbById(SkyPenMain.this, mSketchId, id, false, null);
										}
										mFirstPageId = id;
										// -1 marks that a note, not a folder, is the current
										// selection; folder selection sets a real folder id.
										mProcessFolderId = -1;
										if (mFolderThumb) {
											mFolderThumbList.setSketchId(mFirstPageId);
										} else {
											mFolderList.setSketchId(mFirstPageId);
										}
										mThumbGallery.setFolderId(mFirstPageId);
									}
								}
								// Reached for any page other than the first, and for the first
								// page once the second has taken over the note.
								deleteNoteById(mSketchId);
								Util.callToast(mToast, R.string.deleted);
								mThumbGallery.listAdapterRefresh();
								updateActionBar();
								// Uses mFirstPageId, which the branch above may have just moved to
								// the second page.
								Util.updateFirstPageFavorite(SkyPenMain.this, mFirstPageId);
							}
						}
					}).create();
			mLongPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Cleared so the SD card handler does not dismiss a dialog that is already
					// gone.
					mLongPopup = null;
				}
			});
			mLongPopup.show();
		}
	}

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

	private boolean initSdCard() {
		boolean result = true;
		mSdCardReceiver = new SdCardEvent();
		mSdCardReceiver.setSdCardListener(this);
		registerReceiver(mSdCardReceiver, Util.getSdCardIntentFilter());
		// Returns false when no card is present and the SD card screen was opened with request
		// code 1. The receiver is registered either way, so exitSdCard must still run.
		if (!Util.isSdCard()) {
			Intent intent = new Intent(this, SkyPenSdCard.class);
			startActivityForResult(intent, 1);
			result = false;
		}
		return result;
	}

	private void exitSdCard() {
		if (mSdCardReceiver != null) {
			unregisterReceiver(mSdCardReceiver);
		}
		mSdCardReceiver = null;
	}

	protected void popup() {
		if (mDialog == null) {
			// Both flags are reset before the one-second message 1 is posted, so a flag from an
			// earlier run cannot end this one.
			mPopupTimeUp = false;
			mPopupDismiss = false;
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000L);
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
			// The sync starts only once the dialog is visible, and dismissing the dialog cancels
			// it.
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

	protected void runSync() {
		Util.loadConfig(SkyPenMain.this);
		Util.syncSketchPad(SkyPenMain.this, SkyPenProvider.CONTENT_URI);
		mPopupDismiss = true;
		// runSync closes the dialog only if the time-up flag is already set; otherwise it only
		// records that the work is done.
		if (mPopupTimeUp) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	}

	@Override
	public void isSdCardAction(String aNowAction) {
		if (aNowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED) || aNowAction.equals(Intent.ACTION_MEDIA_EJECT)
				|| aNowAction.equals(Intent.ACTION_MEDIA_MOUNTED) || aNowAction.equals(Intent.ACTION_MEDIA_REMOVED)
				|| aNowAction.equals(Intent.ACTION_MEDIA_SHARED)) {

			// Events are ignored while the second storage is still being checked.
			if (Util.get2ndExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
				return;
			}
			if (aNowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				// After an unmount, location 1 is reset to 0 and saved.
				if (SettingInfo.mLocation == 1) {
					SettingInfo.mLocation = 0;
					Util.saveConfig(this);
				}
			} else if (aNowAction.equals(Intent.ACTION_MEDIA_SHARED)) {
				// A shared card only opens the SD card screen, with no reload.
				Intent intent = new Intent(this, SkyPenSdCard.class);
				startActivityForResult(intent, 1);
				return;
			}
			if (aNowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED) || aNowAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				if (Util.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						|| Util.get2ndExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
					// Reloads only when the state really differs from mSdMount, which must already
					// hold a state string. Every open popup is closed first and the search is
					// cleared.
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
						// SD content loads only when the new state is mounted.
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
		// For codes 24, 25 and 26, RESULT_OK and 31 to 33 all count as success, and 101 shows the
		// cannot-run toast.
		if (requestCode == 24) {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case 31:
			case 32:
			case 33:
				try {
					mStartSecretVnote = true;
					Util.setLockRecentApp(this, true);
				} catch (Exception e) {
					Util.callToast(mToast, R.string.not_excute_app);
				}
				break;
			case 101:
				Util.callToast(mToast, R.string.not_excute_app);
				break;
			default:
				break;
			}
		} else if (requestCode == 25) {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case 31:
			case 32:
			case 33:
				exportSecretBox();
				break;
			case 101:
				Util.callToast(mToast, R.string.not_excute_app);
				break;
			default:
				break;
			}
		} else if (requestCode == 26) {
			switch (resultCode) {
			case Activity.RESULT_OK:
			case 31:
			case 32:
			case 33:
				mMainLayout.showWidePane();
				Intent intent = new Intent(this, SkyPenSecretMoveList.class);
				intent.putExtra("FOLDER_INDEX", mFolderId);
				startActivityForResult(intent, 20);
				break;
			case 101:
				Util.callToast(mToast, R.string.not_excute_app);
				break;
			default:
				break;
			}
		} else {
			// Only an OK result with data goes straight to the per-code handling. Otherwise just
			// 18, 19 and 14 are handled, and 14 goes on to report its failure below.
			if (resultCode == Activity.RESULT_OK && data != null) {
			} else {
				// Code 9 with OK but no data ends here.
				if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
					return;
				}
				if (requestCode == 18) {
					if (resultCode == Activity.RESULT_OK) {
						onSketchpadLockInputFragmentLockOff();
					} else {
						// A cancelled unlock drops the pending lock mode.
						mLockMode = -1;
					}
				} else if (requestCode == 19) {
					if (mFolderThumb) {
						mFolderThumbList.refreshList();
					} else {
						mFolderList.refreshList();
					}
					return;
				} else if (requestCode == 14) {
					// A failed PDF conversion is handled below
				} else {
					return;
				}
			}
			if (requestCode == 6 || requestCode == 20) {
				if (data != null) {
					// The key is read as spelled. 0 means no page was chosen, and the selection
					// stays as it is.
					int folderId = data.getIntExtra("FIRST_PGAE_INDEX", 0);
					if (folderId != 0) {
						mFirstPageId = folderId;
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
				if (data != null) {
					// Every extra from the child is passed to this activity's caller before it
					// finishes.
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
			} else if (requestCode == 13) {
				String path = SkyPenConst.SKYPEN_PATH + "/" + "/temp";
				// The temp folder is removed whatever the result. Only on success is the PDF
				// scanned and the open-folder popup shown.
				Util.removeFolder(path);
				if (resultCode == RESULT_OK) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
							+ mPdfFilePath)));
					showOpenFolderPopup();
				}
			} else if (requestCode == 14) {
				if (data == null || resultCode != RESULT_OK) {
					String path = SkyPenConst.SKYPEN_PATH + "/temp";
					Util.removeFolder(path);
					Util.callToast(mToast, R.string.savefailed);
				} else if (data != null && resultCode == RESULT_OK) {
					File file = new File(SkyPenConst.SKYPEN_PATH + "/temp");
					String[] list_string = data.getStringArrayExtra("saved");
					// A success also needs the temp folder and a non-empty "saved" list, or
					// nothing is imported.
					if (!file.isDirectory() || list_string.length == 0) {
						Util.callToast(mToast, R.string.not_image);
						return;
					} else {
						// File names are sorted as plain strings, so pages follow string order.
						Arrays.sort(list_string);
						getImgMakeNote(list_string);
					}
				}
			} else if (requestCode == 15) {
				if (data != null && resultCode == RESULT_OK) {
					try {
						// The converter writes into the temp folder, so it is created first.
						File file = new File(SkyPenConst.SKYPEN_PATH + "/temp");
						if (!file.isDirectory()) {
							file.mkdirs();
						}

						// Convert the picked PDF into page images in the temp folder
						Uri pdfUri = data.getData();
						String path = Util.getFilePathToUri(this, pdfUri);
						mMakeNoteName = Util.getFileNameToPath(path);
						int[] res = SettingInfo.getCanvasSize(this);
						final int WIDTH = res[0];
						final int HEIGTH = res[1];
						Intent intent = new Intent("com.tf.intent.action.PDF2IMG");
						intent.putExtra("input", path);
						intent.putExtra("output", SkyPenConst.SKYPEN_PATH + "/temp");
						intent.putExtra("max_width", WIDTH);
						intent.putExtra("max_height", HEIGTH);
						intent.putExtra("img_type", "JPG");
						// The page images come back as request code 14. Any failure starting the
						// converter clears the temp folder.
						startActivityForResult(intent, 14);
					} catch (Exception e) {
						String path = SkyPenConst.SKYPEN_PATH + "/temp";
						Util.removeFolder(path);
						Util.callToast(mToast, R.string.not_excute_app);
					}
				}
			} else if (requestCode == 17) {
				if (data != null && resultCode == RESULT_OK) {
					Uri selectedImgUri = data.getData();
					String selectedImgPath = selectedImgUri.toString();
					// Picasa images are loaded in the background
					if (selectedImgPath.indexOf("content://") >= 0) {
						// Gallery Picasa items are resolved on a background task; other URIs are
						// resolved right here.
						if (selectedImgPath.indexOf("//com.android.gallery3d.provider/picasa/item/") >= 0) {
							importJpgPopup(selectedImgUri);
							return;
						}
					}
					mBackImgPath = Util.getFilePathToUri(this, selectedImgUri);
					gotoCreate(0, false);
				}
			} else if (requestCode == 16) {
				if (data != null && resultCode == RESULT_OK) {
					Uri selectedImgUri = data.getData();
					String selectedFilePath = Util.getFilePathToUri(this, selectedImgUri);
					importPsfThread(selectedFilePath);
				}
			} else if (requestCode == 21) {
				if (data != null && resultCode == RESULT_OK) {
					// Set 1 is the default, and 15 is the only set for which a user template id is
					// read.
					int path = data.getIntExtra("TEMPLATE_SET", 1);
					int id = data.getIntExtra("EDIT_ID", 0);
					if (path == 15) {
						mTemplateUserId = data.getIntExtra("USER_TEMPLATE_ID", 0);
					}
					createTemplate(id, path);
				}
			}
			// An exit request from any child is passed up after the per-code handling, and this
			// activity then closes too.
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

	protected void importJpgPopup(final Uri uri) {
		// Allows only one progress dialog at a time, the same as popup.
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
							if (mDialog != null) {
								mDialog.dismiss();
							}
							gotoCreate(0, false);
							return null;
						}
					}.execute();
				}
			});
			mDialog.show();
		}
	}

	@Override
	public void onSketchpadFolderListFragmentNoView() {
		// View state 1 is the only one that switches to the full folder pane.
		if (mViewState == 1) {
			mMainLayout.showFolderFullPane();
		}
		updateActionBar();
	}

	@Override
	public void onSketchpadFolderListFragmentInitCallBack(int noFolderCurrentPos) {
		// Runs its body only once, guarded by mStart; later calls only refresh the action bar.
		if (!mStart) {
			mStart = true;
			int count = mFolderList.getCount();
			if (mWideDisplay) {
				if (count == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mLockLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.GONE);
					if (mDeleteMode) {
						gotoNormalMode();
					}
				} else {
					// A locked note is hidden unless password checks are switched off.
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
			// An empty list on a first start opens note creation at once.
			if (count == 0 && mRestart == false) {
				gotoCreate(0, false);
			}
			// Positions below the folder count are folders; the rest are notes.
			if (mViewState == 1 && mFolderList.getCurrentPos() < mFolderList.getFolderCount()) {
				mProcessFolderId = mFolderList.getFolderId(mFolderList.getCurrentPos());
				// -1 marks that a folder, not a note, is open.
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
				mFirstPageId = mFolderList.getSketchId(mFolderList.getCurrentPos());
				// Lock mode 4 keeps the folder id that is being processed.
				if (mLockMode != 4) {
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
}
