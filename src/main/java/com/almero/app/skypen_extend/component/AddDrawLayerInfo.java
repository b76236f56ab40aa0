/*
 * Pairs a DrawPen with an AddDrawLayerItem as two public fields, with no behavior.
 */
package com.almero.app.skypen_extend.component;

import com.almero.app.skypen_extend.page.customview.AddDrawLayerItem;
import com.almero.app.skypen_extend.page.customview.DrawPen;

public class AddDrawLayerInfo 
{
	public DrawPen mDrawPen;

	public AddDrawLayerItem mAddDrawLayerItem;

}
