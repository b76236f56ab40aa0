/*
 * A GridView that can draw a shelf drawable behind each visible row and scroll a requested
 * position into view. requestPositionToScreen stores the target and requests layout.
 * layoutChildren then leaves a target inside the visible rows (less one row at each end) alone,
 * and otherwise may jump near it before smooth-scrolling it to a third of the way down.
 * requestPositionToScreenDelay holds the target until a draw finds the height has changed from the
 * height recorded at the request. backUpScrollX and requestRestoreScroll save and return to the
 * first visible position and its top offset.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.almero.app.skypen_extend.R;

public class AutoScrollGridView extends GridView {
	
    private static final float PREFERRED_SELECTION_OFFSET_FROM_TOP = 0.33f;
    /**
     * -1 means no scroll request is pending, and the same holds for mDelayPosition.
     */
    private int mRequestedScrollPosition = -1;
    private int mDelayPosition = -1;
    private int mBackupHight;
    /**
     * Holds the top pixel offset of the first visible child, not a horizontal scroll.
     */
    private int mScrollXBackUp;
    private int mFirstBackUp;
    private Context mContext;
    private Drawable mShelf;
    private int mShelfOffset;

    public AutoScrollGridView(Context context) {
        super(context);
        mContext = context;
    }
    
    public AutoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AutoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	clear();
    }
    
    /**
     * Runs on detach; with the shelf dropped, draw skips shelves from then on.
     */
    public void clear(){
    	mContext = null;
    	mShelf = null;
    }
    
    public void setShelf(int rsc){
    	// Resets the offset to the list_shelf_offset dimension, so setShelfOffset has to be called
    	// after setShelf to override it.
    	mShelf = mContext.getResources().getDrawable(rsc);
    	mShelfOffset = mContext.getResources().getDimensionPixelSize(R.dimen.list_shelf_offset);
    }
    
    public void setShelfOffset(int offset){
    	mShelfOffset = offset;
    }
    
    public void requestPositionToScreenDelay(int requestedPosition) {
        mDelayPosition = requestedPosition;
        mBackupHight = this.getHeight();
    }

    public void requestPositionToScreen(int requestedPosition) {
        mRequestedScrollPosition = requestedPosition;
        requestLayout();
    }
    
    /**
     * Clears any pending request, then scrolls with duration 0 to the saved position and top
     * offset.
     */
    public void requestRestoreScroll() {
        mRequestedScrollPosition = -1;
        smoothScrollToPositionFromTop(mFirstBackUp, mScrollXBackUp,0);
    }
    
    public void backUpScrollX() {
        mFirstBackUp = getFirstVisiblePosition();
        View view = getChildAt(0);
        // With no child on screen, the previously saved offset is kept.
        if(view !=null)	mScrollXBackUp = view.getTop();
    }
    
    @Override
    public void draw(Canvas canvas) {
    	// Shelves are drawn before super.draw so they sit behind the items.
    	if (mShelf != null) {
    		canvas.save();
    		int vCount = 0;
    		ViewGroup view = null;
    		// Draw one shelf under each visible row
    		while(true){
    			Rect pframe = new Rect();
    			view = (ViewGroup) getChildAt(vCount);
    			if(view != null){
    				view.getHitRect(pframe);
    				canvas.translate(0, pframe.top+mShelfOffset);
            		mShelf.setBounds(0, 0, getWidth(), mShelf.getIntrinsicHeight());
            		mShelf.draw(canvas);
            		canvas.translate(0, -(pframe.top+mShelfOffset));
            		// Stepping by the column count visits the first child of each row. With 3
            		// columns and positions 10..17 visible (difference 7), vCount goes 0, 3, 6,
            		// then 9 > 7 stops the loop, giving three shelves.
            		vCount += getNumColumns();
            		if(vCount > getLastVisiblePosition() - getFirstVisiblePosition()) break;
    			} else {
    				break;
    			}
    		}
            canvas.restore();
    	}
    	
    	super.draw(canvas);
    	
        // Once the height differs from the recorded one, the delayed target becomes a normal
        // request and a new layout is asked for.
        if (mDelayPosition != -1 && mBackupHight != this.getHeight()) {
            mBackupHight = this.getHeight();
            mRequestedScrollPosition = mDelayPosition;
            mDelayPosition = -1;
            requestLayout();
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mRequestedScrollPosition != -1) {
            int position = mRequestedScrollPosition;
            // The request is cleared first, so it is handled in one layout pass only.
            mRequestedScrollPosition = -1;
            // Make sure our estimate of where it is is middle ish.
            int firstPosition = getFirstVisiblePosition() + getNumColumns();
            int lastPosition = getLastVisiblePosition() - getNumColumns();
            // With 3 columns and 30..59 visible, the window is 33..56 and twoScreen is 46.
            // Position 5 gives 51, which is not below 33, so it only smooth-scrolls. Position 200
            // gives 154, which is past 56, so it jumps to 154 first. A height of 900 puts the
            // target 297 px from the top.
            if (position < firstPosition || position > lastPosition) {
                int screenTopOffset = (int) (getHeight() * PREFERRED_SELECTION_OFFSET_FROM_TOP);
                int twoScreen = (lastPosition - firstPosition) * 2;
                if (position < firstPosition) {
                    // It jumps only when even twoScreen positions beyond the target still lie
                    // before the window. The value is capped at the last item.
                    int preliminarySelection = position + twoScreen;
                    if (preliminarySelection >= getCount())
                        preliminarySelection = getCount() - 1;
                    if (preliminarySelection < firstPosition) {
                        // Multi screen jump, set to preliminary spot and
                        // do a layout
                        setSelection(preliminarySelection);
                        super.layoutChildren();
                    }
                } else {
                    int preliminarySelection = position - twoScreen;
                    if (preliminarySelection < 0)
                        preliminarySelection = 0;
                    if (preliminarySelection > lastPosition) {
                        setSelection(preliminarySelection);
                        super.layoutChildren();
                    }
                }
                
                // Now actually run the animation to where we want to be
                smoothScrollToPositionFromTop(position, screenTopOffset);
            }
        }
    }

}
