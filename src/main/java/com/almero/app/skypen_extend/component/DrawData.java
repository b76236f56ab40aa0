/*
 * Holds one drawing record: an ordered point list that starts empty, brush, stroke, colour and
 * transparency values, and an optional path, undo file name and fill bitmap.
 */
package com.almero.app.skypen_extend.component;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class DrawData {
   public List<DrawDataPoint> pos  = new ArrayList<DrawDataPoint>();
   public int kindBrush 	= 0;
   public float kindStoke 	= 0;
   public int kindColor 	= 0;
   public int kindTrans 	= 0xfe;
   public Path mShape;
   public String mUndoFile;
   public Bitmap mFillBitmap;
}
