/*
 * Lists the pages of one sketch as a thumbnail grid: the rows whose _id or firstpage_id equals the
 * given sketch id, read from SkyPenProvider.CONTENT_URI in page_number order. One cursor is shared
 * by every accessor and by getView, and each of them moves it, so its position after any call is
 * not stable. In delete mode the selection is held twice, as sketch ids and as grid positions.
 * getView tags each cell with its sketch id and reports that cell's checked state through
 * Callback. close() closes the cursor and nulls the cursor, context, resolver, callback and both
 * selection sets.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.page.customview.GridThumbImage;

import java.util.HashSet;
import java.util.Iterator;

public class GridAdapter extends BaseAdapter {

	/**
	 * Accessors look columns up by name with getColumnIndex, so the index comments are for reading
	 * only.
	 */
	private static final String[] PROJECTION_DETAIL = { 
		"_id", 	//0   
		"dir", 		//1
		"path", 	//2
		"name",//3
		"Favorite" 	//4
		};
		
	private Cursor mCursor;
	/**
	 * Cached row count, set only by the constructor, refreshList and refreshCursor.
	 */
	private int mCount;
	private Context mContext;
	private ContentResolver mContentResolver;

	/**
	 * Selects grid_item_land over grid_item for non-gallery cells.
	 */
	private boolean mWideDisplay;
	private boolean mGallery;
	/**
	 * Delete (selection) mode; cells get an id tag and report checked state only while this is
	 * true.
	 */
	private boolean mDelete;
	
	private Callback mCallBack;

	public interface Callback {
		public void sketchpadGridAdapterGetView(int position, boolean checked);
		public void sketchpadGridAdapterChangeFolderId(int folder_id);
	}
	
	/**
	 * Selected sketch _id values, kept in step with the positions set below; refreshList rebuilds
	 * the positions from these ids.
	 */
	private HashSet<Integer> mSelectedSet = new HashSet<Integer>();
	private HashSet<Integer> mSelectedPositionSet = new HashSet<Integer>();
	
	public void close(){
		if (mSelectedSet != null) mSelectedSet.clear();
		if (mSelectedPositionSet != null) mSelectedPositionSet.clear();
		mSelectedSet = null;
		mSelectedPositionSet = null;

		if (mCursor != null) mCursor.close();
		mCursor = null;
		mContentResolver = null;
		mContext = null;
		mCallBack = null;
	}
	
	/**
	 * With find_sd every matching page is listed; otherwise rows must also have locate = 0, e.g.
	 * sketch_id 5 gives "(_id = 5 OR firstpage_id = 5) AND locate = 0".
	 */
	public GridAdapter(Context context, int sketch_id, boolean find_sd, Callback back) {
		mCallBack = back;
		mContext = context;
		mContentResolver = mContext.getContentResolver();

		String where;
		String order = "page_number ASC";
		if(find_sd){
			where = "_id = " + sketch_id + " OR " + "firstpage_id = " + sketch_id;
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
					PROJECTION_DETAIL,
					where, 
					null,
					order);

		}else{
			where = "(_id = " + sketch_id + " OR " + "firstpage_id = " + sketch_id + ") AND locate = 0";
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
					PROJECTION_DETAIL,
					where, 
					null,
					order);
		}
		
		mCount = mCursor.getCount();
		// The cursor starts on the first row only when there is one.
		if (mCount > 0) mCursor.moveToFirst();
	}
	
	public int getCount() {
		return mCount;
	}
	
	public int getCheckCount() {
		return mSelectedSet.size();
	}

	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return 0;
	}

	public void setWideDisplay (boolean set) {
		// Returns early when nothing changes, so no rebind happens; a real change rebinds and
		// getView swaps the cell layouts.
		if (mWideDisplay == set) return;
		mWideDisplay = set;
		notifyDataSetChanged();
	}
	
	public void setGallery (boolean val){
		// No notify here; the new layout applies the next time getView runs.
		mGallery = val;
	}
	
	public void setDeleteView (boolean val){
		if (mDelete == val) return;
		mDelete = val;
		// Entering or leaving delete mode drops any selection in both sets, without a rebind.
		if( mSelectedSet != null ) mSelectedSet.clear();
		if (mSelectedPositionSet != null) mSelectedPositionSet.clear();
	}
	
	public void selectAll(){
		// Works only in delete mode; every row contributes its position and its _id.
		if( !mDelete ) return;
		
		if( mSelectedSet != null )	mSelectedSet.clear();
		if (mSelectedPositionSet != null) mSelectedPositionSet.clear();
		
		for(int i = 0; i<mCursor.getCount(); i++){
			mCursor.moveToPosition(i);
			if (mSelectedPositionSet != null) mSelectedPositionSet.add(i);
			if( mSelectedSet != null )	mSelectedSet.add(mCursor.getInt(mCursor.getColumnIndex("_id")));
		}
		notifyDataSetChanged();
	}

	public void deselectAll(){
		if( !mDelete ) return;
		
		if( mSelectedSet != null ) mSelectedSet.clear();
		if (mSelectedPositionSet != null) mSelectedPositionSet.clear();
		notifyDataSetChanged();
	}
	
	public int getSketchId (int position) {
		if(mCursor.getCount() == 0 && position > 0)
			return -1;
		// Any position outside 0..count-1 gives -1.
		if (position < 0 || position >= mCursor.getCount()) return -1;
		mCursor.moveToPosition(position);
		return mCursor.getInt(mCursor.getColumnIndex("_id"));
	}	
	
	/**
	 * Scans from the first row and returns the index of the row with this _id, or -1 if no row has
	 * it or the cursor is null or empty; with ids 5, 8, 9, id 8 gives 1.
	 */
	public int getPositonBySketchid (int id) {
		boolean find = false;
		int i = 0;
		if(mCursor != null && mCursor.getCount() > 0){
			mCursor.moveToFirst();
			do {
				if(id == mCursor.getInt(mCursor.getColumnIndex("_id"))){
					find = true;
					break;
				}
				i++;
			} while (mCursor.moveToNext());
		}
		if(!find) i = -1;
			
		return i;
	}
	
	public String getSketchName (int position) {	
		
		// Gives null when the position is past the end; otherwise returns the row's dir column,
		// the folder getView reads thumbnail.jpg from.
		if (position >= mCursor.getCount()) return null;
		
		mCursor.moveToPosition(position);

		return mCursor.getString(mCursor.getColumnIndex("dir"));
	}	
	
	public String getSketchFileName (int position) {		
		// Gives null only for an empty cursor.
		if(mCursor.getCount() == 0){
			return null;
		}
		mCursor.moveToPosition(position);

		return mCursor.getString(mCursor.getColumnIndex("name"));
	}
	
	public boolean isContainsItem(int position){
		// Builds a fresh cell with no convertView just to read its tag, which holds a sketch id
		// only in delete mode, so the result is false outside it; in delete mode the callback also
		// fires.
		View view = getView(position, null, null);
		if(view == null || view.getTag() == null){
			return false;
		}
		return mSelectedSet.contains(view.getTag());
	}
	
	/**
	 * Returns the _id of the first row that is not selected, or 0 if every row is selected or the
	 * cursor is empty; with ids 5, 8 and 5 selected, this gives 8.
	 */
	public int getUnCheckedId(){
        int ret_id=0;
        boolean flag=false;
        
        if( mCursor != null && mCursor.getCount() > 0 ){
          mCursor.moveToFirst();
          
          do{
        	  ret_id = mCursor.getInt(mCursor.getColumnIndex("_id"));
              if( !mSelectedSet.contains(ret_id) ){
                     flag=true;
                     break;
              }
          }while(mCursor.moveToNext());
        }
        
		if(!flag) ret_id = 0;
        return ret_id;
	}
	
	public HashSet<Integer> getSelectedSet(){
		// Returns the live set, so callers that change it change the adapter's selection.
		return mSelectedSet;
	}	
	
	/**
	 * Toggles one cell in both sets, taking its sketch id from the tag of a freshly built cell;
	 * returns false outside delete mode, where no id tag is set. It does not notify.
	 */
	public boolean setSelectPosion(int position){
		View v = getView(position, null, null);
		if( v != null && v.getTag() != null){
			if(mSelectedSet.contains(v.getTag())){
				mSelectedSet.remove(v.getTag());
				mSelectedPositionSet.remove(position);
			}else{
				mSelectedSet.add((Integer)v.getTag());
				mSelectedPositionSet.add(position);
			}
			return true;
		}
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Gallery cells always use grid_item_gallery; other cells carry a tag keyed by their
		// layout id, so a recycled cell is replaced when its layout no longer matches
		// mWideDisplay.
		if(mGallery){
			if(convertView == null){
				android.view.LayoutInflater factory = LayoutInflater.from(mContext);
				convertView = factory.inflate(R.layout.grid_item_gallery, null);
			}
		} else {
			if (convertView == null) {
				android.view.LayoutInflater factory = LayoutInflater.from(mContext);
				if ( mWideDisplay == true) {
					convertView = factory.inflate(R.layout.grid_item_land, null);
					convertView.setTag(R.layout.grid_item_land, Boolean.valueOf(mWideDisplay));
				}
				else {
					convertView = factory.inflate(R.layout.grid_item, null);
					convertView.setTag(R.layout.grid_item, Boolean.valueOf(mWideDisplay));
				}
			}
			else {
				if ( mWideDisplay == true ) {
					if( convertView.getTag(R.layout.grid_item) != null ){
						android.view.LayoutInflater factory = LayoutInflater.from(mContext);
						convertView = factory.inflate(R.layout.grid_item_land, null);
						convertView.setTag(R.layout.grid_item_land, Boolean.valueOf(mWideDisplay));
					}

				}
				else {
					if( convertView.getTag(R.layout.grid_item_land) != null){
						android.view.LayoutInflater factory = LayoutInflater.from(mContext);
						convertView = factory.inflate(R.layout.grid_item, null);
						convertView.setTag(R.layout.grid_item, Boolean.valueOf(mWideDisplay));
					}
				}
			}
		}

		if(mCursor != null){
			mCursor.moveToPosition(position);
			int sketch_id = mCursor.getInt(mCursor.getColumnIndex("_id"));
			int Favorite = mCursor.getInt(mCursor.getColumnIndex("Favorite"));
			
			//3. thumbnail image & favorite
			GridThumbImage image = (GridThumbImage)convertView.findViewById(R.id.ImageItem);
			ImageView image_fav = (ImageView)convertView.findViewById(R.id.ImageItem_Favorite);
			// The thumbnail is decoded from the row's dir plus "/thumbnail.jpg" on each bind; a
			// missing file yields a null drawable and an empty image.
			Drawable drawable = Drawable.createFromPath(mCursor
					.getString(mCursor.getColumnIndex("dir"))
					+ "/thumbnail.jpg");

			// Clearing first drops the recycled cell's old picture before the new one is set.
			image.setImageDrawable(null);
			image.setImageDrawable(drawable);

			// gallery mode uses its own thumbnail background
			if(mGallery == true) {
				convertView.findViewById(R.id.grid_item_selector).setBackgroundResource(R.drawable.gallery_thumb_bg);
			}

			if (Favorite == 0) {
				image_fav.setVisibility(View.GONE);
			} else {
				image_fav.setVisibility(View.VISIBLE);
			}
			
			if( mDelete ){
				// The id tag is read back by isContainsItem and setSelectPosion; the checked state
				// comes from the positions set.
				convertView.setTag(Integer.valueOf(sketch_id));
				
				if( mSelectedPositionSet.contains(position))
					mCallBack.sketchpadGridAdapterGetView(position, true);
				else
					mCallBack.sketchpadGridAdapterGetView(position, false);
			}
		}
		return convertView;
	}
		
	public void refreshList(){
		// Positions are always cleared, but ids survive outside delete mode only; after requery,
		// each kept id is mapped to its new row, so a selection follows a page that moved, and an
		// id that is gone adds -1.
		if( mSelectedPositionSet != null ) mSelectedPositionSet.clear();
		if( !mDelete ){
			if( mSelectedSet != null ) 	mSelectedSet.clear();			
		}
			
		mCursor.requery();
		mCount = mCursor.getCount();

		if( mDelete ){
			if( mSelectedSet != null ){
				Iterator<Integer> it = mSelectedSet.iterator();
				while(it.hasNext()){
						int id = it.next();
						int pos = getPositonBySketchid(id);
						mSelectedPositionSet.add(pos);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Closes the old cursor, drops the selection and queries again with the same filter as the
	 * constructor for the new sketch id.
	 */
	public void refreshCursor (Context con, int sketch_id, boolean find_sd) {
		mCursor.close();
		if( mSelectedSet != null ) 	mSelectedSet.clear();
		if (mSelectedPositionSet != null) mSelectedPositionSet.clear();

		String where;
		String order = "page_number ASC";

		if(find_sd){
			where = "_id = " + sketch_id + " OR " + "firstpage_id = " + sketch_id;
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
					PROJECTION_DETAIL,
					where, 
					null,
					order);

		}else{
			where = "(_id = " + sketch_id + " OR " + "firstpage_id = " + sketch_id + ") AND locate = 0";
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI,
					PROJECTION_DETAIL,
					where, 
					null,
					order);
		}
		
		mCount = mCursor.getCount();
		if (mCount > 0) mCursor.moveToFirst();

		notifyDataSetChanged();
	}
}
