/*
 * Callback contract through which a color picker reports sample and chosen colors and requests a
 * color table reset.
 */
package com.almero.app.skypen_extend.component.listener;

public interface ColorPickerListener {
	void setPickerSampleColor(int color);
	void setPickerColor(int color);
	void resetColorTable();
}
