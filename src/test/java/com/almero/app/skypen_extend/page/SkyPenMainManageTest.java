package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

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

import java.util.Arrays;

/** The main screen's note and folder management, through its menus and long-press popups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class SkyPenMainManageTest {

	private Context mContext;
	private Phone mPhone;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mPhone = new Phone(null);
		SkyPenConst.setDataPathForMarket();
	}

	private SkyPenMain launch() {
		mPhone.launch();
		return (SkyPenMain) mPhone.top();
	}

	private int folder(String name) {
		ContentValues values = new ContentValues();
		values.put(SkyPenProvider.TAG_NAME, name);
		return (int) ContentUris.parseId(Util.setFolderDbInsert(mContext, values));
	}

	/** Long-presses the item at position of the main screen's grid. */
	private void longPress(SkyPenMain main, int position) {
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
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
			if (mContext.getString(label).equals(entries.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + mContext.getString(label));
	}

	/** Types name into the rename dialog on screen and presses Done. */
	private void rename(String before, String after) {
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
		assertEquals(Arrays.asList("Holidays"), SkyPenMainTest.titles(main));

		// inside the folder: the note's cover, then the folder's own from the menu
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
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
}
