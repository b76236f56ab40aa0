package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenSetThemeTest {

	@Test
	public void returnsTheChosenUserTemplateWithTheEditId() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SavedPages.setUp(context);
		String templates = SkyPenConst.SDCARD_PATH + SkyPenConst.DEFAULT_PATH + SkyPenConst.ADD_TEMPLATE_PATH;
		int chosen = Util.setTemplateDbInsertByDir(context, SavedPages.save(context, templates + "/chosen", Color.BLUE));
		Util.setTemplateDbInsertByDir(context, SavedPages.save(context, templates + "/other", Color.RED));

		// SkyPenMain's action_addtemplate, adding a page to the note whose first page is 42
		Intent intent = new Intent(context, SkyPenSetTheme.class);
		intent.putExtra("EDIT_ID", 42);
		SkyPenSetTheme activity = Robolectric.buildActivity(SkyPenSetTheme.class, intent).setup().get();

		GridView grid = (GridView) activity.findViewById(R.id.template_thumb_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// the cell of the chosen template (each cell is tagged with its row id)
		int position = grid.getAdapter().getView(0, null, grid).getTag().equals(chosen) ? 0 : 1;
		assertTrue(grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(15, result.getIntExtra("TEMPLATE_SET", 1));
		assertEquals(42, result.getIntExtra("EDIT_ID", 0));
		assertEquals(chosen, result.getIntExtra("USER_TEMPLATE_ID", 0));
	}
}
