/*
 * One row of a layer list: it inflates a layout holding a thumbnail, a "Layer" title, a visibility
 * toggle and a delete button, and passes taps on these to an AddDrawLayerItemListener along with
 * the layer's current index. The owner reassigns that index through setIndex, so callbacks report
 * whatever position was set last. The pressed look is delayed: a touch-down posts message 0 to
 * PressHandler 100 ms later, which calls setPressItem(true); a move cancels it, and an up or
 * cancel both cancels it and restores the normal look. setPressItem(false) picks the focused or
 * plain background from mFocusState, which setFocus keeps.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.AddDrawLayerItemListener;

public class AddDrawLayerItem extends LinearLayout  implements View.OnClickListener, View.OnTouchListener {
	
	private ViewGroup mItemMainLayout;
	private ViewGroup mItemSubLayout;
	
	private ImageView mThumbView;
	
	private TextView mLayerNum;
	
	private ImageView mViewBtn;
	private ImageView mCloseBtn;
	
	private Context mContext = null;
	
	private AddDrawLayerItemListener mListener = null;
	
	private int mNowIndex = 0;
	
	private boolean mVisibleState;

	private boolean mFocusState;
	
	private Handler mHandler;

	/**
	 * rWidth is the row width in pixels, and the inflated layout is made 8 dp narrower. cnt only
	 * sets the title (cnt 3 gives "Layer3"), while index is the position reported to the listener.
	 */
	public AddDrawLayerItem(Context context, int rWidth, int rHeight, int index, int cnt, boolean visibleState) {
		super(context);
		mContext = context;
		initView();
		mLayerNum.setText("Layer"+cnt);
		addView(mItemMainLayout);
		// The layout was inflated with no parent, so it has no params until addView supplies
		// LinearLayout params; reading them before addView would not give this type.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mItemMainLayout.getLayoutParams();
		lp.width = rWidth - Util.getPxFromDip(context,8);
		mItemMainLayout.setLayoutParams(lp);
		mItemSubLayout.setBackgroundResource(R.drawable.btn_layer_item);
		mVisibleState = visibleState;
		mNowIndex = index;
		mViewBtn.setActivated(mVisibleState);
		// A no-argument Handler runs on the looper of the thread that builds the view.
		mHandler = new PressHandler();
	}
	
	/**
	 * Drops the context, child views, listener and handler for a discarded row; onTouch skips the
	 * handler once it is null.
	 */
	public void clear(){
		mContext = null;
		mItemMainLayout = null;
		mItemSubLayout  = null;
		mThumbView = null;
		mLayerNum = null;
		mViewBtn = null;
		mCloseBtn = null;
		mListener = null;
		mHandler = null;
	}
	
	private void initView(){
		mItemMainLayout = (ViewGroup)View.inflate(mContext, R.layout.drawlayer_item, null);
		mItemSubLayout = (ViewGroup)mItemMainLayout.findViewById(R.id.DrawLayerItemLayout);
		mThumbView = (ImageView)mItemMainLayout.findViewById(R.id.DrawThumbImgView);
		mLayerNum = (TextView)mItemMainLayout.findViewById(R.id.LayerNum_TextView);
		mViewBtn = (ImageView)mItemMainLayout.findViewById(R.id.ImgBtn_OnLayer);
		mCloseBtn = (ImageView)mItemMainLayout.findViewById(R.id.ImgBtn_DelLayer);
		// The row gets a touch listener and a click listener; onTouch returns false, so the click
		// still arrives.
		mItemSubLayout.setOnTouchListener(this);
		mItemSubLayout.setOnClickListener(this);
		mViewBtn.setOnClickListener(this);
		mCloseBtn.setOnClickListener(this);
	}
	
	public void setListener(AddDrawLayerItemListener listener){
		mListener = listener;
	}
			
	public void setIndex(int index){
		mNowIndex = index;
	}
	
	public int getIndex(){
		return mNowIndex;
	}
	/**
	 * Focus shows btn_press at alpha 128 of 255, half strength, to set it apart from the full
	 * press look in setPressItem.
	 */
	public void setFocus(boolean state){
		mFocusState = state;
		if(state){
			Drawable mDrawable = this.getResources().getDrawable(R.drawable.btn_press);
			mDrawable.setAlpha(128);
			mItemSubLayout.setBackgroundDrawable(mDrawable);
			mLayerNum.setTextColor(Color.BLACK);
		} else {
			mItemSubLayout.setBackgroundResource(R.drawable.btn_layer_item);
			mLayerNum.setTextColor(Color.BLACK);
		}
	}
	
	public boolean getFocus(){
		return mFocusState;
	}
	
	@Override
	public void onClick(View v) {
		
		// Dispatch goes by child id. The visibility toggle flips the stored state, reports it to
		// the listener, then updates the icon's activated state to match.
		switch(v.getId()){
		case R.id.DrawLayerItemLayout:
			mListener.drawLayerSelect(mNowIndex);
			break;
		case R.id.ImgBtn_OnLayer:
			mVisibleState = !mVisibleState;
			mListener.drawLayerVisible(mNowIndex,mVisibleState,true);
			mViewBtn.setActivated(mVisibleState);
			break;
		case R.id.ImgBtn_DelLayer:
			mListener.drawLayerDelete(mNowIndex);
			break;
		}
	}
	public void setLayerTitle(int cnt){
		mLayerNum.setText("Layer"+cnt);
	}

	public void setWidth(int rWidth){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mItemMainLayout.getLayoutParams();
		lp.width = rWidth - Util.getPxFromDip(mContext,8);
		mItemMainLayout.setLayoutParams(lp);
	}
	
	public void setThumbImageView(Bitmap thumb){
		// The thumbnail is shrunk to a sixth on each side with integer division, so 1200x900
		// becomes 200x150; a source must be at least 6 px each way, or the scaled size is 0.
		Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, thumb.getWidth()/6, thumb.getHeight()/6, true);
		mThumbView.setImageBitmap(scaledThumb);
	}
	
	/**
	 * A disabled delete button is drawn at alpha 50 of 255, and an enabled one fully opaque.
	 */
	public void setDelBtnEnable(boolean enabled){
		if(mCloseBtn != null){
			mCloseBtn.setEnabled(enabled);	
			if(enabled)	mCloseBtn.setAlpha(255);
			else		mCloseBtn.setAlpha(50);
		}
	}
	
	/**
	 * Pressed shows solid btn_press, white text and the press icons, and a disabled delete icon
	 * goes to full alpha while pressed. Release puts back the focus or plain background and dims a
	 * disabled delete icon to 50 again.
	 */
	public void setPressItem(boolean set){
		if(set){
			mItemSubLayout.setBackgroundResource(R.drawable.btn_press);
			mLayerNum.setTextColor(Color.WHITE);
			mViewBtn.setImageResource(R.drawable.popup_layer_icon01_press);
			mCloseBtn.setImageResource(R.drawable.popup_layer_icon02_press);
			if(!mCloseBtn.isEnabled())	mCloseBtn.setAlpha(255);
		} else {
			if(mFocusState){
				Drawable mDrawable  = this.getResources().getDrawable(R.drawable.btn_press);
				mDrawable.setAlpha(128);
				mItemSubLayout.setBackgroundDrawable(mDrawable);
			} else {
				mItemSubLayout.setBackgroundResource(R.drawable.btn_layer_item);
			}
			mLayerNum.setTextColor(Color.BLACK);
			mViewBtn.setImageResource(R.drawable.btn_layer_on);
			mCloseBtn.setImageResource(R.drawable.btn_layer_del);
			if(!mCloseBtn.isEnabled())	mCloseBtn.setAlpha(50);
			
		}
	}
	
	public boolean getViewState(){
		return mVisibleState;
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// The 100 ms delay keeps a quick touch or the start of a scroll from flashing the
			// pressed look.
			if(mHandler != null) mHandler.sendEmptyMessageDelayed(0, 100);
			break;
		case MotionEvent.ACTION_MOVE:
			if(mHandler != null) mHandler.removeMessages(0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(mHandler != null) mHandler.removeMessages(0);
			setPressItem(false);
			break;
		}
		return false;
	}
	
	/**
	 * The handler is an inner class so it can call setPressItem on this row. Only message 0 is
	 * handled.
	 */
	private class PressHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				setPressItem(true);
				break;
			}
		}
  }
}
