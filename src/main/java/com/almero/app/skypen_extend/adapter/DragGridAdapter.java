/*
 * Shows the pages of one folder in a grid, lets the user reorder them by dragging, and writes the
 * new order back through the content provider. The constructor queries the row whose _id is the
 * folder id plus every row whose firstpage_id points to it, ordered by page_number. mPositionSet
 * maps each grid slot to a cursor row. drag only records positions for a live preview in getView,
 * drop permutes mPositionSet, and doRerrange stores the result. The cursor stays open until close
 * is called.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.GridThumbImage;

import java.util.ArrayList;

public class DragGridAdapter extends BaseAdapter {
	
	private static final String[] PROJECTION_DETAIL = { BaseColumns._ID, "dir", "path", "name", "date", "locate", "page_number", "lock", "Favorite", "Favorite_Tag" };
	
	public interface Callback {
		public void dragGridAdapterChangeFolderId(int id);
	}
	
	private Context mContext;

	private ContentResolver mContentResolver;
	private Cursor mCursor;
	private boolean mWideDisplay;
	
	private String mName;
	private int mLock;
	private int mFavorite_Tag;
	private long mModiDate;
	
	private int mCount;
	private int mFolderId;
	private ArrayList<Integer> mPositionSet = new ArrayList<Integer>();
	private boolean mDragStart;
	private int mStartDragPos;
	private int mDragPos;
	
	private Callback mCallBack;
	
	public DragGridAdapter(Context context, int id, boolean setOpen, Callback callback) {
		mCallBack = callback;
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		// When setOpen is false, the extra condition keeps only rows whose locate is 0.
		if(setOpen) {
			final String where = "_id = "+id+" OR firstpage_id = "+id;
			mCursor = mContentResolver.query( SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, "page_number ASC");
		} else {
			final String where = "(_id = "+id+" OR firstpage_id = "+id+") AND locate = 0";
			mCursor = mContentResolver.query( SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, "page_number ASC");
		}
		mCount = mCursor.getCount();
		// The folder-level fields are read from the row with the lowest page_number. doRerrange
		// later copies them onto whichever page ends up first.
		if(mCount > 0)	mCursor.moveToFirst();
		mFolderId = id;
		if(mCount > 0) {
			mName = mCursor.getString(mCursor.getColumnIndex("name"));
			mLock = mCursor.getInt(mCursor.getColumnIndex("lock"));
			mFavorite_Tag = mCursor.getInt(mCursor.getColumnIndex("Favorite_Tag"));
			mModiDate = mCursor.getLong(mCursor.getColumnIndex("date"));
		}
		
		// This starts as the identity mapping, so slot i shows cursor row i.
		mPositionSet.clear();
		for(int i = 0; i < mCount; i++)
			mPositionSet.add(i);		
	}
	
	public ArrayList<Integer> getmPositionSet() {
		return mPositionSet;
	}

	public void setmPositionSet(ArrayList<Integer> mPositionSet) {
		this.mPositionSet = mPositionSet;
	}

	public void close() {
		if(mCursor != null)	mCursor.close();
		mCursor = null;
		mContentResolver = null;
		mContext = null;
		mName = null;
		if(mPositionSet != null)	mPositionSet.clear();
		mPositionSet = null;
	}
	
	public void setWideDisplay(boolean wide) {
		if(mWideDisplay != wide) {
			this.mWideDisplay = wide;
			this.notifyDataSetChanged();
		}
		
		
	}
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}
	
	/**
	 * This only stores the positions and turns on preview mode. mPositionSet stays unchanged until
	 * drop is called.
	 */
	public void drag(final int s, final int d) {
		mDragStart = true;
		mStartDragPos = s;
		mDragPos = d;
	}
	
	// Moves the entry at s to d by swapping it step by step with its neighbours
	public void drop(final int s, final int d) {
		int tempfrom, tempto;
		// For s = 1 and d = 3 on [0,1,2,3], the swaps give [0,2,1,3] and then [0,2,3,1]. The
		// dragged row lands in slot 3 and the rows in between shift back one slot. When s == d,
		// nothing happens.
		if(s > d) {
			for(int i =s; i != d; i--) {
				tempfrom = mPositionSet.get(i);
				tempto = mPositionSet.get(i-1);
					
				mPositionSet.set(i-1, tempfrom);
				mPositionSet.set(i, tempto);
			}
		} else if (s < d) {
			for(int i =s; i != d; i++) {
				tempfrom = mPositionSet.get(i);
				tempto = mPositionSet.get(i+1);
				
				mPositionSet.set(i, tempto);
				mPositionSet.set(i+1, tempfrom);
			}
		}
	
	}

	/**
	 * Walks the slots in display order and updates each row whose stored page_number differs from
	 * its slot, or every row when a different page has moved into slot 0. The row in slot 0
	 * becomes the folder head: it gets firstpage_id 0 plus the name, lock, date and favorite tag
	 * saved at construction, and the callback receives its id. All other rows point firstpage_id
	 * at it and lose those fields.
	 */
	public void doRerrange() {
		int folderId = mFolderId;
		for(int i = 0; i < mCount; i++) {
			int position = mPositionSet.get(i);
			mCursor.moveToPosition(position);
			if(i == 0) {
				// folderId is set on the first pass, so the comparison below uses the new head's
				// id for every row.
				folderId = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
			}

			int pos = mCursor.getInt(mCursor.getColumnIndex("page_number"));
			
			if( pos != i || mFolderId != folderId ) {
				ContentValues values = new ContentValues();
				
				int id = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
				values.put("page_number", i);
				if(i == 0) {
					values.put("firstpage_id", 0);
					values.put("name", mName);
					values.put("lock", mLock);
					values.put("date", mModiDate);
					values.put("Favorite_Tag", mFavorite_Tag);
					if(mCallBack != null)
						mCallBack.dragGridAdapterChangeFolderId(id);
				} else {
					values.put("firstpage_id", folderId);
					values.putNull("name");
					values.put("lock", false);
					values.put("Favorite_Tag", false);
				}
				Util.setDbUpdate(mContext, id, values);
			}
		}
		
		
	}
	
	public void stopDrag() {
		mDragStart = false;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		// Each inflated view carries a tag keyed by the layout it came from. A recycled view whose
		// layout does not match the current wide setting is discarded and inflated again.
		if(convertView == null) {
			if(mWideDisplay) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.drag_grid_item_land, null);
				convertView.setTag(R.layout.drag_grid_item_land, mWideDisplay);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.drag_grid_item, null);
				convertView.setTag(R.layout.drag_grid_item, mWideDisplay);
			}
		} else if(mWideDisplay) {
			if(convertView.getTag(R.layout.drag_grid_item) != null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.drag_grid_item_land, null);
				convertView.setTag(R.layout.drag_grid_item_land, mWideDisplay);
			}
		} else if(convertView.getTag(R.layout.drag_grid_item_land) != null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.drag_grid_item, null);
			convertView.setTag(R.layout.drag_grid_item, mWideDisplay);
		}
		if(mCursor != null) {
			View mainView = convertView.findViewById(R.id.drag_item_layout);
			// While a drag is in progress, slot mDragPos is a hidden gap and the slots between the
			// start position and that gap shift by one. With start 1 and drag position 3, slots 1
			// and 2 show the entries of slots 2 and 3, and slot 3 is blank.
			if(mDragStart) {
				if(position == mDragPos) {
					mainView.setVisibility(View.INVISIBLE);
					return convertView;
				}
				mainView.setVisibility(View.VISIBLE);
				if(position >= mStartDragPos && position < mDragPos) {
					position = position + 1;
				} else if(position <= mStartDragPos && position > mDragPos) {
					position = position -1;
				}
			} else {
				mainView.setVisibility(View.VISIBLE);
			}
			position = mPositionSet.get(position);
			mCursor.moveToPosition(position);
			int favorite = mCursor.getInt(mCursor.getColumnIndex("Favorite"));
			final GridThumbImage image = (GridThumbImage) convertView.findViewById(R.id.ImageItem);
			final ImageView drag = (ImageView) convertView.findViewById(R.id.arrange_button);
			final ImageView image_fav = (ImageView) convertView.findViewById(R.id.ImageItem_Favorite);
			
			String path = mCursor.getString(mCursor.getColumnIndex("dir"));
			
			// The thumbnail is loaded from thumbnail.jpg inside the row's dir folder each time the
			// row is bound.
			final Drawable thumb = Drawable.createFromPath(path+"/thumbnail.jpg");
			drag.setImageResource(R.drawable.btn_arrange_nor);
			image.setImageDrawable(null);
			image.setImageDrawable(thumb);
			
			convertView.setActivated(false);
			
			if(favorite == 0)
				image_fav.setVisibility(View.GONE);
			else
				image_fav.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
