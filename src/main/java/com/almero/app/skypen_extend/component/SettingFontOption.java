/*
 * Wraps a font option row made of a container and its sample text. It toggles the container's
 * activated state and restyles the sample text.
 */
package com.almero.app.skypen_extend.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

public class SettingFontOption {
   public ViewGroup mView;
   public TextView mText;
   
   
   private Context mContext;
   public SettingFontOption(Context context){
      this.mContext = context;
   }

   /**
    * Does nothing unless both mView and mText are set.
    */
   public void setSelect(boolean select){   
      if(mView != null && mText !=null){
         mView.setActivated(select);
      }
   }
   
   /**
    * Uses typeface 0 and styles the whole sample string: 0 gives bold, 1 italic, 2 underline. Any
    * other value leaves the text plain.
    */
   public void setTextOption(int option){
      if(mText !=null){
         Typeface tf =  Util.getTypeface(mContext, 0);
         mText.setTypeface(tf);
         SpannableString spannableStr = new SpannableString(mContext.getString(R.string.font_sample));
         if(option == 0){
            spannableStr.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStr.length(), 0);
         }else if(option == 1){
            spannableStr.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableStr.length(), 0);
         }else if(option == 2){
            spannableStr.setSpan(new UnderlineSpan(), 0, spannableStr.length(), 0);
         }
         mText.setText(spannableStr);
      }      
   }   
}
