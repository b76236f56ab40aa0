package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of a list_item row: the same dummy focus as a grid tile, for the rows named by
 * FolderListFragment.setDummyFocusIds.
 */
public class ListItemLayout extends GridItemLayout {

	public ListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
