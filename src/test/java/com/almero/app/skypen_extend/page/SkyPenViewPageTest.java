package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.listener.SkyPenAlarmReceiver;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddText;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The viewer's jobs that change the shown page or what is stored of it. */
@RunWith(RobolectricTestRunner.class)
public class SkyPenViewPageTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		SavedPages.setUp(mContext);
	}

	/** As SkyPenMain.gotoViewMode opens a note (request 7). */
	private static SkyPenView open(Context context, int firstPageId) {
		Intent intent = new Intent(context, SkyPenView.class);
		intent.putExtra("FIRST_PGAE_INDEX", firstPageId);
		intent.putExtra("INDEX", firstPageId);
		SkyPenView activity = Robolectric.buildActivity(SkyPenView.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View actionButton(SkyPenView activity, int id) {
		return activity.getActionBar().getCustomView().findViewById(id);
	}

	private static void turnPage(SkyPenView activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String pageInfo(SkyPenView activity) {
		return ((TextView) activity.findViewById(R.id.PageInfoView)).getText().toString();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private SkyPenDataNormalByte stored(int id) {
		return (SkyPenDataNormalByte) Util.loadData(mContext, Util.getDirNameById(mContext, id), 0);
	}

	/** Text items down the page, stored as the editor stores them: tag 0 text, 1 check list. */
	private void addTexts(int id, int tag, String... texts) {
		String dir = Util.getDirNameById(mContext, id);
		SkyPenDataNormalByte data = stored(id);
		List<AddItemInfoByte> items = new ArrayList<AddItemInfoByte>();
		List<Integer> order = new ArrayList<Integer>(Arrays.asList(30));
		for (int i = 0; i < texts.length; i++) {
			AddItemInfoByte item = new AddItemInfoByte();
			item.mType = 3;
			item.mItemTag = tag;
			item.mTextString = texts[i];
			item.mCurrX = 20;
			item.mCurrY = 40 + 80 * i;
			item.mWidth = 200;
			item.mHeight = 60;
			item.mFontInfo = new FontInfoByte();
			item.mFontInfo.mSize = SkyPenConst.FONT_SIZE_DEFAULT;
			item.mFontInfo.mColor = Color.BLACK;
			item.mFontInfo.mTrans = 255;
			items.add(item);
			order.add(3);
		}
		data.setAddItemInfo(items);
		data.setItemTag(order);
		Util.saveData(mContext, dir, data, true, 0);
	}

	/** What SkyPenAlarm leaves for a page: the alarm in the page data and set with AlarmManager. */
	private void setAlarm(int id) {
		String dir = Util.getDirNameById(mContext, id);
		int index = Util.getNumberFromDirName(dir);
		long when = System.currentTimeMillis() + 86400000L;
		Intent fire = new Intent(mContext, SkyPenAlarmReceiver.class);
		fire.putExtra("INDEX", id);
		fire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, when, PendingIntent.getBroadcast(mContext, index, fire, fire.getFlags()));
		SkyPenDataNormalByte data = stored(id);
		data.setAlarm(true);
		data.setAlarmTimeData(when);
		data.setAlarmSetIndex(index);
		Util.saveData(mContext, dir, data, true, 0);
	}

	/** The pages whose alarms are set with AlarmManager. */
	private List<Integer> alarmedPages() {
		List<Integer> pages = new ArrayList<Integer>();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			pages.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("INDEX", 0));
		}
		return pages;
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** A finger put down on the middle of target, dispatched through root as the screen does. */
	private static void tap(View root, View target) {
		int[] at = new int[2];
		int[] origin = new int[2];
		target.getLocationInWindow(at);
		root.getLocationInWindow(origin);
		float x = at[0] - origin[0] + target.getWidth() / 2f;
		float y = at[1] - origin[1] + target.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(1000, 1050, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void favouriteMarksThePageAndItsNoteUntilNoPageIsMarked() {
		int first = SavedPages.note(mContext, Color.RED, Color.GREEN);
		// SavedPages inserts the second page's row right after the first.
		int second = first + 1;
		SkyPenView activity = open(mContext, first);
		View favourite = activity.findViewById(R.id.ImgBtn_Favorit);
		assertTrue(favourite.isShown());
		assertFalse(favourite.isActivated());

		turnPage(activity, R.id.ImgBtn_NextEdit);
		favourite.performClick();
		assertTrue(favourite.isActivated());
		assertEquals("1", NoteRows.get(mContext, second, "Favorite"));
		assertEquals("0", NoteRows.get(mContext, first, "Favorite"));
		assertEquals("1", NoteRows.get(mContext, first, "Favorite_Tag"));

		turnPage(activity, R.id.ImgBtn_PrevEdit);
		assertFalse(favourite.isActivated());
		favourite.performClick();
		assertEquals("1", NoteRows.get(mContext, first, "Favorite"));

		// The note stays marked while one of its pages is.
		turnPage(activity, R.id.ImgBtn_NextEdit);
		assertTrue(favourite.isActivated());
		favourite.performClick();
		assertEquals("0", NoteRows.get(mContext, second, "Favorite"));
		assertEquals("1", NoteRows.get(mContext, first, "Favorite_Tag"));
		turnPage(activity, R.id.ImgBtn_PrevEdit);
		favourite.performClick();
		assertEquals("0", NoteRows.get(mContext, first, "Favorite"));
		assertEquals("0", NoteRows.get(mContext, first, "Favorite_Tag"));
	}

	@Test
	public void deletingPagesRemovesTheirRowsFoldersAndAlarmsAndTheLastOneClosesTheViewer() {
		int first = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE);
		int second = first + 1;
		int third = first + 2;
		String firstDir = Util.getDirNameById(mContext, first);
		String thirdDir = Util.getDirNameById(mContext, third);
		setAlarm(second);
		setAlarm(third);
		SkyPenView activity = open(mContext, first);

		// The first page: the second becomes the note's first page, which the lists hear of.
		actionButton(activity, R.id.ImgBtn_Del).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.delete), shadowOf(ask).getTitle().toString());
		assertEquals(activity.getString(R.string.viewdelete), shadowOf(ask).getMessage().toString());
		confirm(ask);
		assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertNull(NoteRows.get(mContext, first, "_id"));
		assertFalse(new File(firstDir).exists());
		assertEquals("0", NoteRows.get(mContext, second, "firstpage_id"));
		assertEquals(String.valueOf(second), NoteRows.get(mContext, third, "firstpage_id"));
		Intent changed = lastBroadcast("com.almero.app.skypen_extend.draw_result");
		assertEquals(second, changed.getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals(second, changed.getIntExtra("INDEX", 0));
		assertEquals("1 / 2", pageInfo(activity));
		assertTrue(actionButton(activity, R.id.ImgBtn_Alarm).isActivated());

		// The last page: the one before it is shown, and only the deleted page's alarm goes.
		turnPage(activity, R.id.ImgBtn_NextEdit);
		actionButton(activity, R.id.ImgBtn_Del).performClick();
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		assertNull(NoteRows.get(mContext, third, "_id"));
		assertFalse(new File(thirdDir).exists());
		assertEquals("1 / 1", pageInfo(activity));
		assertEquals(Arrays.asList(second), alarmedPages());
		assertTrue(stored(second).getAlarm());

		// The only page: nothing is left to show.
		actionButton(activity, R.id.ImgBtn_Del).performClick();
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		assertNull(NoteRows.get(mContext, second, "_id"));
		assertTrue(alarmedPages().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkingAListItemSavesItWithTheNewPageImageThumbnailAndRow() {
		int id = SavedPages.note(mContext, Color.RED);
		String dir = Util.getDirNameById(mContext, id);
		addTexts(id, 1, "Milk", "Eggs");
		SkyPenView activity = open(mContext, id);
		View page = activity.findViewById(R.id.Edit_ScrollView);
		List<AddText> items = find(page, AddText.class);
		assertEquals(2, items.size());
		View box = items.get(1).findViewById(3);

		tap(page, box);
		List<AddItemInfoByte> saved = stored(id).getAddItemInfo();
		assertFalse(saved.get(0).mChecked);
		assertTrue(saved.get(1).mChecked);
		// The page image and its thumbnail show the ticked box over the red page.
		int[] at = new int[2];
		int[] origin = new int[2];
		box.getLocationInWindow(at);
		activity.findViewById(R.id.Edit_Layout1).getLocationInWindow(origin);
		int x = at[0] - origin[0] + box.getWidth() / 2;
		int y = at[1] - origin[1] + box.getHeight() / 2;
		Bitmap memoView = Util.getBitmapFile(dir + "/MemoView.jpg");
		assertEquals(SavedPages.W, memoView.getWidth());
		assertTrue(Color.red(memoView.getPixel(x, y)) < 200);
		assertTrue(Color.red(memoView.getPixel(5, 5)) > 200);
		Bitmap thumbnail = Util.getBitmapFile(dir + "/thumbnail.jpg");
		assertEquals(SavedPages.W * 3 / 10, thumbnail.getWidth());
		assertTrue(Color.red(thumbnail.getPixel(x * 3 / 10, y * 3 / 10)) < 200);
		assertEquals(dir + "/thumbnail.jpg", NoteRows.get(mContext, id, "path"));

		tap(page, box);
		assertFalse(stored(id).getAddItemInfo().get(1).mChecked);
	}
}
