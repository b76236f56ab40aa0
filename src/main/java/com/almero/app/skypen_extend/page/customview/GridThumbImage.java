package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail image of the grid and list rows (ImageItem, list_default_MainIcon). The adapters only
 * set its drawable, scale type and visibility, so it is a plain ImageView.
 */
public class GridThumbImage extends ImageView {

	public GridThumbImage(Context context) {
		super(context);
	}

	public GridThumbImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridThumbImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
