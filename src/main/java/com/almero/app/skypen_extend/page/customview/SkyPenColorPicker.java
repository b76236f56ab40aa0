/*
 * Builds a two-part color chooser: a hue/shade field on top, a spacer, and a brightness strip
 * below, stacked vertically. Touching the field samples a pixel from a cached gradient bitmap and
 * stores it in the shared mSetColor. It then rebuilds the strip as a white-to-color-to-black
 * gradient through that color. Touching the strip samples its middle row at the touch x and
 * reports it to the listener: a sample color while dragging, a final color on release. Both inner
 * views call the outer listener without a null check, so setListener must run before any touch
 * reaches them.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.ColorPickerListener;

public class SkyPenColorPicker extends LinearLayout {

	/**
	 * Public so the inner views can reach each other: a field touch rebuilds and resamples the
	 * brightness strip directly.
	 */
	public ColorMainPicker mColorMainPicker;
	public ColorPickerBrightness mColorPickerBrightness;
	/**
	 * Last chosen color, shared by both inner views; starts black and is overwritten on every
	 * touch of either view.
	 */
	public int mSetColor;
	
	private ColorPickerListener mListener;
	/**
	 * Set in ColorMainPicker's constructor (6dp in px) and also read by the brightness view, where
	 * it is the width of the marker rectangle.
	 */
	private int mCircleRadius;
	
	/**
	 * The field gets height minus brightness_height minus space_height, and both pickers are width
	 * minus 2*gap_px wide; e.g. width 300, height 250, gap 10, brightness 30, space 20 gives a
	 * 280x200 field and a 280x30 strip.
	 */
	public SkyPenColorPicker(Context context, int width, int height, int gap_px, int brightness_height, int space_height) {
		super(context);
		
		LinearLayout gap = new LinearLayout(context);
		RelativeLayout main_picker = new RelativeLayout(context);
		LinearLayout picker_frame = new LinearLayout(context); 
		
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		//색깔 초기화
		mSetColor = Color.BLACK;
		
		//color picker 색상표 생성
		mColorMainPicker = new ColorMainPicker(context, width - gap_px * 2, height - brightness_height - space_height, gap_px);
		
		//padding space 설정
		gap.setLayoutParams(new LayoutParams(width, space_height));
		
		//brightness picker 생성
		mColorPickerBrightness = new ColorPickerBrightness(context, width - gap_px * 2, brightness_height, gap_px);
		
		//picker 테두리 설정
		picker_frame.setLayoutParams(new LayoutParams(width - gap_px * 2, height - brightness_height - space_height));
		picker_frame.setBackgroundResource(R.drawable.btn_color_frame);
		
		// The frame is added after the field in the RelativeLayout, so it is drawn on top of the
		// field as its border.
		main_picker.addView(mColorMainPicker);
		main_picker.addView(picker_frame);
		// Add order is top-to-bottom order in this vertical layout: field, spacer, brightness
		// strip.
		addView(main_picker);
		addView(gap);
		addView(mColorPickerBrightness);
	}
	
	/**
	 * Drops this view's references to the listener and both child pickers.
	 */
	public void clearRes() {
		mListener = null;
		mColorMainPicker = null;
		mColorMainPicker = null;
		mColorPickerBrightness = null;		
		
		if (mColorMainPicker != null) {
			mColorMainPicker.clearRes();
		}
		
		if (mColorPickerBrightness != null) {
			mColorPickerBrightness.clearRes();
		}
	}
	
	public void setListener(ColorPickerListener listener) {
		mListener = listener;
	}
	
	/**
	 * Hue/shade field: a bitmap holding a horizontal hue sweep composed with a vertical
	 * white-to-black fade, plus a ring drawn at the last touch point.
	 */
	public class ColorMainPicker extends ImageView {
		private Bitmap mBitmap;														//background color
		private Canvas mCanvas;														//background canvas
		private Paint mPaint;														//background color paint
		/**
		 * Touch point, clamped to the bitmap bounds; also the ring's center.
		 */
		private float mClickX;														//touch 좌표
		private float mClickY;
		private Paint mCirclePnt;
		
		public ColorMainPicker(Context context, int width, int height, int gap_px) {
			super(context);
			mCircleRadius = Util.getPxFromDip(context, 6);
			init(context);
			
			//size 수정
			setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		}
		
		//class 초기화
		private void init(Context context) {
			// The ring starts at the top-left corner until the first touch moves it.
			mClickX = 0;
			mClickY = 0;
			
			// The ring is a 2dp stroke; its final color here is transparent, so no ring shows
			// until a press sets it white.
			mCirclePnt = new Paint();
			
			mCirclePnt.setColor(Color.WHITE);
			mCirclePnt.setStrokeWidth(Util.getPxFromDip(context, 2));
			mCirclePnt.setStyle(Paint.Style.STROKE);
			mCirclePnt.setColor(Color.TRANSPARENT);
		}
		
		/**
		 * Recycles the gradient bitmap and drops the paints and the canvas reference.
		 */
		public void clearRes() {
			mCanvas = null;
			mPaint = null;
			mCirclePnt = null;
			
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// mPaint is null until the bitmap is built; building here rather than in the
			// constructor is needed because getWidth and getHeight are zero before layout.
			if(mPaint == null) {
				drawBackgroudColor();
			}
				
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			// The frame's canvas is kept only so drawCircle can draw the ring onto this same
			// frame.
			mCanvas = canvas;
			drawCircle();
		}
		
		/**
		 * @category 색상표 그리기
		 */
		private void drawBackgroudColor() {
			// Hue stops sit about 0.17 apart with red at both ends, so the sweep wraps back to
			// red; the vertical stops run white, transparent at the middle, black at the bottom.
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			
			//각 layout size 계산
	    	int width = getWidth();
	    	int height = getHeight();
	    	
	    	//horizontal color palette
			int color_h_point[] = {
					Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
			};

			//각 색상의 위치
			float pos_h_point[] = {
				(float) 0, (float) 0.17, (float) 0.34, (float) 0.51, (float) 0.68, (float) 0.85, (float) 1
			};
			
			//vertical color palette
			int color_v_point[] = {
					Color.WHITE, Color.TRANSPARENT, Color.BLACK
			};

			//각 색상의 위치
			float pos_v_point[] = {
				(float) 0, (float) 0.5, (float) 1.0
			};
			
			LinearGradient hor_color_shader = 
					new LinearGradient(0, 0, width - 1, 0, color_h_point, pos_h_point, Shader.TileMode.REPEAT);
			
			LinearGradient ver_color_shader = 
					new LinearGradient(0, 0, 0, height - 1, color_v_point, pos_v_point, Shader.TileMode.CLAMP);
			
	        // SRC_ATOP lays the vertical gradient over the opaque hue sweep, so the middle row
	        // shows pure hue, the top fades toward white and the bottom toward black.
	        ComposeShader composeShader = new ComposeShader(hor_color_shader, ver_color_shader, PorterDuff.Mode.SRC_ATOP);
	        mPaint.setShader(composeShader);
	        
	        //color palette를 담기 위하 bitmap 선언
	        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas tmp_canvas = new Canvas(mBitmap);									// bitmap을 이용하여 canvas 생성

	        //bitmap에 color pallet 저장
	        tmp_canvas.drawRect(0, 0, width, height, mPaint);
	        
	        // With the shader removed, drawing the bitmap with mPaint in onDraw only copies its
	        // pixels.
	        mPaint.setShader(null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			boolean ret = false;
			
		    switch (event.getAction()) {
		    	// No break: a press resets the listener's table, shows the ring, then samples a
		    	// color exactly like a move.
		    	case MotionEvent.ACTION_DOWN:
		    		//picker 색상표 초기화
		    		mListener.resetColorTable();
		    		mCirclePnt.setColor(Color.WHITE);
		    		
		    	case MotionEvent.ACTION_MOVE:
		    		//touch event 정보 저장
		    		mClickX = event.getX();
		    		mClickY = event.getY();
		    		
		    		//좌표가 영역 밖일 경우
		    		if(mClickX < 0) mClickX = 0;
		    		else if(mClickX >= mBitmap.getWidth()) mClickX = mBitmap.getWidth() - 1;
		    		
		    		if(mClickY < 0) mClickY = 0;
		    		else if(mClickY >= mBitmap.getHeight()) mClickY = mBitmap.getHeight() - 1;
		    		
		    		//touch 위치의 pixel color 정보 가져오기
		    		mSetColor = mBitmap.getPixel((int) mClickX, (int) mClickY);
		    		
		    		//brightness picker 색상표 변경
		    		mColorPickerBrightness.drawBackgroudColor(mSetColor);
		    		mColorPickerBrightness.setPickerSampleColor();
		    		mColorPickerBrightness.invalidate();
		    		
		    		//picker 색상표 다시 그림
		    		invalidate();
		    		
		    		ret = true;
		    		break;
		    		
		    	// Release reuses the point stored by the last down or move, not the up event's
		    	// coordinates, then hides the ring and sends the final color through
		    	// setPickerColor.
		    	case MotionEvent.ACTION_UP:
		    		//touch 위치의 pixel color 정보 가져오기
		    		mSetColor = mBitmap.getPixel((int) mClickX, (int) mClickY);
		    		
		            //picker 색상표 초기화
		    		mCirclePnt.setColor(Color.TRANSPARENT);
		    		
		    		//brightness picker 색상표 변경
		    		mColorPickerBrightness.drawBackgroudColor(mSetColor);
		    		mColorPickerBrightness.setPickerColor();
		    		mColorPickerBrightness.invalidate();
		    		
		    		//picker 색상표 다시 그림
		    		invalidate();
		    		
		            ret = true;
		            break;
		    }
		    
		    return ret;
		}
		
	    /**
	     * @category 선택된 좌표에 color circle 그리기
	     */
	    private void drawCircle() {
	    	// A non-null mPaint means the field bitmap has been built.
	    	if(mCanvas != null && mPaint != null) {
	    		mCanvas.drawCircle(mClickX, mClickY, mCircleRadius, mCirclePnt);
	    	}
	    }
	}
	
	/**
	 * Brightness strip: a bitmap with a diagonal white-color-black gradient and a vertical marker
	 * at mClickX; the color under the marker's middle row is what it reports.
	 */
	public class ColorPickerBrightness extends ImageView {
		private Bitmap mBitmap;															//brightness color
		private Canvas mCanvas;															//brightness color canvas
		private Paint mPaint;															//background color paint
		private Paint mRectPnt;															//rect색상
		private Paint mRectPntBlack;													//rect테두리 색상
		private float mClickX;															//touch X 좌표
		/**
		 * Size is fixed at construction, unlike the field, which reads its size at draw time.
		 */
		private int mWidth;
		private int mHeight;
		
		public ColorPickerBrightness(Context context, int width, int height, int gap_px) {
			super(context);			
			mWidth = width;
			mHeight = height;
			
			init(context);
			setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
		}
		
		private void init(Context context) {
			// The marker starts centered, where the gradient is at its 0.5 stop, so the first
			// sample is the unaltered picked color.
			mClickX = mWidth / 2;
			
			mRectPnt = new Paint();
			
			mRectPnt.setColor(Color.WHITE);
			mRectPnt.setStrokeWidth(Util.getPxFromDip(context, 2));
			mRectPnt.setStyle(Paint.Style.STROKE);
			
			mRectPntBlack = new Paint();
			
			mRectPntBlack.setColor(Color.BLACK);
			mRectPntBlack.setStrokeWidth(1);
			mRectPntBlack.setStyle(Paint.Style.STROKE);
		}
		
		public void clearRes() {
			mCanvas = null;
			mPaint = null;
			mRectPnt = null;
			mRectPntBlack = null;
			
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		
		/**
		 * @category 색상표 그리기
		 */
		public void drawBackgroudColor(int color) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			
			//background color palette
			int color_v_point[] = {
					Color.WHITE, color, Color.BLACK
			};

			//각 색상의 위치
			float pos_v_point[] = {
				(float) 0, (float) 0.5, (float) 1.0
			};
			
			LinearGradient ver_color_shader = 
					new LinearGradient(0, 0, mWidth, mHeight, color_v_point, pos_v_point, Shader.TileMode.CLAMP);
			
	        mPaint.setShader(ver_color_shader);
	        
	        //color palette를 담기 위하 bitmap 선언
	        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
	        Canvas tmp_canvas = new Canvas(mBitmap);									// bitmap을 이용하여 canvas 생성

	        // Inset top and bottom by the marker stroke width (2dp), leaving room for the marker's
	        // outline.
	        Rect rect = new Rect(0, (int) mRectPnt.getStrokeWidth(), mWidth, 
	        		(int) (mHeight - mRectPnt.getStrokeWidth()));
	        
	        RectF rectF = new RectF(rect);  
	        
	        //bitmap에 color pallet 저장
	        tmp_canvas.drawRoundRect(rectF, 3, 3, mPaint);
	        
	        // A translucent black outline (alpha 0x40, 2px) traced around the same rounded
	        // rectangle.
	        Paint paint = new Paint();
	        paint.setColor(0x40000000);
	        paint.setStrokeWidth(2);
	        paint.setStyle(Paint.Style.STROKE);
	        tmp_canvas.drawRoundRect(rectF, 3, 3, paint);
	        
	        mPaint.setShader(null);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Until a field touch builds the strip, it is built from the current mSetColor; at
			// start that is black, giving white, black, black.
			if(mPaint == null) {
				drawBackgroudColor(mSetColor);
			}
			
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			
			mCanvas = canvas;
			drawRect();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			boolean ret = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
		    		//picker 색상표 초기화
		    		mListener.resetColorTable();
		    		// While pressed the marker uses the theme color; no break, so the press also
		    		// samples like a move.
		    		mRectPnt.setColor(getResources().getColor(R.color.theme_default_color));
		    		
				case MotionEvent.ACTION_MOVE:
		    		//touch event 정보 저장
		    		mClickX = event.getX();
		    		// The lower clamp is 1 rather than 0; e.g. on a 280-wide strip, x 500 becomes
		    		// 279 and x -3 becomes 1.
		    		if(mClickX < 1) mClickX = 1;
		    		else if(mClickX >= mBitmap.getWidth()) mClickX = mBitmap.getWidth() - 1;
		    		
		    		// Reads the middle-row pixel and pushes it to the listener as a preview.
		    		mSetColor = setPickerSampleColor();
		    		
		    		//picker 색상표 다시 그림
		    		invalidate();
		    		
		    		ret = true;
		    		break;
		    		
		    	// Release restores the white marker and reports the color at the last stored x as
		    	// final.
		    	case MotionEvent.ACTION_UP:
		            //picker 색상표 초기화
		    		mRectPnt.setColor(Color.WHITE);
		    		
		    		mSetColor = setPickerColor();
		    		
		    		//picker 색상표 다시 그림
		    		invalidate();
		    		
		            ret = true;
		            break;
		    }
		    
		    return ret;
		}
		
	    /**
	     * @category 선택된 좌표에 rectangle 그리기
	     */
	    private void drawRect() {
	    	if(mCanvas != null && mPaint != null) {
	    		// Outer marker is mCircleRadius wide in the marker paint; with stroke s, two black
	    		// outlines follow, one at mClickX±s inside the insets and one at mClickX±2s over
	    		// the full height.
	    		mCanvas.drawRect(mClickX - mCircleRadius / 2, (mRectPnt.getStrokeWidth()) / 2, mClickX + mCircleRadius / 2 , mHeight - (mRectPnt.getStrokeWidth())/2, mRectPnt);
	    		//black line 삽입
	    		mCanvas.drawRect(mClickX - mRectPnt.getStrokeWidth(),  (mRectPnt.getStrokeWidth()), mClickX + mRectPnt.getStrokeWidth(), mHeight - (mRectPnt.getStrokeWidth()) - 1, mRectPntBlack);
	    		mCanvas.drawRect(mClickX - 2 * mRectPnt.getStrokeWidth(), 0, mClickX + 2 * mRectPnt.getStrokeWidth(), mHeight - 1, mRectPntBlack);
	    	}
	    }
	    
	    /**
	     * @category Bright 색상 결정, 실시간 sample 색상으로 사용
	     */
	    public int setPickerSampleColor() {
	    	// Called both from this strip's touches and from field touches; in the latter case it
	    	// uses the stored mClickX, which starts at mWidth/2. It differs from setPickerColor
	    	// only in the listener callback.
	    	mSetColor = mBitmap.getPixel((int) mClickX, mHeight / 2);
	    	mListener.setPickerSampleColor(mSetColor);
	    	
	    	return mSetColor;
	    }
	    
	    /**
	     * @category Bright 색상 결정, touch up event에서 호출
	     */
	    public int setPickerColor() {
	    	mSetColor = mBitmap.getPixel((int) mClickX, mHeight / 2);
	    	mListener.setPickerColor(mSetColor);
	    	
	    	return mSetColor;
	    }
	}
	
}
