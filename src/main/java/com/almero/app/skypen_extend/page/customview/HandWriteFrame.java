/*
 * Shows a movable, resizable rectangle (the frame) over a writing area and turns single-finger
 * touches into one of three actions: dragging the frame, resizing it from its corner button at a
 * fixed aspect ratio, or scrolling the content behind it through HandWriteFrameListener. All frame
 * geometry is held in mFrameLayout: its left and top margins give the position and its width and
 * height give the size, and every drag, resize and auto-step edits it and then calls
 * requestLayout. The zoom button's onTouch flags resize mode on ACTION_DOWN, and onTouchEvent on
 * this view then runs the rest of the gesture. autoMoveFrame steps the frame across the area line
 * by line, asking the listener to scroll the content when the frame reaches an edge. After
 * clearResource the object is no longer usable, because mFrameLayout and the child views are null.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.HandWriteFrameListener;

public class HandWriteFrame extends RelativeLayout implements View.OnTouchListener {

	private Context mContext;
    private int mWidth;
    private int mHeight;
    /**
     * Total height passed to the constructor; mHeight is derived from it by subtracting the edit
     * layout height.
     */
    private int mEditHeight;
    
    private int mSubHeight;
    private int mHandEditLayoutHeight;
    /**
     * Frame width divided by height, fixed at construction; zoomAction keeps every resize at this
     * ratio.
     */
    private float mFrameRate;
    private int mHandEditWidth;
    private int mHandEditHeight;
    private int mFrameBtnSize;
    /**
     * Last finger position used by drag; setPos advances it only on an axis that was not clamped.
     */
    private float mPrevX;
	private float mPrevY;
	private float mPrevScrollX;
	private float mPrevScrollY;
	private float mPrevZoomX;
	private float mPrevZoomY;
	
	private boolean enableMove = true;
	
    /*
     * Frame View Component Starts
     * */
    private HandWriteFrameListener mListener;
    private RelativeLayout mFrameView;
    private RelativeLayout mDummyView;
    private ImageView mFrameZoomBtn;
    private LayoutParams mFrameLayout;
    /*
     * Frame View Component Ends
     * */
    
    private float mStartX;
    private float mStartY;
    /**
     * Left margin that line-style moves return to; it is set by setMove, at the end of a drag, and
     * read by autoMoveFrame.
     */
    private int mEnterPoint;
    
    /* start :: for hand-writing */
    private boolean hasDrawing = false;
    
    public HandWriteFrame(Context context, int width, int height, int editWidth, int editHeight, int subHeight ) {
        super(context);
        mContext = context;

        /* full edit mode */
        mHandEditLayoutHeight = getResources().getDimensionPixelSize(R.dimen.hand_layout_edit_height) +
        		getResources().getDimensionPixelSize(R.dimen.hand_layout_toolbar_height) +
        		subHeight - Util.getPxFromDip(mContext, 2);
        mSubHeight = subHeight;
        mEditHeight = height;
        mWidth = width;
        mHeight = mEditHeight - mHandEditLayoutHeight;
        mHandEditWidth = editWidth;
		mHandEditHeight = editHeight;
		
		setLayoutParams(new LayoutParams(mWidth, mHeight));
        
        /* start :: initialize control component parameter properties. */
        int initFrameWidth = (int)((float)editWidth * 0.235);
        int initFrameHeight = (int)((float)editHeight * 0.235);
        mFrameRate = (float)initFrameWidth / initFrameHeight;
        mFrameBtnSize = Util.getPxFromDip(context, 25);
        /* end :: initialize control component parameter properties. */
        
        initLayout(initFrameWidth, initFrameHeight);        
    }
    
    public void initLayout(int frameWidth, int frameHeight) {
        mFrameView = new RelativeLayout(mContext);
        mFrameView.setLayoutParams(new LayoutParams(frameWidth, frameHeight));
        mFrameLayout = (LayoutParams) mFrameView.getLayoutParams();
        // For right-to-left testing the frame starts 15dp from the right edge instead of the left;
        // in both cases it is 48dp from the top.
        if ( SkyPenFeature.USE_ARABIC_TEST ) {
        	mFrameLayout.setMargins( mWidth - frameWidth - Util.getPxFromDip(mContext, 15),
            		Util.getPxFromDip(mContext, 48), 0, 0);
        } else {
            mFrameLayout.setMargins(Util.getPxFromDip(mContext, 15),
            		Util.getPxFromDip(mContext, 48), 0, 0);
        }
        
        mDummyView = new RelativeLayout(mContext);
        mDummyView.setLayoutParams(new LayoutParams(frameWidth, frameHeight));
        mDummyView.setBackgroundResource(R.drawable.hand_frame_field);
        
        mFrameZoomBtn = new ImageView(mContext);
        mFrameZoomBtn.setLayoutParams(new LayoutParams(mFrameBtnSize, mFrameBtnSize));
        LayoutParams temp = (LayoutParams) mFrameZoomBtn.getLayoutParams();
        // Places the zoom button in the frame's bottom-right corner; setFrameLayout repeats this
        // after every resize.
        temp.setMargins(mFrameLayout.width - mFrameBtnSize, mFrameLayout.height - mFrameBtnSize, 0, 0);
        mFrameZoomBtn.setBackgroundResource(R.drawable.btn_hand_frame_size);
        mFrameZoomBtn.setOnTouchListener(this);
        mFrameView.addView(mDummyView);
        mFrameView.addView(mFrameZoomBtn);
        addView(mFrameView);
    }
    
    public void setListener(HandWriteFrameListener listener) {
    	mListener = listener;
    }
    
    public void reSizeFrameView(boolean isShowing) { 

    	// Extra height reserved below the frame, chosen from the navigation-bar feature flags; it
    	// replaces subHeight in the constructor's formula.
    	int naviHeight = 0;
    	if ( Util.hasNavigationBar() ) {
    		if ( SkyPenFeature.USE_HIDE_NAVIBAR ) {
    			if ( SkyPenFeature.USE_FULL_EDIT ) naviHeight += mSubHeight;
    			if ( isShowing ) naviHeight += Util.getPxFromDip(mContext, Util.getNaviHeight(mContext));
    		} else {
    			naviHeight += mSubHeight;
    		}
    	} else {
    		if ( !SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW ) naviHeight += mSubHeight;
    	}
    	
    	mHandEditLayoutHeight = getResources().getDimensionPixelSize(R.dimen.hand_layout_edit_height) +
    			getResources().getDimensionPixelSize(R.dimen.hand_layout_toolbar_height) +
    			naviHeight - Util.getPxFromDip(mContext, 2);
    	mHeight = mEditHeight - mHandEditLayoutHeight;
    	
    	setLayoutParams(new LayoutParams(mWidth, mHeight));
    	
    	// After shrinking, pulls the frame up so its bottom stays within the new mHeight; the left
    	// margin is kept.
    	if ( isShowing ) {
    		if ( (mFrameLayout.topMargin + mFrameLayout.height) > mHeight ) {
    			mFrameLayout.setMargins(mFrameLayout.leftMargin,
    					mHeight - mFrameLayout.height, 0, 0);
    		}
    	}
    	
    	if ( mListener != null ) {
        	mListener.onHandWriteFrameChanged();
        }
    	
    	requestLayout();
    }
    
    /**
     * Moves the frame by a delta and clamps it to the view. On a clamped axis the frame is pinned
     * to the edge and the delta is zeroed, e.g. with mWidth 1000, width 200 and left 750, x = 100
     * gives 1050 > 1000, so left becomes 800.
     */
    public void setPos(int x, int y) {
    	if ( (mFrameLayout.leftMargin + x) < 0 ) {
    		mFrameLayout.leftMargin = 0;
    		x = 0;
    	} else if ( (mFrameLayout.leftMargin + x + mFrameLayout.width) > mWidth ) {
    		mFrameLayout.leftMargin = mWidth - mFrameLayout.width;
    		x = 0;
    	} else {
    		mPrevX += x;
    	}
    	
    	if ( (mFrameLayout.topMargin + y) < 0 ) {
    		mFrameLayout.topMargin = 0;
    		y = 0;
    	} else if ( (mFrameLayout.topMargin + y ) + mFrameLayout.height > mHeight ) {
    		mFrameLayout.topMargin = mHeight - mFrameLayout.height;
    		y = 0;
    	} else {
    		mPrevY += y;
    	}
    	
    	// The right and bottom margins are set to the negative of this view's width and height.
    	mFrameLayout.setMargins(mFrameLayout.leftMargin + x, 
    			mFrameLayout.topMargin + y,
    			-getLayoutParams().width,
    			-getLayoutParams().height);
    }
    
    public int getFrameLeft() {
    	return mFrameLayout.leftMargin;
    }
    
    public int getFrameTop() {
    	return mFrameLayout.topMargin;
    }
    
    public int getFrameWidth() {
    	return mFrameLayout.width;
    }
    
    public int getFrameHeight() {
    	return mFrameLayout.height;
    }
    
    /**
     * Detaches the children and drops the references, then recycles this view's tree; none of the
     * frame methods can be called afterwards.
     */
    public void clearResource() {
    	if( mFrameView != null ) {
    		mFrameView.removeAllViews();
        	mFrameView.setBackgroundDrawable(null);
        	mFrameView = null;
    	}
    	if( mDummyView != null ) {
    		mDummyView.setBackgroundDrawable(null);
        	mDummyView = null;
    	}
    	mListener = null;
    	mFrameLayout = null;
    	mContext = null;
    	if(mFrameZoomBtn != null) {
    		mFrameZoomBtn.setBackgroundDrawable(null);
        	mFrameZoomBtn = null;
    	}
    	RecycleUtils.recursiveRecycle(this);
    	this.removeAllViews();
        System.gc();
    }
    
    /**
     * Also records the current left margin as the return point for autoMoveFrame.
     */
    public void setMove(boolean enable) {
    	enableMove = enable;
    	mEnterPoint = mFrameLayout.leftMargin;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	boolean result = false;
    	
    	if ( !enableMove ) {
    		return false;
    	}
    	
    	// A second finger ends any drag or resize and commits the drawing; the event is not
    	// consumed in this case.
    	if ( event.getPointerCount() > 1 ) {
    		if ( mFrameZoomBtn.isActivated() ) mFrameZoomBtn.setActivated(false);
    		if ( mDummyView.isActivated() ) mDummyView.setActivated(false);
    		applyDrawing();
    	} else {
	    	float x = event.getRawX();
	    	float y = event.getRawY();
	    	
	    	switch(event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    		// The zoom button's onTouch has already activated it for this ACTION_DOWN, so only
	    		// the zoom start point is recorded.
	    		if ( mFrameZoomBtn.isActivated() ) {
	    			mPrevZoomX = x;
	    			mPrevZoomY = y;
	    		} else {
	    			Rect rtFrame = new Rect();
		            this.getWindowVisibleDisplayFrame(rtFrame);
		            
		            // The raw y is in screen coordinates, so the frame's top is shifted by the
		            // window's visible top and the action bar height, while raw x is compared with
		            // the left margin directly.
		            int top = rtFrame.top;
		            int navi = mListener != null ? mListener.getActionBarHeight() : 0;
		            top = top + mFrameLayout.topMargin + navi;
	    			
	    			if( (x > mFrameLayout.leftMargin) && (x < mFrameLayout.leftMargin + mFrameLayout.width)
	    					&& (y > top) && (y < mFrameLayout.height + top) ) {
	    				mDummyView.setActivated(true);
	    			} else {
	    				// A touch outside the frame starts a content scroll from this point.
	    				mPrevScrollX = x;
	    				mPrevScrollY = y;
	    			}
	    		}
	    		touch_start(x, y);
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		// The pending drawing is committed on every move before the frame or content
	    		// shifts.
	    		applyDrawing();
	    		if ( mFrameZoomBtn.isActivated() ) {
	    			zoomAction(x, y);
	    		} else if ( mDummyView.isActivated() ) {
	    			touch_move(x, y);
	    		} else {
	    			scrollAction(x, y);
	    		}
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		// a short tap without movement does not count as a frame change
	    		if ( event.getEventTime() - event.getDownTime() < 300
	    				&& Math.abs(mStartX - event.getRawX()) < 20
	    				&& Math.abs(mStartY - event.getRawY()) < 20) {
	    		} else {
	    			if ( mListener != null ) mListener.onHandWriteFrameChanged();
	    		}
	    		
	    		if ( mFrameZoomBtn.isActivated() ) {
	    			mFrameZoomBtn.setActivated(false);
	    		}
	    		
	    		if ( mDummyView.isActivated() ) {
	    			// A finished drag makes the frame's new left edge the return point for
	    			// line-style moves.
	    			mEnterPoint = mFrameLayout.leftMargin;
	    			mDummyView.setActivated(false);
	    		}
	    		break;
	    	}
	    	result = true;
    	}
    	return result;
    }
    
    private void touch_start(float x, float y) {
        mPrevX = x;
        mPrevY = y;
        mStartX = x;
        mStartY = y;
    }
    
    /**
     * The drag delta is taken from the last applied position. After the move, positionCheck nudges
     * the content by 10dp when the frame touches an edge.
     */
    private void touch_move(float x, float y) {
    	int nx = (int) (x - mPrevX); 
    	int ny = (int) (y - mPrevY);
    	setPos(nx, ny);
    	requestLayout();
    	
    	positionCheck(Util.getPxFromDip(mContext, 10), Util.getPxFromDip(mContext, 10), false);
    }
    
    private void scrollAction(float x, float y) {
    	// Delta is previous minus current, so moving the finger left gives a positive x scroll.
    	// The previous point advances only on an axis that actually moved.
    	float scrollX = mPrevScrollX - x;
    	float scrollY = mPrevScrollY - y;
    	if ( mListener != null ) {
    		mListener.setTransByHandFrame((int)scrollX, (int)scrollY);
    	}
    	
    	if(Float.compare(scrollY, 0.f) != 0) {
    		mPrevScrollY = y;
    	}
    	
    	if(Float.compare(scrollX, 0.f) != 0) {
    		mPrevScrollX = x;
    	}
    	requestLayout();
    }
    
    /**
     * Resizes from the corner button between 20% and 100% of the edit size. First each axis delta
     * is clamped, then the other axis is recomputed from the ratio, and if the result breaks any
     * bound the whole step is dropped.
     */
    private void zoomAction(float x, float y) {
    	int minWidth = (int) ((float) mHandEditWidth * 0.2);
    	int minHeight = (int) ((float) mHandEditHeight * 0.2);
    	
    	int maxWidth = mHandEditWidth;
    	int maxHeight = mHandEditHeight;
    	
    	int left = mFrameLayout.leftMargin;
    	int top = mFrameLayout.topMargin;
    	int right = mWidth - mFrameLayout.leftMargin - mFrameLayout.width;
    	int bottom = mHeight - mFrameLayout.topMargin - mFrameLayout.height;
    	
    	int nleft = left;
    	int ntop = top;
    	int nright = right;
    	int nbottom = bottom;
    	
    	int width = mFrameLayout.width;
    	int height = mFrameLayout.height;
    	
    	int widthd = (int) (x - mPrevZoomX); 
    	int heightd = (int) (y - mPrevZoomY);
    	
    	// Growth past the right edge is refused outright, while the size limits are clamped
    	// instead.
    	if( (left + width + widthd) > mWidth ) {
    		widthd = 0;
    	} else if(width + widthd > maxWidth) {
			widthd = maxWidth - width;
    	} else if(width + widthd < minWidth) {
			widthd = minWidth - width;
    	}
    	
    	if( (top + height + heightd) > mHeight ) {
    		heightd = 0;
    	} else if(height + heightd > maxHeight) {
    		heightd = maxHeight - height;
    	} else if(height + heightd < minHeight) {
			heightd = minHeight - height;
    	}
    	
    	// keep the frame's aspect ratio, following the larger delta
    	if(Math.abs(widthd) < Math.abs(heightd)) {
    		// Example: with a ratio of 1.5 and a size of 300x200, a drag of +30, +5 follows the x
    		// delta, so heightd = 330 / 1.5 - 200 = 20, giving 330x220.
    		widthd = (int) ((float) (height + heightd) * mFrameRate - width); 
    	} else {
    		heightd = (int) ((float) (width + widthd) / mFrameRate - height);
    	}
    	
    	if( (left + width + widthd) > mWidth ) {
    		widthd = 0;
    		heightd = 0;
    	} else if( width + widthd > maxWidth ) {
			widthd = 0;
    		heightd = 0;
    	} else if( width + widthd < minWidth ) {
			widthd = 0;
    		heightd = 0;
    	} else if( (top + height + heightd) > mHeight ) {
    		widthd = 0;
    		heightd = 0;
    	} else if( height + heightd > maxHeight ) {
    		widthd = 0;
    		heightd = 0;
    	} else if( height + heightd < minHeight ) {
			widthd = 0;
    		heightd = 0;
    	} else {
    		nright = (mWidth - mFrameLayout.leftMargin) - (mFrameLayout.width + widthd);
	    	nbottom = (mHeight - mFrameLayout.topMargin) - (mFrameLayout.height + heightd);
    	}
    	
    	// A zero on either axis means no change at all, so the frame never loses its ratio.
    	if( widthd == 0 || heightd == 0 ) {
    		widthd = 0;
        	heightd = 0;
        	nright = right;
        	nbottom = bottom;
    	}
    	
    	// The zoom start point advances only when a change was applied, so small finger motions
    	// add up until they produce a resize.
    	if( widthd != 0 ) {
    		mPrevZoomX = x; 
    	}
    	if( heightd != 0 ) {
	    	mPrevZoomY = y;
    	}
    	mFrameLayout.width = mFrameLayout.width + widthd;
        mFrameLayout.height = mFrameLayout.height + heightd;
        mFrameLayout.setMargins(nleft, ntop, nright, nbottom);
        
        setFrameLayout(mFrameLayout.width, mFrameLayout.height);
        requestLayout();
    }
    
    /**
     * Resizes the background view and moves the zoom button to the new bottom-right corner.
     */
    private void setFrameLayout(int width, int height) {
    	mDummyView.setLayoutParams(new LayoutParams(width, height));
        LayoutParams temp = (LayoutParams) mFrameZoomBtn.getLayoutParams();
        temp.setMargins(width - mFrameBtnSize, mFrameLayout.height - mFrameBtnSize, 0, 0);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the gesture continues to this frame's onTouchEvent.
		if (event.getPointerCount() <= 1) {
			float x = event.getRawX();
	    	float y = event.getRawY();
	    	switch(event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    		if ( v.equals(mFrameZoomBtn) ) {
	    			mFrameZoomBtn.setActivated(true);
	    			mPrevZoomX = x;
	    			mPrevZoomY = y;
	    		}
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		if ( mFrameZoomBtn.isActivated() ) mFrameZoomBtn.setActivated(false);
	    		break;
	    	}
		}
		return false;
	}
	
	/**
	 * Steps the frame by 70% of its width horizontally or by its full height vertically. At an
	 * edge it asks the listener to scroll the content, and when setTransByHandFrame returns 0 it
	 * snaps to the edge or wraps to the next line.
	 */
	public void autoMoveFrame(int dir) {
		
		if ( mListener == null ) {
			return;
		}
		
		int left = mFrameLayout.leftMargin;
		int top = mFrameLayout.topMargin;
		int width = mFrameLayout.width;
		int height = mFrameLayout.height;
		
		int widthMove = (int) (width * 0.7);
		int heightMove = height;
		
		int recall = -1;
		// Remaps forward and back steps to the mirrored codes 6 and 7; codes 3, 5 and 8 are
		// unchanged.
		if ( SkyPenFeature.USE_ARABIC_TEST ) {
			// mirror the horizontal moves for right-to-left writing
			if ( dir == 1 || dir == 2 ) {
				dir = 6;
			} else if ( dir == 4 ) {
				dir = 7;
			}
    	}
		if( dir == 1 || dir == 2 ) {
			if ( (left + width + widthMove) > mWidth ) {
				int res = mListener.setTransByHandFrame(widthMove, 0);
				// A result of 0 leaves the frame to move itself. At the right edge it wraps to
				// mEnterPoint, scrolls the content back by six view widths and queues a step down,
				// unless getHandScrollY(false) returns 2 with the frame's bottom at mHeight.
				if ( res == 0 ) {
					if ( (left + width) >= mWidth ) {
						if( mListener.getHandScrollY(false) != 2 || (top + height) != mHeight ) {
							left = mEnterPoint;
							mListener.setTransByHandFrame(mWidth * -1 * 6, 0);
							recall = 3;
						}
					} else {
						left = mWidth - width;
					}
				}
			} else {
				left += widthMove;
			}
		} else if( dir == 4 ) {
			if ( (left - widthMove) < 0 ) {
				int res = mListener.setTransByHandFrame(widthMove * -1, 0);
				if ( res == 0 ) {
					if ( left <= 0 ) {
						if( mListener.getHandScrollY(false) != 0 || top != 0 ) {
							left = mWidth - width;
							// Wraps to the right end of the line above and queues a step up.
							mListener.setTransByHandFrame(mWidth * 6, 0);
							recall = 5;
						}
					} else {
						left = 0;
					}
				}
			} else {
				left -= widthMove;
			}
		} else if( dir == 6 ) {
			if ( (left - widthMove) < 0 ) {
				int res = mListener.setTransByHandFrame(widthMove * -1, 0);
				if ( res == 0 ) {
					if ( left <= 0 ) {
						if( mListener.getHandScrollY(false) != 2 || (top + height) != mHeight ) {
							left = mEnterPoint;
							mListener.setTransByHandFrame(mWidth * 6, 0);
							recall = 3;
						}
					} else {
						left = 0;
					}
				}
			} else {
				left -= widthMove;
			}
		} else if( dir == 7 ) {
			if ( (left + width + widthMove) > mWidth ) {
				int res = mListener.setTransByHandFrame(widthMove, 0);
				if ( res == 0 ) {
					if ( (left + width) >= mWidth ) {
						if( mListener.getHandScrollY(false) != 0 || top != 0 ) {
							left = 0;
							mListener.setTransByHandFrame(mWidth * -1 * 6, 0);
							recall = 5;
						}
					} else {
						left = mWidth - width;
					}
				}
			} else {
				left += widthMove;
			}
		} else if( dir == 3 ) {
			if ( (top + height + heightMove) > mHeight ) {
				int res = mListener.setTransByHandFrame(0, heightMove);
				if ( res == 0 || mListener.getHandScrollY(false) == 2 ) {
					top = mHeight - height;
				}
			} else {
				top += height;
			}
		} else if( dir == 5 ) {
			if ( (top - heightMove) < 0 ) {
				int res = mListener.setTransByHandFrame(0, heightMove * -1);
				if ( res == 0 || mListener.getHandScrollY(false) == 0 ) {
					top = 0;
				}
			} else {
				top -= heightMove;
			}
		} else if ( dir == 8 ) {
			if ( (top + height + heightMove) > mHeight ) {
				int res = mListener.setTransByHandFrame(0, heightMove);
				if ( res == 0 || mListener.getHandScrollY(false) == 2 ) {
					top = mHeight - height;
				}
			} else {
				top += height;
			}
			left = mEnterPoint;
		}
		mFrameLayout.setMargins(left, top, 0, 0);
		requestLayout();
		// Only horizontal codes set recall, and the recursive call uses 3 or 5, so the recursion
		// goes at most one level deep; the listener is then told of the change twice.
		if ( recall != -1 ) {
			autoMoveFrame(recall);
		}
		if ( mListener != null ) {
        	mListener.onHandWriteFrameChanged();
        }
	}
	
	/**
	 * Returns a content scroll when the frame touches an edge. In the non-auto mode, the top or
	 * left edge gives a negative step and the bottom or right edge a positive one, e.g. a frame at
	 * the left with trend 30 gives setTransByHandFrame(-30, 0).
	 */
	private void positionCheck(int trend, int per, boolean byAuto) {

		int top = mFrameLayout.topMargin;
		int height = mFrameLayout.height;
		int left = mFrameLayout.leftMargin;
		int width = mFrameLayout.width;
		int topVal = 0;
		int leftVal = 0;
		
		// In the auto mode the sign of each step chooses the edge that is checked.
		if ( byAuto ) {
			if ( per > 0 ) {
				if (  (top + height) >= mHeight ) topVal = per;
			} else {
				if ( top <= 0 ) topVal = per;
			}
			
			if ( trend > 0 ) {
				if (  (left + width) >= mWidth ) leftVal = trend;
			} else {
				if ( left <= 0 ) leftVal = trend;
			}
		} else {
			if ( top <= 0 ) {
				topVal = per * -1;
			} else if ( (top + height) >= mHeight ) {
				topVal = per;
			}
	
			if ( left <= 0 ) {
				leftVal = trend * -1;
			} else if ( (left + width) >= mWidth ) {
				leftVal = trend;
			}
		}
		
		if(Float.compare(topVal, 0.f) != 0
				|| Float.compare(leftVal, 0.f) != 0) {
			mListener.setTransByHandFrame(leftVal, topVal);
		}
	}
	
	/* start :: Drawing functions for hand-writing layout */
	public void setDrawing(Bitmap bitmap) {
		if ( mFrameView != null ) {
			// A null bitmap clears the background and the flag that was just set.
			hasDrawing = true;
			mFrameView.setBackgroundDrawable(null);
			if ( bitmap == null ) resetDrawing();
			else mFrameView.setBackgroundDrawable( new BitmapDrawable(bitmap) );
		}
	}
	
	public void resetDrawing() {
		hasDrawing = false;
	}
	
	public boolean hasDrawing() {
		return hasDrawing;
	}
	
	public void applyDrawing() {
		// The listener is asked to take the handwriting before the frame's preview background is
		// removed; hasDrawing is left unchanged.
		if ( mListener != null ) mListener.setHandwritingOnDrawingView();
    	mFrameView.setBackgroundDrawable(null);
    }
}
