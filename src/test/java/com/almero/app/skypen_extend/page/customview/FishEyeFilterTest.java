package com.almero.app.skypen_extend.page.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishEyeFilterTest {

	@Test
	public void keepsSizeAndCentreAndBendsAnOffCentreLine() {
		// 101 x 101 white, a red centre pixel and a black horizontal line 30 px above the centre.
		Bitmap src = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.WHITE);
		for (int x = 0; x < 101; x++) {
			src.setPixel(x, 20, Color.BLACK);
		}
		src.setPixel(50, 50, Color.RED);

		Bitmap des = new FishEyeFilter().barrel(src, 0.01f / 101);

		assertEquals(101, des.getWidth());
		assertEquals(101, des.getHeight());
		assertTrue(des.isMutable());
		assertEquals(Color.RED, des.getPixel(50, 50));
		// Above the centre the line moves inward (from row 20 towards row 50), and less so in
		// the middle column than 20 px to the side: the line is curved.
		int middle = blackRow(des, 50);
		int side = blackRow(des, 30);
		assertTrue(middle > 20);
		assertTrue(side > middle);
		assertNotEquals(Color.BLACK, des.getPixel(50, 20));
	}

	private static int blackRow(Bitmap bmp, int x) {
		for (int y = 0; y < 50; y++) {
			if (bmp.getPixel(x, y) == Color.BLACK) {
				return y;
			}
		}
		return -1;
	}
}
