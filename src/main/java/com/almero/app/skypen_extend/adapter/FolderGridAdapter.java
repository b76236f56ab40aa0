/*
 * Backs a grid of folder tiles followed by note tiles, each read from its own content-provider
 * cursor. Positions below the folder cursor's row count map to folder rows, and later positions
 * map to note rows at position minus that count. With 3 folders and 5 notes the count is 8, and
 * position 4 is note row 1. The four constructors and refreshCursor build the same sort order from
 * SettingInfo.mSort and then apply their own filters. While a delete, join or drag mode is on,
 * selections are held as note ids, folder ids and grid positions, which the select methods,
 * setSelectPosion and refreshList keep in step. Most accessors move the shared cursors with
 * moveToPosition and leave them there, so callers cannot rely on a cursor position between calls.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.FolderInfo;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.page.customview.GridItemLayout;
import com.almero.app.skypen_extend.page.customview.GridThumbImage;

import java.util.HashSet;
import java.util.Iterator;

public class FolderGridAdapter extends BaseAdapter {
    
    /**
     * Note rows, queried with PROJECTION_DETAIL. They occupy the grid positions after all folder
     * rows, so every lookup subtracts mFolderCursor.getCount() before moving this cursor.
     */
    private Cursor mCursor;
    /**
     * Folder rows, queried with FOLDER_PROJECTION_DETAIL. They fill the first positions of the
     * grid, before any note.
     */
    private Cursor mFolderCursor;
    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Total tile count returned by getCount. It is the sum of both cursors' row counts, plus one
     * in gallery mode for the '..' tile. Every method that replaces or requeries a cursor
     * recomputes it.
     */
    private int mCount;
    private boolean mWideDisplay;
    /**
     * Delete, join and drag modes. The select and deselect methods act only while at least one of
     * them is true, and getView reports check states to the callback only then.
     */
    private boolean mDelete;
    private boolean mJoin;
    private boolean mDrag;
    /**
     * Set only by the two-argument constructor. It makes getView reserve position 0 for the '..'
     * tile and shift every other position down by one.
     */
    private boolean mGallery;
    /**
     * Columns read from note rows. Their names are looked up with getColumnIndex at each use, so
     * the order of this array does not matter to the reads.
     */
    private static final String[] PROJECTION_DETAIL = {
        "_id",
        "dir",
        "path",
        "name",
        "date",
        "locate",
        "lock",
        "Favorite_Tag",
        "cover",
    };
    private static final String[] FOLDER_PROJECTION_DETAIL = {
        "_id",
        "name",
        "lock",
        "cover",
    };
    /**
     * Selected note _id values, kept in step with mSelectedPositionSet for note positions.
     */
    private HashSet<Integer> mSelectedSet = new HashSet<Integer>();
    /**
     * Selected folder _id values, kept in step with mSelectedPositionSet for folder positions.
     */
    private HashSet<Integer> mFolderSelectedSet = new HashSet<Integer>();
    /**
     * Selected grid positions, covering both folders and notes. getCheckCount, isSelectedSet and
     * checkSelectedLockNote read this set, and getView reads it to tell the callback whether a
     * tile is checked.
     */
    private HashSet<Integer> mSelectedPositionSet = new HashSet<Integer>();
    /**
     * Note ids whose tiles should get a one-time dummy focus. getView removes each id as it
     * applies it and drops the set once it is empty. The set is the caller's own object, not a
     * copy.
     */
    private HashSet<Integer> mDummyFocusIds;
    
    private Callback mCallBack;
    public interface Callback{
        /**
         * Called from getView for each drawn position while a selection mode is on, with whether
         * that position is currently selected.
         */
        public void sketchpadFolderGridAdapterGetView(int pos, boolean checked);
    }
    
    /**
     * Lists the notes of one folder whose firstpage_id is 0, plus the folder row whose _id is 0 if
     * there is one. When locate is false, only notes with locate = 0 are included.
     */
    public FolderGridAdapter(Context context, int folderId, boolean locate, Callback callback) {                
        mCallBack = callback;
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        String sort = "date DESC";
        // Each SettingInfo.mSort code selects an ORDER BY clause. Codes 0 and 1 sort by localized
        // name, breaking ties by newest date. 16 and 17 sort by date ascending or descending. 32
        // and 33 sort by Favorite_Tag. Any other code keeps "date DESC".
        switch(SettingInfo.mSort) {
            case 0:
                sort = "name COLLATE LOCALIZED ASC, date DESC";
                break;
            case 1:
                sort = "name COLLATE LOCALIZED DESC, date DESC";
                break;
            case 16:
                sort = "date ASC";
                break;
            case 17:
                sort = "date DESC";
                break;
            case 32:
                sort = "Favorite_Tag ASC";
                break;
            case 33:
                sort = "Favorite_Tag DESC";
                break;
            default:
                break;
        }
        // folderId is concatenated directly into the selection. Only the search text in the third
        // constructor goes through a bound argument.
        String where = "folder_id = " + folderId + " AND firstpage_id = 0";
        if(!locate) {
            where = where + " AND locate = 0";
        }
        mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sort);
        mCount = mCursor.getCount();
        // The folder query reuses the note sort, except that "Favorite_Tag DESC" is replaced by
        // "date DESC". "Favorite_Tag ASC" is passed through unchanged.
        if(sort.equals("Favorite_Tag DESC")) {
            sort = "date DESC";
        }
        // Folder tiles are limited to the folder row whose _id is 0, so mCount becomes note count
        // plus zero or one.
        mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, "_id = 0", null, sort);
        mCount = mCount + mFolderCursor.getCount();
    }

    /**
     * Same as the first constructor, with two extra filters. Locked notes are excluded unless
     * SettingInfo.mPassword_off is true, and a positive exceptId removes that one note from the
     * list.
     */
    public FolderGridAdapter(Context context, int folderId, boolean locate, int exceptId, Callback callback) {
        mCallBack = callback;
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        String sort = "date DESC";
        switch(SettingInfo.mSort) {
            case 0:
                sort = "name COLLATE LOCALIZED ASC, date DESC";
                break;
            case 1:
                sort = "name COLLATE LOCALIZED DESC, date DESC";
                break;
            case 16:
                sort = "date ASC";
                break;
            case 17:
                sort = "date DESC";
                break;
            case 32:
                sort = "Favorite_Tag ASC";
                break;
            case 33:
                sort = "Favorite_Tag DESC";
                break;
            default:
                break;
        }
        String where = "folder_id = " + folderId + " AND firstpage_id = 0";
        if(!locate) {
            where = where + " AND locate = 0";
        }
        if(!SettingInfo.mPassword_off) {
            where = where + " AND lock = 0";
        }
        // Zero or a negative exceptId adds no filter.
        if(exceptId > 0) {
            where = where + " AND _id != " + exceptId;
        }
        mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sort);
        mCount = mCursor.getCount();
        if(sort.equals("Favorite_Tag DESC")) {
            sort = "date DESC";
        }
        mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, "_id = 0", null, sort);
        mCount = mCount + mFolderCursor.getCount();
    }
    
    /**
     * Folder view with optional name search. A null text lists everything that matches the folder
     * filter. A non-null text keeps only notes, and at the root only folders, whose name contains
     * it. A positive folderId limits folder tiles to the _id = 0 row; otherwise all folders are
     * candidates.
     */
    public FolderGridAdapter(Context context, String text, int folderId, boolean locate, Callback callback) {
        mCallBack = callback;
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        String sort = "date DESC";
        switch(SettingInfo.mSort) {
            case 0:
                sort = "name COLLATE LOCALIZED ASC, date DESC";
                break;
            case 1:
                sort = "name COLLATE LOCALIZED DESC, date DESC";
                break;
            case 16:
                sort = "date ASC";
                break;
            case 17:
                sort = "date DESC";
                break;
            case 32:
                sort = "Favorite_Tag ASC";
                break;
            case 33:
                sort = "Favorite_Tag DESC";
                break;
            default:
                break;
        }
        if(text != null) {
            String where = "folder_id = " + folderId + " AND firstpage_id = 0";
            if(!locate) {
                where = where + " AND locate = 0";
            }
            where = where + " AND name LIKE ?";

            // 검색어에 '%'이나 '_'가 포함되었을 때 검색이 안되는 문제 대응
            String spcKey;
            // LIKE treats '_' and '%' as wildcards, so they are prefixed with '#' and '#' is
            // declared the escape character. For example, "a_b" becomes the pattern "%a#_b%" and
            // matches the literal underscore. The ESCAPE clause is added only when one of them
            // occurs.
            if(text.contains("_") || text.contains("%")) {
                spcKey = text.replaceAll("_", "#_").replaceAll("%", "#%");
                where = where + " ESCAPE '#'";
            } else {
                spcKey = text;
            }
            
            // Wrapping the text in '%' makes the match a substring match anywhere in the name.
            String[] selectionArgs = {'%' + spcKey + '%'};
            mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, selectionArgs, sort);
        } else {
            String where = "folder_id = " + folderId + " AND firstpage_id = 0";
            if(!locate) {
                where = where + " AND locate = 0";
            }
            mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sort);                      
        }
        mCount = mCursor.getCount();
        // Inside a folder, only the _id = 0 folder row can appear as a tile. At the root, the
        // folder list depends on whether a search text was given.
        if(folderId > 0) {
            if(sort.equals("Favorite_Tag DESC")) {
                sort = "date DESC";
            }
            mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, "_id = 0", null, sort);    
        } else {            
            if(sort.equals("Favorite_Tag DESC")) {
                sort = "date DESC";
            }
                        
            // Without search text, every folder row is listed. With text, folders are filtered by
            // the same escaped substring pattern as the notes.
            if(text == null) {
                mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, null, null, sort);    
            } else {
                String where = "name LIKE ?";
                
                // 검색어에 '%'이나 '_'가 포함되었을 때 검색이 안되는 문제 대응
                String spcKey;
                if(text.contains("_") || text.contains("%")) {
                    spcKey = text.replaceAll("_", "#_").replaceAll("%", "#%");
                    where = where + " ESCAPE '#'";
                } else {
                    spcKey = text;
                }
                
                String[] selectionArgs = {'%' + spcKey + '%'};
                mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, where, selectionArgs, sort);    
            }
        }
        mCount = mCount + mFolderCursor.getCount();
    }
    
    /**
     * Gallery mode. The note query asks only for the row with _id 0, every folder is listed, and a
     * leading '..' tile is reserved.
     */
    public FolderGridAdapter(Context context, Callback callback) {
        mGallery = true;
        mCallBack = callback;
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        String sort = "date DESC";
        switch(SettingInfo.mSort) {
            case 0:
                sort = "name COLLATE LOCALIZED ASC, date DESC";
                break;
            case 1:
                sort = "name COLLATE LOCALIZED DESC, date DESC";
                break;
            case 16:
                sort = "date ASC";
                break;
            case 17:
                sort = "date DESC";
                break;
            case 32:
                sort = "Favorite_Tag ASC";
                break;
            case 33:
                sort = "Favorite_Tag DESC";
                break;
            default:
                break;
        }
        String where = "_id = 0";
        mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sort);
        mCount = mCursor.getCount();
        if(sort.equals("Favorite_Tag DESC")) {
            sort = "date DESC";
        }
        mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, null, null, sort);    
        // The +1 counts the '..' tile that getView draws at position 0. With 4 folders and no
        // matching note, getCount returns 5 and position 1 shows folder row 0.
        mCount = mCount + (mFolderCursor.getCount() + 1);
    }
    
    /**
     * Clears and drops every set, closes both cursors, and releases the context, resolver and
     * callback. Apart from the null-checked paths, later calls would dereference nulls, so the
     * adapter must not be used again.
     */
    public void close() {
        if(mDummyFocusIds != null)
            mDummyFocusIds.clear();
        mDummyFocusIds = null;
        if(mSelectedSet != null)
            mSelectedSet.clear();
        mSelectedSet = null;
        
        if(mFolderSelectedSet != null)
            mFolderSelectedSet.clear();
        mFolderSelectedSet = null;
        
        if(mSelectedPositionSet != null)
            mSelectedPositionSet.clear();
        mSelectedPositionSet = null;
        
        if(mCursor != null)
            mCursor.close();
        mCursor = null;
        
        if(mFolderCursor != null)
            mFolderCursor.close();
        mFolderCursor = null;
        
        mContentResolver = null;
        mContext = null;
        mCallBack = null;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * The adapter exposes rows through the position-based getters below instead of getItem and
     * getItemId, which return fixed values.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Number of folder tiles, which is also the first note position.
     */
    public int getFolderCount() {
        return mFolderCursor.getCount();
    }
    
    public int getCheckCount() {
        return mSelectedPositionSet.size();
    }    
        
    /**
     * Reads the note cursor at the given index directly, without subtracting the folder count. If
     * the name is null or empty, it falls back to the row's date formatted as an eight-digit
     * yyyyMMdd string.
     */
    public String getFolderName(int position) {
        mCursor.moveToPosition(position);
        String name = mCursor.getString(mCursor.getColumnIndex("name"));
        if(name == null || name.length() == 0) {
            long temp = mCursor.getLong(mCursor.getColumnIndex("date"));
            name = (DateFormat.format("yyyyMMdd", temp)).toString();
        }
        return name;
    }
        
    /**
     * Redraws only on a real change. getView then swaps recycled views whose layout no longer
     * matches.
     */
    public void setWideDisplay(boolean set) {
        if(mWideDisplay != set) {
            mWideDisplay = set;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Entering or leaving delete mode discards all three selection sets. setJoinView and
     * setDragView do the same for their modes, and none of the three redraws the grid.
     */
    public void setDeleteView(boolean val) {
        if(mDelete != val) {
            mDelete = val;
            if(mSelectedSet != null)
                mSelectedSet.clear();
            if(mSelectedPositionSet != null)
                mSelectedPositionSet.clear();
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
        }
    }
    
    public void setJoinView(boolean val) {
        if(mJoin != val) {
            mJoin = val;
            if(mSelectedSet != null)
                mSelectedSet.clear();
            if(mSelectedPositionSet != null)
                mSelectedPositionSet.clear();
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
        }
    }
    
    public void setDragView(boolean val) {
        if(mDrag != val) {
            mDrag = val;
            if(mSelectedSet != null)
                mSelectedSet.clear();
            if(mSelectedPositionSet != null)
                mSelectedPositionSet.clear();
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
        }
    }
    
    /**
     * Clears the previously held set before replacing it, so an earlier set passed in by the
     * caller is emptied.
     */
    public void setDummyFocusIds(HashSet<Integer> list) {
        if(mDummyFocusIds != null)
            mDummyFocusIds.clear();
        mDummyFocusIds = list;
    }
    
    /**
     * Drops the pending dummy-focus ids and redraws.
     */
    public void clearDummyFocusIds() {
        if(mDummyFocusIds != null)
            mDummyFocusIds.clear();
        mDummyFocusIds = null;
        notifyDataSetChanged();
    }
    
    /**
     * Rebuilds the selection so that every position up to mCount is selected, with folder ids for
     * positions below the folder count and note ids for the rest. It does nothing outside a
     * selection mode.
     */
    public void selectAll() {
        if( mDelete || mJoin || mDrag) {            
            if(mSelectedSet != null)
                mSelectedSet.clear();
            if(mSelectedPositionSet != null)
                mSelectedPositionSet.clear();
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
            
            for(int i = 0 ; i < mCount ; i++) {
                if(mSelectedPositionSet != null)
                    mSelectedPositionSet.add(Integer.valueOf(i));
                // Position i is a folder when i is below the folder count. Otherwise the note row
                // is i minus that count, so with 2 folders, position 2 reads note row 0.
                if(i < mFolderCursor.getCount()) {
                    mFolderCursor.moveToPosition(i);
                    if(mFolderSelectedSet != null)
                        mFolderSelectedSet.add(Integer.valueOf(mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"))));
                } else {
                    int idx = i-mFolderCursor.getCount();  
                    mCursor.moveToPosition(idx);
                    if(mSelectedSet != null)
                        mSelectedSet.add(Integer.valueOf(mCursor.getInt(mCursor.getColumnIndex("_id"))));
                }
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Like selectAll, but selects only note positions, leaving folders unselected.
     */
    public void itemSelectAll() {
        if( mDelete || mJoin || mDrag) {            
            if(mSelectedSet != null)
                mSelectedSet.clear();
            if(mSelectedPositionSet != null)
                mSelectedPositionSet.clear();
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
            
            for(int i = 0 ; i < mCount ; i++) {
                if(i >= mFolderCursor.getCount()) {
                    if(mSelectedPositionSet != null)
                        mSelectedPositionSet.add(Integer.valueOf(i));                
                    int idx = i-mFolderCursor.getCount();  
                    mCursor.moveToPosition(idx);
                    if(mSelectedSet != null)
                        mSelectedSet.add(Integer.valueOf(mCursor.getInt(mCursor.getColumnIndex("_id"))));
                }
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Returns true as soon as one selected position is locked, and false if the selection is
     * empty. The loop stops at the set size or when the iterator runs out, whichever comes first.
     */
    public boolean checkSelectedLockNote() {
        Iterator<Integer> itr = mSelectedPositionSet.iterator();
        boolean locked = false;
        for(int i = 0 ; i < mSelectedPositionSet.size() ; i++) {
            if (itr.hasNext() == false)
                break;
            int idx = itr.next().intValue();

            // A folder counts as locked if its own lock column is 1, or if
            // Util.checkLockNoteByFolderId reports a locked note inside it.
            if(idx < mFolderCursor.getCount()) {
                mFolderCursor.moveToPosition(idx);
                
                int lock = mFolderCursor.getInt(mFolderCursor.getColumnIndex("lock"));
                if(lock == 0) {
                    int folderId = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
                    if(Util.checkLockNoteByFolderId(mContext, folderId)) {
                        lock = 1;
                    }
                }
                if(lock == 1) {
                    locked = true;
                    break;
                }
            } else {
                // A note counts as locked only by its own lock column.
                idx = idx - mFolderCursor.getCount();  
                mCursor.moveToPosition(idx);
                int lock = mCursor.getInt(mCursor.getColumnIndex("lock"));
                if(lock == 1) {
                    locked = true;
                    break;
                }
            }
        }
        return locked;
    }
    
    /**
     * Empties all selections and redraws, but only while a selection mode is on.
     */
    public void deselectAll() {
        if( mDelete || mJoin || mDrag) {            
            if(mSelectedSet != null)
                mSelectedSet.clear();
            if(mSelectedPositionSet != null)
                mSelectedPositionSet.clear();
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
            notifyDataSetChanged();
        }
    }
    
    /**
     * Indexes the folder cursor with the raw position. It returns 0 when there are no folders, and
     * callers must pass a position below getFolderCount.
     */
    public int getFolderId(int position) {
        if(mFolderCursor.getCount() == 0)
            return 0;
        mFolderCursor.moveToPosition(position);
        return mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
    }
    
    /**
     * Returns the note _id for a note position. It returns 0 for folder positions and when there
     * are no notes.
     */
    public int getSketchId(int position) {
        if(position < mFolderCursor.getCount())
            return 0;
        else if(mCursor.getCount() == 0) {
            return 0;
        }
        int idx = position-mFolderCursor.getCount();
        mCursor.moveToPosition(idx);
        return mCursor.getInt(mCursor.getColumnIndex("_id"));
    }
    
    /**
     * Folder positions return the folder's lock column. Note positions return the note's lock
     * column, or 0 when the note cursor is empty.
     */
    public int getSketchLock(int position) {
        if(position < mFolderCursor.getCount()) {
            mFolderCursor.moveToPosition(position);
            return mFolderCursor.getInt(mFolderCursor.getColumnIndex("lock"));
        } else {
            int idx = position-mFolderCursor.getCount();  
            if(mCursor.getCount() == 0) {
                return 0;
            }
            mCursor.moveToPosition(idx);
            return mCursor.getInt(mCursor.getColumnIndex("lock"));
        }
    }
    
    /**
     * Asks Util for the note count of the folder at this position. Note positions return 0.
     */
    public int getNoteCountInFolder(int position) {
        if(position < mFolderCursor.getCount()) {
            mFolderCursor.moveToPosition(position);
            int folderId = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
            return Util.getNoteCountByFolderId(mContext, folderId);
        } else {
            return 0;
        }
    }
    
    /**
     * Linear scan of the note cursor for a matching _id. The result is offset by the folder count
     * so it is a grid position, and -1 means the id was not found. It leaves the note cursor on
     * the match or past the last row.
     */
    public int getPositonBySketchid(int sketch_id) {
        boolean find = false;
        int idx = 0;
        if(mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                if(sketch_id == mCursor.getInt(mCursor.getColumnIndex("_id"))) {
                    find = true;
                    break;
                }
                idx++;
            } while(mCursor.moveToNext());
        }
        
        // For example, with 3 folders, a note found at cursor row 2 is grid position 5.
        if(find)
            return (idx + mFolderCursor.getCount());
        else
            return -1;
    }
    /**
     * Linear scan of the folder cursor. Since folders come first, the cursor index is already the
     * grid position, and -1 means the id was not found.
     */
    public int getPositonByFolderid(int folder_id) {
        boolean find = false;
        int idx = 0;
        if(mFolderCursor != null && mFolderCursor.getCount() > 0) {
            mFolderCursor.moveToFirst();
            do {
                if(folder_id == mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"))) {
                    find = true;
                    break;
                }
                idx++;
            } while(mFolderCursor.moveToNext());
        }
        
        if(find)
            return idx;
        else
            return -1;
    }
            
    /**
     * Returns the note's "dir" column, which getView uses as the directory holding thumbnail.jpg.
     * Folder positions and positions beyond the note rows return null.
     */
    public String getSketchName(int position) {
        if(position < mFolderCursor.getCount()) {
            mFolderCursor.moveToPosition(position);
            return null;
        } else {
            int idx = position-mFolderCursor.getCount();    
            if(idx < mCursor.getCount()) {
                mCursor.moveToPosition(idx);
                return mCursor.getString(mCursor.getColumnIndex("dir"));
            }
            else {
                return null;
            }
        }
    }

    /**
     * Returns the name column for either kind of row, and null for a note position when there are
     * no notes.
     */
    public String getSketchFileName(int position) {
        if(position < mFolderCursor.getCount()) {
            mFolderCursor.moveToPosition(position);
            return mFolderCursor.getString(mFolderCursor.getColumnIndex("name"));
        } else {
            int idx = position-mFolderCursor.getCount();  
            if(mCursor.getCount() == 0) {
                return null;
            }
            mCursor.moveToPosition(idx);
            return mCursor.getString(mCursor.getColumnIndex("name"));
        }
    }
 
    /**
     * Returns the live set rather than a copy, so changes made by the caller affect the adapter's
     * selection.
     */
    public HashSet<Integer> getSelectedSet() {
        return mSelectedSet;
    }

    public HashSet<Integer> getFolderSelectedSet() {
        return mFolderSelectedSet;
    }
  
    /**
     * Returns false after close has dropped the position set.
     */
    public boolean isSelectedSet(int pos) {
        if(mSelectedPositionSet == null)
            return false;
        
        return mSelectedPositionSet.contains(Integer.valueOf(pos));
    }

    /**
     * Toggles the selection of one position and returns true when it did. It builds a fresh tile
     * with getView to read the _id that getView stores as the view tag, then adds that id and the
     * position to the matching sets, or removes both.
     */
    public boolean setSelectPosion(int position) {
        
        if(position != -1) {
            // Passing a null convertView forces a new inflation, so the tag read below is always
            // set by this getView call. That tag is absent when the note cursor is null, and for
            // the '..' gallery tile, in which case nothing changes and false is returned.
            View child = getView(position, null, null);
            if(child != null && child.getTag() != null) {
                // The position decides which id set receives the tag, so folder ids and note ids
                // are never mixed.
                if(position < mFolderCursor.getCount()) {
                    if(mFolderSelectedSet.contains((Integer)child.getTag())) {
                        mFolderSelectedSet.remove((Integer)child.getTag());
                        mSelectedPositionSet.remove(position);
                    } else {
                        mFolderSelectedSet.add((Integer)child.getTag());
                        mSelectedPositionSet.add(position);
                    }
                } else {
                    if(mSelectedSet.contains((Integer)child.getTag())) {
                        mSelectedSet.remove((Integer)child.getTag());
                        mSelectedPositionSet.remove(position);
                    } else {
                        mSelectedSet.add((Integer)child.getTag());
                        mSelectedPositionSet.add(position);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fills one tile. The view is inflated or reused, the position is mapped to a folder or note
     * row, and the tile's widgets are shown or hidden to match. The row's _id is stored as the
     * view tag, and in a selection mode the callback is told the tile's check state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {      
            
        if(mGallery) { // Gallery일 때는 첫 타일이 '..' 폴더 타일
            if (convertView == null) {
                LayoutInflater factory = LayoutInflater.from(mContext);
                convertView = factory.inflate(R.layout.grid_item_land, null);
            }
            
            if(position == 0) { // '..' 폴더 타일만 표시
                ImageView image_bg = (ImageView) convertView.findViewById(R.id.ImageItem_bg);
                GridThumbImage image = (GridThumbImage) convertView.findViewById(R.id.ImageItem);
                ImageView image_fav = (ImageView) convertView.findViewById(R.id.ImageItem_Favorite);
                ImageView image_lock = (ImageView) convertView.findViewById(R.id.ImageItem_Lock);
                TextView title = (TextView) convertView.findViewById(R.id.grid_default_MainText);
                TextView subtitle = (TextView) convertView.findViewById(R.id.grid_default_FolderText);
                TextView subcount = (TextView) convertView.findViewById(R.id.grid_default_FolderText_count);
                View selector = convertView.findViewById(R.id.grid_item_selector);
                
                title.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                image_fav.setVisibility(View.GONE);
                image_lock.setVisibility(View.GONE);
                subtitle.setVisibility(View.VISIBLE);
                subcount.setVisibility(View.GONE);
                
                subtitle.setText("..");
                image_bg.setImageResource(R.drawable.skypen_thumbnail_folder);
                selector.setBackgroundResource(R.drawable.folder_thumb_bg);
                return convertView;
            }
            // After the '..' tile, the position is shifted down by one, so the rest of the method
            // indexes the cursors as in normal mode.
            position--;
        } else {
            // Each inflated view is tagged under its layout id. A recycled view built with the
            // other layout (wide versus normal) is replaced, so a setWideDisplay change takes
            // effect on reused tiles.
            if (convertView == null) {
                LayoutInflater factory = LayoutInflater.from(mContext);
                if(mWideDisplay) {
                    convertView = factory.inflate(R.layout.grid_item_land, null);
                    convertView.setTag(R.layout.grid_item_land, mWideDisplay);
                } else {
                    convertView = factory.inflate(R.layout.grid_item, null);
                    convertView.setTag(R.layout.grid_item, mWideDisplay);
                }
            } else { 
                if(mWideDisplay) {
                    if(convertView.getTag(R.layout.grid_item) != null) {
                        LayoutInflater factory = LayoutInflater.from(mContext);
                        convertView = factory.inflate(R.layout.grid_item_land, null);
                        convertView.setTag(R.layout.grid_item_land, mWideDisplay);
                    }
                } else {
                    if(convertView.getTag(R.layout.grid_item_land) != null) {
                        LayoutInflater factory = LayoutInflater.from(mContext);
                        convertView = factory.inflate(R.layout.grid_item, null);
                        convertView.setTag(R.layout.grid_item, mWideDisplay);
                    }
                }
            }
        }
        if (mCursor != null) {
                
            ImageView image_bg = (ImageView) convertView.findViewById(R.id.ImageItem_bg);
            GridThumbImage image = (GridThumbImage) convertView.findViewById(R.id.ImageItem);
            ImageView image_fav = (ImageView) convertView.findViewById(R.id.ImageItem_Favorite);
            ImageView image_lock = (ImageView) convertView.findViewById(R.id.ImageItem_Lock);
            TextView title = (TextView) convertView.findViewById(R.id.grid_default_MainText);
            TextView subtitle = (TextView) convertView.findViewById(R.id.grid_default_FolderText);
            TextView subcount = (TextView) convertView.findViewById(R.id.grid_default_FolderText_count);
            View selector = convertView.findViewById(R.id.grid_item_selector);
            
            ImageView arrange = (ImageView) convertView.findViewById(R.id.arrange_button);
            
            // The arrange handle is visible only in drag mode.
            if(mDrag)
                arrange.setVisibility(ImageView.VISIBLE);
            else
                arrange.setVisibility(ImageView.GONE);
            
            int folderId;
            // Folder tile. It shows the folder name, the note count from
            // Util.setFrontPageFolderInfo and the folder artwork, and hides the note thumbnail,
            // title and favorite mark.
            if(position < mFolderCursor.getCount()) {
                mFolderCursor.moveToPosition(position);
                folderId = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
                int lock = mFolderCursor.getInt(mFolderCursor.getColumnIndex("lock"));
                String name = mFolderCursor.getString(mFolderCursor.getColumnIndex("name"));
                FolderInfo folderInfo = Util.setFrontPageFolderInfo(mContext, folderId);
                String folderCover = mFolderCursor.getString(mFolderCursor.getColumnIndex("cover"));
                
                title.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                image_fav.setVisibility(View.GONE);
                // The lock icon is drawn only when the row is locked and passwords are not
                // switched off. A locked row shows no icon when SettingInfo.mPassword_off is true.
                if(lock == 1 && !SettingInfo.mPassword_off) {
                    image_lock.setVisibility(View.VISIBLE);
                } else {
                    image_lock.setVisibility(View.GONE);
                }
                subtitle.setVisibility(View.VISIBLE);
                subcount.setVisibility(View.VISIBLE);
                subtitle.setText(name);
                // The plural form is chosen by the count. The formatted word is then prefixed with
                // the count again, giving text such as "3 " followed by the plural string.
                String count_text = String.format(mContext.getResources().getQuantityString( R.plurals.count_string , folderInfo.mCount), folderInfo.mCount);
                subcount.setText(folderInfo.mCount + " " + count_text);
                selector.setBackgroundResource(R.drawable.folder_thumb_bg);
                image_bg.setImageResource(R.drawable.skypen_thumbnail_folder);
                // A cover path replaces the default folder artwork only if Drawable.createFromPath
                // can load it. Otherwise the default image set just above stays.
                if(folderCover != null) {
                    Drawable drawable = Drawable.createFromPath(folderCover);
                    if(drawable != null){
                        image_bg.setImageDrawable(null);
                        image_bg.setImageDrawable(drawable);
                    }
                }       
            } else {
                image_fav.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                // Note tile. Here folderId holds the note's _id, which becomes the view tag and
                // the key checked against mDummyFocusIds.
                int idx = position-mFolderCursor.getCount();   
                mCursor.moveToPosition(idx);
                folderId = mCursor.getInt(mCursor.getColumnIndex("_id"));
                int lock = mCursor.getInt(mCursor.getColumnIndex("lock"));
                int favorite = mCursor.getInt(mCursor.getColumnIndex("Favorite_Tag"));
                String folderCover = mCursor.getString(mCursor.getColumnIndex("cover"));                
                String title_text = mCursor.getString(mCursor.getColumnIndex("name"));                
                
                subtitle.setVisibility(View.GONE);
                subcount.setVisibility(View.GONE);
                
                // A note with no name is given the default note name only when
                // Util.getCountByFirstPageId reports pages that belong to it. The name is written
                // back to the database, so drawing this tile can update that row.
                if(title_text == null && Util.getCountByFirstPageId(mContext, folderId) > 0) {
                    title_text = Util.getDefaultNoteName();
                    ContentValues values = new ContentValues();
                    values.put("name", title_text);
                    Util.setDbUpdate(mContext, folderId, values);
                }
                // 잠긴 노트는 썸네일 대신 흰 배경을 표시
                if(lock == 1 && !SettingInfo.mPassword_off) {
                    image_lock.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.white_bg);
                } else {
                    image_lock.setVisibility(View.GONE);
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The thumbnail is loaded from the row's dir column plus "/thumbnail.jpg" each
                    // time the tile is drawn. Clearing the drawable first makes the image view
                    // drop the old one even if the new load returns null.
                    Drawable drawable = Drawable.createFromPath(mCursor.getString(mCursor.getColumnIndex("dir")) + "/thumbnail.jpg");
                    image.setImageDrawable(null);
                    image.setImageDrawable(drawable);
                    // The favorite mark is shown only for unlocked notes with Favorite_Tag 1.
                    // Locked notes show the white background and never show it.
                    if(favorite == 1) {
                        image_fav.setVisibility(View.VISIBLE);                    
                    } else {
                        image_fav.setVisibility(View.GONE);                    
                    }
                }
                selector.setBackgroundResource(R.drawable.thumb_group_bg);         
                image_bg.setImageResource(R.drawable.skypen_thumbnail_group_bg);
                
                title.setVisibility(View.VISIBLE);
                title.setText(title_text);                
                if(folderCover != null) {
                    Drawable drawable = Drawable.createFromPath(folderCover);
                    if(drawable != null){
                        image_bg.setImageDrawable(null);
                        image_bg.setImageDrawable(drawable);
                    }
                }
                
                // Each pending dummy-focus id is applied once, to the first GridItemLayout tile
                // drawn for that note, and then removed. The set is released when it becomes
                // empty.
                if(convertView instanceof GridItemLayout) {
                    GridItemLayout l = (GridItemLayout)convertView;
                    if(mDummyFocusIds != null) {
                        if(mDummyFocusIds.contains(folderId)) {
                            l.setDummyFocus(true);
                            mDummyFocusIds.remove(folderId);
                        }
                        if(mDummyFocusIds.size() == 0)
                            mDummyFocusIds = null;
                    }
                }
            }
            // Set on every tile built while the note cursor exists. setSelectPosion reads it back
            // as the id to select.
            convertView.setTag(folderId);
            // The check state is reported per drawn position, so the callback hears about each
            // tile every time the grid redraws it.
            if(mDelete || mJoin || mDrag) {
                if(mSelectedPositionSet.contains(position)) {
                    mCallBack.sketchpadFolderGridAdapterGetView(position, true);
                } else {
                    mCallBack.sketchpadFolderGridAdapterGetView(position, false);
                }
            }
        }
        return convertView;
    }

    /**
     * Requeries both cursors and recounts. In delete mode the id selections that still exist survive, and the
     * position set is rebuilt from them because rows may have moved. In other modes every
     * selection is cleared.
     */
    public void refreshList(){
        if(!mDelete) {    
            if(mSelectedSet != null)    
                mSelectedSet.clear();                
            if(mFolderSelectedSet != null)
                mFolderSelectedSet.clear();
        }
        if(mSelectedPositionSet != null)
            mSelectedPositionSet.clear();
        
        // Both cursors are requeried in place with their original selections and sort orders, and
        // mCount is rebuilt from their new counts.
        mCursor.requery();
        mCount = mCursor.getCount();
        mFolderCursor.requery();
        mCount += mFolderCursor.getCount();
        // Only delete mode keeps id selections. Each id is looked up again to find its current
        // position, and ids that no longer exist are removed through the iterator so the loop can
        // continue.
        if(mDelete) {
            int sketchid;
            
            int idx;
            if(mSelectedSet != null) {
                Iterator<Integer> sets = mSelectedSet.iterator();
                while(sets.hasNext()) {
                    sketchid = sets.next().intValue();
                    // Note positions from getPositonBySketchid already include the folder offset,
                    // while folder positions are raw cursor indices. Both can therefore go into
                    // the same position set.
                    idx = getPositonBySketchid(sketchid);
                    if(idx < 0)
                        sets.remove();
                    else
                        mSelectedPositionSet.add(Integer.valueOf(idx));
                }
            }
            
            if(mFolderSelectedSet != null) {
                Iterator<Integer> sets = mFolderSelectedSet.iterator();
                while(sets.hasNext()) {
                    sketchid = sets.next().intValue();
                    idx = getPositonByFolderid(sketchid);
                    if(idx < 0)
                        sets.remove();
                    else
                        mSelectedPositionSet.add(Integer.valueOf(idx));
                }
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Closes both cursors and requeries with the same sort, filter and search escaping as the
     * search constructor, discarding every selection and pending focus id. It needs
     * mContentResolver, so it must not be called after close().
     */
    public void refreshCursor(Context context,String text, int folderId, boolean locate){
        mCursor.close();
        mFolderCursor.close();
        if(mDummyFocusIds != null)
            mDummyFocusIds.clear();
        mDummyFocusIds = null;
        if(mSelectedSet != null)
            mSelectedSet.clear();
        if(mSelectedPositionSet != null)
            mSelectedPositionSet.clear();
        if(mFolderSelectedSet != null)
            mFolderSelectedSet.clear();
        
        String sort = "date DESC";
        switch(SettingInfo.mSort) {
            case 0:
                sort = "name COLLATE LOCALIZED ASC, date DESC";
                break;
            case 1:
                sort = "name COLLATE LOCALIZED DESC, date DESC";
                break;
            case 16:
                sort = "date ASC";
                break;
            case 17:
                sort = "date DESC";
                break;
            case 32:
                sort = "Favorite_Tag ASC";
                break;
            case 33:
                sort = "Favorite_Tag DESC";
                break;
            default:
                break;
        }

        if(text != null) {
            String where = "folder_id = " + folderId + " AND firstpage_id = 0";
            if(!locate) {
                where = where + " AND locate = 0";
            }
            where = where + " AND name LIKE ?";
            
            // 검색어에 %'이나 '_'가 포함되었을 때 검색이 안되는 문제 대응
            String spcKey;
            if(text.contains("_") || text.contains("%")) {
                spcKey = text.replaceAll("_", "#_").replaceAll("%", "#%");
                where = where + " ESCAPE '#'";
            } else {
                spcKey = text;
            }
            
            String[] selectionArgs = {'%' + spcKey + '%'};
            mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, selectionArgs, sort);
        } else {
            String where = "folder_id = " + folderId + " AND firstpage_id = 0";
            if(!locate) {
                where = where + " AND locate = 0";
            }
            mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where, null, sort);                      
        }
        mCount = mCursor.getCount();
        // In drag mode, folder tiles are limited to the _id = 0 row and queried with no sort
        // order, whatever folderId or text say.
        if(mDrag) {
            mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, "_id = 0", null, null);                      
        } else if (folderId > 0) {
            if(sort.equals("Favorite_Tag DESC")) {
                sort = "date DESC";
            }
            mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, "_id = 0", null, sort);    
        } else {            
            if(sort.equals("Favorite_Tag DESC")) {
                sort = "date DESC";
            }
            
            if(text == null) {
                mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, null, null, sort);    
            } else {
                String where = "name LIKE ?";
                
                // 검색어에 '%'이나 '_'가 포함되었을 때 검색이 안되는 문제 대응
                String spcKey;
                if(text.contains("_") || text.contains("%")) {
                    spcKey = text.replaceAll("_", "#_").replaceAll("%", "#%");
                    where = where + " ESCAPE '#'";
                } else {
                    spcKey = text;
                }
                
                String[] selectionArgs = {'%' + spcKey + '%'};
                mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL, where, selectionArgs, sort);  
            }
        }
        // The total is note rows plus folder rows. The gallery's extra '..' tile is not added
        // here.
        mCount += mFolderCursor.getCount();
        notifyDataSetChanged();
    }
}
