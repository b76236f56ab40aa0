/*
 * Shows one information page at a time inside a scroll view and lets horizontal swipes step to the
 * previous or next page. The page index mInfoMenu selects a layout from SkyPenConst tables, and
 * initScreen inflates it into mDetailLayer. When the pen_used resource is false, the page table is
 * read one entry later and the last page is one lower. Every page change is reported to the host
 * through Callback so a list can follow the selection.
 */
package com.almero.app.skypen_extend.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;

public class InfomationDetailFragment extends Fragment implements View.OnTouchListener {
	
	public interface Callback {
		void onInfomationDetailFragmentSwhich(int infoType);
	}
	
	private int mInfoMenu;
	private float xStart, xEnd;
	private Callback mCallBack;
	private ViewGroup mDetailLayer;
	private ViewFlipper mFlipper;
	private ScrollView mScrollview;
	/**
	 * Highest page index a swipe can reach: 11, or 10 without the pen page.
	 */
	private int mMaxInfo;
	
	public InfomationDetailFragment(){
	}
	
	@Override
	public void onDestroyView() {
		mDetailLayer = null;
		mFlipper = null;
		mCallBack = null;
		super.onDestroyView();
	}

	public void setCallback(Callback view){
		mCallBack = view;
	}
	
	public void setWideDisplay(boolean wide){
		// The flag itself isn't stored; the call only rebuilds the current page.
		initScreen(mInfoMenu);
	}
	
	public void setInfoMenu(int infoMenu){
		mInfoMenu = infoMenu;
		initScreen(mInfoMenu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		View contentView = inflater.inflate(R.layout.vega_information_menu, container, false);

		mFlipper = (ViewFlipper)contentView.findViewById(R.id.viewFlipper);
		mDetailLayer = (ViewGroup)contentView.findViewById(R.id.viewDetailLayer);
		mScrollview = (ScrollView)contentView.findViewById(R.id.viewDetailScroll);

		mFlipper.setOnTouchListener(this);
		mScrollview.setOnTouchListener(this);
		
		initScreen(mInfoMenu);
		mMaxInfo = 11;
		if(!getActivity().getResources().getBoolean(R.bool.pen_used)){
			mMaxInfo -= 1;
		}
		return contentView;
	}

	private void initScreen(int Index){
		
		if (mFlipper == null || mDetailLayer == null
				|| mScrollview == null) {
			return;
		}
		
		if(!getActivity().getResources().getBoolean(R.bool.pen_used)){
			// Skips table entry 0 when there is no pen page. For example, page 0 then shows entry
			// 1, and page 10 shows entry 11.
			Index += 1;
		}
		
		if (Index < 12) {
			RecycleUtils.recursiveRecycle(mDetailLayer);
			mDetailLayer.removeAllViews();
			LayoutInflater factory = LayoutInflater.from(getActivity());
			boolean isMyScript = false;
			isMyScript = Util.checkMyScriptCertFile(getActivity());
			if(isMyScript){
				if(SkyPenConst.mInfoDetailTitleId[Index] == R.string.info_hwr){
					// This overwrites the shared static title table, so the changed title persists
					// for every later reader of that entry.
					SkyPenConst.mInfoDetailTitleId[Index] = R.string.info_hwr_extend;
				}
			}
			View child = factory.inflate(SkyPenConst.mInfoDetailId[Index], null);
			
			// hwr info 예외처리 
			if(Index == 4){
				// Entry 4 is the handwriting page. Without the certificate file, its extended
				// views are hidden and a 20sp sub text and an image are shown instead.
				if(!isMyScript){
					for(int i = 0; i < SkyPenConst.mInfoHwrId.length; i++){
						child.findViewById(SkyPenConst.mInfoHwrId[i]).setVisibility(View.GONE);
					}
					TextView tv = (TextView)child.findViewById(R.id.info_hwr_text_sub);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					child.findViewById(R.id.info_hwr_text_sub).setVisibility(View.VISIBLE);
					child.findViewById(R.id.info_hwr_image).setVisibility(View.VISIBLE);
				}
			}
			
			mDetailLayer.addView(child);
			
            mScrollview.scrollTo(0, 0);
            mScrollview.setVisibility(View.GONE);
            mScrollview.setVisibility(View.VISIBLE);
			
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// cleared when a swipe switched the page, so the scroll view does not get the event
		boolean handle = true;
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// On ACTION_DOWN both positions are set to the same x by falling through, so no
				// swipe is detected on the down event itself. xEnd keeps the down x while xStart
				// takes the up x.
				xEnd =  event.getX();
				
			case MotionEvent.ACTION_UP:
				xStart = event.getX();
				
				// A finger moving left by more than 50 dip advances a page. At the last page the
				// index stays clamped and the page is rebuilt without starting the flipper.
				if(xStart < xEnd){
					float difVal = xEnd - xStart;
					if(difVal > Util.getPxFromDip(getActivity(), 50)){
						mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left));
						mInfoMenu++;
						if(mInfoMenu > mMaxInfo){
							mInfoMenu = mMaxInfo;
						} else {
							mFlipper.startFlipping();
						}
						initScreen(mInfoMenu);
						if(mCallBack != null){
							mCallBack.onInfomationDetailFragmentSwhich(mInfoMenu);
						}
						// A switched page doesn't forward the event to the scroll view.
						handle = false;
						
					}
				}else if(xStart > xEnd){
					float difVal = xStart - xEnd;
					if(difVal > Util.getPxFromDip(getActivity(), 50)){
						mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right));
						
						mInfoMenu--;
						if(mInfoMenu < 0){
							mInfoMenu = 0;
						} else {
							mFlipper.startFlipping();
						}
						initScreen(mInfoMenu);
						if(mCallBack != null){
							mCallBack.onInfomationDetailFragmentSwhich(mInfoMenu);
						}
						handle = false;
					}
				}
				break;
		}
		// Flipping is stopped after every event, whether or not a swipe started it.
		mFlipper.stopFlipping();
		
		if(mScrollview != null && handle){
			mScrollview.onTouchEvent(event);
		}
		
		// Always consuming the event keeps the touch sequence coming to this listener.
		return true;
	}
}
