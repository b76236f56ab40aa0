/*
 * Shows the sketches of one folder in a single-selection gallery and reports selection changes and
 * button clicks to a host Callback. The gallery and buttons are created in onCreateView, and
 * onCreateView also restores the saved position. onActivityCreated then builds the GridAdapter and
 * registers a content observer on the provider URI, and onResume requeries. The observer and the
 * adapter share mCurCheckPosition with the click handlers, so every path that changes the list or
 * the selection rewrites that position and then tells the host. onDestroyView closes the adapter
 * and unregisters the observer, so all adapter-dependent methods are only meaningful between
 * onActivityCreated and onDestroyView.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.adapter.GridAdapter;
import com.almero.app.skypen_extend.page.customview.SkyPenGallery;

import java.util.Set;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, GridAdapter.Callback {
	private static final String BUNDLE_POSITION = "GalleryFragment.CurCheckPosition";
	/**
	 * Index into the adapter of the selected sketch; saved under BUNDLE_POSITION across
	 * recreation.
	 */
	private int mCurCheckPosition = 0;
	private int mFolderId;
	private boolean mLoadSD;
	private boolean mHideButtons;
	private GridAdapter mAdapter;
	private SkyPenGallery mGallery;
	private SketchContentObserver mObserver;
	private Callback mCallBack;
	private ImageButton mRearrangeButton;
	private ImageButton mDeleteButton;
	private ImageButton mCloseButton;

	public GalleryFragment() {
		
	}

	public interface Callback {
		public void onSketchpadGalleryFragmentInitCallBack(int curPos);
		public void onSketchpadGalleryFragmentRearrangeButtonClick();
		public void onSketchpadGalleryFragmentItemClickCallBack(int curPos);
		public void onSketchpadGalleryFragmentOnChangeCallBack(int curPos);
		public void onSketchpadGalleryFragmentItemLongClickCallBack(int curPos);
		public void onSketchpadGalleryFragmentDeleteButtonClick();
		public void onSketchpadGalleryFragmentCloseButtonClick();
	}

	private class SketchContentObserver extends ContentObserver {

		public SketchContentObserver() {
			super(new Handler());
		}
		
	    public boolean deliverSelfNotifications() {
	        return super.deliverSelfNotifications();
	    }
	    
	    @Override
	    public void onChange(boolean selfChange) {
	    	if(mAdapter != null){
		    	int id = mAdapter.getSketchId(mCurCheckPosition);
		    	mAdapter.refreshList();
		    	if(mAdapter.getCount() > 0){
		    		if(mCurCheckPosition >= mAdapter.getCount()) {
		    			mCurCheckPosition = mAdapter.getCount() -1;
		    		}
		    		if(id != -1){
		    			int pos = mAdapter.getPositonBySketchid(id);
		    			if(pos != -1){
		    				mCurCheckPosition = pos;
		    			}
		    		}
		    		mGallery.setSelection(mCurCheckPosition);
		    		if(mCallBack != null) {
		    			mCallBack.onSketchpadGalleryFragmentOnChangeCallBack(mCurCheckPosition);
		    		}
		        }
	    	}
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		listAdapterRefresh();
	}
	
	@Override
	public void onDestroyView() {
		mGallery = null;
		if (mAdapter != null) {
			mAdapter.close();
			mAdapter = null;
		}
		mCallBack = null;

		if (mObserver != null) {
			// Unregistering here pairs with the registration in initList; the observer would
			// otherwise keep calling into a fragment with no views.
			getActivity().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		mRearrangeButton = null;
		mDeleteButton = null;
		mCloseButton = null;
		super.onDestroyView();
	}

	public void setCallback(Callback view) {
		mCallBack = view;
	}

	public void hideButtons(boolean hide) {
		mHideButtons = hide;
	}

	public void setFolderId(int folderId) {
		// A folder change resets the selection to the first item and clears the gallery; the
		// adapter is only requeried later by listAdapterRefresh.
		if (mFolderId != folderId) {
			mCurCheckPosition = 0;
			if(mGallery != null){
				mGallery.resetList();
			}
		}
		mFolderId = folderId;
	}

	public void setLoadSD(boolean loadSD) {
		if (mLoadSD != loadSD) {
			mLoadSD = loadSD;
			// Before the view exists the flag is only stored and takes effect when initList builds
			// the adapter.
			if (mGallery != null)
				listAdapterRefresh();
		}
	}

	/**
	 * Selects the item with the given sketch id with animation; an unknown id leaves the selection
	 * unchanged and sends no callback.
	 */
	public void setCurrentPosBySketchId(int skId, boolean needCallback) {
		if (mAdapter != null) {
			int pos = mAdapter.getPositonBySketchid(skId);
			if (pos != -1) {
				mCurCheckPosition = pos;
				mGallery.setSelection(mCurCheckPosition, true);

				if (needCallback && mCallBack != null)
					mCallBack.onSketchpadGalleryFragmentOnChangeCallBack(mCurCheckPosition);
			}
		}
	}

	public void listAdapterRefresh() {
		if (mAdapter != null) {
			mAdapter.refreshCursor(getActivity(), mFolderId, mLoadSD);
			if (mAdapter.getCount() > 0) {
				// If the gallery's selection no longer matches the remembered position, the
				// selection falls back to the first item. The host is notified even when nothing
				// moved.
				if (mCurCheckPosition != mGallery.getSelection()) {
					mCurCheckPosition = 0;
					mGallery.setSelection(mCurCheckPosition);
				}
				if (mCallBack != null) {
					mCallBack.onSketchpadGalleryFragmentOnChangeCallBack(mCurCheckPosition);
				}
			}
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initList();
	}

	public int getCount() {
		return (mAdapter == null ? 0 : mAdapter.getCount());
	}

	public int getCheckItemCount() {
		return (mAdapter == null ? 0 : mAdapter.getCheckCount());
	}

	public int checkAndGetMainId() {
		int id;
		// Returns the adapter's unchecked id when isContainsItem(0) holds, otherwise 0; the
		// adapter must already exist.
		if (mAdapter.isContainsItem(0)) {
			id = mAdapter.getUnCheckedId();
		} else {
			id = 0;
		}
		return id;
	}

	public void gotoNewPos(boolean next) {
		int newPos;
		if (next) {
			// Wraps around in both directions. With 5 items, next from 4 gives 0 and previous from
			// 0 gives (0+5-1)%5 = 4. The adapter must be non-empty, because a count of 0 makes the
			// modulo throw ArithmeticException.
			newPos = (mCurCheckPosition + 1) % mAdapter.getCount();
		} else {
			newPos = (mCurCheckPosition + mAdapter.getCount() - 1) % mAdapter.getCount();
		}
		mCurCheckPosition = newPos;
		mGallery.setSelection(mCurCheckPosition, true);
	}

	public String getSketchName(int index) {

		return mAdapter == null ? null : mAdapter.getSketchName(index);

	}

	public String getSketchFileName() {

		// Always reads the file name of the item at index 0, not of the current selection.
		return mAdapter == null ? null : mAdapter.getSketchFileName(0);

	}

	public int getSketchId(int index) {

		return mAdapter.getSketchId(index);

	}

	public int getCurrentPos() {

		return mCurCheckPosition;

	}

	private void initList() {
		// Needs mGallery from onCreateView, which runs before onActivityCreated.
		mAdapter = new GridAdapter(getActivity(), mFolderId, mLoadSD, this);
		mAdapter.setWideDisplay(true);
		mAdapter.setGallery(true);
		mGallery.setAdapter(mAdapter);
		mGallery.setSelectMode(SkyPenGallery.SINGLE_MODE);
		mGallery.setOnItemClickListener(this);
		
		mObserver = new SketchContentObserver();
		ContentResolver resolver = getActivity().getContentResolver();
		// The observer is registered without descendant URIs, so only notifications on CONTENT_URI
		// itself trigger onChange.
		resolver.registerContentObserver(SkyPenProvider.CONTENT_URI, false, mObserver);
		mGallery.setOnItemLongClickListener(this);

		if (mCurCheckPosition != -1) {
			mGallery.setSelection(mCurCheckPosition);
			if (mCallBack != null) {
				mCallBack.onSketchpadGalleryFragmentInitCallBack(mCurCheckPosition);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		View contentView = inflater.inflate(R.layout.sub_grid_layout, container, false);

		mRearrangeButton = (ImageButton)contentView.findViewById(R.id.sub_list_rearrenge);
		mDeleteButton = (ImageButton)contentView.findViewById(R.id.sub_list_delete);
		mCloseButton = (ImageButton)contentView.findViewById(R.id.sub_list_close);
		mGallery = (SkyPenGallery)contentView.findViewById(R.id.sketch_list_grid);

		// Only honored if hideButtons was called before the view is created. The close button is
		// never hidden.
		if (mHideButtons){
			mRearrangeButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.GONE);
		}

		mRearrangeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCallBack != null) {
					mCallBack.onSketchpadGalleryFragmentRearrangeButtonClick();
				}
			}
		});
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCallBack != null) {
					mCallBack.onSketchpadGalleryFragmentDeleteButtonClick();
				}
			}
		});
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCallBack != null) {
					mCallBack.onSketchpadGalleryFragmentCloseButtonClick();
				}
			}
		});
		
		View emptyView = contentView.findViewById(R.id.grid_empty_layout);
		mGallery.setEmptyView(emptyView);

		if (savedInstanceState != null) {
			// Only the selected position is restored here; initList applies it to the gallery once
			// the adapter exists.
			restoreInstanceState(savedInstanceState);
		}
		return contentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_POSITION, mCurCheckPosition);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		mCurCheckPosition = savedInstanceState.getInt(BUNDLE_POSITION);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCurCheckPosition = position;
		mGallery.setSelection(mCurCheckPosition);
		if (mCallBack != null) {
			mCallBack.onSketchpadGalleryFragmentItemClickCallBack(position);
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Reports a change before the long-click so the host sees the new position first.
		// Returning true consumes the event, so no item click follows.
		mCurCheckPosition = position;
		mGallery.setSelection(mCurCheckPosition);
		if (mCallBack != null) {
			mCallBack.onSketchpadGalleryFragmentOnChangeCallBack(position);
			mCallBack.onSketchpadGalleryFragmentItemLongClickCallBack(position);
		}
		return true;
	}
	
	public Set<Integer> getSelectedIds(){
		return mAdapter.getSelectedSet();
	}

	/**
	 * Passes unCheckedId to the gallery as a position to select.
	 */
	public void sketchpadGridAdapterGetView(int unCheckedId, boolean needPen) {
		mGallery.setSelection(unCheckedId);
	}

	public void sketchpadGridAdapterChangeFolderId(int m) {
		// Unlike setFolderId, this neither resets the position nor clears the gallery.
		mFolderId = m;
	}
}
