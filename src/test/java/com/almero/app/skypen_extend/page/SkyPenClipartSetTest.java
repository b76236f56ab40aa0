/*
 * Drives the clip-art picker under Robolectric the way the editor opens it, with a plain intent.
 * It checks that a tap right after start-up is ignored, switches to the tab labelled "Things" and
 * taps its first thumbnail. The picker must then finish with RESULT_OK. The CLIPART_SET extra must
 * hold that picture's position in the whole static mClipartImg table, not its position within the
 * tab.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkyPenClipartSetTest {

	@Test
	public void tappedClipArtOfTheThirdTabIsReturnedAsItsIndexIntoTheWholeList() {
		// The editor's clip-art button: a plain intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyPenClipartSet.class);
		// setup() takes the activity through create, start and resume, and the focus change lets
		// any work that waits for window focus run.
		SkyPenClipartSet activity = Robolectric.buildActivity(SkyPenClipartSet.class, intent).setup().windowFocusChanged(true).get();
		GridView grid = (GridView) activity.findViewById(R.id.clip_thumb_gridview);
		// The tab shown on start holds 12 thumbnails.
		assertEquals(12, grid.getAdapter().getCount());
		// Taps are ignored for the first half second.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The early tap must leave the picker open.
		assertFalse(activity.isFinishing());
		// Moves the paused main looper's clock 500 ms ahead so the start-up delay has run out
		// before the next tap.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		((View) Views.withText(activity.getWindow().getDecorView(), "Things").getParent()).performClick();
		// Runs the tab switch that the click queued before the adapter is read again.
		ShadowLooper.idleMainLooper();
		// The third tab's adapter has 15 entries, so the grid was rebuilt for it.
		assertEquals(15, grid.getAdapter().getCount());
		// Position 0 here is local to the tab, yet the result must be its index in the flat table.
		assertTrue(grid.performItemClick(grid.getChildAt(0), 0, 0));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		int index = shadowOf(activity).getResultIntent().getIntExtra("CLIPART_SET", -1);
		// 24 is the flat index of the third tab's first thumbnail, so the tab's offset has to be
		// added to the local position 0.
		assertEquals(24, index);
		// Reading the table at the returned index must give the object sticker, which proves the
		// index points into the whole list.
		assertEquals(R.drawable.sticker_icon_object01, SkyPenClipartSet.mClipartImg[index]);
	}
}
