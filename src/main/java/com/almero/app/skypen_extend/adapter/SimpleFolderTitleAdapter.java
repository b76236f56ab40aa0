/*
 * Lists folder names from SkyPenProvider.CONTENT_FOLDER_URI, leaving out the folder whose _id is
 * except, sorted by SettingInfo.mSort. When except > 0, a root entry is put at position 0 and
 * every later position maps to cursor row position - 1, e.g. except 4 with 3 rows gives a count of
 * 4 and position 1 reads row 0.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.data.SettingInfo;

public class SimpleFolderTitleAdapter extends BaseAdapter {

	private ContentResolver mContentResolver;
	private Cursor mCursor;
	private int mCount;
	private Context mContext;
	private boolean mAddMain;

	public void close(){
		if( mCursor != null ) mCursor.close();
		mCursor = null;
		mContentResolver = null;
		mContext = null;
	}
	
	private static final String[] FOLDER_PROJECTION_DETAIL = { 
		"_id",//0
		"name",//1
		"lock",//2
		};

	public SimpleFolderTitleAdapter(Context context, int except) {
		mContext = context;
		mContext = context;
		mContentResolver = mContext.getContentResolver();

		String order = "date DESC";
		// Codes 32 and 33 sort by date DESC here, as do any codes not listed.
		switch (SettingInfo.mSort) {
		case 0:
			order = "name COLLATE LOCALIZED ASC, date DESC";
			break;
		case 1:
			order = "name COLLATE LOCALIZED DESC, date DESC";
			break;
		case 16:
			order = "date ASC";
			break;
		case 17:
			order = "date DESC";
			break;
		case 32:
		case 33:
			order = "date DESC";
			break;
		default:
			break;
		}
		
		mCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI,
				FOLDER_PROJECTION_DETAIL,
				"_id != " + except
				, null, order);
		
		mCount = mCursor.getCount();
		// Marks that a root entry is added at position 0, which makes the count one more than the
		// cursor rows.
		if( except > 0 ){
			mAddMain = true;
			mCount ++;
		}
	}

	public int getCount() {
		return mCount;
	}

 	public boolean getLock (int position){
 		if( mAddMain ){
 			position --;
 		}
 		// The root entry maps to -1 and so reports false.
 		if( mCursor == null || position < 0 )  return false;

 		mCursor.moveToPosition(position);
		if( mCursor.getInt(mCursor.getColumnIndex("lock")) > 0 ){
			return true;
		}else{
			return false;
		}
 	}
	
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		if( mAddMain ){
			// The root entry has id 0; other positions return their folder _id.
			if( position == 0 ) return  0;
			position --;
		}
 		mCursor.moveToPosition(position);
		return mCursor.getInt(mCursor.getColumnIndex("_id"));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			android.view.LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.simple_list_item_1, null);
		}
		
		if (convertView == null) return null;
		
		TextView text = (TextView)convertView.findViewById(android.R.id.text1);	 
 		if( mAddMain ){
 			if( position == 0 ){ 
 				// Position 0 shows the root folder string instead of a cursor row.
 				text.setText(R.string.root_folder);	
 				return convertView;
 			}
 			position --;
 		} 
		mCursor.moveToPosition(position);
		String name = mCursor.getString(mCursor.getColumnIndex("name"));	 
		text.setText(name);	 

		return convertView;
	}

}
