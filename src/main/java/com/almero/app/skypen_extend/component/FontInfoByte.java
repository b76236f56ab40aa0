/*
 * Holds text style settings and converts them to and from a line-based text form.
 * saveFileDataToTextData_1 writes one line per field: a numeric key, a space, then the value.
 * saveTextData_1ToFileData takes those lines already split apart and sets each field named by its
 * key. Both methods rely on the same key constants, so renumbering a key breaks reading of text
 * written earlier.
 */
package com.almero.app.skypen_extend.component;

import java.io.Serializable;

public class FontInfoByte implements Serializable{

   private static final long serialVersionUID = -3726636629435665774L;

   /**
    * Keys 1 to 11 name the fields in the text form. They must stay distinct, because duplicate
    * values would not compile in the switch.
    */
   private static final int FONT_INFO_mStyle = 1;
   private static final int FONT_INFO_mSize = 2;
   private static final int FONT_INFO_mColor = 3;
   private static final int FONT_INFO_mColorType = 4;
   private static final int FONT_INFO_mBold = 5;
   private static final int FONT_INFO_mItalic = 6;
   private static final int FONT_INFO_mUnderline = 7;
   private static final int FONT_INFO_mTrans = 8;
   private static final int FONT_INFO_mBackFillColor = 9;
   private static final int FONT_INFO_mBackLineColor = 10;
   private static final int FONT_INFO_mBackLineSize = 11;

   public int  mStyle, mSize, mColor, mColorType, mTrans;
   public int mBackFillColor;
   public int mBackLineColor;
   public int mBackLineSize;
   public boolean mBold, mItalic, mUnderline;


   /**
    * Example: mStyle 3 and mBold true give the lines "1 3" and "5 true". All eleven fields are
    * written, each line ending in a newline.
    */
   public String saveFileDataToTextData_1(){
      String returnStr = "";
      returnStr +=FONT_INFO_mStyle + " " + mStyle + "\n";
      returnStr +=FONT_INFO_mSize + " " + mSize + "\n";
      returnStr +=FONT_INFO_mColor + " " + mColor+"\n";
      returnStr +=FONT_INFO_mColorType + " " + mColorType+"\n";
      returnStr +=FONT_INFO_mBold + " " + mBold+"\n";
      returnStr +=FONT_INFO_mItalic + " " + mItalic+"\n";
      returnStr +=FONT_INFO_mUnderline + " " + mUnderline+"\n";
      returnStr +=FONT_INFO_mTrans + " " + mTrans+"\n";
      returnStr +=FONT_INFO_mBackFillColor + " " + mBackFillColor+"\n";
      returnStr +=FONT_INFO_mBackLineColor + " " + mBackLineColor+"\n";
      returnStr +=FONT_INFO_mBackLineSize + " " + mBackLineSize+"\n";
      return returnStr;
   }

   /**
    * Each element must be a String holding one line without its newline. Fields whose key is
    * absent keep their value, unknown keys are skipped, and a repeated key takes its last value.
    */
   public void saveTextData_1ToFileData(Object[] lineDivide){
      String[] data;
      for(int i=0; i< lineDivide.length; i++){
         data = ((String)lineDivide[i]).split(" ");
         // A blank line, a non-numeric key or a missing value throws here or at data[1], and
         // fields set earlier in the loop stay changed.
         int posNum = Integer.parseInt(data[0]);
         switch(posNum){
            case FONT_INFO_mStyle:
               mStyle = Integer.parseInt(data[1]);
               break;
            case FONT_INFO_mSize:
               mSize = Integer.parseInt(data[1]);
               break;
            case FONT_INFO_mColor:
               mColor = Integer.parseInt(data[1]);
               break;
            case FONT_INFO_mColorType:
               mColorType = Integer.parseInt(data[1]);
               break;
            // parseBoolean yields true only for "true" in any letter case, so any other text
            // clears the flag.
            case FONT_INFO_mBold:
               mBold = Boolean.parseBoolean(data[1]);
               break;
            case FONT_INFO_mItalic:
               mItalic = Boolean.parseBoolean(data[1]);
               break;
            case FONT_INFO_mUnderline:
               mUnderline = Boolean.parseBoolean(data[1]);
               break;
            case FONT_INFO_mTrans:
               mTrans = Integer.parseInt(data[1]);
               break;
            case FONT_INFO_mBackFillColor:
               mBackFillColor = Integer.parseInt(data[1]);
               break;
            case FONT_INFO_mBackLineColor:
               mBackLineColor = Integer.parseInt(data[1]);
               break;
            case FONT_INFO_mBackLineSize:
               mBackLineSize = Integer.parseInt(data[1]);
               break;
         }
      }
   }
}
