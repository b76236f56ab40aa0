/*
 * Callback contract for a handwriting frame to query action bar height and scroll offsets and to
 * report frame changes and closing.
 */
package com.almero.app.skypen_extend.component.listener;

public interface HandWriteFrameListener {
	void setHandwritingOnDrawingView();
	int getActionBarHeight();
	void closeHandWriteMode();
	void onHandWriteFrameChanged();
	int setTransByHandFrame(int canvasH, int trans);
	int getHandScrollY(boolean dirUp);
}
