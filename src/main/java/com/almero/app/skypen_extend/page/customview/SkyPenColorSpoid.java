/*
 * Full-size eyedropper overlay: on construction it captures the given ViewGroup into a bitmap and
 * draws that capture as its background. An icon with a ring in the sampled color is drawn 40dp
 * above the finger. Down and move sample the captured pixel under the icon's center, not under the
 * finger, and send it as a sample color; release sends the last sampled color as final and frees
 * all bitmaps. Size comes from the group at construction, so a group not yet laid out gives zero
 * width and height; the listener must be set before the first touch.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.ColorSpoidListener;

public class SkyPenColorSpoid extends ImageView{
	/**
	 * Last sampled color; stays 0 if no touch lands in range before release.
	 */
	private int mColor;
	private int mWidth;																	//화면 폭, 높이
	private int mHeight;
	
	private Canvas mCanvas;																//그림이 그려질 캔버스
	private Bitmap mBitmap;																//전체화면 Bitmap을 저장
	private Paint mPaint;																//전체화면 drawing paint class
	private Paint mFocusPnt;															//focus를 drawing 하기 위한 paint
	private Paint mFocusColorPnt;												
	
	private float mTouchX;
	private float mTouchY;
	
	private ViewGroup mView; 
	/**
	 * Vertical distance between the finger and the sample point, 40dp in px.
	 */
	private final int OUT_CIRCLE_RADIUS;
	
	private ColorSpoidListener mListener;
	
	private Bitmap mSpoidBitmap;
	
    public SkyPenColorSpoid(Context context, ViewGroup view) {
        super(context);
        
		mView = view;            

		mWidth = mView.getWidth();
		mHeight = mView.getHeight();
		
		//size 수정
		setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
		
		OUT_CIRCLE_RADIUS = Util.getPxFromDip(context, 40);
		
		//class 초기화
		init(context);
		
		//screentshot 실행
		screenShot();
    }
    
    public void setListener(ColorSpoidListener listener) {
    	mListener = listener;
    }
    
    /**
     * @category class 초기화 및 paint 생성
     * @param context service context
     */
    private void init(Context context) {
    	// The focus starts at the screen center: draws subtract OUT_CIRCLE_RADIUS, so y is offset
    	// down by the same amount.
    	mTouchX = mWidth / 2;
    	mTouchY = mHeight / 2 + OUT_CIRCLE_RADIUS;
    	
		mFocusPnt = new Paint();
		
		mFocusPnt.setColor(Color.BLACK);
		mFocusPnt.setStrokeWidth(5);
		mFocusPnt.setStyle(Paint.Style.STROKE);
		mFocusPnt.setAntiAlias(true);
		
		mFocusColorPnt = new Paint();
		
		// 20px ring; its color is set from mColor at each draw.
		mFocusColorPnt.setStrokeWidth(20);
		mFocusColorPnt.setStyle(Paint.Style.STROKE);
		mFocusColorPnt.setAntiAlias(true);
		
		mSpoidBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_spoid);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// After clearRes the capture is null, so nothing is drawn and touches are ignored.
    	if(mBitmap != null) {
			if(mPaint == null) {
				//screen 캡쳐 이미지로 background 그림
				drawScreenShot();
			}
			
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			
			mCanvas = canvas;
			
			//touch 위치 focus drawing
			drawFocus();
    	}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		boolean ret = false;
		
		if(mBitmap != null) {
		    switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:
		    	case MotionEvent.ACTION_MOVE:
		    		mTouchX = event.getX();
		    		mTouchY = event.getY();
		    		
		    		//touch 위치의 pixel color 정보 가져오기
		    		if(mTouchX >= mBitmap.getWidth() || mTouchY - OUT_CIRCLE_RADIUS >= mBitmap.getHeight() || mTouchX < 0 || mTouchY - OUT_CIRCLE_RADIUS < 0) {
		    		}
		    		else {
		    			mColor = mBitmap.getPixel((int) mTouchX, (int) mTouchY - OUT_CIRCLE_RADIUS);
		    			
		    			mListener.setSpoidSampleColor(mColor);
		    			
		    			//touch 위치 focus drawing
			    		invalidate();
		    		}
		    		
		    		ret = true;
		    		break;
		    		
		    	case MotionEvent.ACTION_UP:
		            //touch 위치의 pixel color 정보 가져오기
		    		mListener.setSpoidColor(mColor);
		    		clearRes();
		    		
		            ret = true;
		            break;
		    }
		}
	    
	    return ret;
	}
	
	/**
	 * @category 화면 screentshot을 bitmap에 저장
	 */
	private void drawScreenShot() {
		if(mBitmap != null) {
			// Creates mPaint, whose non-null value onDraw and drawFocus use as the ready flag.
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			
	        Canvas scrn_canvas = new Canvas(mBitmap);									
	        
	        //canvas에 screentshot 그리기
	        scrn_canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		}
	}
	
	/**
	 * @category 화면 eye 이미지 생성
	 */
	private void screenShot() {
		if(mView != null) {
			// Captures the group at its current size into the bitmap that all sampling reads.
			mBitmap = Util.getLayoutBitmap(mView, mView.getWidth(), mView.getHeight());
    	}
	}
	
    /**
     * @category touch 위치 focus drawing
     */
    private void drawFocus() {
    	if(mCanvas != null && mPaint != null) {
    		if(mTouchX >= 0 && mTouchY >= 0) {
	    		mFocusColorPnt.setColor(mColor);
	    		// Ring radius is half the icon width minus half the stroke, so the ring's outer
	    		// edge meets the icon's edge; e.g. an 80px icon gives radius 30 and a ring
	    		// spanning 20 to 40.
	    		mCanvas.drawCircle(mTouchX, mTouchY - OUT_CIRCLE_RADIUS, mSpoidBitmap.getWidth() / 2 - mFocusColorPnt.getStrokeWidth() / 2, mFocusColorPnt);
	    		
	    		// Icon is centered on the sample point, using its width for both offsets.
	    		mCanvas.drawBitmap(mSpoidBitmap, mTouchX - (mSpoidBitmap.getWidth() / 2), mTouchY - OUT_CIRCLE_RADIUS - (mSpoidBitmap.getWidth() / 2), null);
    		}
    	}
    }
    
    /**
     * @category Bitmap, canvas, paint 해제
     */
    public void clearRes() {
    	mCanvas = null;
    	mView = null;
    	
    	if (mBitmap != null) {
    		mBitmap.recycle();
    		mBitmap = null;
    	}
        
    	mPaint = null;
    	mFocusPnt = null;
    	mFocusColorPnt = null;
    	
    	if(mSpoidBitmap != null) {
    		mSpoidBitmap.recycle();
    		mSpoidBitmap = null;
    	}
    }
    
	public int getColor() {
		return mColor;
	}
}
