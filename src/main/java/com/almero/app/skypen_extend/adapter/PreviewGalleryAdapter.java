/*
 * Shows sketch thumbnails in a gallery and can insert one dummy cell at mDummyPosition, drawn from
 * mBitmap or an arrow drawable. Rows after the dummy are shifted back one cursor row. The
 * constructor's query matches only _id = 0. refreshCursor loads either the first pages in a
 * folder, sorted by SettingInfo.mSort, or the pages of one sketch in page order. The cursor is
 * shared and is moved by both getSketchId and getView.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.page.customview.GridThumbImage;

public class PreviewGalleryAdapter extends BaseAdapter {

	private static final String[] PROJECTION_DETAIL = { 
		"_id", 	//0   
		"dir", 		//1
		"path", 	//2
		"name",//3
		"Favorite" 	//4
		};
		
	private Cursor mCursor;
	private int mCount;
	private Context mContext;
	private ContentResolver mContentResolver;

	/**
	 * -1 matches no position, so no dummy cell is drawn until a position is set.
	 */
	private int mDummyPosition = -1;
	private boolean mDummyView;
	/**
	 * Owned by the adapter: recycled when replaced or on close.
	 */
	private Bitmap mBitmap;

	
	public void close(){
		if( mCursor != null ) mCursor.close();
		mCursor = null;
		mContentResolver = null;
		mContext = null;
		
		if( mBitmap != null ){
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	public PreviewGalleryAdapter(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		
		mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
				PROJECTION_DETAIL,
				"_id = 0", null, null);

		
		mCount = mCursor.getCount();
	}
	
	public int getCount() {
		return mCount;
	}
	
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * The position here is a raw cursor row and is not shifted for the dummy cell.
	 */
	public int getSketchId (int position) {
	
		if(mCursor.getCount() == 0 && position > 0)
			return -1;
		if (position >= mCursor.getCount()) return -1;
		mCursor.moveToPosition(position);
		return mCursor.getInt(mCursor.getColumnIndex("_id"));
	}	
	
	/**
	 * Sets mCount to the cursor count, plus one when dummy is true.
	 * refreshList and refreshCursor reset the count.
	 */
	public void setDummyPosition ( int pos, boolean dummy){
		mDummyPosition = pos;
		mDummyView = dummy;
		mCount = mCursor.getCount() + (mDummyView ? 1 : 0);
	}

	/**
	 * The previous bitmap is recycled before the new one is taken, so callers must not keep using
	 * it.
	 */
	public void setDummyImage ( Bitmap dummyImage ){
		if( mBitmap != null ){
			mBitmap.recycle();
			mBitmap = null;
		}
		mBitmap = dummyImage;
		notifyDataSetChanged();
	}
		
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			android.view.LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.grid_item_gallery, null);
		}


		if(mCursor != null){
			GridThumbImage image = (GridThumbImage)convertView.findViewById(R.id.ImageItem);
			ImageView image_fav = (ImageView)convertView.findViewById(R.id.ImageItem_Favorite);
			
			// The dummy cell hides the favorite mark and shows mBitmap, or the arrow drawable when
			// no bitmap is set.
			if(mDummyPosition == position){
				image_fav.setVisibility(View.GONE);
				image.setImageBitmap(null);
				if( mBitmap != null )
					image.setImageBitmap(mBitmap);
				else
					image.setImageResource(R.drawable.btn_arrow_down_nor);
			}else{
				
				int newpos;
				newpos = position;
				// With the dummy at 2, positions 0 and 1 map to rows 0 and 1, and position 3 maps
				// to row 2.
				if(mDummyView){

					if(position > mDummyPosition)
						newpos = newpos-1;
				}
	
				mCursor.moveToPosition(newpos);
				int Favorite = mCursor.getInt(mCursor.getColumnIndex("Favorite"));
				
				//3. thumbnail image & favorite

				Drawable drawable = Drawable.createFromPath(mCursor
						.getString(mCursor.getColumnIndex("dir"))
						+ "/thumbnail.jpg");
	
				image.setImageDrawable(null);
				image.setImageDrawable(drawable);
				if (Favorite == 0) {
					image_fav.setVisibility(View.GONE);
				} else {
					image_fav.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return convertView;
	}
	
	public void refreshList(){
		// The count becomes the plain cursor count, without a dummy cell.
		mCursor.requery();
		
		mCount = mCursor.getCount();
		notifyDataSetChanged();
	}
	
	public void refreshCursor (Context con, int id, boolean folder) {
		if( mCursor != null ) mCursor.close();
		
		String where;
		if(folder){
			String order = "date DESC";
			// Codes 0 and 1 sort by localized name, using date DESC to break ties; 16 and 17 sort
			// by date; 32 and 33 sort by Favorite_Tag. Any other code keeps date DESC.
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
				order = "Favorite_Tag ASC";
				break;
			case 33:
				order = "Favorite_Tag DESC";
				break;
			default:
				break;
			}

			where = "folder_id = " + id + 
					" AND firstpage_id = 0" + 
					" AND locate = 0";
			
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
					PROJECTION_DETAIL,
					where, 
					null, 
					order);
			
			mCount = mCursor.getCount();
			if (mCount > 0) mCursor.moveToFirst();
		
		}else{
			String order = "page_number ASC";
			
			where = "(_id = " + id + " OR " + "firstpage_id = " + id + ") AND locate = 0";
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
					PROJECTION_DETAIL,
					where, 
					null,
					order);
			
			mCount = mCursor.getCount();
			// The dummy cell is counted only in single-sketch mode; in folder mode the count is
			// the plain row count.
			if(mDummyView)
				mCount++;
			if (mCount > 0) mCursor.moveToFirst();
		}
	
		notifyDataSetChanged();
	}
}
