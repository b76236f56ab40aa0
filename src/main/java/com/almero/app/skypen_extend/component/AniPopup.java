/*
 * Holds a popup's content layout and its pointer layout, plus two ints: a state and a kind. The
 * sizing methods read the target view's LayoutParams and change margins, width or height only when
 * those are LinearLayout or RelativeLayout params. They then set the params back so the view lays
 * out again, and return the same view for chaining. setPointView reads state and kind to decide
 * whether the pointer shows. The setters only store values, so setPointView must be called again
 * afterwards for the pointer to follow.
 */
package com.almero.app.skypen_extend.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class AniPopup {

   public ViewGroup mViewLayout;
   public ViewGroup mPointLayout;
   private int mPopupState = 0;
   private int mPopupKind = 6;

   /**
    * Any other LayoutParams type is left untouched, but the view is still returned. When
    * getLayoutParams returns null, neither instanceof test passes and nothing changes.
    */
   public ViewGroup setLayoutMargin(int left, int top, int right, int bottom) {
      ViewGroup.LayoutParams tmpparam = (ViewGroup.LayoutParams)mViewLayout.getLayoutParams();
      if (tmpparam instanceof LinearLayout.LayoutParams) {
         LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams) tmpparam;
         layoutparam.leftMargin = left;
         layoutparam.topMargin = top;
         layoutparam.rightMargin = right;
         layoutparam.bottomMargin = bottom;
         mViewLayout.setLayoutParams(layoutparam);
      } else if (tmpparam instanceof RelativeLayout.LayoutParams) {
         RelativeLayout.LayoutParams layoutparam = (RelativeLayout.LayoutParams) tmpparam;
         layoutparam.leftMargin = left;
         layoutparam.topMargin = top;
         layoutparam.rightMargin = right;
         layoutparam.bottomMargin = bottom;
         mViewLayout.setLayoutParams(layoutparam);
      }
      return mViewLayout;
   }

   /**
    * Same pattern as setLayoutMargin, for width. A constant such as
    * ViewGroup.LayoutParams.MATCH_PARENT is stored as is.
    */
   public ViewGroup setLayoutWidth(int width) {
      ViewGroup.LayoutParams tmpparam = mViewLayout.getLayoutParams();
      if (tmpparam instanceof LinearLayout.LayoutParams) {
         LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams)mViewLayout.getLayoutParams();
         layoutparam.width = width;
         mViewLayout.setLayoutParams(layoutparam);
      } else if (tmpparam instanceof RelativeLayout.LayoutParams) {
         RelativeLayout.LayoutParams layoutparam = (RelativeLayout.LayoutParams)mViewLayout.getLayoutParams();
         layoutparam.width = width;
         mViewLayout.setLayoutParams(layoutparam);
      }
      return mViewLayout;
   }

   public ViewGroup setLayoutHeight(int height) {
      ViewGroup.LayoutParams tmpparam = mViewLayout.getLayoutParams();
      if (tmpparam instanceof LinearLayout.LayoutParams) {
         LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams)mViewLayout.getLayoutParams();
         layoutparam.height = height;
         mViewLayout.setLayoutParams(layoutparam);
      } else if (tmpparam instanceof RelativeLayout.LayoutParams) {
         RelativeLayout.LayoutParams layoutparam = (RelativeLayout.LayoutParams)mViewLayout.getLayoutParams();
         layoutparam.height = height;
         mViewLayout.setLayoutParams(layoutparam);
      }
      return mViewLayout;
   }

   /**
    * Same as setLayoutMargin, but acts on mPointLayout instead of mViewLayout.
    */
   public ViewGroup setPointLayoutMargin(int left, int top, int right, int bottom) {
      ViewGroup.LayoutParams tmpparam = mPointLayout.getLayoutParams();
      if (tmpparam instanceof LinearLayout.LayoutParams) {
         LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams)tmpparam;
         layoutparam.leftMargin = left;
         layoutparam.topMargin = top;
         layoutparam.rightMargin = right;
         layoutparam.bottomMargin = bottom;
         mPointLayout.setLayoutParams(layoutparam);
      } else if (tmpparam instanceof RelativeLayout.LayoutParams) {
         RelativeLayout.LayoutParams layoutparam = (RelativeLayout.LayoutParams) tmpparam;
         layoutparam.leftMargin = left;
         layoutparam.topMargin = top;
         layoutparam.rightMargin = right;
         layoutparam.bottomMargin = bottom;
         mPointLayout.setLayoutParams(layoutparam);
      }
      return mPointLayout;
   }

   /**
    * Example: with the defaults, state 0 and kind 6, the first test fails and the pointer is
    * hidden. With state 2, kind 6 and true, it becomes VISIBLE. State 6, kind 5 or false always
    * hide it, whatever else holds.
    */
   public void setPointView(boolean mVisible) {
      if (mPopupState != 0 && mPopupState != 6 && mPopupKind != 5 && mVisible) {
         // kinds 4 and 7 leave the pointer as it is
         if (mPopupKind != 4 && mPopupKind != 7) {
               mPointLayout.setVisibility(View.VISIBLE);
         }
      } else {
         mPointLayout.setVisibility(View.INVISIBLE);
      }
   }

   public int getPopupState() {
      return mPopupState;
   }

   public void setPopupState(int mPopupState) {
      this.mPopupState = mPopupState;
   }

   public int getPopupKind() {
      return mPopupKind;
   }

   public void setPopupKind(int mPopupKind) {
      this.mPopupKind = mPopupKind;
   }
}
