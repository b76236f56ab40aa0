/*
 * Shows a horizontal row of adapter views, placed left to right from the child at mFirstPosition,
 * which is the adapter position of child 0. Layout builds the first child at x 0, fills to the
 * right up to the gallery width, and fills to the left while space remains. Drags from the gesture
 * detector and steps from FlingRunnable both go through trackMotionScroll, which clamps the move,
 * shifts the children, detaches children that left the view into RecycleBin and refills both
 * sides. In SINGLE_MODE the activated state marks the selected position, and in DRAG_MODE it also
 * marks mDragSelected; it is set again whenever children are added or the selection changes. When
 * the adapter reports a change, the first child's left edge is saved, and the next layout rebuilds
 * the children and scrolls back by that amount.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

public class SkyPenGallery extends AdapterView<SpinnerAdapter>
implements GestureDetector.OnGestureListener{
	
	/**
	 * Default edge allowance, copied into mOverScrollDistance by each constructor; with 0, drags
	 * stop exactly at the first and last item.
	 */
	private static int OVER_SCROLL_DISTANCE = 0;
	
	/**
	 * Select modes passed to setSelectMode: NO_SELECT_MODE leaves activated state alone,
	 * SINGLE_MODE activates the child at mSelectedPosition, and DRAG_MODE activates that child and
	 * the one at mDragSelected.
	 */
	public static int NO_SELECT_MODE = 0;
	public static int SINGLE_MODE = 1;
	public static int DRAG_MODE = 2;
	
	private SpinnerAdapter mAdapter;
    private int mSelectedPosition;
    private AdapterView.OnItemClickListener mOnItemClicked;

    private GestureDetector mGesture;
    
    private View mPressedItem;

    private FlingRunnable mFlingRunnable ;
    
    /**
     * Set by endFling and read by FlingRunnable.run, so a move clamped to 0 inside
     * trackMotionScroll also stops the next posted frame.
     */
    private boolean mShouldStopFling;
    /**
     * Duration in milliseconds handed to Scroller.startScroll for distance scrolls.
     */
    private int mAnimationDuration = 400;
    
    private int mSelectMode;
    /**
     * Pixels by which the first item may be dragged right of the left edge, or the last item left
     * of the right edge; dispatchUnpress scrolls such gaps back.
     */
    private int mOverScrollDistance;
    
    /**
     * Adapter position of child 0; detachOffScreenChildren and fillListLeft keep it in step as
     * children are detached or prepended.
     */
    private int mFirstPosition;    
    /**
     * Left edge of child 0, saved when the data changes; onLayout replays it through
     * trackMotionScroll when it is negative.
     */
    private int mScrollOffset;
    /**
     * Second activated position in DRAG_MODE; -1 means none.
     */
    private int mDragSelected;
    
    public SkyPenGallery(Context context) {
    	super(context);
    	initView();
    	mSelectMode =  NO_SELECT_MODE;    	
    	mOverScrollDistance = OVER_SCROLL_DISTANCE;
    	// FlingRunnable builds its Scroller from getContext(), so it is created after the super
    	// constructor has set the context.
    	mFlingRunnable = new FlingRunnable();
    }
    
    public SkyPenGallery(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initView();    	
    	mSelectMode =  NO_SELECT_MODE;
    	mOverScrollDistance = OVER_SCROLL_DISTANCE;
    	mFlingRunnable = new FlingRunnable();
    }
    
    public SkyPenGallery(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initView();    	
    	mSelectMode =  NO_SELECT_MODE;
    	mOverScrollDistance = OVER_SCROLL_DISTANCE;
    	mFlingRunnable = new FlingRunnable();
    }
    
    /**
     * Ends any fling and drops the adapter, listener, detector, runnable and pressed view; with
     * mGesture null, dispatchTouchEvent no longer feeds gestures and returns false.
     */
    public void clear(){
    	if (mFlingRunnable != null) {
    		mFlingRunnable.endFling();
    	}
    	mAdapter = null;
    	mOnItemClicked = null;
    	mGesture = null;
    	mFlingRunnable = null;
    	mPressedItem = null;
    	
    }
    
    public int getFirstPosition(){
    	return mFirstPosition;
    }
    
    private void initView(){  
		mSelectedPosition = 0;
        mFirstPosition = 0;
        mDragSelected = -1;
        
		mGesture = new GestureDetector(getContext(), this);
		
    }

    /**
     * Returns to position 0 with no drag selection, releases stashed views and removes all
     * children; the requested layout rebuilds the row from position 0.
     */
    public void resetList() {
        mSelectedPosition = 0;
        mFirstPosition = 0;
        mDragSelected = -1;
        mRecycler.clear();
        removeAllViewsInLayout();
        requestLayout();
    }
    
    public void setSelectMode(int set){
    	mSelectMode = set;
    }
    
    public void setOverScrollDistance(int set){
    	mOverScrollDistance = set;
    }


	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClicked = listener;
		
	}
	
	/**
	 * Set by the data observer; onLayout then discards all children so every visible item is
	 * fetched again from the adapter.
	 */
	private boolean mDataChanged = false;
	
    /**
     * Attaches child at viewPos (-1 appends, 0 prepends) without requesting a layout, measures it
     * against the gallery's own measured size with no padding, and places it at top 0. With
     * fromLeft its left edge sits at x, otherwise its right edge does; for example, a 200 px child
     * with x 500 spans 500..700 or 300..500.
     */
    private View addAndMeasureChild(View child, int viewPos, int x,
            boolean fromLeft) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(child, viewPos, params);

        int childHeightSpec = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY), 0,
                params.height);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY), 0,
                params.width);
        child.measure(childWidthSpec, childHeightSpec);
        
        int width = child.getMeasuredWidth();

        int childLeft;
        int childRight;
        if (fromLeft) {
            childLeft = x;
            childRight = childLeft + width;
        } else {
            childLeft = x - width;
            childRight = x;
        }

        child.layout(childLeft, 0, childRight, child.getMeasuredHeight());

        return child;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    	// Nothing is laid out until an adapter is set.
    	if (mAdapter == null) {
            return;
        }
    	
        // Stale children are removed before the count checks, so the positions below are tested
        // against the new adapter count.
        if (mDataChanged) {
            mRecycler.clear();
            removeAllViewsInLayout();
            mDataChanged = false;
        }
        
        // An empty adapter resets all state and leaves no children.
        if(mAdapter.getCount() == 0 ){
        	resetList();
        	return;
        }        	
        // Positions beyond a shrunken adapter fall back to 0.
        if( mFirstPosition >= mAdapter.getCount())
        	mFirstPosition = 0;
        
        if( mSelectedPosition >= mAdapter.getCount())
        	mSelectedPosition = 0;
        
        // The first child is built at x 0 only when there are no children; otherwise the existing
        // children stay and fillList just tops up both sides.
        if (getChildCount() == 0) {
        	
            int viewCount = 0;
            View child = mRecycler.get(mFirstPosition);
            if( child == null ){
                child = mAdapter.getView(mFirstPosition, null, this);
            }
            addAndMeasureChild(child, 0, 0, true);
            if(mSelectMode == SINGLE_MODE || mSelectMode == DRAG_MODE ){
            	// The child's width is known here because addAndMeasureChild has already laid it
            	// out. When fewer items remain than fit, mFirstPosition moves back so the row ends
            	// on the last item: width 800 and child width 200 give viewCount 4, so with 10
            	// items a mFirstPosition of 8 becomes 6, and the child is rebuilt for position 6.
            	if( child.getWidth() > 0){
            		viewCount = getWidth() / child.getWidth();
		                if( mAdapter.getCount() < mFirstPosition + viewCount){
		                	mFirstPosition = mAdapter.getCount() - viewCount;
		                	if( mFirstPosition < 0)
		                		mFirstPosition = 0;
		                	mRecycler.clear();
			                removeAllViewsInLayout();
			                child = mAdapter.getView(mFirstPosition, null, this);
			                addAndMeasureChild(child, 0, 0, true);
		            	}
	                }
            	
                // Active in DRAG_MODE when it is the selected or drag-selected position, and in
                // SINGLE_MODE only when it is the selected one.
                if(mSelectMode == DRAG_MODE ){						
                	if( mSelectedPosition != mFirstPosition && mFirstPosition != mDragSelected)
                		child.setActivated(false);
    				else
                		child.setActivated(true);
                	
            	}else{
            		if( mSelectedPosition == mFirstPosition)
                		child.setActivated(true);
            		else
                		child.setActivated(false);
            	}                	
            }
            
        }
        
        // With dx 0 this fills right until the last edge reaches the width, then fills left while
        // child 0 starts right of 0.
        fillList(0);
        
        // Views stashed during this pass but not reused are released here.
        mRecycler.clear();
        // Only a leftward offset is replayed; for example, -120 moves the rebuilt children 120 px
        // left, as they were before the change, and trackMotionScroll clamps it like a drag.
        if(mScrollOffset < 0){
			trackMotionScroll(mScrollOffset);
			mScrollOffset = 0;
		}
		
        invalidate();
    }
    
    /**
     * Holds views by adapter position during one scroll or layout pass. get hands a view out once
     * by removing its entry, and clear passes each remaining view to removeDetachedView before
     * emptying the map.
     */
    class RecycleBin {
        private final SparseArray<View> mScrapHeap = new SparseArray<View>();

        public void put(int position, View v) {
            mScrapHeap.put(position, v);
        }

        View get(int position) {
            View result = mScrapHeap.get(position);
            if (result != null) {
                mScrapHeap.delete(position);
            }
            return result;
        }

        void clear() {
            final SparseArray<View> scrapHeap = mScrapHeap;
            final int count = scrapHeap.size();
            for (int i = 0; i < count; i++) {
            	View view = scrapHeap.valueAt(i);
                if (view != null) {
                    removeDetachedView(view, true);
                }
            }
            scrapHeap.clear();
        }
    }
    
    final RecycleBin mRecycler = new RecycleBin();

    /**
     * Keys each child by mFirstPosition + i; the children stay attached.
     */
    void recycleAllViews() {
        final int childCount = getChildCount();
        final int position = mFirstPosition;

        // All views go in recycler
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            int index = position + i;
            mRecycler.put(index, v);
        }
    	
    }
    
    /**
     * Moves the children by deltaX pixels, where negative moves them left. The amount is clamped
     * first, and a clamp to 0 ends any fling and returns. After the shift, fully hidden children
     * are detached, gaps on both sides are filled, and views stashed but not reused are released.
     */
    void trackMotionScroll(int deltaX) {

        if (getChildCount() == 0) {
            return;
        }

        
        boolean toLeft = deltaX < 0;

        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (limitedDeltaX == 0){
        	mFlingRunnable.endFling();
            return;
        }
        
        offsetChildrenLeftAndRight(limitedDeltaX);

        detachOffScreenChildren(toLeft);
        
        // The refill starts from the new outer edges; limitedDeltaX is also passed as dx, which
        // moves the fill threshold by the same amount (see fillListRight).
        int right = 0;
        View child = getChildAt(getChildCount() - 1);
        if( child != null)
        	right = child.getRight();
        fillListRight(right, limitedDeltaX);
        right = 0;
        child = getChildAt(0);        
        if( child != null )
        	right = child.getLeft();
        fillListLeft(right, limitedDeltaX);

        mRecycler.clear();

        // Reports a scroll change with all-zero coordinates, since the gallery moves its children
        // rather than its own scroll position.
        onScrollChanged(0, 0, 0, 0);
        invalidate();
    }

    /**
     * Clamps a drag so the items stop at the edges, allowing mOverScrollDistance. lastChild is the
     * child holding the adapter's last item, or null while that item is not attached; when the
     * child for the end being approached is missing, deltaX is returned unchanged.
     */
    int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
        View firstChild = getChildAt(0);
        View lastChild = getChildAt(mAdapter.getCount() - 1 - mFirstPosition);
        
        if ((motionToLeft && lastChild == null) || (!motionToLeft && firstChild == null)) {
            return deltaX;
        }

        // Moving left: there is no move if every item fits with position 0 first. Once the last
        // item is attached, its right edge stops at width minus overscroll; for example, width
        // 800, overscroll 0, right edge 820 and delta -50 give -20.
        if( motionToLeft){
        	if( mFirstPosition == 0 && lastChild.getRight() < getWidth())
        		deltaX = 0;
        	else if( (mFirstPosition + getChildCount()) == mAdapter.getCount() && ( lastChild.getRight() <= (getWidth() - mOverScrollDistance)))
        		deltaX = 0;
        	else if( (mFirstPosition + getChildCount()) == mAdapter.getCount() && ( lastChild.getRight() + deltaX < (getWidth() - mOverScrollDistance)))
        		deltaX = (getWidth() - mOverScrollDistance) - lastChild.getRight();
        }else{
        	// Moving right is limited only while position 0 is child 0: the first item's left edge
        	// stops at mOverScrollDistance. For example, overscroll 40, left edge 10 and delta 50
        	// give 30.
        	if( mFirstPosition == 0 && lastChild != null && lastChild.getRight() < getWidth() && firstChild.getLeft() > 0)
        		deltaX = 0;
        	else if(mFirstPosition == 0 &&  firstChild.getLeft() >= mOverScrollDistance)
        		deltaX = 0;
        	else if(mFirstPosition == 0 &&  firstChild.getLeft() + deltaX > mOverScrollDistance)
        		deltaX = mOverScrollDistance - firstChild.getLeft();
        }
        	
        return deltaX;
    }

    /**
     * Children wholly past the edge being scrolled away from are stashed under their adapter
     * position and detached. Past the left edge, mFirstPosition advances by their count so that
     * child i still shows position mFirstPosition + i.
     */
    private void detachOffScreenChildren(boolean toLeft) {
        int numChildren = getChildCount();
        int firstPosition = mFirstPosition;
        int count = 0;

        if (toLeft) {
            final int galleryLeft = 0;
            for (int i = 0; i < numChildren; i++) {
                final View child = getChildAt(i);
                // The first child that touches or crosses the edge stops the scan, so only a run
                // of children from that end is detached.
                if (child.getRight() >= galleryLeft) {
                    break;
                } else {
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        } else {
            final int galleryRight = getWidth();
            for (int i = numChildren - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if (child.getLeft() <= galleryRight) {
                    break;
                } else {
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        }

        // Detaching takes the views out of the layout without destroying them; they wait in
        // mRecycler for reuse or for clear.
        if (toLeft) {
            detachViewsFromParent(0, count);
            mFirstPosition += count;
        } else {
            detachViewsFromParent(numChildren - count, count);
        } 
    }

    /**
     * Offset the horizontal location of all children of this view by the
     * specified number of pixels.
     * 
     * @param offset
     *            the number of pixels to offset
     * 
     */
    private void offsetChildrenLeftAndRight(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Fills right of the last child, starting from 0 when there are no children, then fills left
     * of child 0.
     */
    private void fillList(final int dx) {
    	int right = 0;
    	View child = getChildAt(getChildCount() - 1);
    	if( child != null )
    		right = child.getRight();
        fillListRight(right, dx);
        right = 0;
        child = getChildAt(0);
        if( child != null )
        	right = child.getLeft();
        
        fillListLeft(right, dx);

    }

    /**
     * Appends items after the last child, reusing a view stashed for the same position before
     * asking the adapter. The loop stops at the adapter's end or once rightEdge + dx reaches the
     * width; with dx -30 and width 800, items are added until an edge reaches 830.
     */
    private void fillListRight(int rightEdge, final int dx) {
        int lastPos = mFirstPosition + getChildCount();

        while ((rightEdge + dx) < getWidth() && lastPos < mAdapter.getCount()) {
        	
            View child = mRecycler.get(lastPos);
            if( child == null){
                child = mAdapter.getView(lastPos, null, this);
            }
			
            if(mSelectMode == SINGLE_MODE || mSelectMode == DRAG_MODE){
            	
            	if( mSelectMode == DRAG_MODE){
                	if( mSelectedPosition != lastPos && lastPos != mDragSelected)
                		child.setActivated(false);
    				else
    	        		child.setActivated(true);
            	}else{
            		if( mSelectedPosition == lastPos)
                		child.setActivated(true);
            		else
            			child.setActivated(false);
	        	}
            	
            }
            addAndMeasureChild(child, -1, rightEdge, true);
            rightEdge = child.getRight();
            lastPos++;
        }
    }

    /**
     * Prepends earlier items while leftEdge + dx is above 0 and position 0 has not been reached.
     * It decrements mFirstPosition for each one so child 0 keeps matching it, and places each new
     * child's right edge at the previous left edge.
     */
    private void fillListLeft(int leftEdge, final int dx) {
        while ((leftEdge + dx) > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            
            View child = mRecycler.get(mFirstPosition);
            if( child == null){
                child = mAdapter.getView(mFirstPosition, null, this);
            }
            if( mSelectMode == SINGLE_MODE || mSelectMode == DRAG_MODE){
            	
        		if(mSelectMode == DRAG_MODE ){
            		if( mSelectedPosition != mFirstPosition && mFirstPosition != mDragSelected)
                		child.setActivated(false);
    				else
                		child.setActivated(true);
            	}else{
            		if( mSelectedPosition == mFirstPosition)
                		child.setActivated(true);
            		else
            			child.setActivated(false);
	        	}
            	
            }
            addAndMeasureChild(child, 0, leftEdge, false);
            leftEdge = child.getLeft();
            
        }
    }
    
    /**
     * Selection is shown through activated state, so no child is reported as the selected view.
     */
    @Override
	public View getSelectedView() {
		return null;
	}
    
   
    /**
     * Requires an adapter. Scrolls children left 3 px per frame over a distance of
     * Integer.MAX_VALUE, until the clamp in trackMotionScroll returns 0 and ends the fling, or
     * until stopSlideShow or a touch down.
     */
    public void startSlideShow(){
    	mFirstPosition = 0;
    	mSelectedPosition = mAdapter.getCount() - 1;
        mFlingRunnable.startUsingDistance(Integer.MAX_VALUE);
    }

    /**
     * Resets both positions to 0 and stops the scroll; the children are not rebuilt here.
     */
    public void stopSlideShow(){
    	mFirstPosition = 0;
    	mSelectedPosition = 0;    	
        mFlingRunnable.endFling();
    }

    /**
     * Animates moves by posting itself once per frame, and each run hands one step to
     * trackMotionScroll. mDistanceX is the total signed movement of the children and mLastFlingX
     * is how much of it has run. The step size comes from the remaining distance, not from the
     * Scroller position.
     */
    private class FlingRunnable implements Runnable {
        private static final int SCROLL_MODE = 0;
        private static final int FLING_MODE = 1;
        
        private Scroller mScroller;
        private int mLastFlingX;
        private int mDistanceX;
        private int mMode;
        
        
        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }
        
        /**
         * Stops the Scroller, flags run to stop and removes any pending post; trackMotionScroll
         * also calls this when a move is clamped to 0.
         */
        private void endFling(){
        	mScroller.forceFinished(true);
        	mShouldStopFling = true;
            removeCallbacks(this);
        }

        /**
         * A velocity v moves the children by -v pixels in total. onFling passes -velocityX, so the
         * distance equals the finger's velocityX; zero does nothing.
         */
        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) return;
            startCommon();

            mShouldStopFling = false;
            mMode = FLING_MODE;
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = 0;
            mDistanceX = -initialVelocity;
            mScroller.fling(initialX, 0, initialVelocity, 0, 0,
                    Integer.MAX_VALUE, 0, 0);
            post(this);
        }
        
        /**
         * Moves the children by -distance pixels in 3 px steps; for example, 200 moves them 200 px
         * left. Zero does nothing.
         */
        public void startUsingDistance(int distance) {
            if (distance == 0) return;
            startCommon();

            mShouldStopFling = false;
            mMode = SCROLL_MODE;
            mLastFlingX = 0;
            mDistanceX = -distance;
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
            post(this);
        }

        public void run() {
            // An empty adapter ends the animation at once.
            if (mAdapter.getCount() == 0) {
                endFling();
                return;
            }

            boolean more= false;
            Scroller scroller = mScroller;
            scroller.computeScrollOffset();
            
            int delta = 0;
            // In FLING_MODE the step shrinks with the remaining distance: more than 1000 px left
            // gives 150 px, more than 500 gives 90, more than 100 gives 30, more than 50 gives 9,
            // and otherwise 3. For example, mDistanceX 1200 with nothing done yet moves 150 px and
            // leaves 1050.
            if(mMode == FLING_MODE){
	            int step = 1;
	            if( Math.abs(mDistanceX - mLastFlingX) > 1000 )
	            	step =  50;
	            else if( Math.abs(mDistanceX - mLastFlingX) > 500 )
	            	step =  30;            	
	            else if( Math.abs(mDistanceX - mLastFlingX) > 100 )
	            	step =  10;
	            else if( Math.abs(mDistanceX - mLastFlingX) > 50 )
	            	step =  3;
	            
	            if( mDistanceX > 0 )
	            	delta = 3 * step;
	            else
	            	delta = -3 * step;
            }else{
	            if( mDistanceX > 0 )
	            	delta = 3;
	            else
	            	delta = -3;
            }

            // A step that would reach or pass the target is cut to the exact remainder and ends
            // the run; for example, with mDistanceX -10 and mLastFlingX -9, delta -3 becomes -1.
            if( Math.abs(mLastFlingX + delta) < Math.abs(mDistanceX)){
            	more = true;
            }else{
            	delta = mDistanceX - mLastFlingX;
            	
            }
            
            // A single step never exceeds width - 1 pixels in either direction.
            if (delta > 0) {
                delta = Math.min(getWidth() - 1, delta);
            } else {
                delta = Math.max(-(getWidth() - 1), delta);
            }            
            trackMotionScroll(delta);
            
            // Continues only while distance remains and nothing has ended the fling, including a
            // clamp to 0 inside trackMotionScroll.
            if (more && !mShouldStopFling) {
                 
            	mLastFlingX = mLastFlingX + delta ;
                post(this);
            } else {
                endFling();
                // After a fling, dispatchUnpress scrolls back any gap left at either edge;
                // distance scrolls skip this.
                if (mMode == FLING_MODE) {
                	dispatchUnpress();
                }
            }
        }

    }
    
    
    /**
     * Without animation, the list resets to position 0 and the stored selection is applied as the
     * next layout activates children.
     */
    public void setSelection(int position, boolean animate) {
        if (!animate) {
            resetList();
            mSelectedPosition = position;
        } else {
            setSelection(position);
        }
    }
    
    public int getSelection(){
    	return mSelectedPosition;
    }		
    
    /**
     * Takes effect only in DRAG_MODE and only when the position changes; a negative value clears
     * the drag selection and leaves the selected child active. Children are updated in place, with
     * child i mapped to mFirstPosition + i.
     */
    public void setDragSelection(int position){
    	if(mSelectMode == DRAG_MODE && mDragSelected != position){
    		mDragSelected = position;
    		
    		if( mDragSelected >=0 ){
	    		for(int i=0 ; i< getChildCount(); i++){
		    		if( mFirstPosition + i == mDragSelected || mFirstPosition + i == mSelectedPosition )
		    			getChildAt(i).setActivated(true);
		    		else
		    			getChildAt(i).setActivated(false);
		    	}
    		}else{
    			for(int i=0 ; i< getChildCount(); i++){
		    		if( mFirstPosition + i == mSelectedPosition  )
		    			getChildAt(i).setActivated(true);
		    		else
		    			getChildAt(i).setActivated(false);
		    	}
    		}
    		
    		invalidate();
    	}	
    	
    }
    
    /**
     * Updates activated state in place, then scrolls so the selected item is not at either end;
     * distances are counted in widths of child 0.
     */
    @Override
    public void setSelection(int position) {
        if (mSelectedPosition == position) {
        	return;
        }
        mSelectedPosition = position;
        if ( getChildCount() > 0 ) {
        	if(mSelectMode == SINGLE_MODE || mSelectMode == DRAG_MODE){
	        	for(int i=0 ; i< getChildCount(); i++){
                	if(mSelectMode == DRAG_MODE ){
                		if( mFirstPosition + i != mSelectedPosition && mFirstPosition + i != mDragSelected)
			    			getChildAt(i).setActivated(false);
    					else
    						getChildAt(i).setActivated(true);
                	}else{
                		if( mFirstPosition + i == mSelectedPosition)
                			getChildAt(i).setActivated(true);
                		else
                			getChildAt(i).setActivated(false);
                	}
	        	}
        	}
            // When the selection is at or before child 0, the row scrolls right by one width more
            // than the gap; for example, width 200, mFirstPosition 5 and selection 4 give 400 px.
            if ( mSelectedPosition <= mFirstPosition) {
	        	int dis = getChildAt(0).getWidth() * (mFirstPosition - mSelectedPosition + 1);
	        	mFlingRunnable.startUsingDistance(-dis);
            }else if (mSelectedPosition >= mFirstPosition + getChildCount() - 1){
	        	int dis = getChildAt(0).getWidth() * (mSelectedPosition + 2 - (mFirstPosition + getChildCount()));
	        	mFlingRunnable.startUsingDistance(dis);
            }

        } else if(mSelectedPosition > 2){
        	mFirstPosition = mSelectedPosition - 3;
            requestLayout();
        }
    }

	/**
	 * The adapter must be non-null because its observer is registered right away; the old adapter
	 * is unregistered first so its changes no longer reach this gallery.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) { 
        	mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = adapter;
        
        mAdapter.registerDataSetObserver(mDataObserver);
        resetList();
    }


	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}
	
    private DataSetObserver mDataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
        	
            synchronized(SkyPenGallery.this) {
                mDataChanged = true;
                
            }
            // Reset first so that, with no children, no offset is replayed.
            mScrollOffset = 0;     
            
            if( getChildAt(0) != null )
            	mScrollOffset = getChildAt(0).getLeft();
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops position, selection and all children.
            resetList();
            invalidate();
            requestLayout();
        }
    };
    
    /**
     * The super dispatch runs first so children receive the event, then the gesture detector sees
     * it too. UP and CANCEL end the press and spring back from any overscroll, and a finger that
     * leaves the pressed child unpresses it. Returns false once clear() has removed the detector.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean ret = false;
    	boolean handled = super.dispatchTouchEvent(ev);
        if (mGesture != null) {
        	handled |= mGesture.onTouchEvent(ev);
        
	        final int action = ev.getAction();
	        if(action == MotionEvent.ACTION_UP ){
	        	dispatchUnpress();
	        }else if(action == MotionEvent.ACTION_CANCEL){
	        	dispatchUnpress();
	        }
	        
            if(mPressedItem != null){
            	
            	Rect viewRect = new Rect();
            	mPressedItem.getHitRect(viewRect);
            	if(!viewRect.contains((int)ev.getX(),(int)ev.getY())){
            		mPressedItem.setPressed(false);
            		mPressedItem = null;
            	}
            }
            ret = handled;
        }
        
        return ret;
    }
    
    /**
     * Any touch down stops a running fling, and the child under the finger, if any, is pressed.
     * Returning true lets the detector go on to scroll, fling and tap callbacks.
     */
    @Override
	public boolean onDown(MotionEvent e) {
    	mFlingRunnable.endFling();
        
    	for(int i=0 ; i< getChildCount(); i++){
    		
    		View child = getChildAt(i);
    		
    		Rect viewRect = new Rect();
    		child.getHitRect(viewRect);            		
    		if(viewRect.contains((int)e.getX(),(int)e.getY())){
    			child.setPressed(true);
    			mPressedItem = child;
    			break;
    		}
    	}

        return true;
    }
    
    /**
     * Scans from the last child down, skipping children that are not visible, and returns the
     * adapter position of the first hit.
     */
    public int pointToPosition(int x, int y){
        Rect frame = new Rect();

        final int count = getChildCount();
        
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                	return mFirstPosition + i;
                }
            }
        }
    	return INVALID_POSITION;
    }
    
    /**
     * Left empty so the gallery itself never shows a pressed state; pressing is tracked per child
     * through mPressedItem.
     */
    @Override
    public void setPressed(boolean pressed) {

    }

    /**
     * Clears the pressed child, then, if an adapter and fling runner exist, scrolls back any edge
     * gap. If child 0 is position 0 and starts at 30 px, the children move 30 px left; if the last
     * item is attached and ends 50 px short of the width, they move 50 px right.
     */
    private void dispatchUnpress() {
        if(mPressedItem != null){
        	mPressedItem.setPressed(false);
        	mPressedItem = null;
        }	
        
        if (mAdapter == null || mFlingRunnable == null ) {
            return;
        }
        
        if( mFirstPosition == 0){
            View firstChild = getChildAt(0);
            
            if( firstChild != null && firstChild.getLeft() > 0 )
            	mFlingRunnable.startUsingDistance(firstChild.getLeft());
        }else if( mFirstPosition + getChildCount() == mAdapter.getCount()){
            View lastChild = getChildAt(mAdapter.getCount() - 1 - mFirstPosition);
            if( lastChild.getRight() < getWidth())
            	mFlingRunnable.startUsingDistance(lastChild.getRight() - getWidth());
        }
    }	
    
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// velocityX is negated so the runnable's distance equals velocityX; for example, a
		// leftward fling at -2000 px/s moves the children 2000 px left over several frames.
		mFlingRunnable.startUsingVelocity((int) -velocityX);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press on an item goes to the item long-click listener.
		int position = pointToPosition((int)e.getX(), (int)e.getY());
		if (position != INVALID_POSITION && getOnItemLongClickListener() != null) {
			// position - mFirstPosition turns the adapter position back into a child index.
			getOnItemLongClickListener().onItemLongClick(this, getChildAt(position - mFirstPosition), position, mAdapter.getItemId(position));
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// GestureDetector gives distanceX as previous minus current x, so it is negated: a finger
		// moving 20 px left yields -20 and the children follow it.
		trackMotionScroll(((int)distanceX) * -1);
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for(int i=0 ; i< getChildCount(); i++){
			
			View child = getChildAt(i);
			
			Rect viewRect = new Rect();
			child.getHitRect(viewRect);            		
			if(!viewRect.contains((int)e.getX(),(int)e.getY()))continue;

    	    playSoundEffect(SoundEffectConstants.CLICK);
    	    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);

			if ( mOnItemClicked != null )            		
    		{	
    			mSelectedPosition = mFirstPosition + i;
    			mOnItemClicked.onItemClick(this, child, mSelectedPosition, mAdapter.getItemId(mFirstPosition + i));        				
    			// Activation is refreshed here with the same rule as setSelection, which this path
    			// does not call.
    			if(mSelectMode == SINGLE_MODE || mSelectMode == DRAG_MODE ){
		        	for(int j=0 ; j< getChildCount(); j++){
	                	if(mSelectMode == DRAG_MODE ){
	                		if( mFirstPosition + j != mSelectedPosition && mFirstPosition + j != mDragSelected)
				    			getChildAt(j).setActivated(false);
	    					else
	    						getChildAt(j).setActivated(true);
	                	}else{
	                		if( mFirstPosition + j == mSelectedPosition)
	                			getChildAt(j).setActivated(true);
	                		else
	                			getChildAt(j).setActivated(false);
	                	}
		        	}
    			}    					
    		}
			
			break;
		}
		return true;
	}
}
