package com.almero.app.skypen_extend.common;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of what a view tree holds, so that its drawables can be collected after the screen is
 * gone. The callers remove the children themselves afterwards.
 */
public class RecycleUtils {

	/**
	 * Walks the tree from root and drops each view's background and each ImageView's image,
	 * with their callbacks. The bitmaps themselves are not recycled: drawables of resources
	 * share them through the Resources cache.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		Drawable bg = root.getBackground();
		if (bg != null) {
			bg.setCallback(null);
			root.setBackgroundDrawable(null);
		}
		if (root instanceof ImageView) {
			ImageView image = (ImageView) root;
			Drawable d = image.getDrawable();
			if (d != null) {
				d.setCallback(null);
			}
			image.setImageDrawable(null);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
	}
}
