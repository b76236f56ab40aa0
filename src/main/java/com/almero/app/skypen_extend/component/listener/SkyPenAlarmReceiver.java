/*
 * Shows the notification for a memo alarm when it fires. onReceive reads the memo row id from the
 * INDEX extra, and callMemoInfo fills mDir, mThumbPath, mFolderId and mFirstPageIndex from
 * SkyPenProvider before the memo's data is loaded from mDir. If the stored alarm time matches now,
 * the ringer mode and the memo's alarm mode choose sound or vibration, and alarmShowNoti posts the
 * notification. The alarm flag is then cleared and saved, and an open SkyPenView is told by
 * broadcast. mMemoData must be loaded before alarmShowNoti and saveMemoData, because both read it.
 */
package com.almero.app.skypen_extend.component.listener;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.SkyPenView;

import java.util.Calendar;
import java.util.List;

public class SkyPenAlarmReceiver extends BroadcastReceiver{

	/**
	 * Memo data loaded in onReceive; alarmShowNoti and saveMemoData read it, so it is released
	 * only at the end of onReceive.
	 */
	private SkyPenDataNormalByte mMemoData;

	private Notification.Builder mNotiBuilder;
	private NotificationManager mNotiManager = null;
	/**
	 * Static, so it keeps counting across broadcasts while the process lives; each notification
	 * shows the next number, e.g. the third alarm shows 3.
	 */
	private static int mCount = 0;
	/**
	 * Repeat index for Vibrator.vibrate; -1 plays the pattern once without looping.
	 */
	private final int REPEAT_CNT = -1;
	/**
	 * Wake lock timeout in milliseconds, so a screen woken by the alarm is held on for at most 15
	 * seconds.
	 */
	private static final long ALERT_TIMEOUT = 15000;
	/**
	 * Vibrator pattern: wait 200 ms, vibrate 200 ms, pause 500 ms, then vibrate 300 ms.
	 */
	private final long[] VIBRATE_PATTERN = {200, 200, 500, 300};

	/**
	 * Columns requested by callMemoInfo; of the result it reads dir, folder_id, path and
	 * firstpage_id.
	 */
	private static final String[] PROJECTION_DETAIL = new String[]{
		"_id",
		"dir",
		"path",
		"name",
		"date",
		"locate",
		"folder_id",
		"firstpage_id",
		"page_number",
		"lock",
		"Favorite",
		"Favorite_Tag",
		"templet"
	};

	private int mCurrIndex;
	private int mFolderId;
	private long mNowCalendar;
	private String mDir;
	private String mThumbPath = null;

	private ContentResolver mContentResolver;
	private Cursor mCursor;
	/**
	 * Row id of the memo's first page; it equals mCurrIndex when the row itself is the first page.
	 */
	private int mFirstPageIndex = 0;
	private Toast mToast;

