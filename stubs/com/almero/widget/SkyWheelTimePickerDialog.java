/*
 * Small replacement for com.almero.widget.SkyWheelTimePickerDialog, the maker's wheel time dialog
 * (widget library not served). Same arguments as the stock TimePickerDialog; OK reports the picked
 * hour (0-23) and minute to the listener.
 */
package com.almero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SkyWheelTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(SkyWheelTimePicker view, int hourOfDay, int minute);
    }

    private final SkyWheelTimePicker mPicker;
    private final OnTimeSetListener mListener;

    public SkyWheelTimePickerDialog(Context context, OnTimeSetListener listener,
            int hourOfDay, int minute, boolean is24HourView) {
        super(context);
        mListener = listener;
        mPicker = new SkyWheelTimePicker(getContext());
        mPicker.setIs24HourView(is24HourView);
        mPicker.setHour(hourOfDay);
        mPicker.setMinute(minute);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mListener != null) {
            mPicker.clearFocus();
            mListener.onTimeSet(mPicker, mPicker.getHour(), mPicker.getMinute());
        }
    }
}
