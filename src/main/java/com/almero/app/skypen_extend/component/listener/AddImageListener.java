/*
 * Callback contract between an added image item and its host. The item passes its RelativeLayout
 * when it reports delete, click, long-click and template selection. The getters let it ask the
 * host for edit-mode, long-click and zoom state.
 */
package com.almero.app.skypen_extend.component.listener;

import android.widget.RelativeLayout;

public interface AddImageListener {
	void addItemDelete(RelativeLayout addItem, int page);
	void addItemClickCheck(RelativeLayout addItem, boolean calledCheckBox);
	void addItemLongClick(RelativeLayout addItem, int itemPos, int page, int bitmapSize);
	void imgTempletSelect(RelativeLayout addItem);

	boolean getEditModeState(RelativeLayout addItem);
	boolean getLongclickState();
	boolean getOtherItemLongClicked();
	float getScreenZoomRate();

	void callToast(int resourceId);
}