	@Override
	public void onReceive(Context context, Intent intent) {
		final Calendar now = Calendar.getInstance();
		mNowCalendar = now.getTimeInMillis();

		mNotiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotiBuilder = new Notification.Builder(context.getApplicationContext());

		// noti supplies the vibrate pattern that is put on the builder in vibrate ringer mode.
		Notification noti = new Notification();
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		noti.flags |= Notification.FLAG_INSISTENT;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.vibrate = VIBRATE_PATTERN;

		final int seflWakeup = PowerManager.FULL_WAKE_LOCK |
			PowerManager.ACQUIRE_CAUSES_WAKEUP;

		PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(seflWakeup, "FXMANIA");

		// The wake lock is taken only when the screen is off, and its timeout releases it with no
		// explicit release call.
		if(!mPowerManager.isScreenOn()){
			mWakeLock.acquire(ALERT_TIMEOUT);
		}

		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched; its top activity's class name later decides whether
		// SkyPenView gets the alarm broadcast. An empty list gives an empty name, which never
		// matches.
		List<ActivityManager.RunningTaskInfo> runT = am.getRunningTasks(1);
		String runningTask = runT.isEmpty() ? "" : runT.get(0).topActivity.getClassName();

		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

		int alarmMode = 0;

		mContentResolver = context.getContentResolver();
		// Row id of the memo whose alarm fired, as AlarmBootReceiver puts it; it defaults to 0
		// when the extra is absent.
		mCurrIndex = intent.getIntExtra("INDEX", 0);

		callMemoInfo();

		// mDir stays null when no row matched the id with locate 0, and then nothing is shown.
		if (mDir != null) {
			if (mMemoData != null) {
				mMemoData.clearAll();
				mMemoData = null;
			}
			mMemoData = (SkyPenDataNormalByte) Util.loadData(context, mDir, 0);

			if (mMemoData != null) {
				Time nowTime = new Time();
				nowTime.set(mNowCalendar);

				Time saveTime = new Time();
				saveTime.set(mMemoData.getAlarmTimeData());

				// Fires only if the stored alarm time shares year, month, hour and minute with
				// now. A broadcast received a minute or more late, e.g. alarm 09:30 received at
				// 09:31, shows nothing and leaves the alarm flag set.
				if(nowTime.year == saveTime.year && (nowTime.month+1) == (saveTime.month+1)
					&& nowTime.hour == saveTime.hour && nowTime.minute == saveTime.minute){

					alarmMode = mMemoData.getAlarmModeData();

					// In normal ringer mode, mode 0 uses the default notification sound, 1
					// vibrates directly through Vibrator, 2 does both, and 3 sets the sound
					// returned by getDefaultUri(0). Any other mode sets neither.
					if(audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
						switch(alarmMode){
						case 0:
							mNotiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
							break;
						case 1:
							vib.vibrate(VIBRATE_PATTERN, REPEAT_CNT);
							break;
						case 2:
							mNotiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
							vib.vibrate(VIBRATE_PATTERN, REPEAT_CNT);
							break;
						case 3:
							mNotiBuilder.setSound(RingtoneManager.getDefaultUri(0));
							break;
						}
					} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
						switch(alarmMode){
						case 0:
							mNotiBuilder.setVibrate(noti.vibrate);
							break;
						case 1:
							mNotiBuilder.setVibrate(noti.vibrate);
							break;
						case 2:
							mNotiBuilder.setVibrate(noti.vibrate);
							break;
						case 3:
							mNotiBuilder.setSound(RingtoneManager.getDefaultUri(0));
							break;
						}
					} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
						switch(alarmMode){
						case 0:
						case 1:
						case 2:
						case 3:
							mNotiBuilder.setSound(RingtoneManager.getDefaultUri(0));
							break;
						}
					}

					// Replaces the folder id read by callMemoInfo with the one Util resolves for
					// the row id; alarmShowNoti uses it for the lock check.
					mFolderId = Util.getFolderId(context, mCurrIndex);

					// Without a thumbnail path no notification is posted, but the alarm flag is
					// still cleared below.
					if (mThumbPath != null) {
						alarmShowNoti(context, mCurrIndex, mThumbPath, mFirstPageIndex, mFolderId);
					}

					// Clearing and saving the alarm flag stops AlarmBootReceiver, which only
					// re-arms memos whose alarm is on, from setting it again after a reboot.
					mMemoData.setAlarm(false);
					saveMemoData(context, mMemoData);

					// The alarm_receive broadcast goes out only while SkyPenView is the top
					// activity found through getRunningTasks above.
					if(runningTask.equals("com.almero.app.skypen_extend.page.SkyPenView")){
						Intent broadIntent = new Intent();
						broadIntent.setAction("com.almero.app.skypen_extend.alarm_receive");
						context.sendBroadcast(broadIntent);
					}

				}

			}

