/*
 * A draggable, resizable and rotatable image item that sits over a reference view of the given
 * width and height and can also cycle through a list of flash frames. The constructor fixes the
 * item's size, then builds the photo view, an optional guide text, the edit frame and the rotate
 * button. onTouchEvent sends each gesture to one of three paths: dragging through touch_start,
 * touch_move and setPos; border resizing through detectTouch and zoomAction; or rotation through
 * rotateAction, which starts once onTouch on the rotate button has set isRotate. The item's own
 * layout params (mMainLayout) hold its size, and onMeasure enforces them. An inner Handler
 * delivers the delayed long-click message and drives the 400 ms flash loop until clearResource or
 * setImgAdd stops it.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.AddImageListener;

import java.util.List;

public class AddImage extends AddItemParent implements View.OnTouchListener{

	private Context mContext;

	// 이미지의 attribute - -1 이면 가이드 텍스트를 표시하는 에디트 타입
	private int mImageAttr;
	/**
	 * Carries two kinds of message: LONG_CLICK_HANDLER_MSG, posted with raw touch coordinates, and
	 * what 10, which advances the flash frame and posts itself again.
	 */
	private Handler mHandler;
	// 회전 버튼 이미지 및 터치 영역
	private ImageView mRotateBtn;
	/**
	 * The rotate button is a 23dp square, and the same height is reserved as a strip along the top
	 * of the item; onTouchEvent ignores presses in that strip unless a rotation has already begun.
	 */
	private int mRotateBtnSize;
	/**
	 * Added to the top margin of the photo view, guide text and edit frame so they start just
	 * below the rotate button.
	 */
	private int mTempTopMargin;
	/**
	 * in_gap is 10dp and ex_gap is 20dp; half of each sets the insets. mEdgeTolerance is 5dp, the
	 * band the edge checks use.
	 */
	private int in_gap, ex_gap, mEdgeTolerance;
	private AddImageListener mListener;

	// 기준 View 의 정보
	private int mViewWidth, mViewHeight;
	// item 이미지 표시할 ImageView
	private ImageView mPhotoView;
	// item 의 background 로 생성될 layout param
	private RelativeLayout.LayoutParams mMainLayout;
	/**
	 * Full item size, including the gaps and the rotate strip, as settled by the constructor's
	 * sizing loop.
	 */
	private int mMainWidth, mMainHeight;
	// view 의 minsize 값
	private int mMinSize, mMaxSize;
	// 이동과 회전 관찰을 위한 지역변수
	private boolean isEnableMove = true;
	private boolean isEditMode = false;
	private float mPrevX;
	private float mPrevY;
	private float mStartX;
	private float mStartY;
	private float mPrevZoomX = 0;
	private float mPrevZoomY = 0;
	private float mPrevRotX = 0;
	private float mPrevRotY = 0;
	private double mPrevDegree = 0;
	private boolean isZoom = false;
	private boolean isRotate = false;
	/**
	 * Aspect ratio captured when a zoom starts, always the longer side over the shorter side of
	 * the image area (height minus the rotate strip); corner drags use it to keep the proportion.
	 */
	private float mRate;
	// touch 이벤트가 처리된 item 을 구분하기 위해 설정된 ID 값.
	private int mImageTag = 0;
	// screen 해상도에 따른 확대/축소 비교 값
	private float mScreenZoom;
	// image 를 선택하면 보여질 edit frame
	private ImageView mEditFrame;
	private Bitmap mAddTempImg;
	private List<Bitmap> mAddFlashImg;
	private String mImagePath;

	// 이미지의 위치 정보
	private double[] mLocation = null;
	// 터치 포지션별 작업을 위한 지역 변수
	private int mRightOrLeft;
	private int mTopOrBottom;
	/**
	 * True when the rotation lies within 45 degrees of 0 or 180, so that screen X still maps to
	 * the item's width; false near 90 or 270, where the axes swap.
	 */
	private boolean isNormalDegree;
	// 플래쉬 아이콘인 경우 사용되는 변수들
	private int mFlashIconAction = 0;
	// 힌트 (가이드 텍스트)
	private TextView mGuideText;
	// rotate ID
	private final static int rotate_btn_id = 0;
	/**
	 * Keeps the value last passed to setTransparency before the minimum of 20 is applied.
	 */
	private int mTrans = 0xFE;

	/**
	 * Guards against a second what-10 chain being posted, which would double the frame rate.
	 */
	private boolean isFlashRunning = false;

	public AddImage(final Context context, int viewWidth, int viewHeight,
			int setWidth, int setHeight, float rotateAngle, boolean editMode, int attr, int trans) {
		super(context, rotate_btn_id);
		mContext = context;
		mImageAttr = attr;

		// 입력된 기준값을 멤버 변수로 저장하고 효과적인 동작을 위해 등록하고자 하는 값을 산출한다.
		mHandler = new AddImageHandler();
		mRotateBtnSize = Util.getPxFromDip(mContext, 23);
		mTempTopMargin = mRotateBtnSize - Util.getPxFromDip(mContext, 3);
		in_gap = Util.getPxFromDip(mContext, 10);
		ex_gap = Util.getPxFromDip(mContext, 20);
		mEdgeTolerance = Util.getPxFromDip(mContext, 5);

		mViewWidth = viewWidth;
		mViewHeight = viewHeight;

		// 도형의 크기가 너무 작을 수 없으므로 최소 크기를 지정
		// 도형의 추가 사이즈를 짜맞춘다.
		mMainWidth = setWidth;
		mMainHeight = setHeight;

		mMinSize = Util.getPxFromDip(context, 50);
		mMaxSize = Math.max(mViewWidth, mViewHeight);

		int count = 0;

		int adjustW = 0;
		int adjustH = 0;

		// Sizes with the gaps and rotate strip removed, so the loop below compares only the
		// content area against the limits.
		adjustH = mMainHeight - ex_gap - in_gap - mRotateBtnSize;
		adjustW = mMainWidth - ex_gap - in_gap;

		boolean isOverSize = true;

		// Accepts the size as soon as both content sides reach the minimum. Otherwise it grows
		// both by 10% per pass until one passes the maximum, clamps that side and accepts on the
		// next pass. After 51 passes it falls back to a mMinSize square. Zero or negative content
		// never grows, because int truncation turns -5 times 1.1 back into -5, so that case always
		// ends at the fallback. Example with density 1: 200 by 200 gives content 170 by 147, above
		// the thresholds of 20 and -3, so it is accepted unchanged.
		while(true){
			if(count > 50){
				// MINSIZE change
				mMainWidth = mMinSize;
				mMainHeight = mMinSize;
				break;
			}

			if(adjustW >= mMinSize - ex_gap - in_gap &&
					adjustH >= mMinSize - ex_gap - in_gap - mRotateBtnSize){
				mMainHeight = adjustH + ex_gap + in_gap + mRotateBtnSize;
				mMainWidth = adjustW + ex_gap + in_gap;
				break;
			}
			else if(isOverSize == false){
				mMainHeight = adjustH + ex_gap + in_gap + mRotateBtnSize;
				mMainWidth = adjustW + ex_gap + in_gap;
				break;
			}
			else{
				adjustW = (int)(adjustW * 1.1);
				adjustH = (int)(adjustH * 1.1);

				if(adjustW > mMaxSize - ex_gap - in_gap){
					adjustW = mMaxSize - ex_gap - in_gap;
					isOverSize = false;
				}
				else if(adjustH > mMaxSize - ex_gap - in_gap - mRotateBtnSize){
					adjustH = mMaxSize - ex_gap - in_gap - mRotateBtnSize;
					isOverSize = false;
				}
			}
			count++;
		}

		setLayoutParams(new RelativeLayout.LayoutParams(mMainWidth, mMainHeight));
		// mMainLayout is this view's own params object; zoomAction edits its width and height in
		// place, and onMeasure reads them.
		mMainLayout = (RelativeLayout.LayoutParams) getLayoutParams();

		// 기본 이미지 표시 뷰의 위치를 지정
		mPhotoView = new ImageView(context);
		// -1 is MATCH_PARENT; the margins inset the photo by half of both gaps, plus the rotate
		// strip at the top.
		mPhotoView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		((RelativeLayout.LayoutParams)mPhotoView.getLayoutParams()).setMargins(
				in_gap/2 + ex_gap/2,
				in_gap/2 + ex_gap/2 + mTempTopMargin,
				in_gap/2 + ex_gap/2, in_gap/2 + ex_gap/2);
		addView(mPhotoView);
		initEditLayout(mMainWidth - ex_gap, mMainHeight - ex_gap - mRotateBtnSize);

		// Must run after initEditLayout, because it changes the visibility of mEditFrame and
		// mRotateBtn.
		setEditMode(editMode);
		setRotation(rotateAngle);
		// Seeding mPrevDegree makes the first rotation drag continue from the starting angle
		// instead of jumping back to 0.
		mPrevDegree = rotateAngle;
		setTransparency(trans);
	}

	/**
	 * The guide text exists only for attribute -1. The edit frame and rotate button start GONE and
	 * send their touches to onTouch. Only the button gets id rotate_btn_id, which is how onTouch
	 * tells the two apart.
	 */
	private void initEditLayout(int width, int height){
		if(mImageAttr == -1){
			mGuideText = new TextView(mContext);
			mGuideText.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
			((RelativeLayout.LayoutParams)mGuideText.getLayoutParams()).setMargins(
					in_gap/2 + ex_gap/2,
					in_gap/2 + ex_gap/2 + mTempTopMargin,
					in_gap/2 + ex_gap/2, in_gap/2 + ex_gap/2);
			mGuideText.setText(R.string.input_image_hint);
			mGuideText.setTextColor(Color.WHITE);
			mGuideText.setBackgroundColor(0x20000000);
			mGuideText.setGravity(Gravity.CENTER);
			mGuideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			addView(mGuideText);
		}

		mEditFrame = new ImageView(mContext);
		mEditFrame.setBackgroundResource(R.drawable.edit_mode_frame);
		mEditFrame.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		((RelativeLayout.LayoutParams)mEditFrame.getLayoutParams()).setMargins(
				ex_gap/2,
				ex_gap/2 + mTempTopMargin,
				ex_gap/2, ex_gap/2);
		addView(mEditFrame);
		mEditFrame.setVisibility(View.GONE);
		mEditFrame.setOnTouchListener(this);

		mRotateBtn = new ImageView(mContext);
		mRotateBtn.setId(rotate_btn_id);
		mRotateBtn.setImageDrawable(getResources().getDrawable(R.drawable.edit_mode_rotate));
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mRotateBtnSize, mRotateBtnSize);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(0, ex_gap/2, 0, 0);
		addView(mRotateBtn, p);
		mRotateBtn.setVisibility(View.GONE);
		mRotateBtn.setOnTouchListener(this);
	}

	@Override
	public int getItemAttr(){
		return mImageAttr;
	}

	@Override
	public void setItemAttr(int attr){
		mImageAttr = attr;
	}

	/**
	 * 자신의 좌표를 설정한다.
	 * @param location LatLng
	 */
	public void setLocation(double[] location){
		mLocation = location;
	}

	/**
	 * 자신의 좌표를 반환한다.
	 * @return location LatLng
	 */
	public double[] getLocation(){
		return mLocation;
	}

	/** 이미지의 경로 변수 관련 Getter, Setter */
	public String getImagePath(){
		return mImagePath;
	}

	public void setImagePath(String imagePath){
		mImagePath = imagePath;
	}

	/**
	 * add 에 대한 listener 설정
	 * @param listener
	 */
	public void setListener (AddImageListener listener){
		mListener = listener;
	}

	/**
	 * 시작 위치를 설정한다.
	 * @param x View x position
	 * @param y View y position
	 */
	public void setStartPos(int x, int y){

		// Keeps the item's centre inside the reference view. Example: view 1000 wide, item 200
		// wide, x 950 gives a centre at 1050, so x becomes 1000 - 100 - 5 = 895. A centre left of
		// 0 resets x to 0.
		if(mMainWidth /2 + x > mViewWidth){
			x = mViewWidth - mMainWidth /2 - mEdgeTolerance;
		}
		else if(mMainWidth /2 + x < 0){
			x = 0;
		}

		if(mMainHeight /2 + y > mViewHeight){
			y = mViewHeight - mMainHeight /2 - mEdgeTolerance;
		}
		else if(mMainHeight /2 + y < 0){
			y = 0;
		}

		setTranslationX(x);
		setTranslationY(y);
	}

	public void setPos(int gabX, int gabY){
		// Finger travel is divided by the screen zoom, which setScreenZoomRate keeps at 1 or more,
		// so movement on a magnified screen maps to item units.
		gabX = (int)(gabX / mScreenZoom);
		gabY = (int)(gabY / mScreenZoom);

		float left = getTranslationX();
		float top = getTranslationY();

		// If the new centre would pass the tolerance band, the item is pinned with its centre
		// exactly on the view edge and that axis's delta is dropped. Example: width 200, view
		// 1000, left 850, gabX 80 gives 1030 > 995, so the translation becomes 900.
		if(gabX + left + getLayoutParams().width/2> mViewWidth - mEdgeTolerance){
			left = mViewWidth - getLayoutParams().width/2;
			gabX = 0;
		}
		else if(gabX + left + getLayoutParams().width/2 < mEdgeTolerance){
			left = getLayoutParams().width/2 * -1;
			gabX = 0;
		}

		if(gabY + top + getLayoutParams().height/2> mViewHeight - mEdgeTolerance){
			top = mViewHeight - getLayoutParams().height/2;
			gabY = 0;
		}
		else if(gabY + top + getLayoutParams().height/2 < mEdgeTolerance){
			top = getLayoutParams().height/2 * -1;
			gabY = 0;
		}

		setTranslationX(gabX + left);
		setTranslationY(gabY + top);
	}

	/** 이미지를 설정하고 이미지 표시를 위한 ImageView에 이미지를 등록함.
	 * @param img 추가할 이미지 Bitmap
	 * */
	public void setImgAdd(Bitmap img, boolean isReload){
		mAddTempImg = img;
		mPhotoView.setBackgroundDrawable(new BitmapDrawable(mAddTempImg));
		mPhotoView.setImageDrawable(null);
		if(mAddFlashImg != null){
			for(int i = 0; i < mAddFlashImg.size(); i++){
				mAddFlashImg.get(i).recycle();
			}
			mAddFlashImg.clear();
			mAddFlashImg = null;
		}
		setFlashIconRun(false);
	}

	/**
	 * 플래쉬 아이콘 이미지를 설정
	 * @param imgs
	 */
	public void setFlashImgAdd(List<Bitmap> imgs){
		// The old frames are recycled only when a different list arrives, so passing the same list
		// again keeps its bitmaps alive.
		if(mAddFlashImg != null && !imgs.equals(mAddFlashImg)){
			for(int i = 0; i < mAddFlashImg.size(); i++){
				mAddFlashImg.get(i).recycle();
			}
			mAddFlashImg.clear();
			mAddFlashImg = null;
		}

		mAddFlashImg = imgs;

		// Advances the frame index and wraps it to 0 after the last frame; with 3 frames, index 2
		// becomes 0. Because of this advance, the first call shows frame 1, not frame 0.
		if(mFlashIconAction >= mAddFlashImg.size() - 1) mFlashIconAction = 0;
		else mFlashIconAction ++;

		mPhotoView.setImageBitmap(mAddFlashImg.get(mFlashIconAction));
		setFlashIconRun(true);

		mPhotoView.setBackgroundDrawable(null);
	}

	/**
	 * 설정된 이미지를 반환한다.
	 * @return 등록된 이미지 Bitmap
	 */
	public Bitmap getImgAdd(){
		return mAddTempImg;
	}

	@Override
	public void clearResource(){
		// The handler's messages are removed first, so a queued what-10 cannot run against the
		// photo view and frame list that are nulled below. With mHandler null, setFlashIconRun
		// does nothing from then on.
		if(mHandler != null)
		{
			mHandler.removeMessages(10);
			mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
			mHandler = null;
		}

		if(mPhotoView != null)
		{
			mPhotoView.setBackgroundDrawable(null);
			mPhotoView = null;
		}

		if(mAddFlashImg != null){
			for(int i = 0; i < mAddFlashImg.size(); i++){
				mAddFlashImg.get(i).recycle();
			}
			mAddFlashImg.clear();
			mAddFlashImg = null;
		}

		mContext = null;
		mListener = null;
		mMainLayout = null;

		if(mAddTempImg != null)
		{
			mAddTempImg.recycle();
			mAddTempImg = null;
		}

		mImagePath = null;

		if(mEditFrame != null)
		{
			mEditFrame.setImageDrawable(null);
			mEditFrame = null;
		}

		if(mRotateBtn != null)
		{
			mRotateBtn.setImageDrawable(null);
			mRotateBtn = null;
		}

		mGuideText = null;
		mLocation = null;
		mHandler = null;

		RecycleUtils.recursiveRecycle(this);

	    removeAllViews();
	    System.gc();
	}

	@Override
	public void setMove(boolean flag){
		isEnableMove = flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isRet = false;
		boolean isLongClick = false;

		if(isEnableMove){

			// The touch is handed back when the listener reports this item as in edit mode and no
			// other item as long-clicked.
			if(mListener != null && mListener.getEditModeState(this) && !mListener.getOtherItemLongClicked()){
				return false;
			}

			if(mListener != null)
			{
				isLongClick = mListener.getLongclickState();
			}

			// LongClick 상황 해제
			if(event.getPointerCount() > 1 && mHandler != null)
			{
				mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// getY is in the view's own coordinates, so this excludes the rotate strip along
				// the top unless onTouch has already started a rotation.
				if(isRotate || event.getY() >= mRotateBtnSize){
					if(mListener != null)
						mListener.addItemClickCheck(this, true);
					// LongClick 관련된 처리
					if(mHandler != null){
						mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
						// A long click is scheduled only outside edit mode and rotation, and only
						// while the listener's long-click state is on; the raw coordinates ride
						// along as arg1 and arg2.
						if(!isRotate && !isEditMode && isLongClick){
							// longclick 동작의 지연
							Message msg = Message.obtain(mHandler, SkyPenConst.LONG_CLICK_HANDLER_MSG, (int)event.getRawX(), (int)event.getRawY());
							mHandler.sendMessageDelayed(msg, SkyPenConst.LONG_CLICK_TIME_OUT);
						}
					}

					// 회전 터치 동작 처리
					if(isRotate){
						mPrevRotX = event.getX();
						mPrevRotY = event.getY();
					}

					// Zoom 관련 처리
					if(!isRotate && isEditMode){
						if(detectTouch(event.getX(), event.getY())){
							isZoom = true;
							mEditFrame.setActivated(true);
							mRotateBtn.setActivated(true);
							mPrevZoomX = event.getRawX();
							mPrevZoomY = event.getRawY();
							// Example: width 300 and height 223 with a 23 strip gives an image
							// height of 200; 200 is not greater than 300, so mRate = 300 / 200 =
							// 1.5.
							if(mMainLayout.height - mRotateBtnSize > mMainLayout.width)
								mRate = (float) (mMainLayout.height - mRotateBtnSize) / mMainLayout.width;
							else mRate = (float) mMainLayout.width / (mMainLayout.height - mRotateBtnSize);
						}
						else{
							// A press inside the frame rather than on its border only marks the
							// frame selected; the move that follows drags the item.
							mEditFrame.setSelected(true);
						}
					}

					touch_start(event.getRawX(), event.getRawY());
				}
				else{
					// 회전 버튼 높이 위쪽의 터치는 처리하지 않음
					return false;
				}

				break;

			case MotionEvent.ACTION_UP:
				if(mHandler != null)
				{
					mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
				}

				if(mListener != null)
					mListener.addItemClickCheck(this, false);

				// Counts as a tap only if the press lasts under 300 ms and moves less than 20 raw
				// pixels on each axis; a tap selects the item through the listener.
				if(event.getEventTime() - event.getDownTime() < 300
						&& Math.abs(mStartX - event.getRawX()) < 20
						&& Math.abs(mStartY - event.getRawY()) < 20){
					touch_up();
				}

				if(isZoom){
					isZoom = false;
					mEditFrame.setActivated(false);
					mRotateBtn.setActivated(false);
				}
				else if(isRotate){
					isRotate = false;
					mRotateBtn.setActivated(false);
					mEditFrame.setActivated(false);
				}

				if(mEditFrame.isSelected()){
					mEditFrame.setSelected(false);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Movement beyond 3dp from the press point cancels the pending long click.
				if(!(Math.abs(mStartX - event.getRawX()) < Util.getPxFromDip(mContext, 3) &&
						Math.abs(mStartY - event.getRawY()) < Util.getPxFromDip(mContext, 3)))
				{
					if(mHandler != null)
					{
						mHandler.removeMessages(SkyPenConst.LONG_CLICK_HANDLER_MSG);
					}
				}

				// Movement acts only in edit mode. Zoom takes precedence over rotation, and plain
				// dragging is the fallback.
				if(isEditMode){
					if(isZoom){
						zoomAction(event.getRawX(), event.getRawY());
					}
					else if(isRotate){
						rotateAction(event.getX(), event.getY());
					}
					else {
						touch_move(event.getRawX(), event.getRawY());
					}
				}

				break;

			default:
				break;
			}

			// The gesture is consumed only in edit mode or while long-click is enabled, so later
			// MOVE and UP events reach this view only in those cases.
			if(isEditMode){
				isRet = true;
			}
			else if(isLongClick){
				isRet = true;
			}
		}
		else{
			isRet = false;
		}

		return isRet;
	}

	private void touch_start(float x, float y) {
		mPrevX = x;
		mPrevY = y;

		mStartX = x;
		mStartY = y;
	}

	private void touch_move(float x, float y) {
		// mPrevX and mPrevY are updated after each step, so each MOVE applies only the travel
		// since the previous event.
		PointF p = Util.getItemMoveDistance(x, y, mPrevX, mPrevY);
		setPos((int)p.x, (int)p.y);
		requestLayout();

		mPrevX = x;
		mPrevY = y;
	}

	private void touch_up(){
		if(mListener != null){
			mListener.imgTempletSelect(this);
		}
	}

	private void setEditMode(boolean active){
		int mode = active? View.VISIBLE : View.GONE;

		mEditFrame.setVisibility(mode);
		mRotateBtn.setVisibility(mode);

		isEditMode = active;
	}

	/**
	 * Edit mode 진입 여부를 설정한다.
	 */
	@Override
	public void activateEditMode(boolean active){
		setEditMode(active);

		if(active)
			setEditLayout(getWidth(), getHeight());
	}

	/**
	 * 현재 Item 주도적인 Edit mode 상태값을 반환한다.
	 * @return item 이 가진 mode 설정. TRUE 이면 edit mode
	 */
	@Override
	public boolean getEditMode(){
		return isEditMode;
	}

	// rotate start position
	private double getRotateDegree(float rawX, float rawY, float X, float Y){
		double degree;

		float partX = rawX - X;
		float partY = rawY - Y;

		if(rawX > X){
			degree = Math.atan(partY/partX) + Math.PI /2;
		}
		else if(rawX < X){
			degree = Math.atan(partY/partX) + Math.PI * 3 / 2;
		}
		else{
			degree = 0;
		}

		degree = Math.toDegrees(degree);
		if(Double.compare(degree % 2, 0) != 0)
			degree -= degree % 2;

		return degree;
	}

	private void rotateAction(float touchX, float touchY){
		// The centre and both touch points are in the view's local coordinates, which MotionEvent
		// gives relative to the rotated view.
		float X = getWidth()/2;
		float Y = getHeight()/2;

		double startDegree = getRotateDegree(mPrevRotX, mPrevRotY, X, Y);
	    double endDegree = getRotateDegree(touchX, touchY, X, Y);

		double degree = endDegree - startDegree + mPrevDegree;

		// Wraps the angle into the range 0 to 360; example: mPrevDegree 350, start 90, end 120
		// gives 380, which becomes 20.
		degree = degree % 360;
		if(degree < 0) degree += 360;

		setRotation((int)degree);

		mPrevDegree = degree;

		requestLayout();
	}

	private static final int SIZE_OUT = 0;
	private static final int SIZE_OUT_NATURE = 1;

	/**
	 * SIZE_OUT is the whole item below the rotate strip. SIZE_OUT_NATURE is an inner rectangle
	 * inset by ex_gap + 20, reduced to ex_gap/3 + 20 when the item is under three times (mMinSize
	 * - mRotateBtnSize). A point in the first but not the second lies on the resize border.
	 * Example: width 300 keeps an inset of 40, so the inner x range runs from 40 to 260.
	 */
	private boolean isValidTouch(int type, int judgeX, int judgeY){
		Rect r = new Rect();
		if(type == SIZE_OUT){
			r.set(0, mRotateBtnSize, mMainLayout.width, mMainLayout.height);
		}
		else if (type == SIZE_OUT_NATURE){
			int rightSide = ex_gap + 2*10;
			int topSide = ex_gap + 2*10 + mRotateBtnSize;
			int leftSide = mMainLayout.width - 2*10 - ex_gap;
			int bottomSide = mMainLayout.height - 2*10 - ex_gap;

			if(mMainLayout.width < (mMinSize - mRotateBtnSize) *3){
				rightSide = ex_gap /3 + 2*10;
				leftSide = mMainLayout.width - 2*10 - ex_gap / 3;
			}

			if(mMainLayout.height < (mMinSize - mRotateBtnSize) *3 + mRotateBtnSize){
				topSide = mRotateBtnSize +2*10 + ex_gap/3;
				bottomSide = mMainLayout.height - 2*10 - ex_gap/3;
			}

			r.set(rightSide, topSide, leftSide, bottomSide);
		}

		return r.contains(judgeX, judgeY);
	}

	private boolean detectTouch(float touchX, float touchY){
		int padding = 70;
		int default_std = 45;
		int rawX = (int) touchX;
		int rawY = (int) touchY;
		float degree = getRotation();
		mRightOrLeft = 0;
		mTopOrBottom = 0;
		isNormalDegree = true;
		int dcode;

		// Splits the rotation into four 90-degree sectors centred on 0, 90, 180 and 270 (dcode 0
		// to 3). Sectors 2 and 3 flip the side codes below, because the item is turned past 135
		// degrees.
		if((degree > 360 - default_std && degree < 360) || (degree >= 0 && degree <= default_std)){
			dcode = 0;
			isNormalDegree = true;
		}
		else if(degree > default_std && degree <= 180 - default_std){
			dcode = 1;
			isNormalDegree = false;
		}
		else if(degree > 180 - default_std && degree <= 180 + default_std){
			dcode = 2;
			isNormalDegree = true;
		}
		else {
			dcode = 3;
			isNormalDegree = false;
		}

		// 테두리 영역을 터치한 경우에만 zoom 대상이 됨
		if(isValidTouch(SIZE_OUT, rawX, rawY) && !isValidTouch(SIZE_OUT_NATURE, rawX, rawY)){
			int figureRight = mMainLayout.width - rawX;
			int figureLeft = rawX;
			int figureBottom = mMainLayout.height - rawY;
			int figureTop = rawY;

			// The 70 is raw pixels. A touch more than 70 from both side edges is marked 1, meaning
			// the middle of a top or bottom edge, so only height changes. Likewise, mTopOrBottom 1
			// means the middle of a side edge.
			if(rawX < padding || rawX > getWidth() - padding){
				// padding 위의 overtouch 영역
			}
			else{
				mRightOrLeft = 1; // semi touch
			}

			if(rawY < mRotateBtnSize + padding || rawY > getHeight() - padding){
				// padding 위의 overtouch 영역
			}
			else{
				mTopOrBottom = 1; // semi touch
			}

			// 터치 위치에 가까운 좌우 가장자리를 판정
			if(mRightOrLeft != 1){
				// 2 marks the nearer left side and 3 the right; the nearer top is 4 and the bottom
				// is 5. These are swapped in sectors 2 and 3. Example at 0 degrees: width 300 and
				// x 20 give figureRight 280 >= 20, so the code is 2. When neither code is 1, the
				// touch is a corner.
				if(figureRight >= figureLeft){
					if( dcode == 2 || dcode == 3){
						mRightOrLeft = 3;
					}
					else{
						mRightOrLeft = 2;
					}
				}
				else {
					if( dcode == 2 || dcode == 3){
						mRightOrLeft = 2;
					}
					else{
						mRightOrLeft = 3;
					}
				}
			}

			// 터치 위치에 가까운 상하 가장자리를 판정
			if(mTopOrBottom != 1){
				if(figureBottom >= figureTop){
					if( dcode == 2 || dcode == 3){
						mTopOrBottom = 5;
					}
					else{
						mTopOrBottom = 4;
					}
				}
				else {
					if( dcode == 2 || dcode == 3){
						mTopOrBottom = 4;
					}
					else{
						mTopOrBottom = 5;
					}
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public float getViewRotation(){
		return getRotation();
	}

	@Override
	public int getViewWidth(){
		return getWidth();
	}

	@Override
	public int getViewHeight(){
		return getHeight();
	}

	public int getImageHeight(){
		return getHeight() - mRotateBtnSize;
	}

	private void zoomAction(float touchX, float touchY){
		float degree = getRotation();
		int fixedWidth = 0;
		int fixedHeight = 0;

		// Rotation is cleared for the calculation so translation and size are worked out in the
		// unrotated frame; the angle is restored at the end.
		setRotation(0);

		int startX = (int) getTranslationX();
		int startY = (int) getTranslationY();

		int middleX = startX + mMainLayout.width/2;
		int middleY = startY + mMainLayout.height/2;

		int xPos = startX;
		int yPos = startY;

		// 이미지의 길이 변이를 구하는 부분
		if(isNormalDegree){
			// Raw finger travel becomes a change in width and height. Dragging right or down grows
			// the right or bottom edge, and dragging left or up grows the left or top edge. Near
			// 90 or 270 degrees, Y travel feeds the width and X travel feeds the height.
			if(mRightOrLeft == 3){
				fixedWidth = (int)(touchX - mPrevZoomX);
			}
			else if(mRightOrLeft == 2){
				fixedWidth = (int)(mPrevZoomX - touchX);
			}

			if(mTopOrBottom == 4){
				fixedHeight = (int)(mPrevZoomY - touchY);
			}
			else if(mTopOrBottom == 5){
				fixedHeight = (int)(touchY - mPrevZoomY);
			}
		}
		else{
			if(mRightOrLeft == 3){
				fixedWidth = (int)(touchY - mPrevZoomY);
			}
			else if(mRightOrLeft == 2){
				fixedWidth = (int)(mPrevZoomY - touchY);
			}

			if(mTopOrBottom == 4){
				fixedHeight = (int)(touchX - mPrevZoomX);
			}
			else if(mTopOrBottom == 5){
				fixedHeight = (int)(mPrevZoomX - touchX);
			}
		}

		fixedWidth = (int)(fixedWidth / mScreenZoom);
		fixedHeight = (int)(fixedHeight / mScreenZoom);

		// A shrink below the minimum is raised to exactly the minimum, while a grow past the
		// maximum is dropped. Height limits include the rotate strip.
		if (mMainLayout.width + fixedWidth < mMinSize) {
			fixedWidth = mMinSize - mMainLayout.width;
		}
		else if(mMainLayout.width + fixedWidth > mMaxSize){
			fixedWidth = 0;
		}

		if(mMainLayout.height + fixedHeight < (mMinSize + mRotateBtnSize)){
			fixedHeight = mMinSize - mMainLayout.height + mRotateBtnSize;
		}
		else if(mMainLayout.height + fixedHeight > mMaxSize + mRotateBtnSize){
			fixedHeight = 0;
		}

		// On a single edge, a left or top drag also moves the origin by the same amount, so the
		// opposite edge stays put.
		if(mRightOrLeft == 1 || mTopOrBottom == 1){
			if(mRightOrLeft == 2){
				xPos = startX - fixedWidth;
			}
			if(mTopOrBottom == 4){
				yPos = startY - fixedHeight;
			}
		}
		else{
			// On a corner, the axis with the smaller change is recomputed from the larger one
			// through mRate. Example: width 300, image height 200, mRate 1.5, width change 30 and
			// height change 10 give a height change of 330 / 1.5 - 200 = 20.
			if(mMainLayout.width > mMainLayout.height - mRotateBtnSize){
				if(Math.abs(fixedWidth) < Math.abs(fixedHeight))
					fixedWidth = (int)((mMainLayout.height - mRotateBtnSize + fixedHeight)*mRate - mMainLayout.width);
				else fixedHeight = (int) ((mMainLayout.width + fixedWidth) / mRate - (mMainLayout.height - mRotateBtnSize));
			}
			// 이미지가 세로로 길쭉할 때
			else{
				if(Math.abs(fixedWidth) < Math.abs(fixedHeight))
					fixedWidth = (int)( (mMainLayout.height - mRotateBtnSize + fixedHeight) / mRate - mMainLayout.width);
				else fixedHeight = (int) ((mMainLayout.width + fixedWidth) * mRate - (mMainLayout.height - mRotateBtnSize) );
			}

			// If the proportional result breaks the size limits, or either change is zero, the
			// whole step is discarded so the aspect ratio never drifts.
			if(mMainLayout.width + fixedWidth < mMinSize || mMainLayout.width + fixedWidth > mMaxSize
					|| mMainLayout.height + fixedHeight < mMinSize + mRotateBtnSize || mMainLayout.height + fixedHeight > mMaxSize + mRotateBtnSize){
				fixedWidth = 0;
				fixedHeight = 0;

				xPos = startX;
				yPos = startY;
			}
			else{
				if(fixedWidth != 0 && fixedHeight != 0){
					if(mRightOrLeft == 2){
						xPos = startX - fixedWidth;
					}
					if(mTopOrBottom == 4){
						yPos = startY - fixedHeight;
					}
				}
				else{
					fixedWidth = 0;
					fixedHeight = 0;

					xPos = startX;
					yPos = startY;
				}
			}
		}

		int fWidth = mMainLayout.width + fixedWidth;
		int fHeight = mMainLayout.height + fixedHeight;

		boolean isOutBound = false;

		int figSizeX = xPos;
		int figSizeY = yPos;

		// default(0) 상태가 아닐 때 새로운 길이에 대한 중앙점 산출작업
		if(!isNormalDegree){
			int basX = xPos + fWidth / 2;
			int basY = yPos + fHeight / 2;

			int difX = basX - middleX;
			int difY = basY - middleY;

			figSizeX = xPos - difX;
			figSizeY = yPos - difY;

			// 회전에 따른 고려가 필요.
			if(mRightOrLeft == 3) figSizeY += difX;
			else if(mRightOrLeft == 2) figSizeY += difX;

			if(mTopOrBottom == 4) figSizeX -= difY;
			else if(mTopOrBottom == 5) figSizeX -= difY;
		}

		int checkX = figSizeX + fWidth / 2;
		int checkY = figSizeY + fHeight / 2;

		if(checkOnEdgeX(checkX)  || checkOnEdgeY(checkY)){
			isOutBound = true;
		}

		// Commits the new size to the params that onMeasure reads when requestLayout runs.
		mMainLayout.width = mMainLayout.width + fixedWidth;
		mMainLayout.height = mMainLayout.height + fixedHeight;

		setTranslationX(xPos);
		setTranslationY(yPos);

		// 좌표의 Inbound 제어관련.
		if(isNormalDegree){
			if(isOutBound){
				if(checkOnEdgeX(checkX)){
					int dif_x = mMainLayout.width / 2 + xPos - middleX;
					setTranslationX(xPos - dif_x);
				}

				if(checkOnEdgeY(checkY)){
					int dif_y = mMainLayout.height / 2 + yPos - middleY;
					setTranslationY(yPos - dif_y);
				}
			}
		}
		else {
			// Rotated: the box is first centred on the old centre, then shifted by the cross-axis
			// offsets, either fully when inside bounds or only on the axes that are over an edge.
			int dif_x = mMainLayout.width / 2 + xPos - middleX;
			int dif_y = mMainLayout.height / 2 + yPos - middleY;

			int figSizeAX = xPos - dif_x;
			int figSizeAY = yPos - dif_y;

			setTranslationX(figSizeAX);
			setTranslationY(figSizeAY);

			if(!isOutBound){
				if(mRightOrLeft == 3) figSizeAY += dif_x;
				else if(mRightOrLeft == 2) figSizeAY += dif_x;

				if(mTopOrBottom == 4) figSizeAX -= dif_y;
				else if(mTopOrBottom == 5) figSizeAX -= dif_y;

				setTranslationX(figSizeAX);
				setTranslationY(figSizeAY);
			}
			else if(!checkOnEdgeX(checkX) || !checkOnEdgeY(checkY)){
				if(checkOnEdgeX(checkX)){
					if(mRightOrLeft == 3) figSizeAY += dif_x;
					else if(mRightOrLeft == 2) figSizeAY += dif_x;

					setTranslationY(figSizeAY);
				}

				if(checkOnEdgeY(checkY)){
					if(mTopOrBottom == 4) figSizeAX -= dif_y;
					else if(mTopOrBottom == 5) figSizeAX -= dif_y;

					setTranslationX(figSizeAX);
				}
			}
		}

		// The anchor moves only on an axis that actually changed, so a rejected step keeps
		// building from the old anchor until the drag is large enough.
		if((isNormalDegree && fixedWidth != 0) || (!isNormalDegree && fixedHeight != 0))
			mPrevZoomX = touchX;
		if((isNormalDegree && fixedHeight != 0) || (!isNormalDegree && fixedWidth != 0))
			mPrevZoomY = touchY;

		setEditLayout(mMainLayout.width, mMainLayout.height);

		setRotation(degree);

		requestLayout();
	}

	private void setEditLayout(int width, int height){
	}

	private boolean checkOnEdgeX(int originXPos){
		// True when the coordinate lies within mEdgeTolerance of either side or beyond it.
		return originXPos < mEdgeTolerance || originXPos > mViewWidth - mEdgeTolerance;
	}

	private boolean checkOnEdgeY(int originYPos){
		return originYPos < mEdgeTolerance || originYPos > mViewHeight - mEdgeTolerance;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the rotate button sets isRotate. Returning false leaves the event unconsumed, so
		// this view's onTouchEvent then receives the press, and the rotate-strip check there lets
		// it through.
		if(view.getId() == rotate_btn_id){
			isRotate = true;
			mRotateBtn.setActivated(true);
			mEditFrame.setActivated(true);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(mListener != null)
				mListener.addItemClickCheck(this, true);

			if(isRotate){
				mPrevRotX = event.getX();
				mPrevRotY = event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:

			if(mListener != null)
				mListener.addItemClickCheck(this, false);
			break;
		}
		return false;
	}

	/** mGuideText의 힌트 텍스트를 설정
	 * @param hint 힌트 텍스트
	 */
	public void setGuideText(String hint){

		if(mImageAttr == -1 && mGuideText != null)
			mGuideText.setText(hint);
	}

	/** mGuideText의 visible 값을 설정
	 * @param visible : View.Visibility
	 */
	public void setGuideVisible(int visible){
		if(mGuideText != null)
			mGuideText.setVisibility(visible);
	}

	@Override
	public void setScreenZoomRate(float zoom){
		// Values below 1 are raised to 1, so the divisions in setPos and zoomAction never enlarge
		// finger travel.
		if(zoom < 1.0f)
			mScreenZoom = 1.0f;
		else mScreenZoom = zoom;
	}

	public void setTransparency(int trans){
		// Does nothing once clearResource has nulled the photo view, and then mTrans also stays
		// unchanged.
		if(mPhotoView != null){
			mTrans = trans;
			if(trans < 20) trans = 20; // min value : 20
			// Maps the range 0 to 255 onto alpha 0 to 1 (trans / 255); 254 gives about 0.996, and
			// the floor of 20 gives about 0.078.
			mPhotoView.setAlpha((float)((trans / 2.55)*0.01));
			mPhotoView.invalidate();
		}
	}

	public int getTransparency(){
		return mTrans;
	}

	/** 해당 item 이 가진 tag 정보를 반환한다.
	 * @return item tag data
	 */
	@Override
	public int getItemTag(){
		return mImageTag;
	}

	/**
	 * 현재 item 에 tag 등록
	 * @param imageTag
	 */
	@Override
	public void setItemTag(int imageTag){
		mImageTag = imageTag;
	}

	private class AddImageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Case LONG_CLICK_HANDLER_MSG is the long click. It is skipped while the frame is
			// activated, that is, during a zoom or rotation.
			case SkyPenConst.LONG_CLICK_HANDLER_MSG: // long click 관련 이벤트
				if(mListener != null && !mEditFrame.isActivated())
				{
					mListener.addItemLongClick(AddImage.this, 0, msg.arg1, msg.arg2);
				}
				break;
			// Advances with wrap-around and re-posts every 400 ms. The loop ends only when
			// removeMessages(10) runs, in setFlashIconRun(false) or clearResource.
			case 10:

				if(mFlashIconAction >= mAddFlashImg.size() - 1) mFlashIconAction = 0;
				else mFlashIconAction ++;

				mPhotoView.setImageBitmap(mAddFlashImg.get(mFlashIconAction));
				mHandler.sendEmptyMessageDelayed(10, 400);
				break;
			}
		}
	}

	public void setFlashIconRun(boolean isFlashRun){
		// Starting posts a chain only if none is running, while stopping always removes it.
		// Without a handler, as after clearResource, nothing happens and the flag is left as it
		// was.
		if(mHandler != null){
			if(isFlashRun){
				if(!isFlashRunning){
					mHandler.sendEmptyMessage(10);
					isFlashRunning = true;
				}
			}
			else{
				mHandler.removeMessages(10);
				isFlashRunning = false;
			}
		}

	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and measures to exactly the size stored in mMainLayout, which
        // is how a resize in zoomAction takes effect after requestLayout.
        int widthSpec = MeasureSpec.makeMeasureSpec(mMainLayout.width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(mMainLayout.height, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }
}
