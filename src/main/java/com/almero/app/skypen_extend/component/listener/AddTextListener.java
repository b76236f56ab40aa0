/*
 * Callback contract between an AddText item and the view hosting it. The item calls the host to
 * show or hide its selection and center handles and to toggle text input mode. It reports
 * selection, deletion, clicks and long-clicks, passing its RelativeLayout and page. Before acting
 * it reads host geometry (view size, toolbar height, zoom rate) and mode flags through the
 * getters.
 */
package com.almero.app.skypen_extend.component.listener;

import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.page.customview.AddText;

public interface AddTextListener {
	void showSelectHandle(AddText addText);
	void showCenterHandle(AddText addText);
	void setTransOffset(float apply, float limit);
	void editTextSelect(RelativeLayout addItem, int page);
	void addItemDelete(RelativeLayout addItem, int page);
	void addItemClickCheck(RelativeLayout addItem, boolean calledCheckBox);
	void addItemLongClick(RelativeLayout addItem, int itemPos, int page, int bitmapSize);
	void onEditTextInputMode(boolean isEdit);
	void hideSelectHandle();
	void hideCenterHandle();

	boolean getEditModeState(RelativeLayout addItem);
	float getToolsbarHeight();
	int getViewWidth();
	int getViewHeight();
	boolean getLongclickState();
	boolean getOtherItemLongClicked();
	boolean getSettingPopupState();
	boolean getObjectTextMode();
	float getScreenZoomRate();

	void callToast(int resourceId);
	void setNaviKeyEnable(boolean isEnable);
	void backKeyPressedOnAddText();
}
