package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.SimpleAdapter;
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

import java.io.File;
import java.util.ArrayList;

public class SkyPenMain extends Activity implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
		SdCardListener, TemplateDialogListener,
		FolderGridFragment.Callback, FolderListFragment.Callback, GalleryFragment.Callback, LockInputFragment.Callback,
		SkyPenViewFragment.Callback {

	private int mFolderId;

	private int mFirstPageId;
	private int mSubFirstPageId;
	private int mProcessFolderId;

	// folder sort list
	private boolean mFolderThumb;
	// viewer 이미지 문서 보는곳 화면용
	private int mSketchId;

	// folder List을 위한 fragment
	private FolderListFragment mFolderList;
	private FolderListFragment mSubFolderList;
	private FolderGridFragment mFolderThumbList;

	// gallery
	private GalleryFragment mThumbGallery;
	// note viewer fragment
	private SkyPenViewFragment mView;

	// window layout
	private SkyPenMainLayout mMainLayout;
	// Note selection
	private RelativeLayout mEmptyLayout;
	// password layout
	private RelativeLayout mLockLayout;
	// note viewer
	private RelativeLayout mViewLayout;

	// type (view setting position)
	private int mViewState = -1;
	// password
	private TextView mLockText;
	// Export PDF file path
	private String mPdfFilePath = "";

	private boolean mWideDisplay;
	private String mSearch;
	private Toast mToast;
	private ProgressDialog mImportPsfDialog;
	private AsyncTask<Void, Void, Void> mAsyncTask = null;

	private Dialog mImportPopup;
	private ProgressDialog mProgressDialog;
	private Handler mExportFilehandler;
	private boolean mRunning;

	private String mMakeNoteName;
	private ProgressDialog mAddNoteDialog;
	private AlertDialog mOpenFolderPopup;
	// Search
	private MenuItem mSearchMenu;
	private SearchView mSearchView;
	private Handler mHandler;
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
		// -1 makes the exports fall back to mSubFirstPageId.
		mFirstPageId = -1;
		int mLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
		// Locked folder: ask for the password first
		if (mLock != 0 && !SettingInfo.mPassword_off && (!isCheckLock || (mLockLayout.getVisibility() == View.VISIBLE))) {
			// In view state 1 the lock message is shown in the wide pane while the password is
			// asked.
			if (mViewState == 1) {
				mMainLayout.showWidePane();
				mEmptyLayout.setVisibility(View.GONE);
				mLockLayout.setVisibility(View.VISIBLE);
				mViewLayout.setVisibility(View.GONE);

				mLockText.setText(R.string.locked_folder);
			}
			showPasswordInput(R.string.input_password, 6);
		} else {
			// In view state 1 the folder opens in the sub folder pane, and mFolderId stays
			// unchanged.
			if (mViewState == 1) {
				mMainLayout.showSubFolderPane();
				mSubFolderList.setFolderId(mProcessFolderId);
				mSubFolderList.listAdapterRefresh();
			} else {
				mFolderId = mProcessFolderId;
				mSearch = null;

				// The search is cleared so the opened folder lists all its items.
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
				// On a wide display an empty folder shows the empty layout instead of the lock or
				// viewer pane.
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
		mFirstPageId = -1;
		int mLock = Util.getFolderLock(SkyPenMain.this, mProcessFolderId);
		// Locked folder: ask for the password first
		if (mLock != 0 && !SettingInfo.mPassword_off && (!isCheckLock || (mLockLayout.getVisibility() == View.VISIBLE))) {
			showPasswordInput(R.string.input_password, 5);
		} else {
			showFolderLongMenuPopup(mLock);
		}
	}

	private Uri shareFileSave(Uri fileUri) {
		Uri mUri = null;

		File dir = new File(SkyPenConst.SKYPEN_PATH);
		// mkdir creates only the last level of the path.
		if(!dir.isDirectory()) {
			dir.mkdir();
		}
		String imgPath = fileUri.getPath();
		// decodeFile gives null for a missing or unreadable file, so recycle is guarded below.
		Bitmap src = BitmapFactory.decodeFile(imgPath);
		String getImgPath = Util.exportSaveBitmap(src, Bitmap.CompressFormat.JPEG);
		mUri = Util.insertMediaDB(SkyPenMain.this, getImgPath, "image/jpeg");
		// The bitmap is recycled only after it has been saved and added to the media database.
		if (src != null)
			src.recycle();

		return mUri;
	}

	/**
	 * Each flag is also the request code given to startActivityForResult.
	 */
	private void callFileManger(int flag) {
		try {
			Intent intent = new Intent();
			if (flag == 15) {
				intent.setAction("com.almero.filemanager.GET_CONTENT_SPECIAL");
				intent.putExtra("extension", "pdf");
				startActivityForResult(intent, 15);
			} else if (flag == 16) {
				intent.setAction("com.almero.filemanager.GET_CONTENT_SPECIAL");
				intent.putExtra("extension", "psf");
				startActivityForResult(intent, 16);
			} else if (flag == 17) {
				intent.setAction("android.intent.action.GET_CONTENT");
				intent.setType("image/*");
				startActivityForResult(intent, 17);
			}
		} catch (Exception e) {
			Util.callToast(mToast, R.string.not_excute_app);
		}
	}

	private void importPsfThread(final String importFilePath) {
		// The old dialog reference is dropped without being dismissed.
		if (mImportPsfDialog != null) {
			mImportPsfDialog = null;
		}
		mImportPsfDialog = new ProgressDialog(this);
		mImportPsfDialog.setMessage(getString(R.string.loading));
		mImportPsfDialog.setIndeterminate(true);
		mImportPsfDialog.setCancelable(false);
		// Dismissing the dialog cancels a running import and refreshes the list. It also clears
		// the field so a later import starts fresh.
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

		// The background import starts only after the dialog is on screen.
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

	private void importPsfFile(String importFilePath) {
		String tempPath = SkyPenConst.SDCARD_PATH+ SkyPenConst.DEFAULT_PATH +"/ziptemp";
		File f = new File(tempPath);
		if(!f.exists()) {
			f.mkdirs();
		}

		mHandler.sendEmptyMessage(3);
		if (Util.unZip(importFilePath, tempPath)) {
			String[] zipList = Util.unZipList();
			mHandler.sendEmptyMessage(3);
			if (zipList != null) {
				String[] zipListString = null;
				String nameFilePath = null;
				// With more than one entry, the last one is the name file and the others are note
				// directories. With exactly one entry there is no name file.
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
				// With no name file, the name comes from the archive file name without ".psf". For
				// example, "trip.psf" gives "trip".
				if (nameFilePath == null) {
					File getPsfFile = new File(importFilePath);
					nameFilePath = getPsfFile.getName().substring(0, getPsfFile.getName().length() - ".psf".length());
				}
				// psf to sketch insert
				mHandler.sendEmptyMessage(3);
				insertDbPsfPageNote(zipListString, nameFilePath, mFolderId);
				Util.callToast(mToast, R.string.saved);

			}
		 } else {
			// Dismissing here runs the dismiss listener, which cancels the task and refreshes the
			// list.
			if (mImportPsfDialog != null)
				mImportPsfDialog.dismiss();
			Util.callToast(mToast, R.string.savefailed);
		}
		// The temporary unzip directory is removed whether or not the import worked.
		Util.deleteDir(tempPath);
	}

	private void showImportMenuPopup() {
		// A full SD card stops the import before any choice is offered.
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
				// Row positions map to request codes: 0 is image (17), 1 is PDF (15) and 2 is PSF
				// (16). Row 2 exists only when USE_PSF_FILE is set.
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
		mAddNoteDialog = new ProgressDialog(this);
		mAddNoteDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.scrubber_progress_horizontal_holo_light));
		mAddNoteDialog.setTitle(R.string.adding_note); // make note(Adding 노트 추가중입니다...)
		mAddNoteDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The bar counts one step per image sent to the service.
		mAddNoteDialog.setMax(getImgList.length);
		mAddNoteDialog.setCancelable(false);
		mAddNoteDialog.show();
		mAddNoteDialog.setProgress(0);

		Intent newfolderIntent = new Intent("com.almero.app.skypen_extend.action.BG_SAVE");
		newfolderIntent.putExtra("PDF_BG_NAME", mMakeNoteName);
		newfolderIntent.putExtra("PDF_BG_LIST", getImgList);
		newfolderIntent.putExtra("FOLDER_INDEX", mFolderId);
		startService(newfolderIntent);

		// The name is cleared after it has gone into the intent, so it is not reused.
		mMakeNoteName = null;// Initialization
	}

	private void exportPdfFile(final String[] inputArray) {
		File f = new File(SkyPenConst.SKYPEN_PATH);
		if(!f.isDirectory())
			f.mkdirs();

		try {
			// Export PDF file path
			mPdfFilePath = Util.getExportFilePath(2);

			Intent viewInfo = new Intent("com.tf.intent.action.IMG2PDF");
			viewInfo.putExtra("input", inputArray);
			viewInfo.putExtra("output", mPdfFilePath);
			startActivityForResult(viewInfo, 13);

		} catch (Exception e) {
			// PDF converter app not available
			Util.removeFolder(SkyPenConst.SKYPEN_PATH + "/" + "/temp");
			Util.callToast(mToast, R.string.not_excute_app);
		}

	}

	// Batch saved before  It is displayed after operating by the progress bar
	private void exportJpgFile() {
		final int id;
		// The first page id of a directly opened folder is used when set. Otherwise the sub pane's
		// id is used.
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
			// Each page directory holds its rendered MemoView.jpg.
			inputArray[i] = getFileName + "/" + "MemoView" + ".jpg";
		}
		File f = new File(SkyPenConst.SKYPEN_PATH);
		if(!f.isDirectory()) {
			f.mkdirs();
		}

		mRunning = true;
		popupRunExportJpg(inputArray.length);

		// Pending messages on the old handler are removed, so an earlier export chain cannot keep
		// running next to the new one.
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
					// Files are copied from the last one back to the first, one per message. With
					// 3 files the indexes are 2, 1, 0, and then -1 ends the run.
					final int progress = count - mProgressDialog.getProgress() - 1;
					if(progress >= 0) {
						final String date  = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
						final String fileTitle = "Note" + "_" + date;
						String filePath = SkyPenConst.SKYPEN_PATH + "/" + fileTitle + ".jpg";
						final File srcFile = new File(inputArray[(progress)]);
						File dstFile = new File(filePath);
						int index = saveCount;
						// The name gets a suffix until it is free: Note_<date>.jpg, then
						// Note_<date>(1).jpg, then (2), and so on. saveCount is always 0, so the
						// first suffix is (1).
						while(dstFile.exists()) {
							index++;
							filePath = SkyPenConst.SKYPEN_PATH + "/" + fileTitle +"("+ index+")" + ".jpg";
							dstFile = new File(filePath);
						}
						if (Util.copyFile(srcFile, dstFile)) {
							mProgressDialog.incrementProgressBy(1);
							// Each message copies one file and posts the next. The progress count
							// in the dialog is the only loop state, so clearing mProgressDialog or
							// mRunning stops the chain.
							mExportFilehandler.sendEmptyMessage(0);
							Uri uri = Util.insertMediaDB(SkyPenMain.this,
									filePath,
									"image/jpeg");
							sendBroadcast(new Intent("com.almero.app.skypen_extend.action.PIC_SAVE", uri));
						} else {
							// On a failed copy no message is posted, so the export stops with the
							// files copied so far.
							mProgressDialog.dismiss();
							mProgressDialog = null;
							Util.callToast(mToast, R.string.file_savefail);
						}
					} else {
						// A negative index means every file was copied.
						mProgressDialog.dismiss();
						mProgressDialog = null;
						showOpenFolderPopup();
					}
				}
			}

		};
		mExportFilehandler.sendEmptyMessage(0);
	}

	private void exportPsfFile() {
		// Export runs only when the SD card is not full.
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
            // The name of the current note is written to a temporary file, so that it goes into
            // the archive.
            String sketchFileName = null;
			if (mFolderThumb) {
				sketchFileName = mFolderThumbList.getSketchFileName(mFolderThumbList.getCurrentPos());
			} else {
				sketchFileName = mFolderList.getSketchFileName(mFolderList.getCurrentPos());
			}
			if (sketchFileName != null) {
                Util.saveText(sketchFileName, nameFilePath);
            }

			final String saveZipFilePath = Util.getExportFilePath(3);
			if(saveZipFilePath != null) {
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
					if(!mRunning) {
						return;
					}

					if(mProgressDialog != null)
					{
						// The progress value is used as the index of the next page directory to
						// add. When it equals the array length, all pages are in.
						final int progress = mProgressDialog.getProgress();
						if(progress < inputArray.length) {
							try {
								// On failure or exception the archive is closed and the temporary
								// name file is deleted, so neither is left behind.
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
							}
						} else {
							// FolderName.dat is added as the last zip entry. importPsfFile reads
							// the last entry as the note name when there is more than one.
							Util.saveZipProcess(nameFilePath);
							Util.saveZipClose();
							Util.removeFile(nameFilePath);
							mProgressDialog.dismiss();
							mProgressDialog = null;
							// The scan makes the new .psf file visible to other apps.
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
		// The id argument is not used. The sketch is taken from the gallery's current position.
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

		// The viewer is set up only for a positive first page id. A sketch id of 0 means none is
		// chosen, so the first page is shown.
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
		if (mThumbGallery != null) {
			// A position of -1 clears the selected sketch without updating the view.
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
		showLongClickPopup();
	}

	// Returns internal delete
	@Override
	public void onSketchpadGalleryFragmentDeleteButtonClick() {
		// Delete card view
		mMainLayout.showWidePane();
		Intent newIntent = new Intent(SkyPenMain.this, SkyPenDeleteList.class);
		// The extra key is kept exactly as written. The result comes back with request code 20.
		newIntent.putExtra("FIRST_PGAE_INDEX", mFirstPageId);
		startActivityForResult(newIntent, 20);
	}

	@Override
	public void onSketchpadGalleryFragmentCloseButtonClick() {
		mMainLayout.showWidePane();
	}
}
