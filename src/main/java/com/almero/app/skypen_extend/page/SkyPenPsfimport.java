/*
 * Imports a .psf note archive opened through a VIEW intent. A content URI is first copied into the
 * cache directory and marked for deletion on destroy, while any other URI is used by its path. A
 * confirmation popup starts the import: accepting it shows a non-cancellable progress dialog,
 * whose show event launches a background task. That task unzips the archive into a scratch folder,
 * inserts one database row per extracted page directory, and opens the viewer when a first page
 * was inserted. Along the way the task posts three messages to a main-thread handler, which steps
 * mPsfState through 0, 1, 2 and back to 0 to change the progress text and finally dismiss the
 * dialog.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SkyPenPsfimport extends Activity{
	
	/**
	 * Message code sent by the background import; each message advances the progress dialog by one
	 * phase.
	 */
	public final static int HANDLE_EVENT_IMPORT_PSF = 0x000001;
	private Handler mHandler;
	private AsyncTask<Void, Void, Void> mAsyncTask;
	private ProgressDialog mImportPsfDialog;
	private AlertDialog mPopup;
	private String mFilePath;
	/**
	 * True only when mFilePath points at the cache copy made in onCreate, so onDestroy deletes
	 * that copy and never a file the intent pointed to directly.
	 */
	private boolean mDelete;
	/**
	 * Set when the user accepts the popup, so its dismiss listener can tell an accepted dismissal
	 * from a back press or outside touch and finish only in the latter case.
	 */
	private boolean mRun;
	/**
	 * Row id of the note's first page, parsed from the insert's URI; it stays 0 when nothing was
	 * inserted, which suppresses launching the viewer.
	 */
	private int mPageFirstID;
	/**
	 * Progress phase shared by the handler and onConfigurationChanged: 0 shows loading text, 1
	 * phase-one text, 2 phase-two text.
	 */
	private int mPsfState = 0;
	private Toast mToast;
	
	@Override
	protected void onDestroy() {
		if (true == mDelete) {
			if (null != mFilePath) {
				/* delete temp_file */
				File file = new File(mFilePath);
				file.delete();
			}
		}
		mToast = null;
		mFilePath = null;
		// Dialogs are dismissed before super.onDestroy so none stays attached to the window being
		// destroyed.
		if (null != mPopup) {
			mPopup.dismiss();
			mPopup = null;
		}

		if (null != mImportPsfDialog) {
			mImportPsfDialog.dismiss();
			mImportPsfDialog = null;
		}
		if (null != mAsyncTask) {
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = Toast.makeText(new ContextThemeWrapper(this, R.style.main_theme), R.string.inputcontent, Toast.LENGTH_SHORT);
		
		Intent intent = getIntent();
		// Only ACTION_VIEW launches are handled; a missing or different action closes the activity
		// at once.
		if ((null == intent.getAction()) || (false == intent.getAction().equals(Intent.ACTION_VIEW))) {
			finish();
			return;
		}
		
		Uri uri = intent.getData();
		if (null == uri) {
			finish();
			return;
		}
		
		if (0<=uri.toString().indexOf("content://")) {
			Cursor c = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				c = getContentResolver().query(uri, null, null, null, null);
				// An empty result means there is nothing to import; a null cursor throws here and
				// is handled by the catch block, which also finishes.
				if ( 0 == c.getCount()) {
					c.close();
					finish();
					return;
				}
				c.moveToNext();
				// The copy keeps the file's own .psf name, which names a note whose archive holds
				// no name of its own.
				int nameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				String name = (0 <= nameColumn) ? c.getString(nameColumn) : null;
				is = getContentResolver().openInputStream(uri);
				if (null != is) {
					// getName() strips any directory part from the display name. Example:
					// "Trip.psf" gives <cache>/Trip.psf, while "trip.PSF" or no name gives
					// <cache>/temp.psf.
					mFilePath = getCacheDir().getPath() + "/" + ((null != name && name.endsWith(".psf")) ? new File(name).getName() : "temp.psf");
					File file = new File(mFilePath);
					os = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len = 0;

					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
					os.close();
					is.close();
					/* delete temp_file */
					mDelete = true;
				}
				c.close();
			} catch (Exception e) {
				closeQuietly(c);
				closeQuietly(is);
				closeQuietly(os);
				finish();
				return;
			}
		}
		
		// Still null for non-content URIs, or when openInputStream returned null.
		if (null == mFilePath) {
			mFilePath = uri.getPath();
		}
		if (null == mFilePath) {
			finish();
			return;
		}

		File file = new File(mFilePath);
		// The existence check covers both the cache copy and a direct path.
		if (false == file.exists()) {
			finish();
			return;
		}
		initPopup();
		// The handler is created on the main thread here and is used only after the user accepts
		// the popup, which happens after onCreate returns.
		initHandler();
	}

	/**
	 * Used on the error path for the cursor and both streams; null is skipped and an IOException
	 * from close is ignored.
	 */
	private void closeQuietly(Closeable closeable) {
		if (null != closeable) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	private void initPopup() {
		mPopup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.main_theme))
		.setTitle(R.string.view)
		.setMessage(getString(R.string.psf_view_message))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// mRun must be set before dismiss(), because dismiss fires the listener below,
				// which would otherwise finish the activity.
				mRun = true;
				mPopup.dismiss();
				importPsfThread(mFilePath);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				finish();
			}
		})
		.create();
		
		mPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!mRun) {
					finish();
				}
			}
		});
		mPopup.show();
	}
	
	private void initHandler() {
		// Without a looper argument the handler binds to the main thread's looper, so
		// handleMessage can update dialogs while messages come from the background task.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_EVENT_IMPORT_PSF:
					// Messages that arrive after the dialog is gone are ignored and leave
					// mPsfState unchanged.
					if (null != mImportPsfDialog) {
						switch (mPsfState) {
						case 0:
							mImportPsfDialog.setMessage(getString(R.string.import_psf_phase1));
							mPsfState = 1;
							break;
						case 1:
							mImportPsfDialog.setMessage(getString(R.string.import_psf_phase2));
							mPsfState = 2;
							break;
						case 2:
							// Dismissing at phase 2 fires the dismiss listener set in
							// importPsfThread, which clears the dialog reference and cancels the
							// task.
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
	 * The task starts only once the dialog is shown, so the handler's first message finds the
	 * dialog in place.
	 */
	private void importPsfThread(final String importFilePath) {
		if (null != mImportPsfDialog) {
			mImportPsfDialog = null;
		}
		mImportPsfDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.main_theme));
		mImportPsfDialog.setMessage(getString(R.string.loading));
		mImportPsfDialog.setIndeterminate(true);
		// Not cancellable, so the back key cannot dismiss it and cancel a running import.
		mImportPsfDialog.setCancelable(false);		
		// Dismissal by the third handler message or by onDestroy clears the reference and cancels
		// the task.
		mImportPsfDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				mImportPsfDialog = null;
				if (null != mAsyncTask) {
					mAsyncTask.cancel(true);
					mAsyncTask = null;
				}
			}		
		});
		mImportPsfDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface arg0) {	
				mAsyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						importPsfFile(importFilePath);
						return null;
					}
				};	
				mAsyncTask.execute();
			}
		});
		mImportPsfDialog.show();
	}
	
	/**
	 * Runs on the background thread. It sends progress messages before the unzip, after listing
	 * the entries and before the database insert, then finishes the activity whatever the outcome.
	 */
	private void importPsfFile(final String importFilePath) {
		
		// Scratch folder is created if missing and deleted after the import, whether or not the
		// import succeeded.
		String filePath = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/ziptemp";
		File theme = new File(filePath);
		if (!theme.exists()) {
			theme.mkdirs();
		}

		mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
		if (false == Util.unZip(importFilePath, filePath)) {
			Util.callToast(mToast,R.string.savefailed);
		} else {
			// When this list is null, nothing is inserted and no toast is shown.
			String[] zipList = Util.unZipList();
			mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
			if (null != zipList) {
				String[] pageDir = null;
				String makeNoteName = null;				
				// With two or more entries, the last one is a text file holding the note name; it
				// is read, then removed, and the rest are page directories. Example: four entries
				// give three pages, with the name read from entry 3.
				if (zipList.length>1) {
					pageDir = new String[zipList.length-1];
					for (int i=0 ; i<pageDir.length ; i++) {
						pageDir[i] = Util.renameNoteDirName(zipList[i]);
					}
					makeNoteName = Util.loadText(zipList[zipList.length-1]);
					Util.removeFile(zipList[zipList.length-1]);
				} else {
					pageDir = new String[zipList.length];
					pageDir[0] = Util.renameNoteDirName(zipList[0]);				
				}
				// Falls back to the file name minus ".psf". Example: ".../Trip.psf" gives "Trip",
				// which is why the cache copy keeps the display name.
				if (null == makeNoteName) {
					/* Note Name */
					File temp = new File(importFilePath);
					makeNoteName = temp.getName().substring(0, temp.getName().length() - ".psf".length());
				}
				mHandler.sendEmptyMessage(HANDLE_EVENT_IMPORT_PSF);
				insertDbPsfPageNote(pageDir, makeNoteName, 0);

				Util.callToast(mToast,R.string.saved);
			}
		}
		// unZip Directory remove
		Util.deleteDir(filePath);

		// The viewer gets the first page id both as the first-page index and as the current index.
		final Intent mIntent = new Intent(this, SkyPenView.class);
		mIntent.putExtra("FIRST_PGAE_INDEX", mPageFirstID);
		mIntent.putExtra("INDEX", mPageFirstID);
		mIntent.putExtra("MEMO_ALARM", true);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		// 0 means no note row was inserted, so the activity only finishes.
		if (0 != mPageFirstID) {
			startActivity(mIntent);
		}
		finish();	
	}

	/**
	 * The first row carries dir, path, name, folder and an optional cover; the following rows
	 * point to it through firstpage_id, with page_number values 1 to n-1 and the default name.
	 * Only the note's final row is inserted without not_send_update_noti.
	 */
	private void insertDbPsfPageNote(final String[] pageDir, final String makeNoteName, final int folderId) {
		/* Cover image */
		File coverFile = new File(pageDir[0] + "/" + "cover.png");

		/* firstPage insert */
		ContentValues cv = new ContentValues();
		String filePath = Util.getFilePath(pageDir[0], 0);
		cv.put("dir", pageDir[0]);
		cv.put("path", filePath);
		cv.put("name", makeNoteName);
		cv.put("folder_id", folderId);
		if (coverFile.exists()) {
			cv.put("cover", coverFile.getPath());
		}

		if (pageDir.length > 1) {
			cv.put("not_send_update_noti", true);
		}

		Uri uri = Util.setDbInsert(this, cv);
		// Later rows link to this id, and the viewer is opened on it.
		mPageFirstID = (int) ContentUris.parseId(uri);
		Util.changeFolderPermission(pageDir[0]);
		/* remaining pages insert */
		String defaultName = Util.getDefaultNoteName();
		for (int i=1;i<pageDir.length;i++) {
			cv = new ContentValues();
			cv.put("page_number", i);
			cv.put("firstpage_id", mPageFirstID);
			filePath = Util.getFilePath(pageDir[i], 0);
			cv.put("dir", pageDir[i]);
			cv.put("name", defaultName);
			cv.put("path", filePath);
			// Example: with three pages, rows 0 and 1 get the flag and row 2 does not.
			if ( i < pageDir.length -1 ) {
				cv.put("not_send_update_noti", true);
			}
			Util.setDbInsert(this, cv);
			Util.changeFolderPermission(pageDir[i]);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup is rebuilt rather than kept; its dismiss listener is removed first so that
		// dismissing it here does not finish the activity.
		if (null != mPopup) {
			mPopup.setOnDismissListener(null);
			mPopup.dismiss();
			mPopup = null;
			initPopup();
		}

		if (null != mImportPsfDialog) {
			// The progress text is restored from mPsfState.
			switch (mPsfState)
			{
				case 0 :
					mImportPsfDialog.setMessage(getString(R.string.loading));
					break;
				case 1 :
					mImportPsfDialog.setMessage(getString(R.string.import_psf_phase1));
					break;
				case 2 :
					mImportPsfDialog.setMessage(getString(R.string.import_psf_phase2));
					break;
			}
		}
	}

}
