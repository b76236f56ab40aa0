/*
 * Feeds a two-row single-choice list of save locations, built on the platform's single-choice
 * dialog row. Row 0 is internal storage and is always enabled. Row 1 is the SD card and is enabled
 * only when the constructor's flag is true.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;

public class SingleChoiceAdapter extends BaseAdapter
{
    private Context mContext;
    /**
     * Decides whether the SD-card row is enabled; it is read on every getView call.
     */
    boolean mSet;

    public SingleChoiceAdapter(final Context context,final boolean set) {
        mContext = context;
        mSet=set;
    }

    public int getCount() {
        // The count is fixed: position 0 is internal storage and position 1 is the SD card.
        return 2;
    }

    public Object getItem(final int position) {
        return null;
    }

    public long getItemId(final int position) {
        return 0;
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        final TextView mainText;

        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated without a parent, so the row is not attached here and the list adds it
            // itself.
            view = inflater.inflate(android.R.layout.select_dialog_singlechoice, null);
        }

        if (view == null) {
            return  null;
        }

        mainText = (TextView) view.findViewById(android.R.id.text1);
        if (position == 0) {
            mainText.setText(R.string.save_location_internal);
            mainText.setEnabled(true);
            mainText.setFocusable(false);
        } else {
            mainText.setText(R.string.save_location_sd);
            // When the flag is false the SD row is disabled and marked focusable; when it is true
            // it is enabled and not focusable, the same as row 0.
            if (mSet)
            {
                mainText.setEnabled(true);
                mainText.setFocusable(false);
            }
            else
            {
                mainText.setEnabled(false);
                mainText.setFocusable(true);
            }
        }
        return view;
    }
}
