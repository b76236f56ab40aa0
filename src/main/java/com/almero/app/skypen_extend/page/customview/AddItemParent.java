/*
 * Base for items placed in a RelativeLayout. It holds an integer type fixed at construction and
 * declares the rotation, size, edit-mode, move, tag, attribute and zoom-rate operations that each
 * subclass must supply.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class AddItemParent extends RelativeLayout{
	
	private int mItemType;
	
	public AddItemParent(Context context, int type) {
		super(context);
		mItemType = type;
	}

	public int getItemType(){
		return mItemType;
	}

	public abstract float getViewRotation();
	
	public abstract void clearResource();
	
	public abstract void activateEditMode(boolean set);
	
	public abstract void setMove(boolean on);
	
	public abstract boolean getEditMode();
	
	public abstract int getViewWidth();
	
	public abstract int getViewHeight();

	public abstract void setItemTag(int time);
	
	public abstract int getItemTag();
	
	public abstract int getItemAttr();
	
	public abstract void setItemAttr(int attr);

	public abstract void setScreenZoomRate(float rate);
}
