package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * String spinner adapter with a fixed text size, used by the slide-show settings dialog. The size
 * is in sp and is applied to both the selected row and the dropdown rows; bold makes them bold,
 * while false keeps the layout's own typeface.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {
	private int mTextSize;
	private boolean mBold;

	public CustomArrayAdapter(Context context, int resource, String[] objects, int textSize, boolean bold) {
		super(context, resource, objects);
		mTextSize = textSize;
		mBold = bold;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setTextStyle(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setTextStyle(super.getDropDownView(position, convertView, parent));
	}

	// ArrayAdapter inflates the given resource, whose root is the TextView for simple_spinner_item.
	// Other layouts are returned unchanged.
	private View setTextStyle(View view) {
		if(view instanceof TextView) {
			TextView text = (TextView)view;
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
			if(mBold) {
				text.setTypeface(text.getTypeface(), Typeface.BOLD);
			}
		}
		return view;
	}
}
