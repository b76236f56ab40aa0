/*
 * Small replacement for com.almero.widget.SkyWheelTimePicker, the maker's wheel time picker (widget
 * library not served): the stock TimePicker forced into its spinner ("wheel") mode.
 */
package com.almero.widget;

import android.content.Context;
import android.widget.TimePicker;

public class SkyWheelTimePicker extends TimePicker {
    public SkyWheelTimePicker(Context context) {
        // No default style: timePickerMode then falls back to spinner.
        super(context, null, 0, 0);
    }
}
