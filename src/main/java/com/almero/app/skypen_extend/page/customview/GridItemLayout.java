package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of a grid_item tile. A dummy focus makes the tile report the focused state, so its
 * state-list background (and children with duplicateParentState) draw it as if focused. It marks
 * the tiles named by FolderGridFragment.setDummyFocusIds and stays until setDummyFocus(false).
 */
public class GridItemLayout extends RelativeLayout {

	private static final int[] DUMMY_FOCUS_STATE = { android.R.attr.state_focused };

	private boolean mDummyFocus;

	public GridItemLayout(Context context) {
		super(context);
	}

	public GridItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDummyFocus(boolean focus) {
		if (mDummyFocus != focus) {
			mDummyFocus = focus;
			refreshDrawableState();
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		if (!mDummyFocus) {
			return super.onCreateDrawableState(extraSpace);
		}
		// The focused state is added on top of the real one.
		return mergeDrawableStates(super.onCreateDrawableState(extraSpace + 1), DUMMY_FOCUS_STATE);
	}
}
