/*
 * Runs ImageEffectUtil.getImageEffect on tiny ARGB bitmaps built from explicit pixels, after
 * Util.initOpenCV reports success, and checks the black-and-white and negative effects pixel by
 * pixel.
 */
package com.almero.app.skypen_extend.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageEffectUtilTest {

    @Test
    public void blackWhiteMakesEveryPixelGray() {
        // The test stops here if initOpenCV returns false, before any effect is called.
        assertTrue(Util.initOpenCV());
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.rgb(200, 120, 40) };
        // The four colours fill the 2x2 bitmap row by row, so colors[i] sits at (i % 2, i / 2):
        // red at (0,0), green at (1,0), blue at (0,1) and rgb(200,120,40) at (1,1).
        Bitmap src = Bitmap.createBitmap(colors, 2, 2, Bitmap.Config.ARGB_8888);

        Bitmap out = ImageEffectUtil.getImageEffect(src, ImageEffectUtil.BLACKWHITE);

        assertEquals(2, out.getWidth());
        for (int i = 0; i < colors.length; i++) {
            int c = out.getPixel(i % 2, i / 2);
            assertEquals(255, Color.alpha(c));
            assertEquals(Color.red(c), Color.green(c));
            assertEquals(Color.green(c), Color.blue(c));
        }
        // Red and green must come out as different grays, which rules out an output of one flat
        // colour.
        assertNotEquals(out.getPixel(0, 0), out.getPixel(1, 0));
    }

    @Test
    public void negativeInvertsTheColours() {
        assertTrue(Util.initOpenCV());
        Bitmap src = Bitmap.createBitmap(new int[] { Color.rgb(10, 100, 250) }, 1, 1, Bitmap.Config.ARGB_8888);

        Bitmap out = ImageEffectUtil.getImageEffect(src, ImageEffectUtil.NAGATIVE);

        // Each channel becomes 255 minus itself: 10 becomes 245, 100 becomes 155 and 250 becomes
        // 5.
        assertEquals(Color.rgb(245, 155, 5), out.getPixel(0, 0));
    }
}
