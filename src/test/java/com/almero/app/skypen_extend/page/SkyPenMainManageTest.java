/*
 * Exercises SkyPenMain's note and folder management end to end through Phone: long-press popups,
 * option-menu items, selection mode, the password dialog fragment, and the child screens the main
 * screen starts for covers, passwords, joining, page deletion, reordering and templates. The
 * helpers build rows directly in the provider, find the main grid, pick popup entries by their
 * label, and answer the rename, cover and password dialogs. After each step Phone is settled, so
 * the next dialog or activity is on top. Every test checks both the stored rows, through NoteRows
 * and Util, and the titles the grid shows. The WIDE tests run in landscape, where a note and its
 * page gallery sit beside the list.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The main screen's note and folder management, through its menus and long-press popups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class SkyPenMainManageTest {

	private Context mContext;
	/**
	 * A fresh Phone per test; settle() is called after each action and returns the activity then
	 * on top.
	 */
	private Phone mPhone;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mPhone = new Phone(null);
		// Called before anything is saved, because the file paths used below are built from
		// SkyPenConst.
		SkyPenConst.setDataPathForMarket();
		// The editor's tutorial was seen, as SkyPenTutorial marks it.
		Util.getTutorialDbCreate(mContext);
		Util.setTutorialDbUpdate(mContext, "tutorial_edit", true);
	}

	/**
	 * The cast holds only while launching ends on the main screen.
	 */
	private SkyPenMain launch() {
		mPhone.launch();
		return (SkyPenMain) mPhone.top();
	}

	private int folder(String name) {
		ContentValues values = new ContentValues();
		values.put(SkyPenProvider.TAG_NAME, name);
		// The provider returns the new row's Uri; its last segment is the folder id.
		return (int) ContentUris.parseId(Util.setFolderDbInsert(mContext, values));
	}

	/** A note of pages at the root, as the editor saves pages added after the first; the page ids. */
	static int[] note(Context context, String name, long date, int pages) {
		int[] ids = new int[pages];
		// Each page is its own row, saved with a date one later than the previous page, and then
		// linked. The first page keeps firstpage_id 0 and heads the note, and each later page
		// points at it and takes its index as page_number. For pages 3 with saved ids 5, 6 and 7,
		// the rows become 5 (head, page 0), 6 (head 5, page 1) and 7 (head 5, page 2).
		for (int i = 0; i < pages; i++) {
			ids[i] = SkyPenMainTest.saveNote(context, name, date + i, 0);
			ContentValues values = new ContentValues();
			values.put(SkyPenProvider.TAG_FIRSTPAGE_ID, i == 0 ? 0 : ids[0]);
			values.put("page_number", i);
			Util.setDbUpdate(context, ids[i], values);
		}
		return ids;
	}

	/** Long-presses the item at position of the main screen's grid. */
	private void longPress(SkyPenMain main, int position) {
		// The grid is looked up inside folderFrameLayout because the wide layout holds a second
		// sketch_list_grid, the page gallery, inside sublistFrameLayout.
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Calling the long-click listener directly skips touch timing; settling then lets the
		// popup it opens show.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position,
				grid.getItemIdAtPosition(position));
		mPhone.settle();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Picks the entry with this label in the popup menu on screen. */
	private void choose(int label) {
		AlertDialog menu = latest();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their text, so tests do not depend on the menu's order, and a
			// missing label fails here rather than at a later, less clear assertion.
			if (mContext.getString(label).equals(entries.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + mContext.getString(label));
	}

	/** Types name into the rename dialog on screen and presses Done. */
	private void rename(String before, String after) {
		// Settles first so the rename dialog is on screen. Done starts disabled while the name is
		// unchanged, which is checked before the new text is typed.
		mPhone.settle();
		AlertDialog dialog = latest();
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals(before, name.getText().toString());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		name.setText(after);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mPhone.settle();
	}

	@Test
	public void aNoteAndAFolderAreRenamedFromTheirLongPressMenus() {
		int trips = folder("Trips");
		int note = SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		SkyPenMain main = launch();
		// Folders are listed before notes, so the note is at position 1 and the folder at 0.
		assertEquals(Arrays.asList("Trips", "Alps"), SkyPenMainTest.titles(main));

		longPress(main, 1);
		choose(R.string.change_foldername);
		rename("Alps", "Alps 2013");
		assertEquals("Alps 2013", NoteRows.get(mContext, note, "name"));

		longPress(main, 0);
		choose(R.string.change_foldername);
		rename("Trips", "Holidays");
		assertEquals("Holidays", NoteRows.get(mContext, SkyPenProvider.CONTENT_FOLDER_URI, trips, "name"));
		assertEquals(Arrays.asList("Holidays", "Alps 2013"), SkyPenMainTest.titles(main));
	}

	/** The cover screen SkyPenMain started: its request and extras, then a new name and Done. */
	private void editCover(int folderIndex, int firstPageIndex, String name) {
		// Peeking leaves the intent queued for settle to start. An expected -1 means the extra is
		// missing or -1: adding a folder passes neither index, a folder's cover passes the folder
		// id, and a note's cover passes its first page.
		ShadowActivity.IntentForResult cover = shadowOf(mPhone.top()).peekNextStartedActivityForResult();
		assertEquals(SkyPenCoverEdit.class.getName(), cover.intent.getComponent().getClassName());
		assertEquals(19, cover.requestCode);
		assertEquals(folderIndex, cover.intent.getIntExtra("FOLDER_INDEX", -1));
		assertEquals(firstPageIndex, cover.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
		Activity edit = mPhone.settle();
		((EditText) edit.findViewById(R.id.cover_name_edit)).setText(name);
		edit.findViewById(R.id.action_button_done).performClick();
		mPhone.settle();
	}

	@Test
	public void addFolderMakesAFolderThroughTheCoverScreen() {
		SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		SkyPenMain main = launch();
		shadowOf(main).clickMenuItem(R.id.action_add_folder);
		editCover(-1, -1, "Trips");
		assertEquals(main, mPhone.top());
		assertEquals(Arrays.asList("Trips", "Alps"), SkyPenMainTest.titles(main));
	}

	@Test
	public void coverOfANoteOrAFolderIsEditedInTheCoverScreen() {
		int trips = folder("Trips");
		int note = SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, trips);
		SkyPenMain main = launch();
		longPress(main, 0);
		choose(R.string.cover_edit_title);
		editCover(trips, -1, "Holidays");
		// The folder holds the note, so the root shows just the folder, now renamed.
		assertEquals(Arrays.asList("Holidays"), SkyPenMainTest.titles(main));

		// inside the folder: the note's cover, then the folder's own from the menu
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Tapping the folder lists its notes in the same grid, so position 0 is now the note: the
		// long press there edits the note's cover, and the menu item edits the folder's.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		mPhone.settle();
		longPress(main, 0);
		choose(R.string.cover_edit_title);
		editCover(-1, note, "Alps 2013");
		assertEquals("Alps 2013", NoteRows.get(mContext, note, "name"));
		assertEquals(Arrays.asList("Alps 2013"), SkyPenMainTest.titles(main));
		shadowOf(main).clickMenuItem(R.id.action_cover_edit);
		editCover(trips, -1, "Trips");
		assertEquals("Trips", NoteRows.get(mContext, SkyPenProvider.CONTENT_FOLDER_URI, trips, "name"));
	}

	private int rows(Uri table) {
		// Counts every row of the table, then closes the cursor.
		Cursor c = mContext.getContentResolver().query(table, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void selectedNotesAndFoldersAreDeletedInSelectionMode() {
		int trips = folder("Trips");
		int beach = SkyPenMainTest.saveNote(mContext, "Beach", 1000000L, trips);
		int alps = SkyPenMainTest.saveNote(mContext, "Alps", 2000000L, 0);
		SkyPenMainTest.saveNote(mContext, "Rome", 3000000L, 0);
		// a locked note among the selection asks for the password
		Util.setPasswordDbInsert(mContext, "1234");
		ContentValues lock = new ContentValues();
		lock.put("lock", true);
		Util.setDbUpdate(mContext, alps, lock);
		SkyPenMain main = launch();
		// The folder comes first, then the notes, newest date first: Rome at 3000000 before Alps
		// at 2000000.
		assertEquals(Arrays.asList("Trips", "Rome", "Alps"), SkyPenMainTest.titles(main));
		// Read before the delete, while the note's row still exists to give its directory.
		String beachDir = Util.getDirNameById(mContext, beach);

		shadowOf(main).clickMenuItem(R.id.action_delete);
		mPhone.settle();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Selects Trips at 0 and the locked Alps at 2, leaving Rome.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		main.getWindow().getDecorView().findViewById(R.id.select_action_delete).performClick();
		mPhone.settle();
		// Nothing is removed until the password is given, since Alps is locked.
		assertEquals("Alps", NoteRows.get(mContext, alps, "name"));
		password(main, "1234");

		assertEquals(Arrays.asList("Rome"), SkyPenMainTest.titles(main));
		assertNull(NoteRows.get(mContext, alps, "name"));
		assertNull(NoteRows.get(mContext, beach, "name"));
		// Deleting the folder also removes its note's row and directory, as well as the folder row
		// itself.
		assertFalse(new File(beachDir).exists());
		assertEquals(0, rows(SkyPenProvider.CONTENT_FOLDER_URI));
	}

	@Test
	public void deleteInTheLongPressMenusTakesAllPagesOfANoteOrAFolder() {
		Util.setPasswordDbInsert(mContext, "1234");
		int trips = folder("Trips");
		int beach = SkyPenMainTest.saveNote(mContext, "Beach", 1000000L, trips);
		ContentValues lock = new ContentValues();
		lock.put("lock", true);
		Util.setDbUpdate(mContext, beach, lock);
		SkyPenMainTest.saveNote(mContext, "Alps", 2000000L, 0);
		// Rome has three page rows but only one grid entry.
		int note = note(mContext, "Rome", 3000000L, 3)[0];
		SkyPenMain main = launch();
		assertEquals(Arrays.asList("Trips", "Rome", "Alps"), SkyPenMainTest.titles(main));

		// A note's delete entry removes it and all its pages with no confirmation; a folder's
		// delete entry asks for confirmation first.
		longPress(main, 1);
		choose(R.string.delete);
		mPhone.settle();
		assertEquals(0, Util.getCountByFirstPageId(mContext, note));
		assertNull(NoteRows.get(mContext, note, "name"));
		assertEquals(Arrays.asList("Trips", "Alps"), SkyPenMainTest.titles(main));

		longPress(main, 0);
		choose(R.string.delete);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the folder holds a locked note: the password first
		mPhone.settle();
		// With Rome's three rows gone, Beach and Alps remain until the password is entered; after
		// it, only Alps.
		assertEquals(2, rows(SkyPenProvider.CONTENT_URI));
		password(main, "1234");
		assertEquals(Arrays.asList("Alps"), SkyPenMainTest.titles(main));
		assertEquals(1, rows(SkyPenProvider.CONTENT_URI));
		assertEquals(0, rows(SkyPenProvider.CONTENT_FOLDER_URI));
	}

	@Test
	public void deletingAFolderWithACoverRemovesTheCoverFile() throws Exception {
		int trips = folder("Trips");
		SkyPenMainTest.saveNote(mContext, "Beach", 1000000L, trips);
		// where SkyPenCoverEdit writes a folder's cover
		File cover = new File(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/.folder_cover/" + trips + ".png");
		cover.getParentFile().mkdirs();
		cover.createNewFile();
		SkyPenMain main = launch();
		longPress(main, 0);
		choose(R.string.delete);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mPhone.settle();
		assertEquals(0, rows(SkyPenProvider.CONTENT_FOLDER_URI));
		assertFalse(cover.exists());
	}

	/** Enters the password into the main screen's password dialog. */
	private void password(SkyPenMain main, String password) {
		// Settles so the dialog fragment is attached before it is looked up by its tag.
		mPhone.settle();
		DialogFragment lock = (DialogFragment) main.getFragmentManager().findFragmentByTag(
				"SketchPadMain.SketchpadLockInputFragment");
		((EditText) lock.getDialog().findViewById(R.id.input_lock_number)).setText(password);
		lock.getDialog().findViewById(R.id.input_lock_ok).performClick();
		mPhone.settle();
	}

	@Test
	public void aNoteIsLockedAfterAPasswordIsSetAndOpensOrUnlocksWithIt() {
		int note = SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		SkyPenMain main = launch();
		longPress(main, 0);
		choose(R.string.lock);
		// no password yet: the password screen first
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no password stored, the lock confirmation leads to SkyPenPassWordInput, started for
		// result with request 18.
		ShadowActivity.IntentForResult set = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(SkyPenPassWordInput.class.getName(), set.intent.getComponent().getClassName());
		assertEquals(18, set.requestCode);
		Activity input = mPhone.settle();
		((EditText) input.findViewById(R.id.password_input_box)).setText("1234");
		((EditText) input.findViewById(R.id.confirm_password_input_box)).setText("1234");
		input.findViewById(R.id.action_button_done).performClick();
		// Done in the password screen returns to the main screen with the note locked.
		assertEquals(main, mPhone.settle());
		assertEquals("1", NoteRows.get(mContext, note, "lock"));

		// opening it asks for the password
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		// Tapping a locked note starts nothing until the password is given; then SkyPenView opens.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		password(main, "1234");
		assertTrue(mPhone.top() instanceof SkyPenView);
		mPhone.back();

		longPress(main, 0);
		// A long press on a locked note asks for the password before the menu, which then offers
		// unlock.
		password(main, "1234");
		choose(R.string.unlock);
		assertEquals("0", NoteRows.get(mContext, note, "lock"));
	}

	@Test
	public void aFolderIsLockedWithThePasswordAndOpensOrUnlocksWithIt() {
		Util.setPasswordDbInsert(mContext, "1234");
		int trips = folder("Trips");
		SkyPenMainTest.saveNote(mContext, "Beach", 1000000L, trips);
		SkyPenMain main = launch();
		longPress(main, 0);
		// Locking a folder asks for the password even when one is already stored.
		choose(R.string.folder_lock);
		password(main, "1234");
		assertEquals("1", NoteRows.get(mContext, SkyPenProvider.CONTENT_FOLDER_URI, trips, "lock"));

		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		mPhone.settle();
		// The locked folder stays closed, with the root list still shown, until the password opens
		// it.
		assertEquals(Arrays.asList("Trips"), SkyPenMainTest.titles(main));
		password(main, "1234");
		assertEquals(Arrays.asList("Beach"), SkyPenMainTest.titles(main));
		mPhone.back();

		longPress(main, 0);
		password(main, "1234");
		choose(R.string.unlock);
		assertEquals("0", NoteRows.get(mContext, SkyPenProvider.CONTENT_FOLDER_URI, trips, "lock"));
	}

	/** A landscape phone: the main screen shows the list beside the note. */
	private static final String WIDE = "w640dp-h360dp-land-hdpi";

	/** Touches the gallery's page at position; held, a long press. */
	private void touchPage(AdapterView<?> gallery, int position, boolean hold) {
		View page = gallery.getChildAt(position);
		// Touches the centre of the child, in the gallery's own coordinates.
		float x = page.getLeft() + page.getWidth() / 2f;
		float y = page.getTop() + page.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 1000 ms passes the platform's long-press timeout, while 50 ms stays well
		// under it. Both events share one down time, so they form a single gesture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		mPhone.settle();
	}

	private static String pageInfo(SkyPenMain main) {
		// Shows the current page over the page count, such as 1 / 3.
		return ((TextView) main.findViewById(R.id.PageInfoView)).getText().toString();
	}

	@Test
	@Config(qualifiers = WIDE)
	public void aLockedNoteBesideTheListShowsAfterThePasswordAndOpensOrIsEdited() {
		Util.setPasswordDbInsert(mContext, "1234");
		int rome = note(mContext, "Rome", 3000000L, 2)[0];
		ContentValues lock = new ContentValues();
		lock.put("lock", true);
		Util.setDbUpdate(mContext, rome, lock);
		SkyPenMain main = launch();
		// The locked note beside the list is hidden behind lock_layout; the password swaps it for
		// view_layout.
		assertEquals(View.VISIBLE, main.findViewById(R.id.lock_layout).getVisibility());
		main.findViewById(R.id.lock_layout).performClick();
		password(main, "1234");
		assertEquals(View.GONE, main.findViewById(R.id.lock_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_layout).getVisibility());

		main.findViewById(R.id.ImgBtn_Edit).performClick();
		// getNextStartedActivityForResult removes the intent, so the next call sees the view
		// request.
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SkyPenEdit.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(2, edit.requestCode);
		assertEquals(5, edit.intent.getIntExtra("PAGE_STATE", -1));
		assertEquals(rome, edit.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
		main.findViewById(R.id.ImgBtn_View).performClick();
		ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SkyPenView.class.getName(), view.intent.getComponent().getClassName());
		assertEquals(7, view.requestCode);
		assertEquals(rome, view.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
	}

	@Test
	@Config(qualifiers = WIDE)
	public void theFavouriteButtonBesideTheListMarksTheNote() {
		int rome = note(mContext, "Rome", 3000000L, 2)[0];
		SkyPenMain main = launch();
		View favourite = main.findViewById(R.id.ImgBtn_Favorit);
		// Each tap flips Favorite and Favorite_Tag together, and the button shows the marked state
		// as activated.
		favourite.performClick();
		mPhone.settle();
		assertTrue(favourite.isActivated());
		assertEquals("1", NoteRows.get(mContext, rome, "Favorite"));
		assertEquals("1", NoteRows.get(mContext, rome, "Favorite_Tag"));
		favourite.performClick();
		mPhone.settle();
		assertEquals("0", NoteRows.get(mContext, rome, "Favorite"));
		assertEquals("0", NoteRows.get(mContext, rome, "Favorite_Tag"));
	}

	@Test
	@Config(qualifiers = WIDE)
	public void theGalleryOpensDeletesAndHandsOffTheNotesPages() {
		int[] pages = note(mContext, "Rome", 3000000L, 3);
		int rome = pages[0];
		SkyPenMain main = launch();
		assertEquals("1 / 3", pageInfo(main));
		// Tapping the page count opens the gallery of the note's pages beside the list.
		main.findViewById(R.id.PageInfoView).performClick();
		mPhone.settle();
		AdapterView<?> gallery = (AdapterView<?>) main.findViewById(R.id.sublistFrameLayout).findViewById(R.id.sketch_list_grid);
		assertEquals(3, gallery.getChildCount());
		touchPage(gallery, 2, false);
		assertEquals("3 / 3", pageInfo(main));

		// a page's long-press menu deletes it
		touchPage(gallery, 1, true);
		choose(R.string.delete);
		mPhone.settle();
		assertNull(NoteRows.get(mContext, pages[1], "name"));
		// A held touch opens the page's popup. Deleting the middle page leaves one page pointing
		// at the head, down from two.
		assertEquals(1, Util.getCountByFirstPageId(mContext, rome));
		assertEquals(2, gallery.getChildCount());

		main.findViewById(R.id.sub_list_rearrenge).performClick();
		// Taking this intent off the queue leaves the delete list's intent next for peek and
		// settle.
		ShadowActivity.IntentForResult drag = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SkyPenDragList.class.getName(), drag.intent.getComponent().getClassName());
		assertEquals(6, drag.requestCode);
		assertEquals(rome, drag.intent.getIntExtra("FIRST_PGAE_INDEX", -1));

		main.findViewById(R.id.sub_list_delete).performClick();
		ShadowActivity.IntentForResult delete = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(SkyPenDeleteList.class.getName(), delete.intent.getComponent().getClassName());
		assertEquals(20, delete.requestCode);
		assertEquals(rome, delete.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
		// the delete list takes the first page: the other page heads the note
		Activity list = mPhone.settle();
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.sketch_list_grid);
		// Position 0 is the head page. Removing it makes pages[2], the page that remains, the head
		// under the same name.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		list.getWindow().getDecorView().findViewById(R.id.select_action_delete).performClick();
		assertEquals(main, mPhone.settle());
		assertNull(NoteRows.get(mContext, rome, "name"));
		assertEquals("Rome", NoteRows.get(mContext, pages[2], "name"));
		assertEquals(Arrays.asList("Rome"), SkyPenMainTest.titles(main));
		assertEquals("1 / 1", pageInfo(main));
		assertEquals(1, gallery.getAdapter().getCount());
	}

	@Test
	public void aNotesPagesAreSeparatedIntoNotesOrOtherNotesJoinedToIt() {
		int[] rome = note(mContext, "Rome", 3000000L, 3);
		int alps = SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		SkyPenMain main = launch();
		longPress(main, 0);
		// Join starts SkyPenJoinList with request 9 for Rome's head at the root, so FOLDER_INDEX
		// is 0.
		choose(R.string.join);
		ShadowActivity.IntentForResult join = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(SkyPenJoinList.class.getName(), join.intent.getComponent().getClassName());
		assertEquals(9, join.requestCode);
		assertEquals(rome[0], join.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
		assertEquals(0, join.intent.getIntExtra("FOLDER_INDEX", -1));
		Activity list = mPhone.settle();
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.sketch_list_grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		list.findViewById(R.id.action_button_done).performClick();
		assertEquals(main, mPhone.settle());
		// After joining, Alps points at Rome's head, so only Rome is listed.
		assertEquals(String.valueOf(rome[0]), NoteRows.get(mContext, alps, "firstpage_id"));
		assertEquals(Arrays.asList("Rome"), SkyPenMainTest.titles(main));

		longPress(main, 0);
		choose(R.string.separation);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mPhone.settle();
		// Separation makes each page its own note, named after the head with _ and a number from
		// 1: Rome's three pages become Rome_1 to Rome_3, and the joined Alps becomes Rome_4.
		for (int i = 0; i < 3; i++) {
			assertEquals("Rome_" + (i + 1), NoteRows.get(mContext, rome[i], "name"));
			assertEquals("0", NoteRows.get(mContext, rome[i], "firstpage_id"));
		}
		assertEquals("Rome_4", NoteRows.get(mContext, alps, "name"));
		assertEquals(4, SkyPenMainTest.titles(main).size());
	}

	@Test
	public void separatingAReorderedNoteNumbersTheNewNotesInPageOrder() {
		int[] rome = note(mContext, "Rome", 3000000L, 3);
		// the last page moved to the front, as SkyPenDragList saves it
		int[] order = { rome[2], rome[0], rome[1] };
		for (int i = 0; i < 3; i++) {
			ContentValues values = new ContentValues();
			// Rewrites the links so order[0] heads the note and the page numbers follow the new
			// order.
			values.put(SkyPenProvider.TAG_FIRSTPAGE_ID, i == 0 ? 0 : order[0]);
			values.put("page_number", i);
			Util.setDbUpdate(mContext, order[i], values);
		}
		SkyPenMain main = launch();
		longPress(main, 0);
		choose(R.string.separation);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mPhone.settle();
		for (int i = 0; i < 3; i++) {
			// Names follow page_number, not save order: rome[2], now page 0, becomes Rome_1.
			assertEquals("Rome_" + (i + 1), NoteRows.get(mContext, order[i], "name"));
		}
	}

	@Test
	public void aNoteFromAUserTemplateOpensTheEditorWithIt() {
		SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		String templates = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.ADD_TEMPLATE_PATH;
		SkyPenMain main = launch();
		// The template is saved after the main screen is up and added to the template table; the
		// editor must receive its id.
		int template = Util.setTemplateDbInsertByDir(mContext, SavedPages.save(mContext, templates + "/grid", Color.BLUE));
		shadowOf(main).clickMenuItem(R.id.action_addtemplate);
		ShadowActivity.IntentForResult theme = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(SkyPenSetTheme.class.getName(), theme.intent.getComponent().getClassName());
		assertEquals(21, theme.requestCode);
		assertEquals(0, theme.intent.getIntExtra("EDIT_ID", -1));
		Activity picker = mPhone.settle();
		// Position 1 holds the template saved above; the view for the click is built from the
		// adapter.
		GridView grid = (GridView) picker.findViewById(R.id.template_thumb_gridview);
		// cell 0 is the plus tile
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);

		Activity edit = mPhone.settle();
		assertTrue(edit instanceof SkyPenEdit);
		assertEquals(15, edit.getIntent().getIntExtra("TEMPLATE_SET", -1));
		assertEquals(1, edit.getIntent().getIntExtra("EDIT_MODE", -1));
		assertEquals(template, edit.getIntent().getIntExtra("USER_TEMPLATE_ID", -1));
		assertEquals(0, edit.getIntent().getIntExtra("FIRST_PGAE_INDEX", -1));
	}

	/** Taps the row that shows the folder's name in the move popup on screen. */
	private void moveTo(String folder) {
		mPhone.settle();
		AdapterView<?> folders = latest().getListView();
		// Only the rows on screen are searched, matched on their text1 label, and a missing folder
		// fails here.
		for (int i = 0; i < folders.getChildCount(); i++) {
			if (folder.equals(((TextView) folders.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
				folders.performItemClick(folders.getChildAt(i), i, folders.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no folder " + folder);
	}

	@Test
	public void aNoteMovesIntoAFolderALockedOneAfterThePassword() {
		Util.setPasswordDbInsert(mContext, "1234");
		int trips = folder("Trips");
		int work = folder("Work");
		ContentValues lock = new ContentValues();
		lock.put("lock", true);
		lock.put(SkyPenProvider.TAG_MODI_DATE, 1L); // older than Work, whatever the clock
		Util.setFolderDbUpdate(mContext, trips, lock);
		int alps = SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		int rome = SkyPenMainTest.saveNote(mContext, "Rome", 2000000L, 0);
		SkyPenMain main = launch();

		longPress(main, SkyPenMainTest.titles(main).indexOf("Alps"));
		choose(R.string.move_folder);
		moveTo("Work");
		// Moving into the unlocked Work happens at once.
		assertEquals(String.valueOf(work), NoteRows.get(mContext, alps, "folder_id"));

		longPress(main, SkyPenMainTest.titles(main).indexOf("Rome"));
		choose(R.string.move_folder);
		moveTo("Trips");
		// Moving into the locked Trips waits for the password, so the note stays at the root until
		// then.
		assertEquals("0", NoteRows.get(mContext, rome, "folder_id"));
		password(main, "1234");
		assertEquals(String.valueOf(trips), NoteRows.get(mContext, rome, "folder_id"));
		// Both notes now sit in folders, leaving only the two folders at the root, Work before
		// Trips.
		assertEquals(Arrays.asList("Work", "Trips"), SkyPenMainTest.titles(main));
	}

	@Test
	@Config(qualifiers = WIDE)
	public void besideTheNoteDeleteOffersSelectionOrTheNoteShown() {
		note(mContext, "Rome", 3000000L, 2);
		SkyPenMainTest.saveNote(mContext, "Alps", 1000000L, 0);
		SkyPenMain main = launch();
		shadowOf(main).clickMenuItem(R.id.action_delete);
		// Beside the note, delete first offers either the note shown or a selection; deleting the
		// note shown removes Rome and its two page rows, leaving Alps.
		choose(R.string.delete_menu_note);
		mPhone.settle();
		assertEquals(Arrays.asList("Alps"), SkyPenMainTest.titles(main));
		assertEquals(1, rows(SkyPenProvider.CONTENT_URI));

		shadowOf(main).clickMenuItem(R.id.action_delete);
		choose(R.string.delete_menu_list);
		mPhone.settle();
		// Choosing the list entry puts the main screen into selection mode instead of deleting
		// anything.
		assertTrue(main.isInSelectionMode());
	}
}
