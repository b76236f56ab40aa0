/*
 * Wraps a view and a text label; visibility changes are passed on to the wrapped view.
 */
package com.almero.app.skypen_extend.component;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class AddItemPopup
{
	public ViewGroup mView;
	
	public TextView mText;
	
	/**
	 * The context is ignored and both fields stay null, so mView must be assigned before
	 * setVisibility is called.
	 */
	public AddItemPopup(Context context)
	{
	}
	
	public void setVisibility(int v)
	{
		mView.setVisibility(v);
	}
}
