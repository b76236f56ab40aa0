/*
 * Tests SkyPenBackColorSet, the editor's background colour screen. One test taps a preset swatch
 * and the other touches the hue map of the embedded SkyPenColorPicker. Both finish with the done
 * button and read the colour returned in COLOR_DATA, and check the RGB fields against it.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.SkyPenColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkyPenBackColorSetTest {

	private SkyPenBackColorSet start() {
		// The editor's background colour button: a plain intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyPenBackColorSet.class);
		// After setup the activity is also given window focus, as it would get on screen.
		return Robolectric.buildActivity(SkyPenBackColorSet.class, intent).setup().windowFocusChanged(true).get();
	}

	@Test
	public void swatchChosenThenDoneReturnsItsColour() {
		SkyPenBackColorSet activity = start();
		// Index 3 of the swatch button ids is red, as the asserts show: red field 255, green field
		// 0 and result 0xFFFF0000.
		View red = activity.findViewById(SkyPenConst.mBGColorSetBtnId[3]);
		red.performClick();
		// The view id at the same index in mBGColorViewId is activated to mark the chosen swatch.
		assertTrue(activity.findViewById(SkyPenConst.mBGColorViewId[3]).isActivated());
		assertEquals("255", ((TextView) activity.findViewById(R.id.RedValueEditText)).getText().toString());
		assertEquals("0", ((TextView) activity.findViewById(R.id.GreenValueEditText)).getText().toString());

		activity.findViewById(R.id.action_button_done).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(0xFFFF0000, shadowOf(activity).getResultIntent().getIntExtra("COLOR_DATA", 0));
	}

	@Test
	public void colourTouchedOnThePickerIsReturned() {
		SkyPenBackColorSet activity = start();
		// The looper is idled and the whole window drawn once before the map's width and height
		// are read below.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		SkyPenColorPicker picker = (SkyPenColorPicker) ((ViewGroup) activity.findViewById(R.id.PickerLayout)).getChildAt(0);
		View map = picker.mColorMainPicker;
		// The hue map is pure green at 34% of its width on its middle row.
		float x = 0.34f * (map.getWidth() - 1);
		float y = map.getHeight() / 2;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// the white ring marks the touched point
		Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(frame));
		// The pixel 6 dp to the right of the touch point must be white, on the ring drawn around
		// it.
		assertEquals(Color.WHITE, frame.getPixel((int) x + Util.getPxFromDip(activity, 6), (int) y));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// A colour taken from the map leaves swatch 0 not activated.
		assertFalse(activity.findViewById(SkyPenConst.mBGColorViewId[0]).isActivated());

		activity.findViewById(R.id.action_button_done).performClick();
		int color = shadowOf(activity).getResultIntent().getIntExtra("COLOR_DATA", 0);
		// Bounds are used rather than an exact value: green above 200 and red and blue under 60
		// accept any near-pure green.
		assertTrue(Color.green(color) > 200);
		assertTrue(Color.red(color) < 60 && Color.blue(color) < 60);
		assertEquals("" + Color.green(color), ((TextView) activity.findViewById(R.id.GreenValueEditText)).getText().toString());
	}
}
