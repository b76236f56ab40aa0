/*
 * Shows animated flash icons in a grid, either the built-in ones listed in
 * FlashIconInfo.mFlashIcon or user icons read from the provider's flash-icon table. In user mode
 * with create on, adapter position 0 is a plus tile and every cursor row sits one position later,
 * so methods convert by adding or subtracting one. Delete mode keeps two selection sets: row _ids
 * in mSelectedSet and cursor row indexes in mSelectedPositionSet. setSelectPosion toggles both
 * sets, and getView reports each row's state through the callback.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.component.FlashIconInfo;

import java.util.HashSet;

public class FlashIconAdapter extends BaseAdapter {
	
	public interface Callback {
		public void flashIconAdapterGetView(final int position, final boolean select);
	}
	
	private Context mContext;
	private ContentResolver mContentResolver;
	private Cursor mCursor;
	private boolean mDelete, mUser, mCreate;
	private HashSet<Integer> mSelectedSet = new HashSet<Integer>();
	private HashSet<Integer> mSelectedPositionSet = new HashSet<Integer>();
	
	private Callback mCallBack;
	
	/**
	 * A cursor is opened only in user mode; in built-in mode mCursor stays null.
	 */
	public FlashIconAdapter(Context context, boolean user, boolean create, Callback callback) {
		mCallBack = callback;
		mContext = context;
		mUser = user;
		mCreate = create;
		if(mUser) {
			mContentResolver = context.getContentResolver();
			mCursor = mContentResolver.query( SkyPenProvider.CONTENT_FLASHICON_URI, null, null, null, null);	
		}
	}

	public void close() {
		if(mSelectedSet != null)
			mSelectedSet.clear();
		mSelectedSet = null;
		if(mSelectedPositionSet != null)
			mSelectedPositionSet.clear();
		mSelectedPositionSet = null;
		if(mCursor != null)
			mCursor.close();
		mCursor = null;
		mContentResolver = null;
		mContext = null;
		mCallBack = null;
	}
	
	@Override
	public int getCount() {
		
		// In user mode with create on and 5 rows, this gives 6. In user mode with no cursor, it
		// gives 0. Built-in mode counts the icon table.
		return mUser ? (mCursor != null ? (mCreate ? mCursor.getCount()+1 : mCursor.getCount()) : 0) : FlashIconInfo.mFlashIcon.length;
		
	}
	
	public int getCheckCount() {
		return mSelectedPositionSet.size();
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
	 * Entering or leaving delete mode clears any selection.
	 */
	public void setDeleteView(boolean val) {
		if(mDelete != val) {
			this.mDelete = val;
			if(mSelectedSet != null)
				mSelectedSet.clear();
			if(mSelectedPositionSet != null)
				mSelectedPositionSet.clear();
		}
	}
	
	public void selectAll() {
		if(mDelete) {
			if(mSelectedSet != null)
				mSelectedSet.clear();
			if(mSelectedPositionSet != null)
				mSelectedPositionSet.clear();
			// Both sets are filled from every cursor row, so the position set holds rows 0 to
			// count-1 rather than adapter positions.
			for(int i = 0; i < mCursor.getCount(); i++) {
				if(mSelectedPositionSet	!= null)
						mSelectedPositionSet.add(i);
				mCursor.moveToPosition(i);
				if(mSelectedSet != null)
					mSelectedSet.add(mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID)));
			}
			this.notifyDataSetChanged();
		}
	}
	
	public void deselectAll() {
		if(mDelete) {
			if(mSelectedSet != null)
				mSelectedSet.clear();
			if(mSelectedPositionSet != null)
				mSelectedPositionSet.clear();
			this.notifyDataSetChanged();
		}
	}

	public int getFlashId(final int position) {
		int flashId = 0;
		if(mCursor != null && mCursor.getCount() != 0) {
			
			final int pos = mCreate ? position-1 : position;
			mCursor.moveToPosition(pos);
			flashId = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
		}
		return flashId;
	}
	
	/**
	 * Scans the cursor for the given _id and returns its adapter position, adding one for the plus
	 * tile. It returns -1 when the id is not found or there is no cursor.
	 */
	public int getPositonByid(final int flashId) {
		int pos = 0;
		boolean b = false;
		if(mCursor != null) {
			if(mCursor.getCount() > 0)  {
				mCursor.moveToFirst();
				do {
					if(flashId == mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID))) {
						b = true;
						break;
					}
					pos++;
				} while(mCursor.moveToNext());
			}
		}
		if(b) {
			if(mCreate)
				++pos;
		}
		else
			pos = -1;
		return pos;
	}
	
	public boolean setSelectPosion(final int position) {
		if(position != -1) {
			// Binds a fresh row view with no parent only to read the _id that getView stores as
			// its tag. The plus tile and built-in icons get no tag, so for them this returns
			// false.
			View view = getView(position, null, null);
			if(view != null) {
				if(view.getTag() != null) {
					if(mSelectedSet.contains((Integer)view.getTag())) {
						mSelectedSet.remove((Integer)view.getTag());
						mSelectedPositionSet.remove(mCreate ? position-1 : position);
					}
					else {
						mSelectedSet.add((Integer)view.getTag());
						mSelectedPositionSet.add(mCreate ? position-1 : position);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public HashSet<Integer> getSelectedSet() {
		return mSelectedSet;
	}
	
	public void refreshList() {
		// Outside delete mode the selection is cleared; in delete mode it is kept through the
		// requery.
		if(!mDelete) {
			if(mSelectedSet != null)
				mSelectedSet.clear();
			if(mSelectedPositionSet != null)
				mSelectedPositionSet.clear();
		}
		if(mCursor != null)
			mCursor.requery();
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView,final ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.flashcon_grid_item, parent, false);
		}
		
		if(!mUser) {
			final AnimationDrawable ani = new AnimationDrawable();
			// Each built-in icon is a list of file names under DEFAULT_FLASHICON_PATH, played as a
			// looping animation at 400 ms per frame.
			final int len = FlashIconInfo.mFlashIcon[position].length;
			for(int i = 0; i < len; i++) {
				final Drawable fImage = Drawable.createFromPath(SkyPenConst.DEFAULT_FLASHICON_PATH+"/"+FlashIconInfo.mFlashIcon[position][i]);
				ani.addFrame(fImage, 400);
			}
			ani.setOneShot(false);
			final ImageView image = (ImageView) convertView.findViewById(R.id.ImageItem);
			image.setImageDrawable(ani);		
			ani.start();
			
			return convertView;
			
		} else {
			if(mCreate) {
				if(position == 0) {
					final ImageView image = (ImageView) convertView.findViewById(R.id.ImageItem);
					image.setBackgroundResource(R.drawable.flashcon_plus_icon);
					image.setImageBitmap(null);
					
					return convertView;
				}
			}
			final int pos = mCreate ? position-1 : position;
			mCursor.moveToPosition(pos);
			final int flashId = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
			final String path = mCursor.getString(mCursor.getColumnIndex("flash_icon_path"));
			// flash_icon_path holds frame file names separated by semicolons, each inside the
			// .flashicon folder. Frames that fail to load are skipped.
			final String[] paths = path.split(";");
			
			final AnimationDrawable ani = new AnimationDrawable();
			final int len = paths.length;
			for(int i = 0; i < len; i++) {
				final Drawable fImage = Drawable.createFromPath(SkyPenConst.SDCARD_PATH+SkyPenConst.DEFAULT_PATH+"/.flashicon"+"/"+paths[i]);
				if(fImage != null) {
					ani.addFrame(fImage, 400);
				}
			}
			ani.setOneShot(false);
			final ImageView image = (ImageView) convertView.findViewById(R.id.ImageItem);
			image.setImageDrawable(ani);
			image.setBackgroundResource(R.drawable.flashcon_frame);
			ani.start();
			
			// The tag carries the row _id, which setSelectPosion reads back.
			convertView.setTag(flashId);		
			
			if(mDelete) {
				// The callback receives the cursor row index, not the adapter position.
				if(mSelectedPositionSet.contains(pos)) {
					mCallBack.flashIconAdapterGetView(pos, true);
				} else {
					mCallBack.flashIconAdapterGetView(pos, false);
				}
			}
			
			return convertView;
		}
	}

}
