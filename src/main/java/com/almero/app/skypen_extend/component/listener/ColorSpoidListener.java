/*
 * Callback contract reporting a spoid's sample color and chosen color as int values.
 */
package com.almero.app.skypen_extend.component.listener;

public interface ColorSpoidListener {
	void setSpoidSampleColor(int color);
	void setSpoidColor(int color);
}
