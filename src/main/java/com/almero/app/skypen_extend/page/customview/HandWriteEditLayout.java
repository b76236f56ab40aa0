/*
 * Inflates a handwriting panel with a toolbar and an edit area, which holds an auto-sync region
 * and a guide text, and forwards toolbar clicks to a HandWriteLayoutListener. A thin handle view
 * can be dragged sideways to resize the sync region. dispatchTouchEvent runs before any child and
 * flags gestures that land on the sync region below the toolbar. On release it calls
 * callHandWriteHandler, unless a handle drag cleared the flag in the meantime. setEditView inserts
 * a HandWriteEdit and the handle into the edit area. getHandEditCapture briefly hides the overlay
 * parts to snapshot the edit area.
 */
package com.almero.app.skypen_extend.page.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.HandWriteLayoutListener;

public class HandWriteEditLayout extends LinearLayout implements View.OnClickListener {
	private Context mContext;
	private HandWriteLayoutListener mListener;
	
	private ViewGroup mHandWriteLayout;
	private ViewGroup mToolbarLayout;
	private RelativeLayout mEditLayout;
	private LinearLayout mAutoSyncLayout;
	private TextView mGuideText;
	
	private ImageView mSyncControlBtn;
	/**
	 * Current sync region width in pixels, 100dp at start, bounded later by syncSizeChange.
	 */
	private int mSyncWidth;
	private int mControlBtnSize;
	
	/**
	 * Set per gesture by dispatchTouchEvent, cleared during handle drags and on every ACTION_UP.
	 */
	private boolean mTouchAutoSync = false;
	/**
	 * Raw screen x of the last handle event, which stays stable while the handle itself moves.
	 */
	private float mPrevX;
	
	/**
	 * Total panel width from the constructor, used both to place the handle and to cap the sync
	 * width.
	 */
	private int mWidth;
	private Bitmap mFrontImage;
	
	// toolbar button
	private ImageButton mPenButton;
	private ImageButton mBackButton;
	private ImageButton mSpaceButton;
	private ImageButton mEnterButton;
	private ImageButton mCloseButton;
	
	public HandWriteEditLayout(Context context, int width, int height) {
		super(context);
		
		mContext = context;
		mWidth = width;
		
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		initLayout(width, height);
	}

	private void initLayout(int width, int height) {
		mHandWriteLayout = (ViewGroup) View.inflate(mContext, R.layout.hand_write_layout, null);
		mToolbarLayout = (ViewGroup) mHandWriteLayout.findViewById(R.id.handToolbar_layout);
		mEditLayout = (RelativeLayout) mHandWriteLayout.findViewById(R.id.handEdit_layout);
		mAutoSyncLayout = (LinearLayout) mEditLayout.findViewById(R.id.handSync_layout);
		mGuideText = (TextView) mEditLayout.findViewById(R.id.GuideHandWrite);
		mGuideText.setVisibility(View.VISIBLE);

		mPenButton = (ImageButton) mToolbarLayout.findViewById(R.id.ImgBtn_Draw);
		mBackButton = (ImageButton) mToolbarLayout.findViewById(R.id.ImgBtn_Hand_Back);
		mSpaceButton = (ImageButton) mToolbarLayout.findViewById(R.id.ImgBtn_Hand_Space);
		mEnterButton = (ImageButton) mToolbarLayout.findViewById(R.id.ImgBtn_Hand_Enter);
		mCloseButton = (ImageButton)  mToolbarLayout.findViewById(R.id.handToolbar_close);

		mPenButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mSpaceButton.setOnClickListener(this);
		mEnterButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		
		mSyncWidth = Util.getPxFromDip(mContext, 100);
		mControlBtnSize = Util.getPxFromDip(mContext, 9);
		
		mSyncControlBtn = new ImageView(mContext);
		// The left margin centers the 9dp handle on the sync region's left edge: at density 3 with
		// width 1080, 1080 - 300 - 13 = 767 pixels.
		mSyncControlBtn.setLayoutParams(new RelativeLayout.LayoutParams(mControlBtnSize, LayoutParams.MATCH_PARENT));
		mSyncControlBtn.setBackgroundResource(R.drawable.btn_hand_sync_size);
		((RelativeLayout.LayoutParams) mSyncControlBtn.getLayoutParams()).setMargins(width - mSyncWidth - (mControlBtnSize / 2), 0, 0, 0);
		mSyncControlBtn.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // posY is local to the handle, which spans the full edit height, so it can be
                // compared with the edit layout height.
                float posX = event.getRawX();
				float posY = event.getY();
				
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	// the resize handle only reacts near the top or bottom edge of the edit area
                	if(posY > 0 && posY < Util.getPxFromDip(mContext, 30) || posY < mEditLayout.getHeight() && posY > mEditLayout.getHeight() - Util.getPxFromDip(mContext, 30)) {
                		// Only a down within 30dp of the top or bottom edge activates the handle,
                		// and its activated state serves as the drag flag.
                		mTouchAutoSync = false;
                		mSyncControlBtn.setActivated(true);
                		mPrevX = posX;
                	} else {
						// Leaves the down unconsumed by this listener, so no drag starts.
						return false;
					}
                    break;
                case MotionEvent.ACTION_MOVE:
                	if(mSyncControlBtn.isActivated()) {
                		// dispatchTouchEvent has already set the flag for this move, so clearing
                		// it here keeps a resize from being reported as a tap on the sync region.
                		mTouchAutoSync = false;
                		syncSizeChange(posX);
                	}
                	break;
                case MotionEvent.ACTION_UP:
                	if(mSyncControlBtn.isActivated()) {
                		mSyncControlBtn.setActivated(false);
                	}
                }
				
