/*
 * Starts SkyPenBackimgSet with a stored background pattern index, checks that its grid holds 15
 * patterns with the matching cell checked, and taps another cell. Tapping finishes the screen with
 * RESULT_OK and returns the tapped pattern's stored index in IMG_DATA.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPenBackimgSetTest {

	@Test
	public void currentPatternIsCheckedAndTheTappedOneIsReturnedAsItsStoredIndex() {
		Context context = RuntimeEnvironment.getApplication();
		SavedPages.setUp(context);
		// The editor sends the page's stored index: 13 is a new page's default pattern (grid cell 1).
		Intent intent = new Intent(context, SkyPenBackimgSet.class);
		// "IMG_DATA" is both the extra read on start and the extra returned in the result.
		intent.putExtra("IMG_DATA", 13);
		SkyPenBackimgSet activity = Robolectric.buildActivity(SkyPenBackimgSet.class, intent).setup().get();

		GridView grid = (GridView) activity.findViewById(R.id.bg_thumb_gridview);
		assertEquals(15, grid.getAdapter().getCount());
		// Stored index 13 maps to grid cell 1.
		assertEquals(1, grid.getCheckedItemPosition());

		// Tapping cell 3 returns 15, so for these two cells the stored index is the cell position
		// plus 12.
		assertTrue(grid.performItemClick(grid.getChildAt(3), 3, 0));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(15, shadowOf(activity).getResultIntent().getIntExtra("IMG_DATA", 0));
	}
}
