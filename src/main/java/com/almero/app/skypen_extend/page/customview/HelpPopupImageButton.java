package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

/**
* This view is an ImageButton that shows a Toast with a "hint" (a brief,
* one to three word description of what the button's function is) when you
* long-press it.
*
* The hint appears below the ImageButton if the ImageButton appears in the top
* half of the screen. If the ImageButton appears in the bottom half of the
* screen, the hint appears above the ImageButton.
*/
public class HelpPopupImageButton extends ImageButton implements View.OnLongClickListener {

	/**
	 * -1 means no hint; setHint(-1) also removes the long-click listener.
	 */
	int mHintId = -1;

	public HelpPopupImageButton(Context context) {
		super(context);
	}

	public HelpPopupImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HelpPopupImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHint(int resId) {
		mHintId = resId;
		if (mHintId != -1) {
			setOnLongClickListener(this);
		} else {
			setOnLongClickListener(null);
		}
	}

	/**
	 * When button is long-pressed, show a Toast.
	 *
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View view) {
			if (mHintId != -1) {
				final int[] screenPos = new int[2]; // origin in screen coordinates
				final Rect displayFrame = new Rect(); // visible window frame in screen coordinates
				getLocationOnScreen(screenPos);
				getWindowVisibleDisplayFrame(displayFrame);
				final Context context = getContext();
				final int width = getWidth();
				final int height = getHeight();
				final int midy = screenPos[1] + height / 2;
				final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

				Toast cheatSheet = Toast.makeText(context, getContext().getString(mHintId), Toast.LENGTH_SHORT);
				// Toast offsets count from the right edge, so screenWidth - x - width / 2 puts the
				// toast's right edge at the button center, e.g. 1080 - 900 - 50 = 130. Above the
				// middle, it appears just below the button; otherwise its bottom sits at the
				// button's top.
				if (midy < displayFrame.height() / 2) {
					// view is in the upper half of the screen
					// gravity reference is (top | right)
					cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPos[0] - width / 2, screenPos[1] - displayFrame.top
							+ height);
				} else {
					// view is in the lower half of the screen
					// gravity reference is (bottom | right)
					cheatSheet.setGravity(Gravity.BOTTOM | Gravity.RIGHT, screenWidth - screenPos[0] - width / 2, displayFrame.bottom
							- screenPos[1]);
				}
				cheatSheet.show();
				// Returning true consumes the long press so no click follows.
				return true;
			}
		return false;
	}
}
