/*
 * Lists the titles of the information pages in a single-choice list and reports the tapped
 * position to a host Callback. In wide mode, the chosen row stays checked and is scrolled into
 * view; otherwise the check is cleared after each tap. The title list is built the same way the
 * detail pages are numbered: the pen entry 0 is dropped when pen_used is false, so list positions
 * match the detail fragment's page index.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.page.customview.AutoScrollListView;

import java.util.ArrayList;

public class InformationFragment extends Fragment {

	public interface Callback {
		public void onInformationFragmentClick(int which);
	}

	/**
	 * Toggles between a checked, backgrounded list in wide mode and a transparent list otherwise.
	 */
	private boolean mWideDisplay;
	private AutoScrollListView mListView;
	private ArrayAdapter<String> mAdapter;
	private int mInfoMenu;
	private Callback mCallBack;
	private ArrayList<String> mList;

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mInfoMenu = position;
			if (mCallBack != null)
				mCallBack.onInformationFragmentClick(mInfoMenu);
			if (!mWideDisplay) {
				// In narrow mode a tap only opens a page, so the row is unchecked to leave no
				// highlight.
				mListView.setItemChecked(mInfoMenu, false);
			}
		}
	};

	public InformationFragment() {
	}

	@Override
	public void onDestroyView() {
		if (mList != null) {
			mList.clear();
			mList = null;
		}
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}
		mListView = null;
		mCallBack = null;
		super.onDestroyView();
	}

	public void setCallback(Callback callback) {
		mCallBack = callback;
	}

	public void setWideDisplay(boolean wide) {
		// An unchanged flag is ignored. If the list isn't created yet, only the flag is stored and
		// onCreateView applies it.
		if (mWideDisplay == wide)
			return;
		mWideDisplay = wide;
		if (mListView != null) {
			if (mWideDisplay) {
				mListView
						.setBackgroundResource(R.drawable.fragment_list_bg);
			} else {
				mListView
						.setBackgroundResource(R.drawable.transparent_bg);
			}
			// The adapter is rebuilt over the same mList so the new background shows with the rows
			// redrawn.
			mAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.simple_list_item, mList);
			mListView.setAdapter(mAdapter);
			if (mWideDisplay) {
				mListView.setItemChecked(mInfoMenu, true);
				mListView.requestPositionToScreen(mInfoMenu);
			}
		}
	}

	public void clearFocus() {
		// The list must already exist; this is not guarded against a null list.
		mListView.setItemChecked(mInfoMenu, false);
	}

	public void setSwitchFocus(int infoMenu) {
		mInfoMenu = infoMenu;
		// Only wide mode reflects the selection in the list; otherwise the index is just
		// remembered for later.
		if (mWideDisplay && mListView != null) {
			mListView.setItemChecked(mInfoMenu, true);
			mListView.requestPositionToScreen(mInfoMenu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View contentView = inflater.inflate(R.layout.vega_information,
				container, false);

		mList = new ArrayList<String>();
		// Twelve table entries, with entry 0 included only when pen_used is true. This gives 12 or
		// 11 rows.
		for (int i = 0; i < 12; i++) {
			if (i == 0) {
				if (getActivity().getResources().getBoolean(R.bool.pen_used)) {
					// Skypen
					mList.add(getResources().getString(
							SkyPenConst.mInfoDetailTitleId[i]));
				}
			} else {
					boolean isMyScript = false;
					isMyScript = Util.checkMyScriptCertFile(getActivity());
					if (isMyScript) {
						if (SkyPenConst.mInfoDetailTitleId[i] == R.string.info_hwr) {
							// This replaces the shared static title so the list and the detail
							// page show the same extended handwriting title.
							SkyPenConst.mInfoDetailTitleId[i] = R.string.info_hwr_extend;
						}
					}
				mList.add(getResources().getString(
						SkyPenConst.mInfoDetailTitleId[i]));
			}
		}

		mAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_list_item, mList);

		mListView = (AutoScrollListView)contentView.findViewById(R.id.info_listView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (mWideDisplay) {
			mListView.setItemChecked(mInfoMenu, true);
			mListView.requestPositionToScreen(mInfoMenu);
		}

		return contentView;
	}

	public void onListTouch(MotionEvent event) {
		// Forwards touch events, for example from the host, to the list when it exists.
		if (mListView != null)
			mListView.onTouchEvent(event);
	}
}
