/*
 * Tests a note's alarm from end to end under Robolectric. saveANote stores a one-page red note
 * through SavedPages and keeps its id, its folder and the shadow AlarmManager. The first test sets
 * the alarm through SkyPenView's alarm button and SkyPenAlarm's date, time and mode rows. It then
 * checks the scheduled RTC_WAKEUP alarm and what the viewer writes into the note's data file, and
 * cancels the alarm. The other two tests write an alarm straight into the data file and reach
 * SkyPenAlarmReceiver directly or through a boot broadcast. They check that the stored flag is
 * cleared and that a notification keyed by the note id is posted. The helpers idle the main looper
 * after each action so that posted work has run before the asserts.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SkyPenAlarmReceiver;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkyPenAlarmTest {
	private Context mContext;
	/**
	 * This is the row id of the note's first page, as returned by SavedPages.note. The tests
	 * expect it in the INDEX extras and as the notification id.
	 */
	private int mNoteId;
	/**
	 * This is the page folder for that id, and stored() reads the data file from it.
	 */
	private String mDir;
	/**
	 * The shadow lets the tests list, peek at and fire the alarms the app schedules.
	 */
	private ShadowAlarmManager mAlarms;

	@Before
	public void saveANote() {
		mContext = RuntimeEnvironment.getApplication();
		// External storage is marked mounted before SavedPages writes the note's files under the
		// external storage path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(mContext);
		mNoteId = SavedPages.note(mContext, Color.RED);
		mDir = Util.getDirNameById(mContext, mNoteId);
		mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The note has a single page, so "FIRST_PGAE_INDEX" (the key as the app spells it) and "INDEX"
	 * both get the same id.
	 */
	private SkyPenView openViewer() {
		Intent intent = new Intent(mContext, SkyPenView.class);
		intent.putExtra("FIRST_PGAE_INDEX", mNoteId);
		intent.putExtra("INDEX", mNoteId);
		SkyPenView view = Robolectric.buildActivity(SkyPenView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/**
	 * performItemClick needs the row's laid-out child view, and the position is also passed as the
	 * item id.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Page 0's data file is read back through Util.loadData on each call, so each assert sees what
	 * was last saved.
	 */
	private SkyPenDataNormalByte stored() {
		return (SkyPenDataNormalByte) Util.loadData(mContext, mDir, 0);
	}

	@Test
	public void alarmSetInTheScreenIsScheduledAndStoredWithTheNoteThenCancelled() {
		SkyPenView view = openViewer();
		View alarmBtn = view.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Alarm);
		alarmBtn.performClick();
		// The viewer starts SkyPenAlarm for a result with request code 8. The captured intent is
		// later handed back through receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(8, started.requestCode);
		// Robolectric does not start the requested activity itself, so SkyPenAlarm is built here
		// from the captured intent.
		SkyPenAlarm alarm = Robolectric.buildActivity(SkyPenAlarm.class, started.intent).setup().get();
		ListView rows = (ListView) alarm.findViewById(R.id.alarm_listView);

		// The preset time (this minute, seconds cleared) is not in the future.
		alarm.findViewById(R.id.action_button_done).performClick();
		// When the preset time is rejected, a toast is shown, the screen stays open and nothing is
		// scheduled.
		assertEquals(alarm.getString(R.string.time_error), ShadowToast.getTextOfLatestToast());
		assertFalse(alarm.isFinishing());
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());

		// The target is two days ahead at 09:15:00.000, which matches what the date and time
		// dialogs are set to below.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 2);
		when.set(Calendar.HOUR_OF_DAY, 9);
		when.set(Calendar.MINUTE, 15);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		// Row 0 opens the date dialog, row 1 the time dialog and row 2 the mode choice, and each
		// is picked up as the latest dialog.
		clickRow(rows, 0);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		confirm(date);
		clickRow(rows, 1);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 15);
		confirm(time);
		clickRow(rows, 2);
		AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing item 2 shows "Sound and vibrate" in the row and is stored as mode 2 in the data
		// file.
		shadowOf(mode).clickOnItem(2);
		confirm(mode);
		assertEquals("Sound and vibrate", ((TextView) rows.getChildAt(2).findViewById(R.id.info)).getText().toString());

		alarm.findViewById(R.id.action_button_done).performClick();
		assertTrue(alarm.isFinishing());
		// Done schedules exactly one alarm, and this reads it without removing it.
		ShadowAlarmManager.ScheduledAlarm scheduled = mAlarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
		// onCreate clears the seconds of the preset time, not its milliseconds.
		assertEquals(when.getTimeInMillis() / 1000, scheduled.getTriggerAtMs() / 1000);
		// The PendingIntent's saved intent targets SkyPenAlarmReceiver and carries the note id as
		// INDEX.
		Intent fire = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals(SkyPenAlarmReceiver.class.getName(), fire.getComponent().getClassName());
		assertEquals(mNoteId, fire.getIntExtra("INDEX", 0));

		// SkyPenAlarm's result is fed back to the viewer as if the viewer were returning to the
		// front. The checks that follow show the alarm in the note's data file only after this
		// step.
		shadowOf(view).receiveResult(started.intent, shadowOf(alarm).getResultCode(), shadowOf(alarm).getResultIntent());
		assertTrue(alarmBtn.isActivated());
		SkyPenDataNormalByte data = stored();
		assertTrue(data.getAlarm());
		assertEquals(scheduled.getTriggerAtMs(), data.getAlarmTimeData());
		assertEquals(2, data.getAlarmModeData());
		// The stored set index is the number taken from the note's folder name.
		assertEquals(Util.getNumberFromDirName(mDir), data.getAlarmSetIndex());

		// A second tap on the button offers to cancel it.
		alarmBtn.performClick();
		// The cancel is confirmed with the dialog's positive button.
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		assertFalse(alarmBtn.isActivated());
		assertFalse(stored().getAlarm());
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
	}
	@Test
	public void anAlarmWhileNoTaskOfTheAppRunsPostsItsNotification() throws InterruptedException {
		// Sleeping 2 seconds in the last two seconds of a minute keeps the stored time and the
		// receiver's minute check in the same minute.
		if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
			Thread.sleep(2000);
		}
		SkyPenDataNormalByte data = stored();
		data.setAlarm(true);
		data.setAlarmTimeData(System.currentTimeMillis());
		data.setAlarmSetIndex(Util.getNumberFromDirName(mDir));
		Util.saveData(mContext, mDir, data, true, 0);
		// The receiver is called directly, and no task of the app has been set as running, so it
		// posts a notification.
		new SkyPenAlarmReceiver().onReceive(mContext, new Intent(mContext, SkyPenAlarmReceiver.class).putExtra("INDEX", mNoteId));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stored().getAlarm());
		// The notification is posted under the note id.
		assertNotNull(shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(mNoteId));
	}

	@Test
	public void bootReArmsTheStoredAlarmWhichPostsANotificationOpeningTheNote() throws InterruptedException {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// What the viewer stores from SkyPenAlarm's result.
		SkyPenDataNormalByte data = stored();
		data.setAlarm(true);
		data.setAlarmTimeData(tomorrow.getTimeInMillis());
		data.setAlarmSetIndex(Util.getNumberFromDirName(mDir));
		Util.saveData(mContext, mDir, data, true, 0);
		// An undo folder the editor (DrawPen) left behind.
		File undo = new File(SkyPenConst.SDCARD_PATH + "/undo_" + System.currentTimeMillis());
		// This folder is expected to be gone once the boot broadcast has been handled.
		assertTrue(undo.mkdirs());

		// After a reboot the receiver runs in a new process, with SkyPenConst's load-time paths.
		SkyPenConst.SDCARD_PATH = "/data/safe_contents/V_Note";
		// DEFAULT_PATH is reset together with SDCARD_PATH, since SavedPages built the note's
		// folder from both.
		SkyPenConst.DEFAULT_PATH = "/Vnote";
		// Robolectric delivers the boot broadcast to the app's registered receivers, and idling
		// the looper lets them finish before the checks.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(undo.exists());
		ShadowAlarmManager.ScheduledAlarm scheduled = mAlarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
		// The re-armed trigger must equal the stored time to the millisecond, not just to the
		// minute.
		assertEquals(tomorrow.getTimeInMillis(), scheduled.getTriggerAtMs());
		assertEquals(mNoteId, shadowOf(scheduled.operation).getSavedIntent().getIntExtra("INDEX", 0));

		// The alarm goes off while the note is shown.
		SkyPenView view = openViewer();
		View alarmBtn = view.getActionBar().getCustomView().findViewById(R.id.ImgBtn_Alarm);
		assertTrue(alarmBtn.isActivated());
		// A faked running task whose top activity is SkyPenView sets up the note-is-shown case for
		// the fired alarm.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(mContext, SkyPenView.class);
		shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		// The receiver checks the stored time against the clock to the minute, so the clock is
		// brought to the alarm by storing the alarm at this minute, away from the minute's end.
		if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
			Thread.sleep(2000);
		}
		data.setAlarmTimeData(System.currentTimeMillis());
		Util.saveData(mContext, mDir, data, true, 0);
		// Firing sends the scheduled PendingIntent, so the receiver sees the stored time of this
		// minute.
		mAlarms.fireAlarm(scheduled);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stored().getAlarm());
		// The open viewer's alarm button is switched off once the stored alarm is cleared.
		assertFalse(alarmBtn.isActivated());

		Notification posted = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(mNoteId);
		// The notification's content intent opens SkyPenView on the note with MEMO_ALARM set.
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(SkyPenView.class.getName(), open.getComponent().getClassName());
		assertEquals(mNoteId, open.getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals(mNoteId, open.getIntExtra("INDEX", 0));
		assertTrue(open.getBooleanExtra("MEMO_ALARM", false));
		SkyPenView opened = Robolectric.buildActivity(SkyPenView.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The viewer opened from the notification shows the note's single page.
		assertEquals("1 / 1", ((TextView) opened.findViewById(R.id.PageInfoView)).getText().toString());
	}
}
