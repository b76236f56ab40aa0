/*
 * Pairs a SeekBar and its label with a stored int. setValue only stores the value and never
 * updates either widget.
 */
package com.almero.app.skypen_extend.component;

import android.widget.SeekBar;
import android.widget.TextView;

public class SettingSeekBar {

    public SeekBar mControlBar;
    public TextView mLVTextView;
    private int mValue;

    public int getValue()
    {
       return mValue;
    }
    
    public void setValue(int value)
    {
       mValue = value;
    }

}
