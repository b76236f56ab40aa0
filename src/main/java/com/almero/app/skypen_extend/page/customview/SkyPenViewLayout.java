/*
 * Slides a page layout horizontally together with a partner layout so that dragging or animating
 * swaps the current page for its neighbour. The draw mode decides how setTransOffset turns a
 * shared offset into translationX: the current page moves by the offset itself, and a neighbour
 * sits one width to the right or left of it. runSwitchViewByOffset animates both this view and the
 * partner from the current offset either to ±width, which commits the switch, or back to 0. When
 * that animation ends without being cancelled, both views return to DRAWMODE_NONE and the callback
 * reports a finish or a cancel. Callers must set the width, the callback and both views' modes
 * before running a switch.
 */
package com.almero.app.skypen_extend.page.customview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.almero.app.skypen_extend.common.Util;

public class SkyPenViewLayout extends RelativeLayout {
    /**
     * ObjectAnimator finds setters from these names by adding "set" and capitalising the first
     * letter, so they drive setTransOffsetauto and setTransOffsetinter.
     */
    private static final String PROP_SWITCH = "TransOffsetauto";
    private static final String PROP_NEXT_SWITCH = "TransOffsetinter";
    private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);
    private static final int ANIMATION_DURATION = 500;

    public static final int DRAWMODE_NONE = 0;
    public static final int DRAWMODE_CURRNT_VIEW = 1;
    public static final int DRAWMODE_NEXT_RIGHT_VIEW = 2;
    public static final int DRAWMODE_NEXT_LEFT_VIEW = 3;
    public static final int DRAWMODE_NEXT_AUTO_SCROLL = 4;

    /**
     * In DRAWMODE_NONE, setTransOffset only stores the offset and leaves the view where it is.
     */
    private int mDrawMode = DRAWMODE_NONE;
    private float mOffset;
    private int mWidth;
    private float mTransX;

    private SkyPenViewLayout mNextView;
    /**
     * Set when the run commits to a switch, and cleared only after onSwitchFinish is reported.
     */
    private boolean mSwtich;
    private Callback mCallBack;
    /**
     * The last animator and listener are kept so that a new run or a detach can stop them.
     */
    private Animator mLastAnimator;
    private AnimatorListener mLastAnimatorListener;

    public SkyPenViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SkyPenViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkyPenViewLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running animation and drops references to the animator, listener, partner view and callback.
        if (mLastAnimatorListener != null) {
            // The flag is set before cancelling because Animator.cancel still calls
            // onAnimationEnd, which then skips the callbacks.
            mLastAnimatorListener.cancel();
        }
        if (mLastAnimator != null) {
            mLastAnimator.cancel();
        }
        mLastAnimator = null;
        mLastAnimatorListener = null;
        mNextView = null;
        mCallBack = null;
    }

    public void setCallback(Callback callback) {
        mCallBack = callback;
    }

    public void setDrawMode(int mode) {
        mDrawMode = mode;
    }

    public int getDrawMode() {
        return mDrawMode;
    }
    
    public void setWidth(int value) {
        mWidth = value;
    }

    public void setTransX(float value) {
        mTransX = value;
    }

    public void setTransOffset(float value) {
        mOffset = value;
        switch (mDrawMode) {
            case DRAWMODE_CURRNT_VIEW:
            case DRAWMODE_NEXT_AUTO_SCROLL:
                // For example, with width 1080, offset -300 and transX 0, the current view sits at
                // -300, a right neighbour at 780 and a left neighbour at -1380.
                setTranslationX(mOffset + mTransX);
                break;
            case DRAWMODE_NEXT_RIGHT_VIEW:
                setTranslationX(mWidth + mOffset + mTransX);
                break;
            case DRAWMODE_NEXT_LEFT_VIEW:
                setTranslationX(mOffset - mWidth + mTransX);
                break;
            default:
                break;
        }
        invalidate();
    }

    public void setTransOffsetauto(float value) {
        mOffset = value;
        setTransOffset(mOffset);
        invalidate();
    }

    public void setTransOffsetinter(float value) {
        // The same animated value is handed to the partner, which places itself according to its
        // own draw mode.
        mNextView.setTransOffset(value);
    }

    public void runSwitchViewByOffset(SkyPenViewLayout view) {
        runSwitchViewByOffset(view, false);
    }

    public void runSwitchViewByOffset(SkyPenViewLayout view, boolean force) {
        mNextView = view;
        float currnt = mOffset;
        float expected = 0.0f;
        // The threshold is 20 dp (40 px at density 2): a 50 px drag commits to +width, while 30 px
        // snaps back to 0. A forced run with offset 0 goes to -width, because only a positive
        // offset picks +width.
        if (force || Math.abs(mOffset) > Util.getPxFromDip(getContext(), 20)) {
            mSwtich = true;
            if (mOffset > 0) {
                expected = mWidth;
            } else {
                expected = - mWidth;
            }
        }
        // Each run gets a new listener, so cancelling the previous one cannot silence this run.
        AnimatorListener listener = new AnimatorListener();
        startLayoutAnimation(ANIMATION_DURATION, listener, PropertyValuesHolder.ofFloat(PROP_SWITCH, currnt, expected),
                PropertyValuesHolder.ofFloat(PROP_NEXT_SWITCH, currnt, expected));
    }

    private void startLayoutAnimation(int duration, AnimatorListener listener, PropertyValuesHolder... values) {
        if (mLastAnimatorListener != null) {
            mLastAnimatorListener.cancel();
        }

        if (mLastAnimator != null) {
            mLastAnimator.cancel();
        }

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, values).setDuration(duration);
        animator.setInterpolator(INTERPOLATOR);
        if (listener != null) {
            animator.addListener(listener);
        }
        mLastAnimator = animator;
        mLastAnimatorListener = listener;
        animator.start();
    }

    private class AnimatorListener implements Animator.AnimatorListener {
        private boolean mCancelled;

        public void cancel() {
            mCancelled = true;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Runs only when the animation played to its end; both views are reset, so later
            // offsets no longer move them until their modes are set again.
            if (!mCancelled) {
                setDrawMode(DRAWMODE_NONE);
                mNextView.setDrawMode(DRAWMODE_NONE);
                if (mSwtich) {
                    mCallBack.onSwitchFinish();
                    mSwtich = false;
                } else {
                    mCallBack.onSwitchCancel();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    }

    public interface Callback {
        void onSwitchFinish();

        void onSwitchCancel();
    }
}
