/*
 * Robolectric tests of the note viewer's actions that change the page shown or the data stored for
 * it. Setup mounts external storage with fixed StatFs figures, prepares saved pages and registers
 * a media store provider. Helpers write page data (text items, alarms), open the viewer by intent
 * or from the main list on a given phone model, tap views, turn pages and confirm dialogs. Other
 * helpers read back rows, page data, broadcasts, scheduled alarms and exported files. Feature
 * flags and the navigation bar setting are static, so tearDown puts them back after each test.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.AddItemInfoByte;
import com.almero.app.skypen_extend.component.AddRecordInfoByte;
import com.almero.app.skypen_extend.component.AddVideoInfo;
import com.almero.app.skypen_extend.component.FontInfoByte;
import com.almero.app.skypen_extend.component.listener.SkyPenAlarmReceiver;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddRecord;
import com.almero.app.skypen_extend.page.customview.AddImage;
import com.almero.app.skypen_extend.page.customview.AddText;
import com.almero.app.skypen_extend.page.customview.AddVideo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oem.OemFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The viewer's jobs that change the shown page or what is stored of it. */
@RunWith(RobolectricTestRunner.class)
public class SkyPenViewPageTest {
	/**
	 * The application context, set again before each test.
	 */
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reports 100000 blocks, of which 50000 are free and available, for the external storage
		// directory, so free-space checks see room to save.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		SavedPages.setUp(mContext);
		// Registers the Phone.Media provider under the media store authority, so pictures inserted
		// by share and export, and the queries in mediaFile, go to it.
		Robolectric.setupContentProvider(Phone.Media.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		// setModelFeature only turns a model's features on.
		SkyPenFeature.USE_REARBACK = false;
		SkyPenFeature.USE_VOICE_RECOG = false;
		SkyPenFeature.USE_DRAW_TEXT_ENGIN = false;
		SkyPenFeature.USE_HARDKEY_LOCK = false;
		SkyPenFeature.USE_PALM_TOUCH_MODE = false;
		// USE_FULL_EDIT is the one flag put back to true rather than false.
		SkyPenFeature.USE_FULL_EDIT = true;
		SkyPenFeature.USE_HIDE_NAVIBAR = false;
		// Clears the navigation bar setting that one test forces on.
		OemFramework.sNavigationBar = null;
	}

	/** As SkyPenMain.gotoViewMode opens a note (request 7). */
	private static SkyPenView open(Context context, int firstPageId) {
		Intent intent = new Intent(context, SkyPenView.class);
		// The key is spelled as the viewer reads it; both extras carry the same id, so the viewer
		// opens on that page as the note's first page.
		intent.putExtra("FIRST_PGAE_INDEX", firstPageId);
		intent.putExtra("INDEX", firstPageId);
		SkyPenView activity = Robolectric.buildActivity(SkyPenView.class, intent).setup().get();
		// Lets the page load posted during startup finish before the caller inspects the viewer.
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View actionButton(SkyPenView activity, int id) {
		// The action buttons live in the action bar's custom view, so they cannot be found from
		// the content view.
		return activity.getActionBar().getCustomView().findViewById(id);
	}

	private static void turnPage(SkyPenView activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		// Advances the main looper clock by a second, so delayed work from the page turn runs too,
		// not only the tasks due now.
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
		// Reads the page data saved in the folder of the row with this id.
		return (SkyPenDataNormalByte) Util.loadData(mContext, Util.getDirNameById(mContext, id), 0);
	}

	/** Text items down the page, stored as the editor stores them: tag 0 text, 1 check list. */
	private void addTexts(int id, int tag, String... texts) {
		String dir = Util.getDirNameById(mContext, id);
		SkyPenDataNormalByte data = stored(id);
		List<AddItemInfoByte> items = new ArrayList<AddItemInfoByte>();
		// The item-tag list starts with a 30 entry and gets a 3 for each text item, in item order;
		// two texts give [30, 3, 3].
		List<Integer> order = new ArrayList<Integer>(Arrays.asList(30));
		for (int i = 0; i < texts.length; i++) {
			AddItemInfoByte item = new AddItemInfoByte();
			item.mType = 3;
			item.mItemTag = tag;
			item.mTextString = texts[i];
			item.mCurrX = 20;
			// Items are stacked 80 pixels apart, so three texts sit at y 40, 120 and 200.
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
		// Writes the changed data back over the page's folder, replacing any items it held.
		Util.saveData(mContext, dir, data, true, 0);
	}

	/** What SkyPenAlarm leaves for a page: the alarm in the page data and set with AlarmManager. */
	private void setAlarm(int id) {
		String dir = Util.getDirNameById(mContext, id);
		// The number taken from the folder name is used both as the PendingIntent request code and
		// as the stored alarm index. Distinct request codes keep each page's alarm from replacing
		// another page's.
		int index = Util.getNumberFromDirName(dir);
		// 86400000 ms is one day after now.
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
			// Reads back the page id each scheduled PendingIntent carries; a missing extra reads
			// as 0.
			pages.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("INDEX", 0));
		}
		return pages;
	}

