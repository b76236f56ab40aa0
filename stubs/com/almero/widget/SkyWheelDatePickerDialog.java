/*
 * Small replacement for com.almero.widget.SkyWheelDatePickerDialog, the maker's wheel date dialog
 * (widget library not served). Same arguments as the stock DatePickerDialog; OK reports the picked
 * date (month 0-based, as in Calendar) to the listener.
 */
package com.almero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SkyWheelDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(SkyWheelDatePicker view, int year, int month, int dayOfMonth);
    }

    private final SkyWheelDatePicker mPicker;
    private final OnDateSetListener mListener;

    public SkyWheelDatePickerDialog(Context context, OnDateSetListener listener,
            int year, int month, int dayOfMonth) {
        super(context);
        mListener = listener;
        mPicker = new SkyWheelDatePicker(getContext());
        mPicker.init(year, month, dayOfMonth, null);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mListener != null) {
            mPicker.clearFocus();
            mListener.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
        }
    }
}
