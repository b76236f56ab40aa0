/*
 * Callback contract through which a layer list reports selection, deletion and visibility changes
 * by layer index.
 */
package com.almero.app.skypen_extend.component.listener;

public interface AddDrawLayerItemListener {
	void drawLayerSelect(int index);
	void drawLayerDelete(int index);
	void drawLayerVisible(int index, boolean isChecked, boolean isAdapterCall);
}
