/*
 * Callback contract for a handwriting edit view; erasure is reported either as a path with its
 * paint or as a point with the erased DrawData.
 */
package com.almero.app.skypen_extend.component.listener;

import android.graphics.Paint;
import android.graphics.Path;

import com.almero.app.skypen_extend.component.DrawData;

public interface HandWriteEditListener {
	void setHandwritingOnDrawingView();
	void setDrawingOnHandFrame();
	void setErasePath(Path p, Paint p2);
	void setErasePoint(float x, float y, DrawData erasedDraw);
	void setHistoryPen();
}