				return true;
            }
        });
		
		addView(mHandWriteLayout);
	}
	
	public void setListener(HandWriteLayoutListener listener) {
		mListener = listener;
	}
	
	/**
	 * Dragging left makes deltaX positive and widens the region. The result is clamped to [50dp,
	 * mWidth - 50dp]; with mWidth 1000, minWidth 100, width 880 and deltaX 50, 930 exceeds 900, so
	 * 900 is used.
	 */
	private void syncSizeChange(float posX) {
		float deltaX = mPrevX - posX;
		int newWidth = mSyncWidth;
		int minWidth = Util.getPxFromDip(mContext, 50);
		if(mSyncWidth + deltaX > mWidth - minWidth) {
			newWidth = mWidth - minWidth; 
		} else if(mSyncWidth + deltaX < minWidth) {
			newWidth = minWidth; 
		} else {
			newWidth = (int) (mSyncWidth + deltaX);
		}
		
		// mPrevX is updated even when clamped, so each move applies only its own increment.
		mPrevX = posX;
		mSyncWidth = newWidth;
		
		// set auto sync scale
		mAutoSyncLayout.setLayoutParams(new LinearLayout.LayoutParams(mSyncWidth, LayoutParams.MATCH_PARENT));
		
		// set control button margin
		((RelativeLayout.LayoutParams) mSyncControlBtn.getLayoutParams()).setMargins(mWidth - newWidth - (mControlBtnSize / 2), 0, 0, 0);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float posX = event.getX();
		float posY = event.getY();
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The guide text fades out over 200 ms on the first down and is then removed from
			// layout.
			if(mGuideText.getVisibility() == View.VISIBLE) {
				mGuideText.animate()
				.alpha(0f)
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter() { 
					@Override
					public void onAnimationEnd(Animator animation) {
						mGuideText.setVisibility(View.GONE);
					}
				});
			}
		// ACTION_DOWN falls through here on purpose, so a down also tests the sync region.
		case MotionEvent.ACTION_MOVE:
			if(posX > mAutoSyncLayout.getLeft() && posY > mToolbarLayout.getHeight()) { // 터치 영역이 이미지 위인 경우
				mTouchAutoSync = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// The listener hears of a gesture only if the flag survived until release, and the
			// flag is reset either way.
			if(mListener != null && mTouchAutoSync) {
				mListener.callHandWriteHandler();
			}
			mTouchAutoSync = false;
		}
		
		// Children always receive the event after the flag bookkeeping, which is why the handle's
		// listener can override the flag.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onClick(View view) {
		if(mListener != null) {
			mListener.onClick(view);
		}
	}

	/**
	 * The edit view goes in at index 1 and the handle at 2, drawing above the edit area's first
	 * child. The stored front image is handed over on insert and cleared on removal.
	 */
	public void setEditView(HandWriteEdit editView, boolean set) {
		if(set) {
			mEditLayout.addView(editView, 1);
			mEditLayout.addView(mSyncControlBtn, 2);
			editView.setFrontImage(mFrontImage);
		} else {
			mEditLayout.removeView(editView);
			mEditLayout.removeView(mSyncControlBtn);
			editView.setFrontImage(null);
		}
	}
	
	public void setBackImage(Bitmap bitmap) {
		// A null bitmap is ignored, so the previous background stays.
		if(bitmap != null && mEditLayout != null) mEditLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}
	
	public void setFrontImage(Bitmap bitmap) {
		mFrontImage = bitmap;
	}

	/**
	 * Both sizes read 0 until the edit layout has been laid out.
	 */
	public int getEditWidth() {
		return mEditLayout.getWidth();
	}
	public int getEditHeight() {
		return mEditLayout.getHeight();
	}
	
	/**
	 * Recycles the stored front image, so no holder of that bitmap may draw it afterwards.
	 */
	public void clearResource() {
		mContext = null;
		mHandWriteLayout = null;
		mToolbarLayout = null;
		mEditLayout = null;
		mAutoSyncLayout = null;
		mGuideText = null;
		if(mSyncControlBtn != null) {
			mSyncControlBtn.setBackgroundDrawable(null);
			mSyncControlBtn = null;
		}
		
		mPenButton = null;
		mBackButton = null;
		mSpaceButton = null;
		mEnterButton = null;
		mCloseButton = null;
		
		mListener = null;
		
		if(mFrontImage != null) {
			mFrontImage.recycle();
			mFrontImage = null;
		}
		
		RecycleUtils.recursiveRecycle(this);
		removeAllViews();
		
		System.gc();
	}

	/**
	 * INVISIBLE keeps the layout unchanged while the overlay is left out of the capture, and
	 * visibility is restored right after.
	 */
	public Bitmap getHandEditCapture() {
		// hide sync area & control button for editview capture
		mAutoSyncLayout.setVisibility(View.INVISIBLE);
		mSyncControlBtn.setVisibility(View.INVISIBLE);
		
		Bitmap capture = Util.getLayoutBitmap(mEditLayout, getEditWidth(), getEditHeight());
		
		// show sync area & control button again
		mAutoSyncLayout.setVisibility(View.VISIBLE);
		mSyncControlBtn.setVisibility(View.VISIBLE);
		
		return capture;
	}
}
