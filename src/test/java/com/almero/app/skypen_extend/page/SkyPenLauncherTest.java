/*
 * Follows the app's start as a user sees it, through Phone, which records the name of each screen
 * shown. A first start passes through SkyPenSetCanvasSize, stores the canvas size and lands on the
 * folder list. A second start, with that size stored, goes from the launcher straight to
 * SkyPenMain. The second test puts a default folder on external storage before starting and checks
 * that it is listed.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Environment;

import com.almero.app.skypen_extend.Phone;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.data.SettingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class SkyPenLauncherTest {

	@Test
	public void firstStartSetsTheCanvasSizeAndShowsTheFolderListASecondStartGoesStraightThere() {
		Phone phone = new Phone(null);
		phone.launch();
		assertEquals(Arrays.asList("SkyPenLauncher", "SkyPenSetCanvasSize", "SkyPenMain"), phone.shown.subList(0, 3));
		SkyPenMain main = phone.find(SkyPenMain.class);
		// the canvas is the editor's drawing area: the whole width under the action bar
		int[] size = SettingInfo.getCanvasSize(main);
		assertEquals(main.getWindow().getDecorView().getWidth(), size[0]);
		assertTrue(size[1] > 0);
		assertTrue(phone.find(SkyPenLauncher.class) == null);
		Fragment folders = main.getFragmentManager().findFragmentByTag("SketchPadMain.SketchpadFolderGridFragment");
		assertTrue(folders.isVisible());
		// with no note yet the main screen opens the editor for a first one, and its tutorial
		assertEquals(Arrays.asList("SkyPenEdit", "SkyPenTutorial"), phone.shown.subList(3, 5));
		// The first two backs close the tutorial and then the editor; the third finishes the main
		// screen itself.
		phone.back();
		phone.back();
		assertEquals(main, phone.top());
		phone.back();
		assertTrue(main.isFinishing());

		// A new Phone over the same application state, so the canvas size stored by the first
		// start is found.
		Phone again = new Phone(null);
		again.launch();
		assertEquals(Arrays.asList("SkyPenLauncher", "SkyPenMain"), again.shown.subList(0, 2));
		assertFalse(again.shown.contains("SkyPenSetCanvasSize"));
	}

	@Test
	public void aDefaultFolderOnTheCardIsListedAfterAStart() {
		Phone phone = new Phone(null);
		SkyPenConst.setDataPathForMarket();
		SavedPages.save(RuntimeEnvironment.getApplication(), Environment.getExternalStorageDirectory() + SkyPenConst.DEFAULT_PATH + "/default_Beach", Color.RED);
		phone.launch();
		// The title drops the default_ prefix of the directory name.
		assertEquals(Arrays.asList("Beach"), SkyPenMainTest.titles(phone.find(SkyPenMain.class)));
	}
}
