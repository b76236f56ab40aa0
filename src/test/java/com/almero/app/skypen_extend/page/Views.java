package com.almero.app.skypen_extend.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds what a user reads on the screen, such as an action bar tab or an action mode item. */
final class Views {
	/** The first TextView under view that shows this text, or null. */
	static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
