/*
 * Binds a list of SkyPenAlarm.AlarmItem entries to rows inflated from a layout the caller
 * supplies, putting each item's menu name and info into the title and info text views. getView
 * keeps the text views of the row it bound last in two fields. setVisible toggles the enabled
 * state of only those two views, so it affects only the most recently bound row and needs getView
 * to have run at least once first.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.page.SkyPenAlarm;

import java.util.ArrayList;

public class AlarmAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater mInflater;
	ArrayList<SkyPenAlarm.AlarmItem> mArrayList = new ArrayList<SkyPenAlarm.AlarmItem>();
	private int mLayout;
	TextView mTextViewTitle;
	TextView mTextViewInfo;
	
	
	private int finalPosition;
	
	
	/**
	 * The caller's list is stored by reference, so changes the caller makes to it appear once
	 * notifyDataSetChanged is called.
	 */
	public AlarmAdapter(Context context, int alayout, ArrayList<SkyPenAlarm.AlarmItem> aArrayList) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = alayout;
		mArrayList = aArrayList;
	}
	
	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrayList.get(position).getMenuName();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		finalPosition = position;
		View view = convertView;
		if (convertView == null) {
			view = mInflater.inflate(mLayout, parent, false);
		}
		
		mTextViewTitle = (TextView) view.findViewById(R.id.title);
		mTextViewInfo = (TextView) view.findViewById(R.id.info);
		
		mTextViewTitle.setText(mArrayList.get(finalPosition).getMenuName());
		mTextViewInfo.setText(mArrayList.get(finalPosition).getMenuInfo());
				
		
		return view;
	}
	
	public void setVisible(boolean visible) {
		mTextViewTitle.setEnabled(visible);
		mTextViewInfo.setEnabled(visible);
	}

}
