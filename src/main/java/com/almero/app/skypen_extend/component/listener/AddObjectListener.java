/*
 * Callback contract for an object-adding view to hand its host start positions, drawn paths,
 * undo/redo availability and close requests.
 */
package com.almero.app.skypen_extend.component.listener;

import android.graphics.Path;

import com.almero.app.skypen_extend.page.customview.AddText;

public interface AddObjectListener {
	void moveStartPos(AddText view, float toX, float toY);
	void putDrawPath(Path p);
	void setUpdataUndoRedo(boolean canUndo, boolean canRedo);
	void addHWTextItem();
	void addObjectClose();
}