			// Released whether or not the alarm time matched.
			if (mMemoData != null) {
				mMemoData.clearAll();
				mMemoData = null;
			}
		}
	}

	/**
	 * Looks up the row for mCurrIndex, limited to locate 0, and copies its dir, folder id,
	 * thumbnail path and first page id into fields. mDir is taken from the row only while it is
	 * still null, so a value already held is kept. With no match, the fields keep their previous
	 * values. The cursor is closed and nulled before returning.
	 */
	private void callMemoInfo() {
		final String sorting = "page_number ASC";

		if (mCursor != null) {
			mCursor.close();
		}

		if (mContentResolver != null) {
			final String listWhere = "(_id = " + mCurrIndex + ") AND locate = 0";
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, listWhere, null, sorting);
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
				if (mDir == null) {
					mDir = mCursor.getString(mCursor.getColumnIndex("dir"));
				}
				mFolderId = mCursor.getInt(mCursor.getColumnIndex("folder_id"));
				mThumbPath = mCursor.getString(mCursor.getColumnIndex("path"));

				// A firstpage_id of 0 marks the row as its own first page, e.g. row 12 with
				// firstpage_id 0 gives 12, while firstpage_id 5 gives 5.
				if (mCursor.getInt(mCursor.getColumnIndex("firstpage_id")) == 0) {
					mFirstPageIndex = mCurrIndex;
				} else {
					mFirstPageIndex = mCursor.getInt(mCursor.getColumnIndex("firstpage_id"));
				}

			}
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

	}

	/**
	 * Builds and posts the alarm notification, keyed by the memo row id, which opens SkyPenView
	 * with the memo's extras when tapped.
	 */
	private void alarmShowNoti(Context context, int index, String path, int firstIndex, int folderId) {
		mNotiBuilder.setSmallIcon(R.drawable.ic_menu_alarm_touch);

		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
		// Decodes the thumbnail at half width and half height, a quarter of the pixels.
		options.inSampleSize = 2;

		// && binds tighter than ||, so the real thumbnail is shown when the note, its first page
		// and its folder are all unlocked, or when Util.getPasswordOff is true. Otherwise a lock
		// image stands in for the thumbnail.
		if ((Util.getNoteLock(context, index) == 0) &&
			(Util.getNoteLock(context, firstIndex) == 0) &&
			(Util.getFolderLock(context, folderId) == 0) || Util.getPasswordOff(context)) {
			mNotiBuilder.setLargeIcon(BitmapFactory.decodeFile(path, options));
		} else {
			BitmapDrawable bDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_noti_thumbnail_lock);
			mNotiBuilder.setLargeIcon(bDrawable.getBitmap());
		}

		mNotiBuilder.setWhen(mNowCalendar);
		mNotiBuilder.setTicker(context.getString(R.string.noti_alarm));

		String alarmDate;

		// The title date is the stored alarm time as yyyy-MM-dd followed by Util's time string,
		// not the time the broadcast arrived.
		alarmDate = DateFormat.format("yyyy-MM-dd ", mMemoData.getAlarmTimeData()).toString()  +
		Util.getTimeString(context, mMemoData.getAlarmTimeData(), false);

		mNotiBuilder.setContentTitle(context.getString(R.string.noti_alarm) + "(" + alarmDate + ")");
		mNotiBuilder.setContentText(context.getString(R.string.noti_text));

		mNotiBuilder.setNumber(++mCount);

		final Intent intent = new Intent(context, SkyPenView.class);

		intent.putExtra("FIRST_PGAE_INDEX", firstIndex);
		intent.putExtra("INDEX", index);
		intent.putExtra("MEMO_ALARM", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Using the row id as request code gives each memo its own PendingIntent. Using it as
		// notification id makes a second alarm for the same memo replace the first notification.
		final PendingIntent penIntent = PendingIntent.getActivity(context, index, intent, 0);

		mNotiBuilder.setContentIntent(penIntent);
		mNotiBuilder.setAutoCancel(true);

		mNotiManager.notify(index, mNotiBuilder.getNotification());

	}

	/**
	 * Writes mMemoData back to mDir. On failure the Toast is created once and reused, and
	 * Util.callToast is given the save-failed message.
	 */
	private void saveMemoData(Context context, SkyPenDataNormalByte memoData) {
		boolean defaultResSave = Util.saveData(context, mDir, mMemoData, true, 0);
		if (!defaultResSave) {
			if (mToast == null) {
				mToast = Toast.makeText(context, R.string.inputcontent, Toast.LENGTH_SHORT);
			}
			Util.callToast(mToast, R.string.savefailed);
		}
	}

}
