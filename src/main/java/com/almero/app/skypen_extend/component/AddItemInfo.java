/*
 * Serializable holder of an item's type, size, position, rotation, image path, location array,
 * text, font and tag, with no behavior.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class AddItemInfo implements Serializable
{
	private static final long serialVersionUID = -1275260005516500343L;

	public int mType;

	public int mWidth;

	public int mHeight;

	public int mCurrX;

	public int mCurrY;

	public float mDegree;

	public String mImagePath;

	public double[] mLocation;
	
	public String mTextString;
	
	public FontInfo mFontInfo;
	
	public int mItemTag;
}
