/*
 * Presents notes and folders from the SkyPenProvider content provider as one list, with folder
 * rows first and note rows after them. Two cursors back the list: position p maps to folder row p
 * when p is below the folder count, and otherwise to note row p minus that count; mCount holds the
 * sum of both. The constructor and refreshCursor build both queries from the sort setting, an
 * optional name filter and the folder id, while refreshList requeries them in place. In delete
 * mode, selection lives in two id sets and a position set that getView, setSelectPosion, selectAll
 * and refreshList keep in step. close releases the cursors, sets and context, after which the
 * adapter can no longer serve rows.
 */
package com.almero.app.skypen_extend.adapter;

import android.content.ContentResolver;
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
import com.almero.app.skypen_extend.page.customview.GridThumbImage;
import com.almero.app.skypen_extend.page.customview.ListItemLayout;

import java.util.HashSet;
import java.util.Iterator;

public class FolderListAdapter extends BaseAdapter {

	private Context mContext;
	private ContentResolver mContentResolver;
	private Cursor mCursor;
	private Cursor mFolderCursor;
	/**
	 * Total rows, the note cursor count plus the folder cursor count, recomputed whenever either
	 * cursor is replaced or requeried.
	 */
	private int mCount;
	private boolean mWideDisplay;
	/**
	 * True while in delete mode; getView then shows check marks and reports each row through
	 * mCallBack, and selectAll and deselectAll only act while it is set.
	 */
	private boolean mDelete;
	/**
	 * When set, getView uses the narrow list_item layout and the normal text styles, as in
	 * non-wide mode.
	 */
	private boolean mSubFolder;
	/**
	 * Columns read from note rows; getView and the id, lock and name helpers look them up by name,
	 * so a column dropped here breaks those getColumnIndex calls.
	 */
	private static final String[] PROJECTION_DETAIL = new String[] {
			"_id", "dir",
			"path", "name", "date",
			"locate", "lock", "Favorite_Tag", "cover" };
	private static final String[] FOLDER_PROJECTION_DETAIL = new String[] {
		"_id", "name", "lock", "cover"};
	
	/**
	 * _id values of selected notes, handed to callers through getSelectedSet.
	 */
	private HashSet<Integer> mSelectedSet =  new HashSet<Integer>(); 
	/**
	 * _id values of selected folders, handed out through getFolderSelectedSet.
	 */
	private HashSet<Integer> mFolderSelectedSet =  new HashSet<Integer>(); 
	/**
	 * List positions of selected rows across both cursors; refreshList rebuilds it from the two id
	 * sets because positions shift when rows change.
	 */
	private HashSet<Integer> mSelectedPositionSet =  new HashSet<Integer>(); 
	/**
	 * Note ids that should get a one-time dummy focus; getView removes each id once applied and
	 * drops the set when it is empty.
	 */
	private HashSet<Integer> mDummyFocusIds;
	
	private Callback mCallBack;
	
	public interface Callback 
	{	
		/**
		 * 삭제 모드에서 getView 가 각 항목의 위치와 선택 상태를 전달함
		 */
		public void sketchpadFolderListAdapterGetView(int position, boolean checked);
	}
	
