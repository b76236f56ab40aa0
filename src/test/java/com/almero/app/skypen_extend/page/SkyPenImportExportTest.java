/*
 * Drives the app through Robolectric to check each way a note leaves the main screen (a PSF
 * archive, JPG copies, a PDF made by an outside converter, share intents) and each way one comes
 * in (PSF, PDF pages, gallery pictures, drawings and pictures sent by other apps). note() seeds
 * notes straight into the provider, saving one page folder per colour through SavedPages and
 * linking each later page to the first page's row id. notes() reads back first-page ids by name. A
 * test launches the main screen, walks its menus and list dialogs with longPress and choose, and
 * calls mPhone.settle() after each action. It then checks the intents handed out (taken from
 * Phone's outside list), the files under the export folder and the grid titles.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Notes out of the main screen (JPG, PDF, PSF, share) and into it (PSF, PDF, pictures). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS, shadows = Phone.Target17Services.class)
public class SkyPenImportExportTest {

	private Context mContext;
	private Phone mPhone;
	private String mToday;
	/** The page folders' names, as the editor names them by date. */
	private long mDate = 999999L;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mPhone = new Phone(null);
		SavedPages.setUp(mContext);
		// Today's date as yyyy-MM-dd, used to predict exported names such as Note_<date>.psf and
		// Note_<date>.jpg.
		mToday = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
		// The editor's tutorial was seen, as SkyPenTutorial marks it.
		Util.getTutorialDbCreate(mContext);
		Util.setTutorialDbUpdate(mContext, "tutorial_edit", true);
	}

	/** A note of one page per colour, saved and listed as the editor leaves it; returns its page folders. */
	private List<String> note(String name, int... colors) {
		// firstId stays 0 while the first page is inserted, and 0 is what marks a first-page row
		// (notes() filters on firstpage_id = 0); after that insert it holds the first page's row
		// id, so every later page points at it.
		int firstId = 0;
		for (int i = 0; i < colors.length; i++) {
			// Incrementing before saving makes the first folder of a test 1000000, then 1000001,
			// and so on across all notes seeded in that test; the PSF test relies on these names.
			mDate++;
			String dir = SavedPages.save(mContext, SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + mDate, colors[i]);
			ContentValues cv = new ContentValues();
			cv.put(SkyPenProvider.TAG_MODI_DATE, mDate);
			cv.put(SkyPenProvider.TAG_DIR_NAME, dir);
			cv.put(SkyPenProvider.TAG_THUMB_PATH, Util.getFilePath(dir, 0));
			cv.put(SkyPenProvider.TAG_NAME, name);
			cv.put(SkyPenProvider.TAG_SAVE_LOCATION, 0);
			cv.put(SkyPenProvider.TAG_FIRSTPAGE_ID, firstId);
			// Zero-based position of the page within the note.
			cv.put(SkyPenProvider.TAG_PAGE_NUMBER, i);
			// The new row's id is parsed from the URI the insert returns.
			int id = (int) ContentUris.parseId(Util.setDbInsert(mContext, cv));
			if (i == 0) {
				firstId = id;
			}
		}
		// The tests index the result by page, so pages.get(i) is taken to be the folder painted
		// with colors[i].
		return Util.getFirstPageData(mContext, firstId);
	}

	/** The first page ids of the notes with this name, oldest first. */
	private List<Integer> notes(String name) {
		// Only first-page rows are counted, so a three-page note gives one id; sorting by _id puts
		// a seeded note before any later imported copy, which is why the import tests take get(1).
		Cursor c = mContext.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "_id" },
				"name = ? AND firstpage_id = 0", new String[] { name }, "_id");
		List<Integer> ids = new ArrayList<Integer>();
		while (c.moveToNext()) {
			ids.add(c.getInt(0));
		}
		c.close();
		return ids;
	}

	private SkyPenMain launch() {
		// Starts the app through Phone and returns the main screen it lands on.
		mPhone.launch();
		return mPhone.find(SkyPenMain.class);
	}

	/** Long-presses the first note of the main screen's grid and picks a row of its menu. */
	private void longPress(SkyPenMain main, int row) {
		// The grid is looked up inside folderFrameLayout because the wide layout also has grids
		// with the same id in the sublist and list frames.
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Calls the grid's long-click listener directly for position 0, passing its first child
		// and item id, which opens the note's menu dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		choose(row);
	}

	/** Picks the row with the given text in the list dialog on top. */
	private void choose(int text) {
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Rows are matched by their shown text rather than by position; if no row matches, the
		// test fails naming the missing text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (mContext.getString(text).equals(item.toString())) {
				shadowOf(list).performItemClick(i);
				mPhone.settle();
				return;
			}
		}
		throw new AssertionError("no row " + mContext.getString(text));
	}

	/** The titles the main screen's grid shows. */
	private static List<String> titles(Activity main) {
		ViewGroup grid = (ViewGroup) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Reads only the children the grid has laid out, in order; each child's
			// grid_default_MainText holds the note's name.
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_default_MainText)).getText().toString());
		}
		return titles;
	}

	/** The request the app handed to another app last. */
	private ShadowActivity.IntentForResult handedOut() {
		// Removes and returns the newest entry, so a second call returns the request before it; on
		// an empty list remove(-1) throws.
		return mPhone.outside.remove(mPhone.outside.size() - 1);
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Closes the "exported" dialog, or opens the export folder with the file manager. */
	private void exported(boolean open) {
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The completion dialog must be showing with the export-completed title before a button is
		// pressed; positive opens the file manager, negative only closes it.
		assertTrue(done.isShowing());
		assertEquals(mContext.getString(R.string.note_export_completed), shadowOf(done).getTitle());
		done.getButton(open ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		mPhone.settle();
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile file = new ZipFile(zip);
		// Names come back in the archive's stored order, which lets the PSF test find
		// FolderName.dat as the last entry.
		for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) {
			names.add(e.nextElement().getName());
		}
		file.close();
		return names;
	}

	@Test
	public void aNoteExportedAsPsfIsImportedBackWithTheSamePages() throws Exception {
		// Three pages, so the folders are 1000000, 1000001 and 1000002.
		List<String> pages = note("Trip", Color.RED, Color.GREEN, Color.BLUE);
		SkyPenMain main = launch();
		longPress(main, R.string.note_export);
		choose(R.string.psf_file);
		exported(false);
		// The export writes Note_<today>.psf into the export folder.
		File psf = new File(SkyPenConst.SKYPEN_PATH, "Note_" + mToday + ".psf");
		List<String> names = entries(psf);
		// the page folders, then the note's name
		for (int i = 0; i < 3; i++) {
			// Each page folder is stored with both its picture and its pen data.
			assertTrue(names.contains((1000000 + i) + "/MemoView.jpg"));
			assertTrue(names.contains((1000000 + i) + "/pandata0.data"));
		}
		assertEquals("FolderName.dat", names.get(names.size() - 1));
		// The name file written next to the pages for zipping is removed once the archive is
		// closed.
		assertFalse(new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH, "FolderName.dat").exists());

		shadowOf(main).clickMenuItem(R.id.action_import);
		choose(R.string.psf_file);
		ShadowActivity.IntentForResult pick = handedOut();
		assertEquals("com.almero.filemanager.GET_CONTENT_SPECIAL", pick.intent.getAction());
		assertEquals("psf", pick.intent.getStringExtra("extension"));
		// The request code is checked so the result below reaches the PSF import branch.
		assertEquals(16, pick.requestCode);
		// The picker's answer is a file URI to the archive just written.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(psf)));
		mPhone.settle();
		// The import adds a second note with the same name instead of replacing the first.
		assertEquals(Arrays.asList("Trip", "Trip"), titles(main));
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		// get(1) is the imported copy, since notes() orders by _id and the seeded note is older.
		List<String> copies = Util.getFirstPageData(mContext, notes("Trip").get(1));
		assertEquals(3, copies.size());
		for (int i = 0; i < 3; i++) {
			// Copies live in new folders yet hold byte-identical files.
			assertFalse(copies.get(i).equals(pages.get(i)));
			assertArrayEquals(bytes(pages.get(i) + "/MemoView.jpg"), bytes(copies.get(i) + "/MemoView.jpg"));
			assertArrayEquals(bytes(pages.get(i) + "/pandata0.data"), bytes(copies.get(i) + "/pandata0.data"));
		}
		// The temporary extraction folder is removed once the import ends.
		assertFalse(new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH, "ziptemp").exists());
	}

	@Test
	public void jpgExportCopiesEachPageIntoTheExportFolderAndOpensIt() throws Exception {
		List<String> pages = note("Trip", Color.RED, Color.GREEN);
		SkyPenMain main = launch();
		longPress(main, R.string.note_export);
		choose(R.string.jpg_file);
		// Pressing the positive button hands the file manager request checked at the end.
		exported(true);
		// the last page is copied first
		String[] files = { SkyPenConst.SKYPEN_PATH + "/Note_" + mToday + "(1).jpg", SkyPenConst.SKYPEN_PATH + "/Note_" + mToday + ".jpg" };
		// One PIC_SAVE broadcast is expected per copied page.
		List<Intent> saved = new ArrayList<Intent>();
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (broadcast.getAction().equals("com.almero.app.skypen_extend.action.PIC_SAVE")) {
				saved.add(broadcast);
			}
		}
		assertEquals(2, saved.size());
		// Page 1 is written first and takes Note_<today>.jpg, then page 0 finds that name used and
		// gets Note_<today>(1).jpg; so files[i] is page i, and its broadcast is saved[1 - i]
		// because the first broadcast belongs to page 1.
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(bytes(pages.get(i) + "/MemoView.jpg"), bytes(files[i]));
			// the gallery's row of the copy
			Cursor row = mContext.getContentResolver().query(saved.get(1 - i).getData(), null, null, null, null);
			row.moveToFirst();
			assertEquals(files[i], row.getString(row.getColumnIndex("_data")));
			row.close();
		}
		// An explicit intent to the file manager, pointing at the export folder.
		Intent fileManager = handedOut().intent;
		assertEquals("com.almero.filemanager.MainView", fileManager.getComponent().getClassName());
		assertEquals(SkyPenConst.SKYPEN_PATH, fileManager.getStringExtra("com.almero.filemanager.FileManager.GOTO_TARGET_PATH"));
	}

	@Test
	public void pdfExportHandsThePagesToTheConverterAndClearsItsCopiesWhateverItAnswers() throws Exception {
		List<String> pages = note("Trip", Color.RED, Color.GREEN);
		SkyPenMain main = launch();
		longPress(main, R.string.note_export);
		choose(R.string.pdf_file);
		// The converter is started for a result with request code 13, which is fed back below.
		ShadowActivity.IntentForResult convert = handedOut();
		assertEquals("com.tf.intent.action.IMG2PDF", convert.intent.getAction());
		assertEquals(13, convert.requestCode);
		// The double slash is matched literally, as the app builds the path.
		String temp = SkyPenConst.SKYPEN_PATH + "//temp";
		String[] input = convert.intent.getStringArrayExtra("input");
		// Pages are copied as Note0.jpg, Note1.jpg in page order.
		assertArrayEquals(new String[] { temp + "/Note0.jpg", temp + "/Note1.jpg" }, input);
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(bytes(pages.get(i) + "/MemoView.jpg"), bytes(input[i]));
		}
		String pdf = SkyPenConst.SKYPEN_PATH + "/Note_" + mToday + ".pdf";
		assertEquals(pdf, convert.intent.getStringExtra("output"));
		// Writes a small file at the output path, as the converter would, before answering
		// RESULT_OK.
		Files.write(new File(pdf).toPath(), "%PDF-1.4".getBytes());
		shadowOf(main).receiveResult(convert.intent, Activity.RESULT_OK, new Intent());
		mPhone.settle();
		// The page copies are cleared after a successful conversion.
		assertFalse(new File(temp).exists());
		// The newest broadcast asks the media scanner to index the PDF by its file URI.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file://" + pdf, scan.getDataString());
		exported(false);

		// the converter is closed before it is done
		longPress(main, R.string.note_export);
		choose(R.string.pdf_file);
		convert = handedOut();
		// The copies exist while the converter runs, so their removal after the cancel is
		// observable.
		assertTrue(new File(temp, "Note1.jpg").exists());
		// A cancel comes with null data and must still clear the copies.
		shadowOf(main).receiveResult(convert.intent, Activity.RESULT_CANCELED, null);
		mPhone.settle();
		assertFalse(new File(temp).exists());
	}

	@Test
	public void pdfImportMakesANoteOfTheConvertersPagesInTheBackground() throws Exception {
		SkyPenMain main = launch();
		// with no note yet the editor opens on a new one
		mPhone.back();
		shadowOf(main).clickMenuItem(R.id.action_import);
		choose(R.string.pdf_file);
		ShadowActivity.IntentForResult pick = handedOut();
		assertEquals("com.almero.filemanager.GET_CONTENT_SPECIAL", pick.intent.getAction());
		assertEquals("pdf", pick.intent.getStringExtra("extension"));
		assertEquals(15, pick.requestCode);
		// A plain file URI, turned into a path for the converter below.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/Alps.pdf")));
		mPhone.settle();
		ShadowActivity.IntentForResult convert = handedOut();
		assertEquals("com.tf.intent.action.PDF2IMG", convert.intent.getAction());
		assertEquals(14, convert.requestCode);
		// The converter gets the file path, not the URI.
		assertEquals("/sdcard/Download/Alps.pdf", convert.intent.getStringExtra("input"));
		String temp = SkyPenConst.SKYPEN_PATH + "/temp";
		assertEquals(temp, convert.intent.getStringExtra("output"));
		// The maximum size equals SavedPages' page size, so every converted page fits a page.
		assertEquals(SavedPages.W, convert.intent.getIntExtra("max_width", 0));
		assertEquals(SavedPages.H, convert.intent.getIntExtra("max_height", 0));
		assertEquals("JPG", convert.intent.getStringExtra("img_type"));
		// the converter writes the pages into the folder it was given
		String[] saved = { temp + "/Alps_2.jpg", temp + "/Alps_1.jpg" };
		int[] colors = { Color.BLUE, Color.RED };
		for (int i = 0; i < 2; i++) {
			Bitmap page = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
			page.eraseColor(colors[i]);
			Util.saveBitmap(page, saved[i], Bitmap.CompressFormat.JPEG);
		}
		// The saved extra lists the files in the order written above.
		shadowOf(main).receiveResult(convert.intent, Activity.RESULT_OK, new Intent().putExtra("saved", saved));
		mPhone.settle();
		// A progress dialog stays up while the background save runs.
		AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Robolectric only records started services, so the test builds and runs the BG_SAVE
		// service itself with the recorded intent.
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.almero.app.skypen_extend.action.BG_SAVE", save.getAction());
		ServiceController<SkyPenOutSideBGSave> service = Robolectric.buildService(SkyPenOutSideBGSave.class, save);
		service.create().startCommand(0, 1);
		// Settles repeatedly until the service stops itself, which marks the end of the save.
		while (!shadowOf(service.get()).isStoppedBySelf()) {
			mPhone.settle();
		}
		service.destroy();
		mPhone.settle();
		assertFalse(progress.isShowing());
		assertFalse(new File(temp).exists());
		assertEquals(Arrays.asList("Alps"), titles(main));
		List<String> pages = Util.getFirstPageData(mContext, notes("Alps").get(0));
		assertEquals(2, pages.size());
		// each page is the picture centred on a white canvas, in the pages' order
		for (int i = 0; i < 2; i++) {
			Bitmap page = BitmapFactory.decodeFile(pages.get(i) + "/MemoView.jpg");
			assertEquals(SavedPages.W, page.getWidth());
			assertEquals(SavedPages.H, page.getHeight());
			// ORing 0x0f0f0f sets the low four bits of each channel, so JPEG rounding in those
			// bits is ignored; the corner stays white because the smaller picture sits centred on
			// the canvas.
			assertEquals(Color.WHITE, page.getPixel(5, 5) | 0x0f0f0f);
			// Page 0's centre is colors[1], red from Alps_1; page 1's is blue from Alps_2.
			assertEquals(colors[1 - i] | 0x0f0f0f, page.getPixel(SavedPages.W / 2, SavedPages.H / 2) | 0x0f0f0f);
		}
	}

	@Test
	public void aPictureFromTheGalleryOpensTheEditorOnANewNoteWithIt() throws Exception {
		note("Trip", Color.RED);
		SkyPenMain main = launch();
		shadowOf(main).clickMenuItem(R.id.action_import);
		choose(R.string.jpg_file);
		ShadowActivity.IntentForResult pick = handedOut();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		assertEquals(17, pick.requestCode);
		ContentValues photo = new ContentValues();
		photo.put("_data", "/sdcard/DCIM/alps.jpg");
		// A media store row whose _data is the path the app must resolve the picked URI to.
		Uri picked = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		SkyPenEdit edit = (SkyPenEdit) mPhone.settle();
		// The editor gets the resolved file path and FIRST_PGAE_INDEX 0, a new note.
		assertEquals("/sdcard/DCIM/alps.jpg", edit.getIntent().getStringExtra("BG_JPG_PATH"));
		assertEquals(0, edit.getIntent().getIntExtra("FIRST_PGAE_INDEX", -1));
		// Back from the editor returns to the same main screen.
		assertEquals(main, mPhone.back());

		// a web album's picture is fetched first
		shadowOf(main).clickMenuItem(R.id.action_import);
		choose(R.string.jpg_file);
		pick = handedOut();
		// A content URI outside the media store, so the app has no path to read and must copy its
		// stream.
		picked = Uri.parse("content://com.android.gallery3d.provider/picasa/item/5");
		Bitmap web = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
		web.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		// Serves the JPEG bytes of a 40 by 30 picture for that URI.
		shadowOf(mContext.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpg.toByteArray()));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		edit = (SkyPenEdit) mPhone.settle();
		String path = edit.getIntent().getStringExtra("BG_JPG_PATH");
		assertEquals(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/Picasa.jpg", path);
		// A width of 40 shows the saved file holds the streamed picture.
		assertEquals(40, BitmapFactory.decodeFile(path).getWidth());
	}

	/** Installs an app that takes what is sent with this action. */
	private void shareApp(String action, String label) {
		// One resolver entry per call for image/jpeg under the given action, so registering a
		// label for both SEND and SEND_MULTIPLE gives two entries.
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		// The package comes from the lower-cased label, so Mail gives com.example.mail and its
		// activity com.example.mail.Send, which the send checks compare.
		info.activityInfo.packageName = "com.example." + label.toLowerCase();
		info.activityInfo.name = info.activityInfo.packageName + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("image/jpeg"), info);
	}

	@Test
	public void sendingANoteOffersTheOtherAppsAndHandsThemItsPages() throws Exception {
		// Both apps take both single and multiple sends.
		for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE }) {
			shareApp(action, "Mail");
			shareApp(action, "Chat");
		}
		List<String> pages = note("Trip", Color.RED, Color.GREEN);
		SkyPenMain main = launch();
		longPress(main, R.string.sendtitle);
		ListView apps = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Two rows, though each app was registered for two actions.
		assertEquals(2, apps.getAdapter().getCount());
		// Row 1 shows Mail; row 0, picked later, is Chat.
		View row = apps.getAdapter().getView(1, null, apps);
		assertEquals("Mail", ((TextView) row.findViewById(R.id.shared_text)).getText().toString());
		shadowOf(apps).performItemClick(1);
		mPhone.settle();
		Intent send = handedOut().intent;
		// A note of two pages goes as SEND_MULTIPLE with the page files themselves as streams.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("com.example.mail.Send", send.getComponent().getClassName());
		List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(new File(pages.get(0), "MemoView.jpg")),
				Uri.fromFile(new File(pages.get(1), "MemoView.jpg"))), streams);

		// one page goes as a copy the gallery knows
		String page = note("Alps", Color.BLUE).get(0);
		mPhone.settle();
		// The blue colour checked below shows this long press picks the Alps note.
		longPress(main, R.string.sendtitle);
		apps = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals(2, apps.getAdapter().getCount());
		shadowOf(apps).performItemClick(0);
		mPhone.settle();
		send = handedOut().intent;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.chat.Send", send.getComponent().getClassName());
		Cursor copy = mContext.getContentResolver().query((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null);
		copy.moveToFirst();
		String path = copy.getString(copy.getColumnIndex("_data"));
		copy.close();
		// The single page is copied to Note_<today>.jpg in the export folder and sent by that
		// copy's media store URI.
		assertEquals(SkyPenConst.SKYPEN_PATH + "/Note_" + mToday + ".jpg", path);
		assertEquals(Color.BLUE | 0x0f0f0f, BitmapFactory.decodeFile(path).getPixel(10, 10) | 0x0f0f0f);
		// The page's own picture stays in place.
		assertTrue(new File(page, "MemoView.jpg").exists());
	}

	/** Writes a note's pages and name into a .psf as the export does. */
	private File psf(String file, String name, List<String> pages) {
		// The name file sits at the default path so it is zipped as FolderName.dat after the page
		// folders, the layout the export test found.
		String nameFile = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/FolderName.dat";
		Util.saveText(name, nameFile);
		File psf = new File(SkyPenConst.SKYPEN_PATH, file);
		// The zip calls carry no handle, so they share one archive: init first, then each path,
		// then close.
		Util.saveZipInit(psf.getPath());
		for (String page : pages) {
			Util.saveZipProcess(page);
		}
		Util.saveZipProcess(nameFile);
		Util.saveZipClose();
		// Removed once zipped, as the export does.
		Util.removeFile(nameFile);
		return psf;
	}

	@Test
	public void aPsfFileOpenedFromAnotherAppIsImportedAndShownInTheViewer() throws Exception {
		List<String> pages = note("Trip", Color.RED);
		SkyPenMain main = launch();
		File psf = psf("trip.psf", "Trip", pages);
		// Opens the import screen with ACTION_VIEW on the archive's file URI.
		mPhone.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(psf)).setClass(mContext, SkyPenPsfimport.class));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The import first asks through a dialog titled with the view string; its positive button
		// imports and opens the viewer.
		assertEquals(mContext.getString(R.string.view), shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SkyPenView view = (SkyPenView) mPhone.settle();
		// get(1) is the imported note, the seeded one being older.
		int id = notes("Trip").get(1);
		// Both extras name the new note's first page id.
		assertEquals(id, view.getIntent().getIntExtra("FIRST_PGAE_INDEX", 0));
		assertEquals(id, view.getIntent().getIntExtra("INDEX", 0));
		assertEquals(1, Util.getFirstPageData(mContext, id).size());
		// The archive opened from outside is left in place.
		assertTrue(psf.exists());
		// the list below learns of the note
		assertEquals(main, mPhone.back());
		assertEquals(Arrays.asList("Trip", "Trip"), titles(main));

		// a file that is no archive
		Files.write(psf.toPath(), "not a zip".getBytes());
		// Same file, now rewritten with plain text instead of an archive.
		mPhone.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(psf)).setClass(mContext, SkyPenPsfimport.class));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A failed import returns to the main screen, shows the save-failed toast and adds no
		// note.
		assertEquals(main, mPhone.settle());
		assertEquals(mContext.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, notes("Trip").size());

		// a one-page archive with no name in it, opened through a content URI: named after its file
		Util.saveZipInit(psf.getPath());
		Util.saveZipProcess(pages.get(0));
		Util.saveZipClose();
		ContentValues file = new ContentValues();
		file.put("_display_name", "Beach.psf");
		// The media store row supplies the display name Beach.psf, and the stream registered for
		// its URI supplies the bytes.
		Uri uri = mContext.getContentResolver().insert(MediaStore.Files.getContentUri("external"), file);
		shadowOf(mContext.getContentResolver()).registerInputStream(uri, new FileInputStream(psf));
		mPhone.launch(new Intent(Intent.ACTION_VIEW, uri).setClass(mContext, SkyPenPsfimport.class));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(mPhone.settle() instanceof SkyPenView);
		// With no name entry, the note is named after the file without .psf.
		assertEquals(1, notes("Beach").size());
	}

	@Test
	public void aPsfWhoseArchiveAlsoListsItsFoldersIsImported() throws Exception {
		// A plain one-page archive of the seeded Trip note.
		File plain = psf("trip.psf", "Trip", note("Trip", Color.RED));
		launch();
		// as other zip tools write it, each folder's own entry before its files
		File psf = new File(SkyPenConst.SKYPEN_PATH, "folders.psf");
		try (ZipFile in = new ZipFile(plain); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(psf))) {
			String folder = null;
			for (ZipEntry entry : Collections.list(in.entries())) {
				String name = entry.getName();
				// folder starts null, so the first entry with a slash opens a folder, as no entry
				// name starts with null/; each new leading folder gets one directory entry, such
				// as 1000000/ before 1000000/MemoView.jpg. FolderName.dat has no slash and is
				// copied unchanged.
				if (name.contains("/") && !name.startsWith(folder + "/")) {
					folder = name.substring(0, name.indexOf('/'));
					out.putNextEntry(new ZipEntry(folder + "/"));
				}
				out.putNextEntry(new ZipEntry(name));
				in.getInputStream(entry).transferTo(out);
			}
		}
		mPhone.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(psf)).setClass(mContext, SkyPenPsfimport.class));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(mPhone.settle() instanceof SkyPenView);
		// The seeded note plus the imported one.
		assertEquals(2, notes("Trip").size());
	}

	@Test
	public void aDrawingSentFromAnotherAppIsSavedAsANoteOnThePaperPattern() throws Exception {
		// One drawing in the storage root, one in the AOT save path.
		String[] drawings = { SkyPenConst.SDCARD_PATH + "/memo.png", SkyPenConst.AOT_SAVE_PATH + "/AOT_Draw.png" };
		for (String drawing : drawings) {
			// A transparent 120 by 160 picture with a black rectangle from 40,40 to 80,120, the
			// default Paint's colour.
			Bitmap ink = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
			ink.eraseColor(Color.TRANSPARENT);
			new android.graphics.Canvas(ink).drawRect(40, 40, 80, 120, new android.graphics.Paint());
			new File(drawing).getParentFile().mkdirs();
			Util.saveBitmap(ink, drawing, Bitmap.CompressFormat.PNG);
			Intent save = new Intent("com.almero.app.skypen_extend.action.AOT_SAVE", Uri.fromFile(new File(drawing)));
			// Runs the service's whole lifecycle for each drawing before checking.
			Robolectric.buildService(SkyPenOutSideSave.class, save).create().startCommand(0, 1).destroy();
		}
		Cursor c = mContext.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "dir" }, null, null, "_id");
		// Only the two imported notes exist, as none was seeded.
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			Bitmap page = BitmapFactory.decodeFile(c.getString(0) + "/MemoView.jpg");
			assertEquals(120, page.getWidth());
			// 60,80 lies inside the rectangle; masking with 0xfff0f0f0 drops the low four bits of
			// each channel.
			assertEquals(Color.BLACK, page.getPixel(60, 80) & 0xfff0f0f0);
			// the pink paper of pattern 1
			assertEquals(0xfff0e0e0, page.getPixel(10, 10) & 0xfff0f0f0);
		}
		c.close();
		// the app that sent it keeps its own drawing file
		assertFalse(new File(drawings[0]).exists());
		assertTrue(new File(drawings[1]).exists());
	}

	@Test
	public void anotherAppsPictureGoesToTheEditorAndAPickerRequestToTheMainScreen() throws Exception {
		Uri picture = Uri.parse("file:///sdcard/DCIM/alps.jpg");
		// Another app sends a picture and a text to the launcher.
		mPhone.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture)
				.putExtra(Intent.EXTRA_TEXT, "Alps").setClass(mContext, SkyPenLauncher.class));
		SkyPenLauncher launcher = mPhone.find(SkyPenLauncher.class);
		Intent edit = mPhone.find(SkyPenEdit.class).getIntent();
		assertEquals(Intent.ACTION_SEND, edit.getAction());
		assertEquals(picture, edit.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Alps", edit.getStringExtra("TEXT_DATA"));
		assertEquals(0, edit.getIntExtra("FIRST_PGAE_INDEX", -1));
		// The editor is told to use template 1, the paper pattern the drawing test sees as pink.
		assertEquals(1, edit.getIntExtra("TEMPLATE_SET", -1));
		// the launcher waits to hand the editor's answer back
		assertFalse(launcher.isFinishing());

		mPhone.back();
		note("Trip", Color.RED);
		// Both picker actions take the same route through the launcher.
		for (String action : new String[] { Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK }) {
			Intent pick = new Intent(action).setType("image/*").setClass(mContext, SkyPenLauncher.class);
			SkyPenMain main = (SkyPenMain) mPhone.launch(pick);
			// the launcher closes and the main screen opens with the picker's action
			assertEquals(Arrays.asList("SkyPenLauncher", "SkyPenMain"), mPhone.shown.subList(mPhone.shown.size() - 2, mPhone.shown.size()));
			assertEquals(action, main.getIntent().getAction());
			// The seeded note is listed, so the main screen was opened normally.
			assertEquals(Arrays.asList("Trip"), titles(main));
			mPhone.back();
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-hdpi")
	public void aPageOfTheWideScreensGalleryIsSentAlone() throws Exception {
		shareApp(Intent.ACTION_SEND, "Mail");
		shareApp(Intent.ACTION_SEND, "Chat");
		note("Trip", Color.RED, Color.GREEN);
		SkyPenMain main = launch();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// A plain click opens the note's pages in the sublist frame.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		mPhone.settle();
		// the note's pages, next to the page shown
		AdapterView<?> gallery = (AdapterView<?>) main.findViewById(R.id.sublistFrameLayout).findViewById(R.id.sketch_list_grid);
		assertEquals(2, gallery.getAdapter().getCount());
		// A long press on position 1, the second page, with no view passed.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 1, gallery.getItemIdAtPosition(1));
		choose(R.string.sendtitle);
		ListView apps = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Row 1 is Mail, as in the send test above.
		shadowOf(apps).performItemClick(1);
		mPhone.settle();
		Intent send = handedOut().intent;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.mail.Send", send.getComponent().getClassName());
		Cursor copy = mContext.getContentResolver().query((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null);
		copy.moveToFirst();
		Bitmap page = BitmapFactory.decodeFile(copy.getString(copy.getColumnIndex("_data")));
		copy.close();
		// Green is the second page's colour, so only that page was sent.
		assertEquals(Color.GREEN | 0x0f0f0f, page.getPixel(10, 10) | 0x0f0f0f);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-hdpi")
	public void aNoteOfAFolderOpenBesideTheFoldersIsExportedUnderItsOwnName() throws Exception {
		// Alps stays at the top level; Beach is moved into the Trips folder below by matching its
		// page folder.
		note("Alps", Color.RED);
		ContentValues folder = new ContentValues();
		folder.put(SkyPenProvider.TAG_NAME, "Trips");
		int folderId = (int) ContentUris.parseId(Util.setFolderDbInsert(mContext, folder));
		List<String> beach = note("Beach", Color.BLUE);
		ContentValues move = new ContentValues();
		move.put(SkyPenProvider.TAG_FOLDER_ID, folderId);
		mContext.getContentResolver().update(SkyPenProvider.CONTENT_URI, move, "dir = ?", new String[] { beach.get(0) });
		SkyPenMain main = launch();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Clicking the first top item opens the folder, whose notes show in listFrameLayout's
		// grid.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		mPhone.settle();
		AdapterView<?> sub = (AdapterView<?>) main.findViewById(R.id.listFrameLayout).findViewById(R.id.sketch_list_grid);
		sub.getOnItemLongClickListener().onItemLongClick(sub, sub.getChildAt(0), 0, sub.getItemIdAtPosition(0));
		choose(R.string.note_export);
		choose(R.string.psf_file);
		exported(false);
		ZipFile zip = new ZipFile(new File(SkyPenConst.SKYPEN_PATH, "Note_" + mToday + ".psf"));
		assertTrue(zip.getEntry(new File(beach.get(0)).getName() + "/MemoView.jpg") != null);
		// The name file holds the note's name, Beach, not the folder's name Trips.
		assertEquals("Beach", new String(zip.getInputStream(zip.getEntry("FolderName.dat")).readAllBytes()));
		zip.close();
	}
}
