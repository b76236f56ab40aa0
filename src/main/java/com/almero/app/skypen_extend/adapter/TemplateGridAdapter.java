/*
 * Shows stored templates from the SkyPenProvider template URI as a grid, newest first, with an
 * optional leading "create" cell. One cursor, opened in the constructor, backs every lookup. In
 * create mode adapter position p maps to cursor row p-1 and the count is the row count plus one.
 * In delete mode two parallel sets track the selected record ids and adapter positions.
 * setSelectPosition toggles them using the _id that getView stores as the view tag. refreshList
 * requeries the cursor, refreshCursor reopens it, and close releases the cursor and both sets.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;

import java.util.HashSet;

public class TemplateGridAdapter extends SimpleResAdapter {
	
    private ContentResolver mContentResolver;
    /**
     * The parent's context and scale type are private, so this class keeps its own copies for
     * getView.
     */
    private Context mContext;
    private ImageView.ScaleType mScaleType;
    private HashSet<Integer> mDummyFocusIds;
    /**
     * Columns are read by name through getColumnIndex, so their order here does not matter.
     */
    private static final String[] PROJECTION_DETAIL = new String[] {
        "_id",
        "dir",
        "path",
        "name",
        "date",
        "locate"
    };
    private Cursor mCursor;
    /**
     * Number of grid cells: the cursor's row count, plus one when the create cell is shown.
     */
    private int mCount;
    private boolean mDelete;
    private boolean mCreate;
    /**
     * Selected record ids (_id values), kept in step with mSelectedPositionSet, which holds the
     * matching adapter positions.
     */
    private HashSet<Integer> mSelectedSet = new HashSet<Integer>();
    private HashSet<Integer> mSelectedPositionSet = new HashSet<Integer>();

    public TemplateGridAdapter(final Context context,final int layout, final ImageView.ScaleType scaleType, boolean create) {
    	// No item arrays are passed, because this class supplies its own getCount and getView.
    	super(context, layout, scaleType);

        mContext = context;
        mScaleType = scaleType;
    	mCreate = create;
        mContext = context;
        mContentResolver = mContext.getContentResolver();

        String sort = "date DESC";
        // Only top-level templates are listed: folder_id, firstpage_id and locate must all be 0,
        // and rows are sorted by date, newest first.
        String WHERE = "folder_id = 0 AND firstpage_id = 0 AND locate = 0";
        mCursor = mContentResolver.query(SkyPenProvider.CONTENT_TEMPLATE_URI,
                PROJECTION_DETAIL,
                WHERE,
                null,
                sort);

        // Example: 4 matching rows with create mode on give 5 cells.
        mCount = mCursor.getCount();
        if(mCreate) {
        	mCount += 1;
        }
    }

    /**
     * Must be the last call: the cursor and both sets become null, so getView, getCheckCount and
     * the sketch lookups cannot run afterwards.
     */
    public void close() {
    	if(mDummyFocusIds != null) mDummyFocusIds.clear();
    	mDummyFocusIds = null;
    	if(mSelectedSet != null) mSelectedSet.clear();
    	mSelectedSet = null;
    	if(mSelectedPositionSet != null) mSelectedPositionSet.clear();
    	mSelectedPositionSet = null;
    	if(mCursor != null) mCursor.close();
    	mCursor = null;
        mContentResolver = null;
        mContext = null;
    }

    public int getCount() {
        return mCount;
    }

    public int getCheckCount() {
        return mSelectedPositionSet.size();
    }

    public Object getItem(final int position) {
        return null;
    }

    /**
     * The create cell reports id 0; in create mode position 3 reads cursor row 2.
     */
    public long getItemId(int position) {
    	if(mCreate) {
    		if(position == 0)
    			return 0;
    		position -= 1;
    	}
        mCursor.moveToPosition(position);
        return mCursor.getInt(mCursor.getColumnIndex("_id") );
    }
    
    public void setDeleteView(final boolean delete) {
    	// Switching delete mode either way drops any selection, while repeating the current mode
    	// changes nothing.
    	if(mDelete == delete)
    		return;
    	mDelete = delete;
    	if (mSelectedSet != null){
    		mSelectedSet.clear();
    	}
    	if (mSelectedPositionSet != null){
    		mSelectedPositionSet.clear();
    	}
    }

    public void setDummyFocusIds(HashSet<Integer> s) {
    	if(mDummyFocusIds != null)
    		mDummyFocusIds.clear();
    	mDummyFocusIds = s;
    }

    public void clearDummyFocusIds() {
    	if(mDummyFocusIds != null)
    		mDummyFocusIds.clear();
    	mDummyFocusIds = null;
    	
        notifyDataSetChanged();
    }

    /**
     * Works only in delete mode. Positions are shifted by one in create mode, so the create cell
     * is never selected: 3 rows give positions {1, 2, 3}.
     */
    public void selectAll() {
    	if(!mDelete)
    		return;
    	if (mSelectedSet != null){
    		mSelectedSet.clear();
    	}
    	if (mSelectedPositionSet != null){
    		mSelectedPositionSet.clear();
    	}
    	for(int i = 0; i < mCursor.getCount(); i++) {
	    	if (mSelectedPositionSet != null){    		
	    		mSelectedPositionSet.add(mCreate ? i + 1 : i);
	    	}
	        mCursor.moveToPosition(i);
	    	if (mSelectedSet != null){    		
	    		mSelectedSet.add(mCursor.getInt(mCursor.getColumnIndex("_id") ));
	    	}
    	}
        notifyDataSetChanged();
    }

    public void deselectAll() {
    	if(!mDelete)
    		return;
    	if (mSelectedSet != null){    		
        	mSelectedSet.clear();
    	}
    	if (mSelectedPositionSet != null){
    		mSelectedPositionSet.clear();
    	}
        notifyDataSetChanged();
    }
    
    /**
     * Returns 0 for an empty cursor or for the create cell; otherwise it returns the row's _id.
     */
    public int getSketchId(int position) {
    	int ret = 0;
    	if(mCursor.getCount() != 0) {
	    	if(mCreate) {
	    		if(position <= 0)
	    			return 0;
	    		position -= 1;
	    	}
	        mCursor.moveToPosition(position);
	        ret = mCursor.getInt(mCursor.getColumnIndex("_id"));
    	}
    	return ret;
    }
    
    /**
     * Scans the rows in order and returns the adapter position, shifted by one in create mode, or
     * -1 if the id is absent; an id on row 2 in create mode gives 3.
     */
    public int getPositonBySketchid(int id) {
    	boolean find = false;
    	int position = 0;
    	if (mCursor != null && mCursor.getCount() > 0){

    		mCursor.moveToFirst();
    		do {
		    	if(id == mCursor.getInt(mCursor.getColumnIndex("_id"))) {
		    		find = true;
		    		break;
		    	} else {
		    		position++;
		    	}
    		} while(mCursor.moveToNext());
    	}
    	if(find) {
	    	if(mCreate) {
	    		position += 1;
	    	}
    	} else {
    		position = -1;
    	}
        return position;
    }
    
    /**
     * Returns "" for the create cell and null past the last row; otherwise it returns the "dir"
     * column, which getView also uses as the folder that holds thumbnail.jpg.
     */
    public String getSketchName(int index) {
    	final String ret;

    	if(mCreate) {
    		if(index <= 0)
    			return "";
    		index -= 1;
    	}
    	if(index >= mCursor.getCount()) {
    		ret = null;
    	} else {
	        mCursor.moveToPosition(index);
	    	ret = mCursor.getString(mCursor.getColumnIndex("dir"));
    	}
    	return ret;
    }

    /**
     * Returns null for the create cell or an empty cursor, and otherwise the row's "name" column.
     */
    public String getSketchFileName(int index) {
    	String ret = null;
    	if(mCreate) {
    		if(index <= 0)
    			return ret;
    		index -= 1;
    	}
    	if(mCursor.getCount() != 0) {
	    	mCursor.moveToPosition(index);
	    	ret = mCursor.getString(mCursor.getColumnIndex("name"));
    	}
    	return ret;
    }

    public HashSet<Integer> getSelectedSet() {
    	// Returns the live set itself, so callers see later toggles and clears.
    	return mSelectedSet;
    }
    
    public boolean isSelectedSet(int pos){
    	return (mSelectedPositionSet == null ? false : mSelectedPositionSet.contains(pos));
    }
    
    /**
     * Toggles one position in both sets and returns true when it did. -1, the value
     * getPositonBySketchid returns when nothing is found, is ignored. For the create cell the
     * freshly built view carries no plain tag, only the keyed one, so nothing changes and false is
     * returned.
     */
    public boolean setSelectPosition(final int pos){

    	boolean changed = false;

    	if (pos == -1){
    		return changed;
    	}
    	
    	View child = getView(pos, null /** have to view : getChildAt(pos) return viewgroup, not view inside GridView's list */, null);

        if(child != null && child.getTag() != null) {
    		if (mSelectedSet.contains(child.getTag())){
    			mSelectedSet.remove(child.getTag());
    			mSelectedPositionSet.remove(pos);
	        } else {
	        	mSelectedSet.add((Integer)child.getTag());
	        	mSelectedPositionSet.add(pos);
	        }
    		changed = true;
        }

    	return changed;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.template_grid_item, parent, false);
            // A keyed tag marks views inflated here; the plain tag stays free for the record id.
            view.setTag(R.layout.template_grid_item, true);
        }

        final ImageView itemImgBgView = (ImageView)view.findViewById(R.id.TextItem_bg);
        // The create cell gets the plus background, no image and a hidden caption.
        if(mCreate && position == 0) {
        	itemImgBgView.setBackgroundResource(R.drawable.flashcon_plus_icon);
        	((ImageView)view.findViewById(R.id.ImageItem)).setImageDrawable(null);
        	final TextView txtView = (TextView)view.findViewById(R.id.TextItem);
        	txtView.setVisibility(View.GONE);
        } else {
        	itemImgBgView.setBackgroundResource(R.drawable.popup_theme_frame_nor);
	    	if(mCreate)
	    		position -= 1;
	        mCursor.moveToPosition(position);
	
	        final ImageView itemImgView = (ImageView)view.findViewById(R.id.ImageItem);
	        // The thumbnail is decoded from "<dir>/thumbnail.jpg" each time the cell is bound.
	        final Drawable dd = Drawable.createFromPath(mCursor.getString(mCursor.getColumnIndex("dir")) + "/thumbnail.jpg");
	        itemImgView.setScaleType(mScaleType);
	        itemImgView.setImageDrawable(dd);
	
	        final TextView itemTxtView = (TextView)view.findViewById(R.id.TextItem);
	        itemTxtView.setText(mCursor.getString(mCursor.getColumnIndex("name")));
	        itemTxtView.setVisibility(View.VISIBLE);
	        // setSelectPosition reads this _id back to know which record a position stands for.
	        view.setTag(Integer.valueOf(mCursor.getInt(mCursor.getColumnIndex("_id"))));
        }
        return view;
    }

    public void refreshList() {
    	// Outside delete mode the selection is dropped; in delete mode both sets are kept through
    	// the requery.
    	if(!mDelete) {
	    	if (mSelectedSet != null){    		
	        	mSelectedSet.clear();
	    	}
	    	if (mSelectedPositionSet != null){
	    		mSelectedPositionSet.clear();
	    	}
    	}
        mCursor.requery();
        mCount = mCursor.getCount();
        if(mCreate) {
        	mCount += 1;
        }
        notifyDataSetChanged();
    }

    /**
     * Closes the cursor and runs the constructor's query again. Unlike refreshList it always
     * clears the selection and the dummy focus ids.
     */
    public void refreshCursor(final Context context) {
        mCursor.close();

    	if(mDummyFocusIds != null)
    		mDummyFocusIds.clear();
    	mDummyFocusIds = null;
    	
    	if (mSelectedSet != null){    		
        	mSelectedSet.clear();
    	}
    	if (mSelectedPositionSet != null){
    		mSelectedPositionSet.clear();
    	}
        String sort = "date DESC";
        String WHERE = "folder_id = 0 AND firstpage_id = 0 AND locate = 0";
        mCursor = mContentResolver.query(SkyPenProvider.CONTENT_TEMPLATE_URI,
                PROJECTION_DETAIL,
                WHERE,
                null,
                sort);

        mCount = mCursor.getCount();
        if(mCreate) {
        	mCount += 1;
        }

        notifyDataSetChanged();
    }
}