	/**
	 * Stores the callback, resolves the sort order, then queries notes and folders; the
	 * constructed adapter holds two open cursors that close or refreshCursor release.
	 */
	public FolderListAdapter(Context context, String filter, int folderId, boolean sdcard, Callback callback) {
		mCallBack = callback;
		mContext = context;
		
		mContentResolver = mContext.getContentResolver();
		// Any mSort value outside the six cases keeps this newest-first default.
		String sort = "date DESC";
		// SettingInfo.mSort: 0/1 이름, 16/17 날짜, 32/33 즐겨찾기
		switch (SettingInfo.mSort) {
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
		}

		String where = null;
		if(filter != null)
		{
			String searchWhere = null;
			if(sdcard)
			{
				// Only rows with firstpage_id = 0 in the given folder are listed; without the
				// sdcard flag rows are further limited to locate = 0.
				searchWhere = "folder_id = " + folderId + " AND firstpage_id = 0"
						+ " AND name LIKE ?";
			}
			else
			{
				searchWhere = "folder_id = " + folderId + " AND firstpage_id = 0"
						+ " AND locate = 0 AND name LIKE ?";
			}
			String escapedFilter = filter;
			// LIKE treats _ and % as wildcards, so they are prefixed with # and ESCAPE '#' is
			// added. Example: filter "a_b" becomes the argument "%a#_b%", matching names that
			// contain the literal text a_b.
			if(filter.contains("_") || filter.contains("%")) { 
				escapedFilter = filter.replaceAll("_", "#_").replaceAll("%", "#%");
				searchWhere += " ESCAPE '#'";
			}
		
			// Wrapping in % makes a substring match, and the filter is passed as a bound argument
			// rather than joined into the SQL text.
			String[] selectionArgs = new String[] { new StringBuilder().append('%').append(escapedFilter).append('%').toString() };
			where = searchWhere;
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, 
					where, selectionArgs, sort);
		}
		else
		{
			if(sdcard)
			{
				where = "folder_id = " + folderId + " AND firstpage_id = 0";
			}
			else
			{
				where = "folder_id = " + folderId + " AND firstpage_id = 0"
						+ " AND locate = 0";
			}
			mCursor =
				mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where,
						null , sort);
		}

		mCount = mCursor.getCount();
		// With a positive folder id the folder query asks only for rows whose _id is 0; otherwise
		// it lists all folders, filtered by name when a filter is given.
		if(folderId > 0)
		{
			// Only the descending favorite sort is swapped for date order before the folder query;
			// every other sort string is used as is.
			if(sort.equals("Favorite_Tag DESC")) sort = "date DESC";
			mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL
					, "_id = 0", null, sort);
		}
		else
		{
			if(sort.equals("Favorite_Tag DESC")) sort = "date DESC";
			if(filter == null)
			{
				mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL
						, null, null, sort);
			}
			else 
			{
				String searchWhere = "name LIKE ?";
				if(filter.contains("_") || filter.contains("%")) { 
					// Same escaping as for notes, applied to the filter parameter itself since the
					// note query is already built.
					filter = filter.replaceAll("_", "#_").replaceAll("%", "#%");
					searchWhere += " ESCAPE '#'";
				}
				String[] selectionArgs = new String[] { new StringBuilder().append('%').append(filter).append('%').toString() };
				mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL
						, searchWhere, selectionArgs
						, sort);
			}
		}
		// Folder rows are counted in after notes, but the position mapping places them first in
		// the list.
		mCount += mFolderCursor.getCount();
	}
	
	/**
	 * Clears and nulls every set, closes both cursors and drops the context and callback; a later
	 * call that touches a cursor or set without a null check will throw.
	 */
	public void close()
	{
		if(mDummyFocusIds != null) mDummyFocusIds.clear();
		mDummyFocusIds = null;
		
		if(mSelectedSet != null) mSelectedSet.clear();
		mSelectedSet = null;
		if(mFolderSelectedSet != null) mFolderSelectedSet.clear();
		mFolderSelectedSet = null;
		if(mSelectedPositionSet != null) mSelectedPositionSet.clear();
		mSelectedPositionSet = null;
		
		if(mCursor != null) mCursor.close();
		mCursor = null;
		if(mFolderCursor != null) mFolderCursor.close();
		mFolderCursor = null;
		
		mContentResolver = null;
		mContext = null;
		mCallBack = null;
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * Number of leading folder rows; note positions start at this value.
	 */
	public int getFolderCount() {
		return mFolderCursor.getCount();
	}
	
	/**
	 * Counts selected positions across folders and notes together.
	 */
	public int getCheckCount() {
		return mSelectedPositionSet.size();
	}
	
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * position is a row index into the note cursor itself; no folder count is subtracted here. A
	 * null or empty name falls back to the note's date formatted as year-month-day.
	 */
	public String getFolderName(int position) {
		mCursor.moveToPosition(position);
		String fname = mCursor.getString(mCursor.getColumnIndex("name"));
		if(fname == null || fname.length() == 0) 
		{
			long date = mCursor.getLong(mCursor.getColumnIndex("date"));
			String date_string = DateFormat.format("yyyy-MM-dd", date).toString();
			fname = date_string;
		}
		return fname;
	}
	
	public void setWideDisplay(boolean set) {
		// Only a real change triggers a redraw, so repeated calls with the same value do nothing.
		if(mWideDisplay != set)
		{
			mWideDisplay = set;
			// 동일한 Adapter 객체로 Normal Display -> Wide Display 변환할 경우 
			// 현재 Visible 되어있는 View 를 갱신하면서 재할당한다.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Entering or leaving delete mode discards every selection; no redraw is requested here, so
	 * check marks change on screen only when something else refreshes the list.
	 */
	public void setDeleteView(boolean val) {
		if(mDelete != val)
		{
			mDelete = val;
			if(mSelectedSet != null) mSelectedSet.clear();
			if(mSelectedPositionSet != null)  mSelectedPositionSet.clear();
			if(mFolderSelectedSet != null) mFolderSelectedSet.clear();
		}
	}
	
	/**
	 * The previous set is cleared in place before the new one is stored, so any other holder of
	 * the old set sees it empty.
	 */
	public void setDummyFocusIds(HashSet<Integer> ids)
	{
		if(mDummyFocusIds != null) mDummyFocusIds.clear();
		mDummyFocusIds = ids;
	}
	public void clearDummyFocusIds()
	{
		if(mDummyFocusIds != null) mDummyFocusIds.clear();
		mDummyFocusIds = null;
		notifyDataSetChanged();
	}

	
	public void setSubFolder(boolean set)
	{
		mSubFolder = set;
	}
	
	/**
	 * Walks all mCount positions: those below the folder count add that folder's _id, the rest add
	 * the note _id at position minus folder count. Example: 2 folders and 3 notes give positions 0
	 * to 4, folder ids from folder rows 0 and 1 and note ids from note rows 0 to 2.
	 */
	public void selectAll() 
	{		
		if(!mDelete) return;
		if(mSelectedSet != null) mSelectedSet.clear();
		if(mSelectedPositionSet != null)  mSelectedPositionSet.clear();
		if(mFolderSelectedSet != null) mFolderSelectedSet.clear();
		
		int folderSize = mFolderCursor.getCount();
		for(int i=0;i<mCount;++i)
		{
			if(mSelectedPositionSet != null) mSelectedPositionSet.add(i);
			if(i < folderSize)
			{
				mFolderCursor.moveToPosition(i);
				if(mFolderSelectedSet != null) mFolderSelectedSet.add(mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id")));
			}
			else
			{
				int pos = i-folderSize;
				mCursor.moveToPosition(pos);
				if(mSelectedSet != null) mSelectedSet.add(mCursor.getInt(mCursor.getColumnIndex("_id")));
			}
		}
		this.notifyDataSetChanged();
	}
	
	public boolean checkSelectedNote(int index) {
		if(mSelectedPositionSet == null) return false;
		return mSelectedPositionSet.contains(index);
	}
	
	/**
	 * Returns true as soon as one selected row is locked. A folder counts as locked when its own
	 * lock column is 1 or when Util.checkLockNoteByFolderId reports a lock for its id; a note
	 * counts only by its lock column.
	 */
	public boolean checkSelectedLockNote() 
	{
		Iterator<Integer> positios = mSelectedPositionSet.iterator();
		// The loop runs once per set element and hasNext guards the iterator, so each selected
		// position is visited once.
		for(int i=0;i<mSelectedPositionSet.size();++i)
		{
			if(positios.hasNext())
			{
				int pos = positios.next();
				if(pos < mFolderCursor.getCount())
				{
					mFolderCursor.moveToPosition(pos);
					int lock = mFolderCursor.getInt(mFolderCursor.getColumnIndex("lock"));
					if(lock == 0)
					{
						int folderId = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id")); 
						if (Util.checkLockNoteByFolderId(mContext, folderId))
						{
							lock = 1;
						}
					}

					if(lock == 1) return true;
				}
				else
				{
					pos = pos - mFolderCursor.getCount();
					mCursor.moveToPosition(pos);
					int lock = mCursor.getInt(mCursor.getColumnIndex("lock"));
					if(lock == 1) return true;
				}
			}
		}
		
		return false;
	}
	
	
	public void deselectAll() {
		if(!mDelete) return;
		if(mSelectedSet != null) mSelectedSet.clear();
		if(mSelectedPositionSet != null)  mSelectedPositionSet.clear();
		if(mFolderSelectedSet != null) mFolderSelectedSet.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns 0 when there are no folder rows; otherwise position is taken as a folder row index.
	 */
	public int getFolderId(int position)
	{
		int id;
		if(mFolderCursor.getCount() == 0) 
			id = 0;
		else 
		{
			mFolderCursor.moveToPosition(position);
			id = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
		}
		return id;
	}
	
	/**
	 * Folder positions and an empty note cursor both give 0, so 0 means no note at this position.
	 */
	public int getSketchId(int position) {
		int id = 0;
		if(position >= mFolderCursor.getCount() 
				&& mCursor.getCount() != 0) {
			position = position - mFolderCursor.getCount();
			mCursor.moveToPosition(position);
			id = mCursor.getInt(mCursor.getColumnIndex("_id"));
		}
		return id;
	}
	
	/**
	 * Folder positions read only the folder's own lock column, without the per-folder note check
	 * that checkSelectedLockNote adds; note positions with no notes give 0.
	 */
	public int getSketchLock(int position) {
		int lock;
		if(position < mFolderCursor.getCount())
		{
			mFolderCursor.moveToPosition(position);
			lock = mFolderCursor.getInt(mFolderCursor.getColumnIndex("lock"));
		}
		else 
		{
			position = position - mFolderCursor.getCount();
			if(mCursor.getCount() == 0)
				lock = 0;
			else
			{
				mCursor.moveToPosition(position);
				lock = mCursor.getInt(mCursor.getColumnIndex("lock"));
			}
		}
		return lock;
	}
	
	/**
	 * Zero for any note position; for a folder the count comes from Util.getNoteCountByFolderId.
	 */
	public int getNoteCountInFolder(int position) {
		int count = 0;
		if(position < mFolderCursor.getCount())
		{
			mFolderCursor.moveToPosition(position);
			int id = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
			count = Util.getNoteCountByFolderId(mContext, id);
		}
		return count;
	}
	
	/**
	 * Linear scan of the note cursor; the matching row index is shifted by the folder count so the
	 * result is a list position. Example: with 2 folders, a note at row 3 gives 5. A missing id or
	 * empty cursor gives -1.
	 */
	public int getPositonBySketchid(int id)
	{
		int result = 0;
		boolean find = false;
		if(mCursor != null && mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			while(true)
			{
				if(id == mCursor.getInt(mCursor.getColumnIndex("_id")))
				{
					find = true;
					break;
				}
				result++;
				if(!mCursor.moveToNext()) break;
			}
		}
		
		return find == true ? result + mFolderCursor.getCount() : -1;
	}
	
	/**
	 * Same scan over folders; folder rows start at position 0, so no offset is added.
	 */
	public int getPositonByFolderid(int id)
	{
		int result = 0;
		boolean find = false;
		if(mFolderCursor != null && mFolderCursor.getCount() > 0) 
		{
			mFolderCursor.moveToFirst();
			while(true)
			{
				if(id == mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id")))
				{
					find = true;
					break;
				}
				result++;
				if(!mFolderCursor.moveToNext()) break;
			}
		}
		
		return find == true ? result : -1;
	}
	
	/**
	 * Returns the note's dir column for note positions; folder positions and note positions past
	 * the end return null.
	 */
	public String getSketchName(int position)
	{
		String name = null;
		if(position < mFolderCursor.getCount())
		{
			mFolderCursor.moveToPosition(position);
		}
		else 
		{
			position = position - mFolderCursor.getCount();
			if(position< mCursor.getCount())
			{
				mCursor.moveToPosition(position);
				name = mCursor.getString(mCursor.getColumnIndex("dir"));
			}
		}

		return name;
	}
	
	/**
	 * Folder positions give the folder name, note positions the note name, or null when there are
	 * no notes.
	 */
	public String getSketchFileName(int position)
	{
		String name = null;
		if(position < mFolderCursor.getCount())
		{
			mFolderCursor.moveToPosition(position);
			name = mFolderCursor.getString(mFolderCursor.getColumnIndex("name"));
		}
		else 
		{
			position = position - mFolderCursor.getCount();
			if(mCursor.getCount() == 0)
				name = null;
			else
			{
				mCursor.moveToPosition(position);
				name = mCursor.getString(mCursor.getColumnIndex("name"));
			}
		}
		return name;
	}
	
	public HashSet<Integer> getSelectedSet() {
		return mSelectedSet;
	}
	
	public HashSet<Integer> getFolderSelectedSet() {
		return mFolderSelectedSet;
	}
	
	/**
	 * Builds a fresh row view to learn the row's _id from the tag getView stores, then toggles
	 * that id in the folder or note id set and the position in the position set together. Returns
	 * false when no view or id tag is available.
	 */
	public boolean setSelectPosion(int position)
	{
		View view = this.getView(position, null, null);
		if(view != null && view.getTag() != null)
		{
			if(position < mFolderCursor.getCount())
			{
				// The tag holds an Integer, so contains and remove compare by value against the id
				// set.
				if(mFolderSelectedSet.contains(view.getTag()))
				{
					mFolderSelectedSet.remove(view.getTag());
					mSelectedPositionSet.remove(position);
					ImageView img = (ImageView) view.findViewById(R.id.ImageItem_Check);
					if(img != null) img.setActivated(false);
				}
				else
				{	
					mFolderSelectedSet.add((Integer) view.getTag());
					mSelectedPositionSet.add(position);
					ImageView img = (ImageView) view.findViewById(R.id.ImageItem_Check);
					if(img != null) img.setActivated(true);
				}
			}
			else
			{
				if(mSelectedSet.contains(view.getTag()))
				{
					mSelectedSet.remove(view.getTag());
					mSelectedPositionSet.remove(position);
					ImageView img = (ImageView) view.findViewById(R.id.ImageItem_Check);
					if(img != null) img.setActivated(false);
				}
				else
				{
					mSelectedSet.add((Integer) view.getTag());
					mSelectedPositionSet.add(position);
					ImageView img = (ImageView) view.findViewById(R.id.ImageItem_Check);
					if(img != null) img.setActivated(true);
				}
			}
		}
		else return false;
		
		return true;
	}
	
	/**
	 * Picks the narrow list_item layout in sub-folder, non-wide or delete mode and list_item_land
	 * otherwise, reusing convertView only when it holds the matching layout. Each new view is
	 * tagged under its layout id so a later call can tell which layout a recycled view holds.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;

		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			if(mSubFolder || !mWideDisplay || mDelete)
			{
				view = factory.inflate(R.layout.list_item, null);
				view.setTag(R.layout.list_item, mWideDisplay);
			}
			else 
			{
				view = factory.inflate(R.layout.list_item_land, null);
				view.setTag(R.layout.list_item_land, mWideDisplay);
			}
		}
		else
		{
			if(mSubFolder || !mWideDisplay || mDelete)
			{
				// A recycled landscape view is not rebound in narrow mode; a new narrow view is
				// inflated instead, which lets setWideDisplay switch layouts on the same adapter.
				if(convertView.getTag(R.layout.list_item_land) != null)
				{
					LayoutInflater factory = LayoutInflater.from(mContext);
					view = factory.inflate(R.layout.list_item, null);
					view.setTag(R.layout.list_item, mWideDisplay);
				}
				else
					view = convertView;
			}
			else
			{
				if(convertView.getTag(R.layout.list_item) != null)
				{
					LayoutInflater factory = LayoutInflater.from(mContext);
					view = factory.inflate(R.layout.list_item_land, null);
					view.setTag(R.layout.list_item_land, mWideDisplay);
				}
				else
					view = convertView;
			}
		}
		
		// Both inflate branches and the reuse branches assign a view, so this only returns null if
		// inflation itself yields none.
		if (view == null) return null;
		
		if (mCursor != null) 
		{
			ImageView imageFevo = (ImageView) view.findViewById(R.id.ImageItem_Favorite);
			GridThumbImage imageMain = (GridThumbImage) view
					.findViewById(R.id.list_default_MainIcon);
			ImageView imageMainBg = (ImageView) view
			.findViewById(R.id.list_default_MainIconBg);
			ImageView MainLock = (ImageView) view
					.findViewById(R.id.list_default_Lock);
			TextView dateView = (TextView) view.findViewById(R.id.list_date_item);
			TextView timeView = (TextView) view.findViewById(R.id.list_time_item);
			TextView noteName = (TextView) view.findViewById(R.id.list_text_item);
			int id = 0;
			
			// Reset first because views are recycled; only a note whose id is in mDummyFocusIds
			// gets it set again below.
			if(view instanceof ListItemLayout)
				((ListItemLayout)view).setDummyFocus(false);
			
			// Folder rows hide the time and thumbnail and show the folder name and its item count
			// over a folder image, which a decodable cover file replaces.
			if (position < mFolderCursor.getCount())
			{
				timeView.setVisibility(View.GONE);
				imageMain.setVisibility(View.GONE);
				imageFevo.setVisibility(View.INVISIBLE);
				mFolderCursor.moveToPosition(position);
				id = mFolderCursor.getInt(mFolderCursor.getColumnIndex("_id"));
				int lock = mFolderCursor.getInt(mFolderCursor.getColumnIndex("lock"));
				String folderName = mFolderCursor.getString(mFolderCursor.getColumnIndex("name"));
				String cover = mFolderCursor.getString(mFolderCursor.getColumnIndex("cover"));
				FolderInfo folderInfo = Util.setFrontPageFolderInfo(mContext, id);
				// The lock icon stays hidden whenever the global password-off setting is on, even
				// for locked folders.
				if (lock == 1 && !SettingInfo.mPassword_off) {
					MainLock.setVisibility(View.VISIBLE);
				} else {
					MainLock.setVisibility(View.GONE);
				}
				
				noteName.setText(folderName);
				int itemCount = folderInfo.mCount;
				// The plural form is picked by the count from folderInfo; dateView then shows the
				// count, a space and that formatted string.
				String tmpStr = String.format(mContext.getResources().getQuantityString(R.plurals.count_string, itemCount), itemCount);
				dateView.setText(new StringBuilder(String.valueOf(folderInfo.mCount)).append(" ").append(tmpStr).toString());
				
				imageMainBg.setImageResource(R.drawable.skypen_thumbnail_folder);
				
				if(cover != null)
				{
					Drawable drawable = Drawable.createFromPath(cover);
					if(drawable != null) 
					{
						imageMainBg.setImageDrawable(null);
						imageMainBg.setImageDrawable(drawable);
					}
				}
				
			} 
			else 
			{
				timeView.setVisibility(View.VISIBLE);
				imageMain.setVisibility(View.VISIBLE);
				imageMainBg.setVisibility(View.VISIBLE);

				int notePos = position - mFolderCursor.getCount();
				mCursor.moveToPosition(notePos);
				
				id = mCursor.getInt(mCursor.getColumnIndex("_id"));
				int lock = mCursor.getInt(mCursor.getColumnIndex("lock"));
				long date = mCursor.getLong(mCursor.getColumnIndex("date"));
				int favor = mCursor.getInt(mCursor.getColumnIndex("Favorite_Tag"));
				String cover = mCursor.getString(mCursor.getColumnIndex("cover"));
				
				
				String Date = Util.getDateOnlyString(mContext, date, false);
				String Time = Util.getTimeString(mContext, date, false);
				String title = mCursor.getString(mCursor.getColumnIndex("name"));
				
				imageMain.setScaleType(ImageView.ScaleType.FIT_XY);
				imageMainBg.setScaleType(ImageView.ScaleType.FIT_XY);

				// Locked notes, unless passwords are off, show a blank thumbnail instead of their
				// page; tablets show the lock icon in the favorite slot, other devices in
				// MainLock.
				if (lock == 1 && !SettingInfo.mPassword_off) {
					if(mContext.getResources().getBoolean(R.bool.tablet))
					{
						imageFevo.setImageResource(R.drawable.ic_thumbnail_list_lock);
						imageFevo.setVisibility(View.VISIBLE);
					}
					else
					{
						MainLock.setVisibility(View.VISIBLE);
						imageFevo.setVisibility(View.INVISIBLE);
					}
					imageMain.setImageResource(R.drawable.white_bg);
					if (title != null && title.length() > 0)
						imageMainBg.setImageResource(R.drawable.skypen_thumbnail_group_bg);
				} else {
					if(mContext.getResources().getBoolean(R.bool.tablet))
					{
						imageFevo.setImageResource(R.drawable.skypen_bookmark);
						MainLock.setVisibility(View.GONE);
					}
					else
					{
						MainLock.setVisibility(View.GONE);
					}
					imageMain.setScaleType(ImageView.ScaleType.FIT_XY);
					// The thumbnail is read from thumbnail.jpg inside the note's dir; if it can't
					// be decoded the drawable is null and the image stays empty.
					String file_name = mCursor.getString(mCursor.getColumnIndex("dir"))
							+ "/thumbnail.jpg";
					Drawable drawable = Drawable.createFromPath(file_name);
					
					imageMain.setImageDrawable(null);
					imageMain.setImageDrawable(drawable);
					if (favor == 1) {
						imageFevo.setVisibility(View.VISIBLE);
					} else {
						imageFevo.setVisibility(View.INVISIBLE);
					}
				}
				
				dateView.setText(Date);
				timeView.setText(Time);
				
				// Set after the lock branch, so the background is always the group image unless a
				// decodable cover replaces it below.
				imageMainBg.setImageResource(R.drawable.skypen_thumbnail_group_bg);
				
				noteName.setText(title);
				if(cover != null)
				{
					Drawable drawable = Drawable.createFromPath(cover);
					if(drawable != null) 
					{
						imageMainBg.setImageDrawable(null);
						imageMainBg.setImageDrawable(drawable);
					}
				}
				
				// 특정 조건에 따라서 더미 포커스
				if(view instanceof ListItemLayout)
				{
					ListItemLayout listItem = (ListItemLayout) view; 
					if(mDummyFocusIds != null)
					{
						// Each id gets dummy focus on one bind only: it is removed once applied,
						// and the set is dropped once empty.
						if(mDummyFocusIds.contains(id))
						{
							listItem.setDummyFocus(true);
							mDummyFocusIds.remove(id);
						}
						if(mDummyFocusIds.size() == 0)
							mDummyFocusIds = null;
					}
				}
			}
			// The row's _id is stored as the plain view tag for setSelectPosion to read back;
			// folder and note ids share this tag and are told apart only by position.
			view.setTag(id);

			ImageView img = (ImageView) view.findViewById(R.id.ImageItem_Check);
			
			// In delete mode the check image carries its position and shows the selection state,
			// and the callback hears about every bound row, selected or not.
			if(mDelete)
			{
				img.setTag(position);
				if(mSelectedPositionSet.contains(position))
				{
					img.setActivated(true);
					mCallBack.sketchpadFolderListAdapterGetView(position, true);
				}
				else
				{
					img.setActivated(false);
					mCallBack.sketchpadFolderListAdapterGetView(position, false);
				}
				img.setVisibility(View.VISIBLE);
				img.setEnabled(false);
				view.setEnabled(false);
			}
			else
			{
				// Highlight text styles apply only in wide, top-level mode, matching the landscape
				// layout.
				if(mWideDisplay && !mSubFolder)
				{
					dateView.setTextAppearance(mContext, R.style.list_text_date_select_style);
					timeView.setTextAppearance(mContext, R.style.list_text_date_select_style);
					noteName.setTextAppearance(mContext, R.style.list_text_select_style);
				}
				else
				{
					dateView.setTextAppearance(mContext, R.style.list_text_date_style);
					timeView.setTextAppearance(mContext, R.style.list_text_date_style);
					noteName.setTextAppearance(mContext, R.style.list_text_style);
				}
				img.setVisibility(View.GONE);
				view.setEnabled(true);
				view.setFocusable(false);
			}
			
		}

		return view;
	}
	
	/**
	 * Requeries both cursors in place with their original queries. Outside delete mode all
	 * selections are dropped; in delete mode the id sets are kept and positions are rebuilt from
	 * them, since rows may have moved.
	 */
	public void refreshList()
	{
		if(mSelectedPositionSet != null) mSelectedPositionSet.clear();
		
		if(!mDelete)
		{
			if(mSelectedSet != null) mSelectedSet.clear();
			if(mFolderSelectedSet != null) mFolderSelectedSet.clear();
		}
		
		mCursor.requery();
		mCount = mCursor.getCount();
		mFolderCursor.requery();
		mCount += mFolderCursor.getCount();
		
		if(mDelete)
		{
			if(mSelectedSet != null)
			{
				Iterator<Integer> sets = mSelectedSet.iterator();
				while(sets.hasNext())
				{
					int id = sets.next(); 
					// An id no longer present maps to -1, and that value is not added to the set.
					int pos = this.getPositonBySketchid(id);
					if(pos >= 0) mSelectedPositionSet.add(pos);
				}
			}
			if(mFolderSelectedSet != null)
			{
				Iterator<Integer> sets = mFolderSelectedSet.iterator();
				while(sets.hasNext())
				{
					int id = sets.next();
					int pos = this.getPositonByFolderid(id);
					if(pos >= 0) mSelectedPositionSet.add(pos);
				}
			}
		}
		
		this.notifyDataSetChanged();

	}
	
	/**
	 * Closes both cursors and clears all selections and dummy focus, then builds new queries
	 * exactly as the constructor does and redraws. The queries go through the content resolver
	 * stored at construction.
	 */
	public void refreshCursor(Context context, String filter, int folderId, boolean sdcard)
	{
		mCursor.close();
		mFolderCursor.close();

		if(mDummyFocusIds != null) mDummyFocusIds.clear();
		mDummyFocusIds = null;
		
		if(mSelectedSet != null) mSelectedSet.clear();
		if(mSelectedPositionSet != null)  mSelectedPositionSet.clear();
		if(mFolderSelectedSet != null) mFolderSelectedSet.clear();
		
		String sort = "date DESC";
		// SettingInfo.mSort: 0/1 이름, 16/17 날짜, 32/33 즐겨찾기
		switch (SettingInfo.mSort) {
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
		}
		
		String where = null;
		if(filter != null)
		{
			String searchWhere = null;
			if(sdcard)
			{
				searchWhere = "folder_id = " + folderId + " AND firstpage_id = 0"
						+ " AND name LIKE ?";
			}
			else
			{
				searchWhere = "folder_id = " + folderId + " AND firstpage_id = 0"
						+ " AND locate = 0 AND name LIKE ?";
			}
			String escapedFilter = filter;
			if(filter.contains("_") || filter.contains("%")) { 
				escapedFilter = filter.replaceAll("_", "#_").replaceAll("%", "#%");
				searchWhere += " ESCAPE '#'";
			}
		
			String[] selectionArgs = new String[] { new StringBuilder().append('%').append(escapedFilter).append('%').toString() };
			where = searchWhere;
			mCursor = mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, 
					where, selectionArgs, sort);
		}
		else
		{
			if(sdcard)
			{
				where = "folder_id = " + folderId + " AND firstpage_id = 0";
			}
			else
			{
				where = "folder_id = " + folderId + " AND firstpage_id = 0"
						+ " AND locate = 0";
			}
			mCursor =
				mContentResolver.query(SkyPenProvider.CONTENT_URI, PROJECTION_DETAIL, where,
						null, sort);
		}
		
		mCount = mCursor.getCount();
		// Same folder query rules as the constructor: a positive folder id limits folders to _id
		// 0, otherwise all or name-filtered folders are listed.
		if(folderId > 0)
		{
			if(sort.equals("Favorite_Tag DESC")) sort = "date DESC";
			mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL
					, "_id = 0", null, sort);
		}
		else
		{
			if(sort.equals("Favorite_Tag DESC")) sort = "date DESC";
			if(filter == null)
			{
				mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL
						, null, null, sort);
			}
			else 
			{
				String folderwhere = "name LIKE ?";
				if(filter.contains("_") || filter.contains("%")) { 
					filter = filter.replaceAll("_", "#_").replaceAll("%", "#%");
					folderwhere += " ESCAPE '#'";
				}
				String[] selectionArgs = new String[] { new StringBuilder().append('%').append(filter).append('%').toString() };
				mFolderCursor = mContentResolver.query(SkyPenProvider.CONTENT_FOLDER_URI, FOLDER_PROJECTION_DETAIL
						, folderwhere, selectionArgs, sort);
			}
		}
		// The new total includes both fresh cursors before the redraw, so getView sees a
		// consistent count.
		mCount += mFolderCursor.getCount();

		this.notifyDataSetChanged();
	}
}
