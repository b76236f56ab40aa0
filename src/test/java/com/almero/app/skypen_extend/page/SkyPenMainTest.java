/*
 * Robolectric tests that drive the main note screen through a Phone helper, which launches it,
 * settles the activity stack and presses BACK. Each test first writes notes with saveNote and only
 * then launches, so the first list already shows them. saveNote lays out a page folder and its
 * images, inserts the provider row and broadcasts draw_result. titles reads whatever the grid or
 * list has laid out, so the assertions check what is on screen rather than the database. Other
 * tests in this package reuse saveNote and titles.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class SkyPenMainTest {

	private Context mContext;
	private Phone mPhone;

	@Before
	public void setUp() {
		// The application context is the one the provider, the broadcasts and the shared
		// preferences checked below all go through.
		mContext = RuntimeEnvironment.getApplication();
		mPhone = new Phone(null);
		// the note folders live where the launcher puts them
		SkyPenConst.setDataPathForMarket();
	}

	/** Saves a one-page note as the editor does: the page folder, its row, then draw_result. */
	private int saveNote(String name, long date) {
		// Folder id 0 puts the note at the top level, outside any folder.
		return saveNote(mContext, name, date, 0);
	}

	/**
	 * Static so other test classes can save notes into a given folder. It returns the provider row
	 * id, which the broadcast passes as both the note's first page and its page index.
	 */
	static int saveNote(Context context, String name, long date, int folderId) {
		// The modification date doubles as the folder name, so two notes saved with the same date
		// share one folder; for 1000000L the path ends in "/1000000".
		String dir = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + "/" + date;
		// An empty page data file goes in first, then the two images, all before the row that
		// points at them is inserted.
		Util.saveData(context, dir, new SkyPenDataNormalByte(), false, 0);
		// One plain 60 by 80 white bitmap serves as both the page image and its thumbnail.
		Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		Util.saveCapture(context, dir, page, "MemoView.jpg", 0);
		Util.saveCapture(context, dir, page, "thumbnail.jpg", 0);
		ContentValues values = new ContentValues();
		values.put(SkyPenProvider.TAG_DIR_NAME, dir);
		values.put(SkyPenProvider.TAG_THUMB_PATH, dir + "/thumbnail.jpg");
		values.put(SkyPenProvider.TAG_NAME, name);
		values.put(SkyPenProvider.TAG_MODI_DATE, date);
		values.put(SkyPenProvider.TAG_SAVE_LOCATION, 0);
		values.put(SkyPenProvider.TAG_FOLDER_ID, folderId);
		values.put(SkyPenProvider.TAG_FIRSTPAGE_ID, 0);
		// The inserted row's Uri ends in its id; parseId reads it as a long and it is narrowed to
		// int to match the int intent extras.
		int id = (int) ContentUris.parseId(Util.setDbInsert(context, values));
		// The broadcast names the new row as both FIRST_PGAE_INDEX and INDEX, as for a note of one
		// page.
		context.sendBroadcast(new Intent("com.almero.app.skypen_extend.draw_result")
				.putExtra("FIRST_PGAE_INDEX", id).putExtra("INDEX", id));
		return id;
	}

	/** The titles the main screen shows, top to bottom, in its list or grid. */
	static List<String> titles(Activity main) {
		// Both views are looked up under folderFrameLayout. The grid is tried first and the list
		// is the fallback, and each uses its own title view id.
		View folders = main.findViewById(R.id.folderFrameLayout);
		View grid = folders.findViewById(R.id.sketch_list_grid);
		ViewGroup rows = (ViewGroup) (grid != null ? grid : folders.findViewById(R.id.sketch_list));
		int text = grid != null ? R.id.grid_default_MainText : R.id.list_text_item;
		List<String> titles = new ArrayList<String>();
		// getChildCount counts only the rows laid out right now, so notes scrolled off screen are
		// not returned.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = (TextView) rows.getChildAt(i).findViewById(text);
			// Folder tiles hide the note title view and show their name in grid_default_FolderText
			// instead.
			if (title.getVisibility() != View.VISIBLE) {
				// a folder tile
				title = (TextView) rows.getChildAt(i).findViewById(R.id.grid_default_FolderText);
			}
			titles.add(title.getText().toString());
		}
		return titles;
	}

	private SkyPenMain launch() {
		// The activity on top after launch must be the main screen, or the cast fails.
		mPhone.launch();
		return (SkyPenMain) mPhone.top();
	}

	@Test
	public void addOpensTheEditorAndTheNoteItSavesIsListed() {
		saveNote("Alps", 1000000L);
		SkyPenMain main = launch();
		assertEquals(Arrays.asList("Alps"), titles(main));

		shadowOf(main).clickMenuItem(R.id.action_add);
		ShadowActivity.IntentForResult edit = shadowOf(main).peekNextStartedActivityForResult();
		// The add menu starts the editor for result with request code 2, folder 0 and first page
		// 0, with PAGE_STATE and TEMPLATE_SET both 1.
		assertEquals(SkyPenEdit.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(2, edit.requestCode);
		assertEquals(0, edit.intent.getIntExtra("FOLDER_INDEX", -1));
		assertEquals(0, edit.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
		assertEquals(1, edit.intent.getIntExtra("PAGE_STATE", -1));
		assertEquals(1, edit.intent.getIntExtra("TEMPLATE_SET", -1));

		// the editor's tutorial shows the first time; BACK closes it
		assertTrue(mPhone.settle() instanceof SkyPenTutorial);
		mPhone.back();
		// a stroke on the new page, then BACK and "save"
		SkyPenEdit editor = (SkyPenEdit) mPhone.settle();
		// The drawing layer is the last child of EditSubLayout, the one on top that receives
		// touches.
		ViewGroup page = (ViewGroup) editor.findViewById(R.id.EditSubLayout);
		View layer = page.getChildAt(page.getChildCount() - 1);
		// The stroke runs along y 150 from x 50 to 250. It is one DOWN, then 40 MOVEs in steps of
		// 5 from 55 to 250, each timed at 1000 plus x, then UP at 1300.
		layer.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 50, 150, 0));
		for (int x = 55; x <= 250; x += 5) {
			layer.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + x, MotionEvent.ACTION_MOVE, x, 150, 0));
		}
		layer.dispatchTouchEvent(MotionEvent.obtain(1000, 1300, MotionEvent.ACTION_UP, 250, 150, 0));
		// BACK on the editor raises a dialog, and its positive button is taken as save, returning
		// to the main screen.
		mPhone.back();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main, mPhone.settle());
		// The new note's name is not fixed by the test, so it is read back as the one row not
		// named Alps.
		Cursor note = mContext.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "name" },
				"name != ?", new String[] { "Alps" }, null);
		note.moveToFirst();
		// The new note is listed above Alps because the newer note comes first.
		assertEquals(Arrays.asList(note.getString(0), "Alps"), titles(main));
		note.close();
	}

	@Test
	public void aFolderOpensAndBackGoesUpAgain() {
		// The folder row holds only a name; its id puts Beach inside it while Alps stays at the
		// top level.
		ContentValues folder = new ContentValues();
		folder.put(SkyPenProvider.TAG_NAME, "Trips");
		int folderId = (int) ContentUris.parseId(Util.setFolderDbInsert(mContext, folder));
		saveNote(mContext, "Beach", 1000000L, folderId);
		saveNote("Alps", 2000000L);
		SkyPenMain main = launch();
		// The folder tile comes first even though Alps has the later date.
		assertEquals(Arrays.asList("Trips", "Alps"), titles(main));

		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Clicking the folder tile opens it in place on the same activity, whose title becomes the
		// folder name.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		mPhone.settle();
		assertEquals(Arrays.asList("Beach"), titles(main));
		assertEquals("Trips", main.getTitle().toString());

		// BACK inside a folder goes up to the top level instead of closing the screen.
		mPhone.back();
		assertEquals(Arrays.asList("Trips", "Alps"), titles(main));
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
	}

	@Test
	public void aNoteOpensInTheViewer() {
		int id = saveNote("Alps", 1000000L);
		SkyPenMain main = launch();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid);
		// Tapping a note tile starts the viewer for result with request code 7 and the note's row
		// id in both page extras.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		ShadowActivity.IntentForResult view = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(SkyPenView.class.getName(), view.intent.getComponent().getClassName());
		assertEquals(7, view.requestCode);
		assertEquals(id, view.intent.getIntExtra("FIRST_PGAE_INDEX", -1));
		assertEquals(id, view.intent.getIntExtra("INDEX", -1));
		assertTrue(mPhone.settle() instanceof SkyPenView);
		// BACK from the viewer returns to the activity beneath it, here the main screen.
		assertEquals(main, mPhone.back());
	}

	@Test
	public void listOrGridIsSwitchedByTheMenuAndKept() {
		saveNote("Alps", 1000000L);
		SkyPenMain main = launch();
		// The grid is the default mode.
		assertTrue(main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list_grid) != null);

		shadowOf(main).clickMenuItem(R.id.action_list_view);
		mPhone.settle();
		assertTrue(main.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list) != null);
		assertEquals(Arrays.asList("Alps"), titles(main));
		// The mode is kept in the static SettingInfo.mFolderMode.
		assertEquals(SettingInfo.SKETCH_LIST_MODE_LIST, SettingInfo.mFolderMode);

		mPhone.back();
		// BACK at the top level finishes the main screen. Relaunching still shows the list, so the
		// chosen mode outlives the activity.
		assertTrue(main.isFinishing());
		SkyPenMain again = launch();
		assertTrue(again.findViewById(R.id.folderFrameLayout).findViewById(R.id.sketch_list) != null);
		assertEquals(Arrays.asList("Alps"), titles(again));
	}

	@Test
	public void searchShowsOnlyTheMatchingNotesAndIsSuggestedLater() {
		// The dates set the default newest-first order: Beach party, Alps, Beach trip.
		saveNote("Beach trip", 1000000L);
		saveNote("Alps", 2000000L);
		saveNote("Beach party", 3000000L);
		SkyPenMain main = launch();

		MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("Beach", true);
		mPhone.settle();
		assertEquals(Arrays.asList("Beach party", "Beach trip"), titles(main));

		// Collapsing the search view drops the filter and brings all three back.
		search.collapseActionView();
		mPhone.settle();
		assertEquals(Arrays.asList("Beach party", "Alps", "Beach trip"), titles(main));

		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		// Typing "Be" without submitting asks for suggestions. The one row returned is the query
		// submitted earlier, read from column 1 of the adapter's cursor.
		view.setQuery("Be", false);
		mPhone.settle();
		Cursor suggestions = view.getSuggestionsAdapter().getCursor();
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Beach", suggestions.getString(1));
	}

	@Test
	public void sortOrdersTheNotesAsChosen() {
		// The dates run against the alphabet so each order can be told apart: newest first gives
		// Banana, Apple, Cherry, and A to Z gives Apple, Banana, Cherry.
		saveNote("Cherry", 1000000L);
		saveNote("Apple", 2000000L);
		saveNote("Banana", 3000000L);
		SkyPenMain main = launch();
		// newest first until another order is chosen
		assertEquals(Arrays.asList("Banana", "Apple", "Cherry"), titles(main));

		shadowOf(main).clickMenuItem(R.id.action_sort);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals("Title A to Z", choices.getAdapter().getItem(2));
		// The choice is picked in the list and applied on OK.
		shadowOf(choices).performItemClick(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mPhone.settle();
		assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles(main));
		// The chosen order is stored as an int in the APP_DATA preferences.
		assertEquals(SettingInfo.MEMO_TITLE_SORT_ASC, mContext.getSharedPreferences("APP_DATA", 0)
				.getInt(SettingInfo.SKETCH_CONFIG_SORT, -1));
	}
}
