/*
 * Small replacement for com.almero.widget.SkyWheelDatePicker, the maker's wheel date picker (widget
 * library not served): the stock DatePicker forced into its spinner ("wheel") mode.
 */
package com.almero.widget;

import android.content.Context;
import android.widget.DatePicker;

public class SkyWheelDatePicker extends DatePicker {
    public SkyWheelDatePicker(Context context) {
        // No default style: datePickerMode then falls back to spinner.
        super(context, null, 0, 0);
        setCalendarViewShown(false);
        setSpinnersShown(true);
    }
}
