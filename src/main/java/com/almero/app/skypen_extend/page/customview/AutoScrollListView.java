/*
 * A ListView that scrolls a requested item into view with the same logic as the grid, using single
 * items in place of rows, and draws shelves behind the items. Each shelf is placed by stacking the
 * offset and shelf height from the first child's top, not from each child's own top. backUpScrollX
 * and requestRestoreScroll save and put back the horizontal scroll offset.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import com.almero.app.skypen_extend.R;

public class AutoScrollListView extends ListView {
	
    private static final float PREFERRED_SELECTION_OFFSET_FROM_TOP = 0.33f;
    private int mRequestedScrollPosition = -1;
    private int mScrollXBackUp;
    private Context mContext;
    private Drawable mShelf;
    private int mShelfOffset;

    public AutoScrollListView(Context context) {
        super(context);
        mContext = context;
    }
    
    public AutoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AutoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	clear();
    }
    
    public void clear(){
    	mContext = null;
    	mShelf = null;
    }
    
    public void setShelf(int rsc){
    	mShelf = mContext.getResources().getDrawable(rsc);
    	mShelfOffset = mContext.getResources().getDimensionPixelSize(R.dimen.list_shelf_offset);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	if (mShelf != null) {
    		canvas.save();
    		// One shelf is drawn per position up to the last visible one, counted from the first
    		// child's top.
    		int itemCount = getLastVisiblePosition();
    		itemCount++;
            Rect pframe = new Rect();
            ViewGroup view = (ViewGroup) getChildAt(0);
            // With no child, the rect stays empty and shelves start at y 0.
            if(view != null) view.getHitRect(pframe);
            canvas.translate(0, pframe.top);    		
            int sum = pframe.top;
            // Draw shelves from the first child's top; skip those still above the view
            for(int i=1; i<=itemCount; i++){
            	// With top -150, offset 100 and shelf height 10, the first shelf is skipped and
            	// sum moves to -40. The next is drawn at 60, and sum then becomes 70.
            	if(sum + mShelfOffset > 0){
            		canvas.translate(0, mShelfOffset);
            		sum += mShelfOffset;
            		mShelf.setBounds(0, 0, getWidth(), mShelf.getIntrinsicHeight());
            		mShelf.draw(canvas);
            		canvas.translate(0, mShelf.getIntrinsicHeight());
            		sum += mShelf.getIntrinsicHeight();
            	} else {
            		canvas.translate(0, mShelfOffset + mShelf.getIntrinsicHeight());
            		sum += mShelfOffset;
            		sum += mShelf.getIntrinsicHeight();
            	}
            }
            
            canvas.restore();
    	}
    	
    	super.draw(canvas);
    	
    }
    
    public void requestPositionToScreen(int requestedPosition) {
        mRequestedScrollPosition = requestedPosition;
        requestLayout();
    }
    
    public void requestRestoreScroll() {
        mRequestedScrollPosition = -1;
        setScrollX(mScrollXBackUp);
    }
    
    public void backUpScrollX() {
        mScrollXBackUp = getScrollX();
    }

    @Override
    protected void layoutChildren() {
        // The request is cleared before use, so only this pass acts on it.
        super.layoutChildren();
        if (mRequestedScrollPosition != -1) {
            int position = mRequestedScrollPosition;
            mRequestedScrollPosition = -1;
            // Make sure our estimate of where it is is middle ish.
            int firstPosition = getFirstVisiblePosition() + 1;
            int lastPosition = getLastVisiblePosition() - 1;
            // With 20..29 visible, the window is 21..28 and twoScreen is 14. Position 100 gives
            // 86, past 28, so it jumps to 86 and lays out again before smooth-scrolling. Position
            // 40 gives 26, so it smooth-scrolls straight there.
            if (position < firstPosition || position > lastPosition) {
                int screenTopOffset = (int) (getHeight() * PREFERRED_SELECTION_OFFSET_FROM_TOP);
                int twoScreen = (lastPosition - firstPosition) * 2;
                if (position < firstPosition) {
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
