/*
 * Serializable holder for text style, size, colour and the bold, italic and underline flags.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class FontInfo implements Serializable{

   private static final long serialVersionUID = -3726636629435665774L;

   public int  mStyle, mSize, mColor, mColorType;
   public boolean mBold, mItalic, mUnderline;

}