	/** The phone of the given model starts and opens a note of three pages from the main list in the viewer. */
	private SkyPenView openAs(String model) {
		// The model is set before the app starts, so anything the app chooses by model applies
		// from launch.
		ShadowBuild.setModel(model);
		SkyPenMainManageTest.note(mContext, "Note", 1000000L, 3);
		Phone phone = new Phone(null);
		Activity main = phone.launch();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Taps the first note in the main list, which is the three-page note just made.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		// The activity phone.settle returns is cast to the viewer, which the tap is expected to
		// have opened.
		return (SkyPenView) phone.settle();
	}

	@Test
	@Config(qualifiers = Phone.QUALIFIERS)
	public void aRearPadFlingTurnsThePage() {
		SkyPenView activity = openAs("IM-A890");
		// The device delivers the pad's gestures to the window's callback.
		OemFramework.RearCallback pad = OemFramework.getRearCallback(activity.getWindow());
		// A single down event at (100, 100) is passed as both events of the fling; only the
		// velocity's sign differs between the two calls.
		MotionEvent touch = MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 100, 100, 0);

		// A leftward fling at -1000 moves to the next page and shows a toast; a rightward fling at
		// +1000 then returns to page 1.
		assertTrue(pad.onFlingLeft(touch, touch, -1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2 / 3", pageInfo(activity));
		assertEquals(activity.getString(R.string.backtrack_next), ShadowToast.getTextOfLatestToast());
		assertTrue(pad.onFlingRight(touch, touch, 1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1 / 3", pageInfo(activity));
	}

	@Test
	@Config(qualifiers = Phone.QUALIFIERS)
	public void voiceCommandsTurnAndZoomThePage() {
		SkyPenView activity = openAs("IM-A890");
		// The device delivers the recognised phrases to the page layout's listener.
		View layout = activity.findViewById(R.id.mainlayout_edit);
		OemFramework.OnVoiceListListener voice = OemFramework.getOnVoiceListListener(layout);
		View page = activity.findViewById(R.id.Edit_Layout1);

		// The scale after opening is the fit scale; "zoom in" raises it by one, so 1.0 becomes
		// 2.0, within 0.01.
		float fit = page.getScaleX();
		assertTrue(voice.onVoiceList(layout, new ArrayList<String>(Arrays.asList("zoom in"))));
		idle();
		assertEquals(fit + 1, page.getScaleX(), 0.01f);
		// The phrase "next" turns the page as the next button does, so the same one-second wait is
		// used.
		voice.onVoiceList(layout, new ArrayList<String>(Arrays.asList("next")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2 / 3", pageInfo(activity));
	}

	@Test
	@Config(qualifiers = Phone.QUALIFIERS)
	public void onAPhoneWithANavigationBarTheViewerHidesItAndShowsItsOwnButtons() {
		// Marks the device as having a navigation bar; tearDown clears it.
		OemFramework.sNavigationBar = true;
		SkyPenView activity = openAs("IM-A850");

		// The mask isolates the single 0x10 bit, so other OEM flags on the window do not affect
		// the check.
		assertEquals(0x10, OemFramework.of(activity.getWindow().getAttributes()).oemFlags & 0x10);
		assertTrue(activity.findViewById(R.id.ImgBtn_NaviBack).isShown());
		assertTrue(activity.findViewById(R.id.ImgBtn_HideMenu).isShown());
		assertTrue(activity.findViewById(R.id.ImgBtn_NaviHide).isShown());
	}

	/** The red of a saved page, give or take JPEG's changes. */
	private static boolean isRed(int color) {
		// Allows for JPEG drift; for example (254, 3, 2) passes, but (230, 0, 0) does not.
		return Color.red(color) > 240 && Color.green(color) < 16 && Color.blue(color) < 16;
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Every matching broadcast overwrites found, so the latest one is returned; null when none
		// matched.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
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
		// Converts the target's window position into root coordinates and adds half its size; a
		// 40×40 target at (120, 300) under a root at (0, 100) gives (140, 220).
		float x = at[0] - origin[0] + target.getWidth() / 2f;
		float y = at[1] - origin[1] + target.getHeight() / 2f;
		// Down and up 50 ms apart at the same point make a short tap, not a long press or a move.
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
		// The tapped page is marked on its own row, and the note's first row gets Favorite_Tag
		// set, while its own Favorite stays 0.
		assertEquals("1", NoteRows.get(mContext, second, "Favorite"));
		assertEquals("0", NoteRows.get(mContext, first, "Favorite"));
		assertEquals("1", NoteRows.get(mContext, first, "Favorite_Tag"));

		turnPage(activity, R.id.ImgBtn_PrevEdit);
		assertFalse(favourite.isActivated());
		favourite.performClick();
		// Marking the first page sets its own Favorite.
		assertEquals("1", NoteRows.get(mContext, first, "Favorite"));

		// The note stays marked while one of its pages is.
		turnPage(activity, R.id.ImgBtn_NextEdit);
		assertTrue(favourite.isActivated());
		favourite.performClick();
		assertEquals("0", NoteRows.get(mContext, second, "Favorite"));
		// Unmarking the second page leaves Favorite_Tag set, because the first page is still
		// marked.
		assertEquals("1", NoteRows.get(mContext, first, "Favorite_Tag"));
		turnPage(activity, R.id.ImgBtn_PrevEdit);
		favourite.performClick();
		assertEquals("0", NoteRows.get(mContext, first, "Favorite"));
		// With no page marked, both the first page's Favorite and the note's Favorite_Tag return
		// to 0.
		assertEquals("0", NoteRows.get(mContext, first, "Favorite_Tag"));
	}

	@Test
	public void deletingPagesRemovesTheirRowsFoldersAndAlarmsAndTheLastOneClosesTheViewer() {
		int first = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE);
		int second = first + 1;
		int third = first + 2;
		// The folder names are read before deleting, because they come from rows that the deletion
		// removes.
		String firstDir = Util.getDirNameById(mContext, first);
		String thirdDir = Util.getDirNameById(mContext, third);
		// Alarms go on the second and third pages only, so the alarm button on the new first page
		// and the alarm list after each deletion can be checked.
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
		// The new first page's firstpage_id becomes 0, and the remaining page now points to it.
		assertEquals("0", NoteRows.get(mContext, second, "firstpage_id"));
		assertEquals(String.valueOf(second), NoteRows.get(mContext, third, "firstpage_id"));
		// The broadcast names the new first page in both extras, which lets the lists update.
		Intent changed = lastBroadcast("com.almero.app.skypen_extend.draw_result");
		assertEquals(second, changed.getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals(second, changed.getIntExtra("INDEX", 0));
		assertEquals("1 / 2", pageInfo(activity));
		// The shown page is now the second one, which has an alarm, so the alarm button is active.
		assertTrue(actionButton(activity, R.id.ImgBtn_Alarm).isActivated());

		// The last page: the one before it is shown, and only the deleted page's alarm goes.
		turnPage(activity, R.id.ImgBtn_NextEdit);
		actionButton(activity, R.id.ImgBtn_Del).performClick();
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		assertNull(NoteRows.get(mContext, third, "_id"));
		assertFalse(new File(thirdDir).exists());
		assertEquals("1 / 1", pageInfo(activity));
		// Deleting the third page cancels only its alarm; the second page's alarm is still
		// scheduled, and its stored flag is kept.
		assertEquals(Arrays.asList(second), alarmedPages());
		assertTrue(stored(second).getAlarm());

		// The only page: nothing is left to show.
		actionButton(activity, R.id.ImgBtn_Del).performClick();
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		assertNull(NoteRows.get(mContext, second, "_id"));
		// Deleting the only page left also cancels its alarm, and the viewer finishes because
		// there is nothing to show.
		assertTrue(alarmedPages().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkingAListItemSavesItWithTheNewPageImageThumbnailAndRow() {
		int id = SavedPages.note(mContext, Color.RED);
		String dir = Util.getDirNameById(mContext, id);
		// Tag 1 makes both text items check-list items, each drawn with a box.
		addTexts(id, 1, "Milk", "Eggs");
		SkyPenView activity = open(mContext, id);
		View page = activity.findViewById(R.id.Edit_ScrollView);
		List<AddText> items = Views.find(page, AddText.class);
		assertEquals(2, items.size());
		// The box is the child view with id 3 of the second item.
		View box = items.get(1).findViewById(3);

		tap(page, box);
		List<AddItemInfoByte> saved = stored(id).getAddItemInfo();
		// Only the tapped item is stored as checked; the first stays unchecked.
		assertFalse(saved.get(0).mChecked);
		assertTrue(saved.get(1).mChecked);
		// The page image and its thumbnail show the ticked box over the red page.
		int[] at = new int[2];
		int[] origin = new int[2];
		box.getLocationInWindow(at);
		activity.findViewById(R.id.Edit_Layout1).getLocationInWindow(origin);
		// The box centre is taken relative to Edit_Layout1, whose origin matches the saved page
		// image's top-left corner.
		int x = at[0] - origin[0] + box.getWidth() / 2;
		int y = at[1] - origin[1] + box.getHeight() / 2;
		Bitmap memoView = Util.getBitmapFile(dir + "/MemoView.jpg");
		assertEquals(SavedPages.W, memoView.getWidth());
		// The ticked box darkens the centre pixel's red below 200, while the corner at (5, 5)
		// keeps the page's red.
		assertTrue(Color.red(memoView.getPixel(x, y)) < 200);
		assertTrue(isRed(memoView.getPixel(5, 5)));
		Bitmap thumbnail = Util.getBitmapFile(dir + "/thumbnail.jpg");
		assertEquals(SavedPages.W * 3 / 10, thumbnail.getWidth());
		// The thumbnail is three tenths of the page image, so a point at x 150 maps to 45.
		assertTrue(Color.red(thumbnail.getPixel(x * 3 / 10, y * 3 / 10)) < 200);
		// The row's path is set to the thumbnail in the page folder.
		assertEquals(dir + "/thumbnail.jpg", NoteRows.get(mContext, id, "path"));

		// A second tap unticks the box and saves again.
		tap(page, box);
		assertFalse(stored(id).getAddItemInfo().get(1).mChecked);
	}

	@Test
	public void imageItemsLoadByTheirWholeNameAndOneThatIsGoneLeavesTheCheckBoxesTheirOwnItems() {
		int id = SavedPages.note(mContext, Color.RED);
		String dir = Util.getDirNameById(mContext, id);
		addTexts(id, 1, "Milk", "Eggs");
		new File(dir, "image").mkdirs();
		// The file name contains a space, so the image must be found by its whole name, not a part
		// of it.
		Util.saveBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), dir + "/image/my photo.png", Bitmap.CompressFormat.PNG);
		SkyPenDataNormalByte data = stored(id);
		// Each image is inserted at the front, so the list ends up gone.png, my photo.png, Milk,
		// Eggs; each image appends a 0 to the tag list.
		for (String name : new String[] { "my photo.png", "gone.png" }) {
			AddItemInfoByte image = new AddItemInfoByte();
			image.mImagePath = name;
			image.mWidth = 40;
			image.mHeight = 40;
			data.getAddItemInfo().add(0, image);
			data.getItemTag().add(0);
		}
		Util.saveData(mContext, dir, data, true, 0);
		SkyPenView activity = open(mContext, id);
		View page = activity.findViewById(R.id.Edit_ScrollView);
		// Only the image whose file exists is shown on the page; gone.png adds no view.
		assertEquals(1, Views.find(page, AddImage.class).size());

		// The second text view on the page is Eggs, which is at index 3 of the stored list.
		// Checking it marks index 3 and leaves index 2, Milk, unchecked, so the missing image does
		// not shift which item a box belongs to.
		tap(page, Views.find(page, AddText.class).get(1).findViewById(3));
		List<AddItemInfoByte> saved = stored(id).getAddItemInfo();
		assertFalse(saved.get(2).mChecked);
		assertTrue(saved.get(3).mChecked);
	}

	@Test
	public void recordAndVideoPlayOnThePageAndStopForALowBatteryOrALeavingScreen() throws Exception {
		// Every media source reports a duration of 3000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		int id = SavedPages.note(mContext, Color.RED);
		String dir = Util.getDirNameById(mContext, id);
		// A voice record and a video, as the editor stores them.
		new File(dir, "rec").mkdirs();
		// An empty record file is enough, because the media player's reported length comes from
		// the provider above.
		new File(dir, "rec/voice.3gp").createNewFile();
		File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		clip.createNewFile();
		SkyPenDataNormalByte data = stored(id);
		AddRecordInfoByte record = new AddRecordInfoByte();
		record.mRecordState = 2;
		record.mRecordPath = "voice.3gp";
		record.mRecordTime = "00:03";
		record.mRecordX = 20;
		record.mRecordY = 300;
		data.setAddRecordInfo(new ArrayList<AddRecordInfoByte>(Arrays.asList(record)));
		AddVideoInfo video = new AddVideoInfo();
		video.mVideoAdded = true;
		video.mVideoPath = clip.getPath();
		video.mVideoName = clip.getName();
		video.mDuration = 3000;
		video.mCurrX = 20;
		video.mCurrY = 40;
		video.mWidth = 200;
		video.mHeight = 150;
		data.setAddVideoInfo(video);
		Util.saveData(mContext, dir, data, true, 0);
		Intent intent = new Intent(mContext, SkyPenView.class);
		intent.putExtra("FIRST_PGAE_INDEX", id);
		intent.putExtra("INDEX", id);
		ActivityController<SkyPenView> controller = Robolectric.buildActivity(SkyPenView.class, intent).setup();
		idle();
		View page = controller.get().findViewById(R.id.Edit_ScrollView);
		// The page shows one video and one record view, taken from the stored data.
		AddVideo shownVideo = Views.find(page, AddVideo.class).get(0);
		AddRecord shownRecord = Views.find(page, AddRecord.class).get(0);

		// The video plays on the page, unzoomed, and stops when the battery runs low.
		shownVideo.findViewById(1).performClick();
		idle();
		assertTrue(shownVideo.isPlayingNow());
		// Playback happens on the page itself, so no player activity is started.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		// A battery broadcast with level 4 stops the playing video and shows the low-battery
		// toast.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 4));
		idle();
		assertFalse(shownVideo.isPlayingNow());
		assertEquals(mContext.getString(R.string.low_bat_stop_video), ShadowToast.getTextOfLatestToast());

		// The record plays; leaving the screen stops it, and coming back holds it where it was.
		shownRecord.findViewById(R.id.play_btn).performClick();
		idle();
		// Playing moves the record state from 2 to 3; pausing the screen sets it back to 2, and
		// resuming sets it to 4.
		assertEquals(3, shownRecord.getRecordState());
		controller.pause();
		assertEquals(2, shownRecord.getRecordState());
		controller.resume();
		idle();
		assertEquals(4, shownRecord.getRecordState());
		// A new instance of the screen does not play it on, and says so.
		controller.recreate();
		idle();
		assertEquals(mContext.getString(R.string.media_stopped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageReachedByPageTurnKeepsItsItemsWhenASwipeSpringsBack() throws Exception {
		int first = SavedPages.note(mContext, Color.RED, Color.GREEN, Color.BLUE);
		// Only the second page has a text item, so the export below shows which page's items are
		// loaded.
		addTexts(first + 1, 0, "Milk");
		SkyPenView activity = open(mContext, first);
		turnPage(activity, R.id.ImgBtn_NextEdit);
		// A finger moves the page half away and takes it back.
		View page = activity.findViewById(R.id.Edit_ScrollView);
		page.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// The finger moves left from x 200 to 60 in 10-pixel steps and back to 195 in 5-pixel
		// steps; event times keep rising, from 1010 up to 1595. It lifts at x 195, only 5 pixels
		// from where it went down, so the page springs back and stays on page 2.
		for (int x = 190; x >= 60; x -= 10) {
			page.dispatchTouchEvent(MotionEvent.obtain(1000, 1200 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		for (int x = 70; x <= 195; x += 5) {
			page.dispatchTouchEvent(MotionEvent.obtain(1000, 1400 + x, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		page.dispatchTouchEvent(MotionEvent.obtain(1000, 1700, MotionEvent.ACTION_UP, 195, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2 / 3", pageInfo(activity));

		// Item 1 of the export list writes TXT; the file holding "Milk" shows the second page's
		// items were kept after the spring-back.
		shadowOf(export(activity)).clickOnItem(1);
		idle();
		Intent scan = lastBroadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		assertNotNull(scan);
		assertEquals("Milk\n\n", new String(Files.readAllBytes(new File(scan.getData().getPath()).toPath()), "UTF-8"));
	}

	private static ResolveInfo shareTarget(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		// The activity name is the package plus ".Send", which gives each target a full component.
		info.activityInfo.name = packageName + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void shareSendsAPictureOfThePageToTheAppPickedFromTheList() {
		int id = SavedPages.note(mContext, Color.RED);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		ShadowPackageManager apps = shadowOf(mContext.getPackageManager());
		apps.addResolveInfoForIntent(send, shareTarget("com.example.mail", "Mail"));
		apps.addResolveInfoForIntent(send, shareTarget("com.almero.app.smartbeam", "Beam"));
		apps.addResolveInfoForIntent(send, shareTarget("com.example.chat", "Chat"));
		SkyPenView activity = open(mContext, id);

		actionButton(activity, R.id.ImgBtn_Share).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.sendtitle), shadowOf(list).getTitle().toString());
		ListAdapter targets = list.getListView().getAdapter();
		// Three targets are registered, but the list holds two, with Mail at position 1, the row
		// clicked next.
		assertEquals(2, targets.getCount());
		View row = targets.getView(1, null, list.getListView());
		assertEquals("Mail", ((TextView) row.findViewById(R.id.shared_text)).getText().toString());
		shadowOf(list).clickOnItem(1);
		idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("image/jpeg", started.getType());
		assertEquals("com.example.mail", started.getComponent().getPackageName());
		// The picture is added to the media store, whose row names the file.
		String file = mediaFile((Uri) started.getParcelableExtra(Intent.EXTRA_STREAM));
		// The shared picture is a JPG under the app's SkyPen folder, and its centre is the page's
		// red.
		assertTrue(file.startsWith(SkyPenConst.SKYPEN_PATH + "/") && file.endsWith(".jpg"));
		Bitmap sent = Util.getBitmapFile(file);
		assertTrue(isRed(sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2)));
	}

	@Test
	public void exportSavesThePageAsJpgTxtPdfAndPsfAndOffersTheFolder() throws Exception {
		int id = SavedPages.note(mContext, Color.RED);
		String dir = Util.getDirNameById(mContext, id);
		addTexts(id, 0, "Milk", "Eggs");
		SkyPenView activity = open(mContext, id);

		// JPG: the page picture, announced to the gallery.
		AlertDialog formats = export(activity);
		assertEquals(activity.getString(R.string.note_export), shadowOf(formats).getTitle().toString());
		// The four formats are JPG, TXT, PDF and PSF, in that order, with PSF at position 3.
		assertEquals(4, formats.getListView().getAdapter().getCount());
		assertEquals(activity.getString(R.string.psf_file), formats.getListView().getAdapter().getItem(3));
		shadowOf(formats).clickOnItem(0);
		idle();
		// The PIC_SAVE broadcast carries a media store URI, which is resolved to the file path to
		// check the picture.
		String picture = mediaFile(lastBroadcast("com.almero.app.skypen_extend.action.PIC_SAVE").getData());
		assertTrue(picture.startsWith(SkyPenConst.SKYPEN_PATH + "/") && picture.endsWith(".jpg"));
		assertTrue(isRed(Util.getBitmapFile(picture).getPixel(5, 5)));
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.note_export_completed), shadowOf(done).getTitle().toString());
		// The file manager opens on the export folder.
		confirm(done);
		Intent files = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.almero.filemanager", files.getComponent().getPackageName());
		// The file manager is started in its own package with the export folder as the path to
		// open.
		assertEquals(SkyPenConst.SKYPEN_PATH, files.getStringExtra("com.almero.filemanager.FileManager.GOTO_TARGET_PATH"));

		// TXT: the page's texts.
		shadowOf(export(activity)).clickOnItem(1);
		idle();
		String text = lastBroadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData().getPath();
		assertTrue(text.startsWith(SkyPenConst.SKYPEN_PATH + "/") && text.endsWith(".txt"));
		// Each text is followed by a blank line, so two texts give "Milk\n\nEggs\n\n".
		assertEquals("Milk\n\nEggs\n\n", new String(Files.readAllBytes(new File(text).toPath()), "UTF-8"));

		// PDF: the converter app gets a copy of the page picture (request 13).
		shadowOf(export(activity)).clickOnItem(2);
		idle();
		ShadowActivity.IntentForResult convert = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(13, convert.requestCode);
		assertEquals("com.tf.intent.action.IMG2PDF", convert.intent.getAction());
		String[] input = convert.intent.getStringArrayExtra("input");
		assertEquals(1, input.length);
		// The converter gets one input file, a byte-for-byte copy of the page's MemoView.jpg
		// rather than the file itself.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "MemoView.jpg").toPath()), Files.readAllBytes(new File(input[0]).toPath())));
		String pdf = convert.intent.getStringExtra("output");
		assertTrue(pdf.startsWith(SkyPenConst.SKYPEN_PATH + "/") && pdf.endsWith(".pdf"));
		// The output PDF is created here in the converter's place, before RESULT_OK is delivered.
		new File(pdf).createNewFile();
		shadowOf(activity).receiveResult(convert.intent, Activity.RESULT_OK, null);
		idle();
		// After a successful result the copied input is deleted, the PDF is announced to the media
		// scanner and the completion dialog is shown.
		assertFalse(new File(input[0]).exists());
		assertEquals("file://" + pdf, lastBroadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getDataString());
		assertEquals(activity.getString(R.string.note_export_completed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// A conversion that did not finish says so.
		shadowOf(export(activity)).clickOnItem(2);
		idle();
		convert = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(convert.intent, Activity.RESULT_CANCELED, null);
		// A canceled conversion shows only the save-failed toast.
		assertEquals(activity.getString(R.string.file_savefail), ShadowToast.getTextOfLatestToast());

		// PSF: the page folder zipped, as the import reads it.
		shadowOf(export(activity)).clickOnItem(3);
		idle();
		String psf = lastBroadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData().getPath();
		assertTrue(psf.startsWith(SkyPenConst.SKYPEN_PATH + "/") && psf.endsWith(".psf"));
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(psf)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entries.add(entry.getName());
			}
		}
		// Zip entries are prefixed with the page folder's own name, so the archive unpacks into a
		// folder of that name.
		String folder = new File(dir).getName();
		assertTrue(entries.contains(folder + "/MemoView.jpg"));
		// Both the page picture and the page data file are in the archive.
		assertTrue(entries.contains(folder + "/" + SkyPenConst.mDataFileName[1]));
	}

	/** The file of a picture in the media store, as a gallery reads it. */
	private String mediaFile(Uri picture) {
		// The URI must lie under the external images collection, where the registered provider
		// answers.
		assertTrue(picture.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		Cursor c = mContext.getContentResolver().query(picture, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			c.moveToFirst();
			return c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		} finally {
			// The cursor is closed even when the column read fails.
			c.close();
		}
	}

	private static AlertDialog export(SkyPenView activity) {
		// The album button on the action bar opens the export format list, which is returned as
		// the latest dialog.
		actionButton(activity, R.id.ImgBtn_Album).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
