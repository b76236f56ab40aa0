/*
 * Callback contract for registering an added item for scrolling, with an action type and target
 * bitmap index, and for removing it.
 */
package com.almero.app.skypen_extend.component.listener;

import android.widget.RelativeLayout;

public interface ScrollListener {
	void addScrollingSet(int addActionType, RelativeLayout addItem, int targetBitmapIndex);
	void delScrollingSet(RelativeLayout addItem);
}
