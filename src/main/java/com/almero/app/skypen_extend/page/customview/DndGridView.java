package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.GridView;

/**
 * GridView whose cells can be dragged. A long press picks the cell up: an image of it (with the
 * move count) floats under the finger, DragListener hears drag(from, to) at the pick-up and each
 * time the finger reaches another cell, DragingListener hears every move, and DropListener hears
 * drop(from, to) when the finger lifts. "from" is the picked position and "to" the last cell the
 * finger was over. Without a DropListener nothing is picked up.
 */
public class DndGridView extends GridView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DragingListener {
		/** x, y: the finger in the coordinates of this grid's parent. */
		void draging(float x, float y);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;
	private DragingListener mDragingListener;
	private int mMoveCount;

	private boolean mDragging;
	private int mFromPos = INVALID_POSITION;
	private int mToPos = INVALID_POSITION;
	private float mDownX;
	private float mDownY;
	private float mDownRawX;
	private float mDownRawY;
	// The touch point inside the picked cell, so the image keeps its place under the finger.
	private int mOffsetX;
	private int mOffsetY;

	private ShadowImage mShadow;
	private WindowManager.LayoutParams mShadowParams;

	private final Runnable mPickUp = new Runnable() {
		public void run() {
			startDrag();
		}
	};

	public DndGridView(Context context) {
		super(context);
	}

	public DndGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DndGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragingListener(DragingListener listener) {
		mDragingListener = listener;
	}

	/**
	 * Number of items that move together (the checked notes); the dragged image shows it when it is
	 * more than 1.
	 */
	public void setMoveCount(int count) {
		mMoveCount = count;
	}

	/**
	 * Plain GridView touch handling without dragging, for the rear touch pad.
	 */
	public boolean onSuperTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragging) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveDrag(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				// The grid still sees the lift, so the click that ends a long press reaches the
				// item click listener before the drop (SkyPenMoveList keeps the dragged note
				// checked through it).
				super.onTouchEvent(ev);
				if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null) {
					mDropListener.drop(mFromPos, mToPos);
				}
				break;
			}
			return true;
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownRawX = ev.getRawX();
			mDownRawY = ev.getRawY();
			mFromPos = pointToPosition((int) mDownX, (int) mDownY);
			if (mFromPos != INVALID_POSITION) {
				postDelayed(mPickUp, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(ev.getX() - mDownX) > slop || Math.abs(ev.getY() - mDownY) > slop) {
				removeCallbacks(mPickUp);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mPickUp);
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag() {
		View cell = getChildAt(mFromPos - getFirstVisiblePosition());
		if (cell == null || mDropListener == null) {
			return;
		}
		mDragging = true;
		mToPos = mFromPos;

		Bitmap image = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(image));
		mShadow = new ShadowImage(getContext());
		mShadow.setImageBitmap(image);
		mShadow.setCount(mMoveCount);

		mOffsetX = (int) mDownX - cell.getLeft();
		mOffsetY = (int) mDownY - cell.getTop();
		mShadowParams = new WindowManager.LayoutParams();
		mShadowParams.gravity = Gravity.TOP | Gravity.LEFT;
		mShadowParams.x = (int) mDownRawX - mOffsetX;
		mShadowParams.y = (int) mDownRawY - mOffsetY;
		mShadowParams.width = cell.getWidth();
		mShadowParams.height = cell.getHeight();
		mShadowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mShadowParams.format = PixelFormat.TRANSLUCENT;
		getWindowManager().addView(mShadow, mShadowParams);

		if (mDragListener != null) {
			mDragListener.drag(mFromPos, mToPos);
		}
	}

	private void moveDrag(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		mShadowParams.x = (int) ev.getRawX() - mOffsetX;
		mShadowParams.y = (int) ev.getRawY() - mOffsetY;
		getWindowManager().updateViewLayout(mShadow, mShadowParams);

		// Between cells and outside the grid the last cell is kept.
		int to = pointToPosition(x, y);
		if (to != INVALID_POSITION && to != mToPos) {
			mToPos = to;
			if (mDragListener != null) {
				mDragListener.drag(mFromPos, mToPos);
			}
		}
		if (mDragingListener != null) {
			mDragingListener.draging(x + getLeft(), y + getTop());
		}
	}

	private void stopDrag() {
		mDragging = false;
		getWindowManager().removeView(mShadow);
		mShadow = null;
		mShadowParams = null;
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
