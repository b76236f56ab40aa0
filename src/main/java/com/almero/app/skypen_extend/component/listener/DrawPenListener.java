/*
 * Callback contract from a pen drawing view to its host. Erasures arrive either as a point with
 * the erased DrawData or as a path with its paint. The host is also told of pen mode, history,
 * undo/redo counts and button visibility.
 */
package com.almero.app.skypen_extend.component.listener;

import android.graphics.Paint;
import android.graphics.Path;

import com.almero.app.skypen_extend.component.DrawData;

public interface DrawPenListener {
	void  callHandEditListener();
	void  callHandEditErase(float x, float y, DrawData erasedDraw);
	void  callHandEditErase(Path erasedPath, Paint erasedPaint);
	void changePenMode(int penMode);
	boolean getHandWriteMode();
	void setHistoryPen();
	void setHistoryColor(int keyStrokeColor);
	void setVisibleUndoBtn(int undoCnt, int redoCnt);
	void setBtnVisible(boolean handWrite);
}
