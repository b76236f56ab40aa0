/*
 * Pairs a Spinner and its adapter with a stored position. setPosition only records it and does not
 * change the Spinner's selection.
 */
package com.almero.app.skypen_extend.component;

import android.widget.Spinner;

import com.almero.app.skypen_extend.adapter.CustomArrayAdapter;

public class SettingSpinner {
   public Spinner mSpinner;
   public CustomArrayAdapter mAdapter;
   private int mPosition;   
   
   public int getPosition(){
      return mPosition;
   }
   public void setPosition(int position){
      mPosition = position;
   }
}
