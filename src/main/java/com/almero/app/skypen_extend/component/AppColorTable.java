/*
 * Shared static tables: a 17-entry int table, index constants for two history ranges, and a pen
 * table whose columns are named by PenAttr.
 */
package com.almero.app.skypen_extend.component;

import android.view.ViewGroup;
import android.widget.ImageButton;

/*
 * appColorTable
 */
//------------------------------------------------------------------------------------
public class AppColorTable {

   public static int mMemoColorTable[] = { 
      0xFF000000, 
      0xFFFF0000, 
      0xFFFA821D, 
      0xFFFFFF37, 
      0xFF01C21F, 
      0xFF0224F7, 
      0xFF000080, 
      0xFFFFFFFF, 
      0x00000000,
      0xFFFFFFFF, 
      0xFFFFFFFF, 
      0xFFFFFFFF, 
      0xFFFFFFFF,  
      0xFFFFFFFF,  
      0xFFFFFFFF,  
      0xFFFFFFFF,  
      0xFFFFFFFF
   };

   public static final int PEN_HISTORY_MAX_LEN = 4;
   /**
    * FIRST_INDEX plus MAX_LEN gives 8 to 11 and 12 to 15, both inside mMemoColorTable's 17
    * entries.
    */
   public static final int PEN_HISTORY_FIRST_INDEX = 12;

   public static final int COLOR_HISTORY_MAX_LEN = 4;
   public static final int COLOR_HISTORY_FIRST_INDEX = 8;

   /**
    * Four rows of two columns. PenAttr.KIND and PenAttr.SIZE name the columns, and PenAttr.length
    * gives their count.
    */
   public static  int mPenInfo[][] = new int[4][2];

   public ViewGroup mColorLayout;
   public ViewGroup mPenSizeLayout;
   public ImageButton mSetColorView;

   public interface PenAttr {
      int KIND = 0;
      int SIZE = 1;
      int length = 2;
   }
}
