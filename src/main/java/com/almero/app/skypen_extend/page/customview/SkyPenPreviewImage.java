/*
 * Draws a page thumbnail on a rounded background and outlines the part of the page that another
 * zoomable view currently shows. The caller passes that view with setTransData and its viewport
 * size in pixels with setViewData, and onDraw reads the view's matrix on every draw to place the
 * outline. Making this view visible schedules a message that hides it again after 2 seconds,
 * unless setAllwaysShow was called first. Setting a bitmap changes the density factor to 1, which
 * changes how the outline is scaled.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

/**
 * 페이지 미리보기 이미지. 현재 보이는 영역을 사각형으로 표시한다.
 */
public class SkyPenPreviewImage extends ImageView{
    /**
     * Divides the main view's scale in the outline math; starts as the screen density and becomes
     * 1 once a bitmap is set.
     */
    private float mDensity;
    private Drawable mBg;
    private Handler mHandler;
    private boolean mAllwaysShow = false;
    private static int VISIBLE_TIMEOUT = 100;
    private int mW, mH;
    private ViewGroup mCurrentView;

    public SkyPenPreviewImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mW = 0;
        mH = 0;
        mBg = context.getResources().getDrawable(R.drawable.preview_bg);
        initHander();
    }

    public SkyPenPreviewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mW = 0;
        mH = 0;
        mBg = context.getResources().getDrawable(R.drawable.preview_bg);
        initHander();
    }

    public SkyPenPreviewImage(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mW = 0;
        mH = 0;
        mBg = context.getResources().getDrawable(R.drawable.preview_bg);
        initHander();
    }

    public void clear() {
        mBg = null;
        if (mHandler != null) {
            // VISIBLE_TIMEOUT is the message code of the hide message, not its delay; the delay is
            // the 2000 ms passed in setVisibility.
            mHandler.removeMessages(VISIBLE_TIMEOUT);
        }
        mHandler = null;
        mCurrentView = null;
    }

    private void initHander() {
        if (mHandler == null) {
            // The no-argument Handler binds to the looper of the thread running the constructor,
            // so the hide runs on that thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    SkyPenPreviewImage.this.setVisibility(View.INVISIBLE);
                }
            };
        }
    }

    public void setTransData(ViewGroup view) {
        mCurrentView = view;
    }

    public void setViewData(int w, int h) {
        mW = w;
        mH = h;
    }

    public void setAllwaysShow() {
        mAllwaysShow = true;
    }

    public int getWidthViewData() {
        return mW;
    }

    public int getHeightViewData() {
        return mH;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mDensity = 1.0f;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (!mAllwaysShow) {
            // Every call first drops any pending hide, so each new VISIBLE restarts the 2 s
            // countdown and INVISIBLE or GONE just cancels it.
            mHandler.removeMessages(VISIBLE_TIMEOUT);
            if (visibility == View.VISIBLE) {
                mHandler.sendEmptyMessageDelayed(VISIBLE_TIMEOUT, 2000);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 현재 보이는 영역 위치 표시
        float[] mTmpFloats = new float[9];
        Matrix matrix = getImageMatrix();
        matrix.getValues(mTmpFloats);
        // Thumbnail origin and on-screen size come from the image matrix; for example, a 400 px
        // wide drawable at scale 0.25 is 100 px wide.
        float mX = mTmpFloats[Matrix.MTRANS_X];
        float mY = mTmpFloats[Matrix.MTRANS_Y];
        float mImgW = getDrawable().getIntrinsicWidth() * mTmpFloats[Matrix.MSCALE_X];
        float mImgH = getDrawable().getIntrinsicHeight() * mTmpFloats[Matrix.MSCALE_Y];

        // The background spans the thumbnail width plus 2 dp on each side and the full view
        // height.
        mBg.setBounds((int)(mX - Util.getPxFromDip(getContext(), 2)), 0,
                (int)(mX + mImgW + Util.getPxFromDip(getContext(), 2)), getHeight());
        mBg.draw(canvas);

        Path imagePath = new Path();

        float mViewX, mViewY, mViewW, mViewH;
        float[] mViewFloats = new float[9];

        Matrix viewmatrix = mCurrentView.getMatrix();
        viewmatrix.getValues(mViewFloats);
        
        Paint paintFill = new Paint();
        paintFill.setColor(getResources().getColor(R.color.theme_default_color));
        paintFill.setStrokeWidth(2);
        paintFill.setStyle(Paint.Style.STROKE);
        
        // The outline width is the visible fraction of the page times the thumbnail width: with mW
        // 1080, drawable 800 wide, main scale 1.5 and factor 1, 1080 / 1200 = 0.9, and 0.9 × 100 =
        // 90 px.
        mViewW = (mW / (getDrawable().getIntrinsicWidth() * mViewFloats[Matrix.MSCALE_X] * mDensity)) * mImgW;
        mViewH = (mH / (getDrawable().getIntrinsicHeight() * mViewFloats[Matrix.MSCALE_Y] * mDensity)) * mImgH;

        // When the whole page fits in the viewport, the outline is clamped to the thumbnail.
        if (mViewW > mImgW) {
            mViewW = mImgW;
        }
        if (mViewH > mImgH) {
            mViewH = mImgH;
        }

        mViewX = 0;
        mViewY = 0;
        // Only a negative translation, meaning the page is scrolled past its left edge, moves the
        // outline; for example, -600 / (1.5 × 1) = 400 page units, and 400 × 0.25 = 100 px.
        if (mViewFloats[Matrix.MTRANS_X] <= 0) {
            mViewX = ((-mViewFloats[Matrix.MTRANS_X]) / (mViewFloats[Matrix.MSCALE_X] * mDensity)) * mTmpFloats[Matrix.MSCALE_X];
        }

        if (mViewFloats[Matrix.MTRANS_Y] <= 0) {
            mViewY = ((-mViewFloats[Matrix.MTRANS_Y]) / (mViewFloats[Matrix.MSCALE_Y] * mDensity)) * mTmpFloats[Matrix.MSCALE_Y];
        }

        // The rectangle is offset from the thumbnail origin, with a 2 dp inset at the top and 3 dp
        // at the bottom.
        imagePath.addRect(mX + mViewX , mY + mViewY + Util.getPxFromDip(getContext(), 2),
                mX  + mViewX + mViewW, mY + mViewY + mViewH + Util.getPxFromDip(getContext(), 3), Path.Direction.CW);

        canvas.drawPath(imagePath, paintFill);
    }
}
