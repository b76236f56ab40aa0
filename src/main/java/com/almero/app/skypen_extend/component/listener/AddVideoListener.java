/*
 * Callback contract between a video template item and its host. Selection, deletion, clicks and
 * long-clicks are reported with the item's RelativeLayout. The host answers the item's queries
 * about playback, full-size play, the settings popup, zoom and text-insert mode.
 */
package com.almero.app.skypen_extend.component.listener;

import android.widget.RelativeLayout;

public interface AddVideoListener {
	void videoTemplateSelect(RelativeLayout addItem);
	void videoTemplateDelete(RelativeLayout addItem);
	int mediaPlayingCheck(int pageIndex, RelativeLayout addItem);
	void videoTemplateClickCheck(RelativeLayout addItem, boolean calledCheckBox);
	boolean checkFullSizePlay(String path);
	void addItemLongClick(RelativeLayout addItem, int itemPos, int page, int bitmapSize);
	boolean getSettingPopupState();
	float getScreenZoomRate();
	boolean getTextInsertMode();

	void callToast(int resourceId);

}
