package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One text row per string for AlertDialog.Builder.setAdapter; a row can be picked only when its
 * flag is true, and a disabled row is drawn greyed out.
 */
public class SimpleAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] mText;
    private boolean[] mEnabled;

    public SimpleAdapter(final Context context, final String[] text, final boolean[] enabled) {
        mContext = context;
        mText = text;
        mEnabled = enabled;
    }

    public int getCount() {
        return mText.length;
    }

    public Object getItem(final int position) {
        return mText[position];
    }

    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return mEnabled[position];
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final TextView mainText = (TextView) view.findViewById(android.R.id.text1);
        mainText.setText(mText[position]);
        mainText.setEnabled(mEnabled[position]);
        return view;
    }
}
