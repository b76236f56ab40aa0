package com.almero.app.skypen.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloodColorTest {

    @Test
    public void fillInsideAnOutlineStopsAtTheOutline() {
        // The pen layer as DrawPen has it: transparent, with an anti-aliased closed outline.
        Bitmap layer = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(4);
        pen.setColor(Color.BLUE);
        new Canvas(layer).drawCircle(40, 40, 25, pen);

        // DrawPen's fill pen: (bitmap, lift point, colour at that point, pen colour).
        int x = 40, y = 40, fill = Color.RED;
        int selColor = layer.getPixel(x, y);
        new FloodColor().fillColor(layer, x, y, selColor, fill);

        assertEquals(fill, layer.getPixel(40, 40));
        assertEquals(fill, layer.getPixel(22, 40));      // inside, near the outline
        assertEquals(fill, layer.getPixel(40, 58));
        assertEquals(Color.BLUE, layer.getPixel(40, 15)); // the outline itself is kept
        assertEquals(0, layer.getPixel(2, 2));           // outside stays transparent
        assertEquals(0, layer.getPixel(77, 40));
        assertNotEquals(fill, layer.getPixel(40, 10));
    }
}
