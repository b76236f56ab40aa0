/*
 * Lists share choices from two parallel arrays: the label at each index with the icon at the same
 * index, if that icon is not null.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;

public class SharedListAdapter extends BaseAdapter {
	
	private Context mContext;
	private CharSequence[] mItems;
	private Drawable[] mItemsDrawble;
	
	private int mCount;
	
	public SharedListAdapter (Context context, CharSequence[] items, Drawable[] itemsDrawble) {
		mContext = context;
		mItems = items;
		mItemsDrawble = itemsDrawble;
		
		// The count is fixed here from the label array, which must be non-null; the icon array
		// must be at least as long.
		mCount = mItems.length;
		
	}

	public int getCount() {
		return mCount;
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		// Item ids are the positions themselves.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			android.view.LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.shared_item, null);
		}
		
		if (convertView == null) return null;
		
		TextView text = (TextView)convertView.findViewById(R.id.shared_text);
		ImageView icon = (ImageView)convertView.findViewById(R.id.shared_icon);
		
		text.setText(mItems[position]);
		// A null icon leaves whatever drawable the recycled cell already showed.
		if (mItemsDrawble[position] != null)
			icon.setImageDrawable(mItemsDrawble[position]);

		return convertView;
	}

}
