/*
 * Hosts a single DrawPen that is sized to the edit dimensions passed in, kept in handwriting mode,
 * and registered with this object as its listener. Pen, foreground, drawing, zoom and image calls
 * go down to that DrawPen. Erase and history callbacks from the DrawPen go up to the
 * HandWriteEditListener, and several listener callbacks are left empty.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.component.DrawData;
import com.almero.app.skypen_extend.component.listener.DrawPenListener;
import com.almero.app.skypen_extend.component.listener.HandWriteEditListener;

public class HandWriteEdit extends RelativeLayout implements DrawPenListener {
	private DrawPen mDrawingView;
	private Context mContext;
	private HandWriteEditListener mListener;
	/**
	 * Starts at 1 and changes only through setUpPen, and only while the drawing view still exists.
	 */
	private int mPenMode = 1;
	private int mViewWidth;
	private int mViewHeight;

	public HandWriteEdit(Context context, int tabletWidth, int tabletHeight, int editWidth, int editHeight) {
		super(context);
		mContext = context;
		mViewWidth = editWidth;
		mViewHeight = editHeight;
		
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Built from the edit width and height, so captures and zoom scaling are measured against
		// that size.
		mDrawingView = new DrawPen(mContext, mViewWidth, mViewHeight, 1);
		mDrawingView.setListener(this);
		mDrawingView.setHandWrite(true);
		addView(mDrawingView);
	}

	public void setForeground(boolean mode) {
		if(mDrawingView != null)
			mDrawingView.setForeground(mode);
	}

	public boolean isForeground() {
		if(mDrawingView != null) {
			return mDrawingView.isForeground();
		} else {
			return false;
		}
	}

	public void touchWriteActionUp(boolean mode) {
		if(mDrawingView != null) {
			mDrawingView.touchActionUp(mode);
		}
	}
	
	public int getPenMode() {
		return mPenMode;
	}
	
	public void setDrawing(boolean draw) {
		if(mDrawingView != null) {
			mDrawingView.setDrawing(draw);
		}
	}
	
	/**
	 * Clears the DrawPen bitmap before dropping the reference, then recycles child views before
	 * detaching them; guarded methods do nothing afterwards.
	 */
	public void clearResource() {
		if(mDrawingView != null) {
			mDrawingView.clearBitmap();
			mDrawingView = null;
		}
		mContext = null;
		mListener = null;
		
		RecycleUtils.recursiveRecycle(this);
		removeAllViews();
		
		System.gc();
	}

	public void setListener(HandWriteEditListener listener) {
		mListener = listener;
	}

	@Override
	public void setVisibleUndoBtn(int undoMaxCnt, int undoIndex) {
		// nothing
	}

	/**
	 * Xfermode and mask filter are reset first so paint effects from an earlier mode are gone
	 * before DrawPen applies the new one.
	 */
	public void setUpPen(int penMode) {
		if(mDrawingView != null) {
			mPenMode = penMode;
			mDrawingView.setPaintXfermode(null);
			mDrawingView.setPaintMaskFilter(null);
			mDrawingView.setUpPen(penMode);
		}
	}

	@Override
	public void setBtnVisible(boolean set) {
		// nothing
	}

	@Override
	public boolean getHandWriteMode() {
		return true;
	}

	
	@Override
	public void callHandEditListener() {
		if(mListener != null)
			mListener.setHandwritingOnDrawingView();
	}

	@Override
	public void changePenMode(int penMode) {
		// nothing
	}

	@Override
	public void setHistoryPen() {
		if(mListener != null)
			mListener.setHistoryPen();
	}

	@Override
	public void setHistoryColor(int penMode) {
		// nothing
	}

	/**
	 * With an edit size of 400x300 and a target of 800x600, scale is 2 on each axis and
	 * translation is (200, 150), shifting the view by half the size difference.
	 */
	public void setZoom(float width, float height) {
		if(mDrawingView != null) {
			float scaleX = width / mViewWidth;
			float scaleY = height / mViewHeight;
			mDrawingView.setScaleX(scaleX);
			mDrawingView.setScaleY(scaleY);
			
			float posX = width - mViewWidth;
			float posY = height - mViewHeight;
			mDrawingView.setTranslationX(posX / 2);
			mDrawingView.setTranslationY(posY / 2);
		}
	}
	
	/**
	 * The bitmap is always the unzoomed edit size, and handwrite mode is switched off only for the
	 * offscreen draw, then restored.
	 */
	public Bitmap getDrawingBitmap() {
		Bitmap captureBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(captureBitmap);
		mDrawingView.setHandWrite(false);
		mDrawingView.draw(canvas);
		mDrawingView.setHandWrite(true);
		
		return captureBitmap;
	}

	public void eraseingDraw() {
		mDrawingView.eraseingDraw();
	}

	/**
	 * Both erase overloads pass their arguments straight to the listener without a null check.
	 */
	@Override
	public void callHandEditErase(Path path, Paint paint) {
		mListener.setErasePath(path, paint);
	}

	@Override
	public void callHandEditErase(float x, float y, DrawData drawdata) {
		mListener.setErasePoint(x, y, drawdata);
	}

	public void setBackImage(Bitmap bitmap) {
		mDrawingView.setHandDrawing(bitmap, 0, 0, false);
	}

	public void setFrontImage(Bitmap bitmap) {
		mDrawingView.setFrontImage(bitmap);
	}
	
	/**
	 * Reports the DrawPen's own change flag rather than inspecting the bitmap.
	 */
	public boolean hasDrawing() {
		return mDrawingView.isHWChanged();
	}
}
