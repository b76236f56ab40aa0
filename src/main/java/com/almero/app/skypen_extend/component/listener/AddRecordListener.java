/*
 * Callback contract between a recorded-audio item and its host. mediaPlayingCheck returns an int
 * status for the given page and item, and callToast takes an error flag rather than a resource id.
 */
package com.almero.app.skypen_extend.component.listener;

import android.widget.RelativeLayout;

public interface AddRecordListener {
	void addRecordDelete(RelativeLayout addItem);
	void callRerecordPopup(RelativeLayout addItem);
	void recordPosChanged();
	int mediaPlayingCheck(int pageIndex, RelativeLayout addItem);
	void recordClickCheck(RelativeLayout addItem, boolean calledCheckBox);

	boolean getSettingPopupState();
	float getScreenZoomRate();

	void callToast(int errorflag);
}
