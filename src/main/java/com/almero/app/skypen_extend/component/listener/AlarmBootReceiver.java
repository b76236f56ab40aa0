/*
 * Re-arms memo alarms after the device boots and clears leftover undo directories. On
 * ACTION_BOOT_COMPLETED it restores the storage paths and walks every row of the SkyPenProvider
 * table, loading each memo's data from its dir. When a memo's alarm is on and not yet past, it
 * schedules an RTC_WAKEUP alarm that fires SkyPenAlarmReceiver. The fields mDir and mIndex carry
 * the current row into pendingIntent, so both must be set before it is called.
 */
package com.almero.app.skypen_extend.component.listener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.FileNameFilter;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;

import java.io.File;
import java.util.Calendar;

public class AlarmBootReceiver extends BroadcastReceiver{

	/**
	 * Memo data of the row being processed; it is cleared and dropped before and after each load,
	 * so only one memo's data is held at a time.
	 */
	private SkyPenDataNormalByte mMemoData;
	/**
	 * Request code for the PendingIntent, taken from the memo's alarm set index; distinct request
	 * codes keep one memo's alarm from replacing another's.
	 */
	private int mIndex = 0;
	private String mDir;

	private ContentResolver mContentResolver;
	private Cursor mCursor;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String getAction = intent.getAction();

		// Other broadcasts, and intents without an action, are ignored.
		if((getAction != null)&&(getAction.equals(Intent.ACTION_BOOT_COMPLETED))){
			// A boot starts a new process, so the storage paths SkyPenMain sets up are set here.
			SkyPenFeature.setModelFeature();
			if (SkyPenFeature.USE_SDCARD_STORAGE) {
				SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
			}
			if (SkyPenFeature.USE_MARKET) {
				SkyPenConst.setDataPathForMarket();
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar now = Calendar.getInstance();

			mContentResolver = context.getContentResolver();
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, null, null, null, null);
			// Rows with a null dir are skipped; every other row is loaded from storage through its
			// dir.
			while (mCursor.moveToNext()) {
				mDir = mCursor.getString(mCursor.getColumnIndex("dir"));
				if (mDir == null) {
					continue;
				}

				if (mMemoData != null) {
					mMemoData.clearAll();
					mMemoData = null;
				}
				mMemoData = (SkyPenDataNormalByte) Util.loadData(context, mDir, 0);

				if (mMemoData != null) {
					// Only alarms that are on and due now or later are set; an alarm whose time
					// passed while the device was off is dropped, e.g. with now 10:00 an alarm at
					// 09:30 is not re-armed.
					if (mMemoData.getAlarm() && now.getTimeInMillis() <= mMemoData.getAlarmTimeData()) {
						mIndex = mMemoData.getAlarmSetIndex();
						alarmManager.set(AlarmManager.RTC_WAKEUP, mMemoData.getAlarmTimeData(), pendingIntent(context));
					}
				}

				if (mMemoData != null) {
					mMemoData.clearAll();
					mMemoData = null;
				}
			}
			mCursor.close();
			// Entries under SDCARD_PATH that FileNameFilter accepts and whose path contains /undo_
			// are removed with Util.deleteDir; listFiles returns null when the path is not a
			// readable directory, hence the null check.
			final File[] fileList = new File(SkyPenConst.SDCARD_PATH).listFiles(new FileNameFilter());
			if (fileList != null) {
				for (File currFile : fileList) {
					if (currFile.getAbsolutePath().contains("/undo_")) {
						Util.deleteDir(currFile.getAbsolutePath());
					}
				}
			}

		}
	}

	// Builds the broadcast that re-arms the alarm of the memo stored in mDir
	private PendingIntent pendingIntent(Context context) {
		// The receiver looks the memo up again by this row id, passed as the INDEX extra.
		int currIndex = Util.getIdByName(context, mDir);
		Intent alarmIntent = new Intent(context, SkyPenAlarmReceiver.class);
		alarmIntent.putExtra("INDEX", currIndex);
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getBroadcast(context, mIndex, alarmIntent, alarmIntent.getFlags());
	}
}
