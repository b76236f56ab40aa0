/*
 * Feeds the handwriting recognizer two sets of strokes and checks the leading candidates of
 * recognize(), whose ranks are split on ", ". The test calls setWritingArea, setMode and a
 * successful setAttribute before any addPoint. endStroke closes each stroke, and clearInk empties
 * the ink between the two sets.
 */
package com.cylazo.dhwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHWRServiceTest {

    @Test
    public void recognizesTheStrokesItIsGiven() {
        // As AddObject sets it up (no dictionaries on this host).
        DHWRService hwr = new DHWRService(false);
        hwr.setWritingArea(new Rect(0, 0, 600, 300), 40);
        hwr.setMode(new ArrayList<Language>(Arrays.asList(
                Language.TYPE_KOREAN, Language.TYPE_NUMERIC, Language.TYPE_ENGLISH, Language.TYPE_PUNC)));
        assertTrue(hwr.setAttribute(1));

        for (int y = 20; y <= 120; y += 5) hwr.addPoint((short) 50, (short) y);     // a vertical bar
        hwr.endStroke();
        // Twenty-five points at 15-degree steps, radius 40 around (200, 70).
        for (int a = 0; a <= 360; a += 15)                                          // a circle
            hwr.addPoint((short) (200 + 40 * Math.cos(Math.toRadians(a))), (short) (70 + 40 * Math.sin(Math.toRadians(a))));
        hwr.endStroke();

        // By the expected values, each rank holds one character per stroke, space separated: the
        // bar, then the circle.
        String[] ranks = hwr.recognize().split(", ");
        assertEquals("1 o", ranks[0]);
        assertEquals("l 0", ranks[1]);

        hwr.clearInk();
        for (int x = 20; x <= 200; x += 10) hwr.addPoint((short) x, (short) 150);   // a dash
        hwr.endStroke();
        assertEquals("-", hwr.recognize().split(", ")[0]);
        hwr.close();
    }
}
