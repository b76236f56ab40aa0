/*
 * Tests SkyPenSetTheme, the template picker. The first test starts it with an EDIT_ID; choosing a
 * user template returns TEMPLATE_SET 15, the template's row id and the same EDIT_ID. The second
 * test goes through the main screen. There the plus tile opens the editor on a one-page template,
 * and saving it adds a template tile instead of a note and copies a voice record into the
 * template's folder. A new note started from that template keeps its drawing and gets its own copy
 * of the record.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.fileinfo.SkyPenDataNormalByte;
import com.almero.app.skypen_extend.page.customview.AddRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SkyPenSetThemeTest {

	@Test
	public void returnsTheChosenUserTemplateWithTheEditId() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		String templates = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.ADD_TEMPLATE_PATH;
		// Two user templates are saved under ADD_TEMPLATE_PATH and registered by folder; the id
		// returned for the first marks the one to pick.
		int chosen = Util.setTemplateDbInsertByDir(context, SavedPages.save(context, templates + "/chosen", Color.BLUE));
		Util.setTemplateDbInsertByDir(context, SavedPages.save(context, templates + "/other", Color.RED));

		// SkyPenMain's action_addtemplate, adding a page to the note whose first page is 42
		Intent intent = new Intent(context, SkyPenSetTheme.class);
		// The value 42 has to come back unchanged in the result.
		intent.putExtra("EDIT_ID", 42);
		SkyPenSetTheme activity = Robolectric.buildActivity(SkyPenSetTheme.class, intent).setup().get();

		GridView grid = (GridView) activity.findViewById(R.id.template_thumb_gridview);
		// the plus tile and the two templates
		assertEquals(3, grid.getAdapter().getCount());
		// the cell of the chosen template (each cell is tagged with its row id)
		int position = grid.getAdapter().getView(1, null, grid).getTag().equals(chosen) ? 1 : 2;
		// performItemClick returns true only when the grid has an item click listener, so this
		// also checks that one is set.
		assertTrue(grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The default values differ from the expected ones, so a missing extra fails the test.
		assertEquals(15, result.getIntExtra("TEMPLATE_SET", 1));
		assertEquals(42, result.getIntExtra("EDIT_ID", 0));
		assertEquals(chosen, result.getIntExtra("USER_TEMPLATE_ID", 0));
	}

	@Test
	@Config(qualifiers = Phone.QUALIFIERS)
	public void plusTileMakesATemplateThatANewNoteThenStartsFrom() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Phone phone = new Phone(null);
		SavedPages.setUp(context);
		Util.getTutorialDbCreate(context);
		// The editor tutorial is marked done so the plus tile leads straight to the editor.
		Util.setTutorialDbUpdate(context, "tutorial_edit", true);
		SkyPenMainTest.saveNote(context, "Alps", 1000000L, 0);
		phone.launch();

		shadowOf(phone.top()).clickMenuItem(R.id.action_addtemplate);
		GridView grid = (GridView) phone.settle().findViewById(R.id.template_thumb_gridview);
		// With no templates yet, only the plus tile is shown.
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		SkyPenEdit edit = (SkyPenEdit) phone.settle();
		// a template is one page: no page bar
		assertEquals(View.GONE, edit.findViewById(R.id.PageInfoLayout).getVisibility());
		// A stroke on the top layer gives the template a drawing to carry into the note made from
		// it later.
		SkyPenEditTest.stroke(SkyPenEditTest.topLayer(edit), 20, 100, 200, 100);
		// a voice record, still recording as Save is pressed
		AddRecord record = SkyPenEditTest.addRecord(edit);
		record.findViewById(R.id.rec_btn).performClick();
		ShadowLooper.idleMainLooper();
		// The record's file is named under rec/, relative to the template cache folder.
		String take = "rec/" + record.getRecordFilePath();
		// An empty file is created at that path so there is a record file for the save to copy.
		new FileOutputStream(new File(edit.getCacheDir() + SkyPenConst.TEMPLATE_CACHE_PATH, take)).close();
		shadowOf(edit).clickMenuItem(R.id.action_save);

		// back in the picker, with the template and no new note
		grid = (GridView) phone.settle().findViewById(R.id.template_thumb_gridview);
		// The new template is the second tile, tagged with its template row id.
		assertEquals(2, grid.getAdapter().getCount());
		int template = (Integer) grid.getAdapter().getView(1, null, grid).getTag();
		String dir = Util.getDirNameByTemplateId(context, template);
		assertTrue(dir.startsWith(SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.ADD_TEMPLATE_PATH + "/"));
		// There is still one note, Alps, because saving a template adds no note.
		assertEquals(1, notes(context).getCount());
		// The record file was copied into the template's folder under the same relative name.
		assertTrue(new File(dir, take).exists());
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);

		edit = (SkyPenEdit) phone.settle();
		// The template's drawing shows on the new page's top layer.
		assertTrue(Color.alpha(SkyPenEditTest.topLayer(edit).getBitmapDat().getPixel(100, 100)) > 0);
		// saved unchanged, the page as the template gave it
		shadowOf(edit).clickMenuItem(R.id.action_save);
		phone.settle();
		Cursor notes = notes(context);
		// There are now two notes, and newest first puts the new one on the cursor's first row.
		assertEquals(2, notes.getCount());
		notes.moveToFirst();
		// Its saved page data keeps the drawn pixel in layer 0.
		SkyPenDataNormalByte data = (SkyPenDataNormalByte) Util.loadData(context, notes.getString(0), 0);
		assertTrue(Color.alpha(data.getPenDat(0).getPixel(100, 100)) > 0);
		// with its own copy of the template's record
		assertTrue(new File(notes.getString(0), take).exists());
	}

	/** The note pages' folders, the newest first. */
	private static Cursor notes(Context context) {
		// Returns only the dir column, with the highest row id, the newest note, first.
		return context.getContentResolver().query(SkyPenProvider.CONTENT_URI, new String[] { "dir" }, null, null, "_id DESC");
	}
}
