/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (a map service and
 * renderer, not served). It keeps the centre and zoom it is given and draws a plain placeholder
 * (tile grid, a pin at the centre, the coordinates and zoom), so a drawing-cache snapshot works.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import java.util.Locale;

public class MapView extends FrameLayout {
    private static final int ZOOM_MIN = 1;
    private static final int ZOOM_MAX = 21;

    private final MapController mController = new MapController(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ZoomButtonsController mZoomButtons;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return mController;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    /** The placeholder does not pan or show zoom buttons itself; the caller's controller zooms it. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public ZoomButtonsController getZoomButtonsController() {
        if (mZoomButtons == null)
            mZoomButtons = new ZoomButtonsController(this);
        return mZoomButtons;
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom));
        invalidate();
        return mZoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.rgb(0xE9, 0xE5, 0xDC));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.rgb(0xC8, 0xC2, 0xB4));
        float step = 64 * density;
        for (float x = (w / 2f) % step; x < w; x += step)
            canvas.drawLine(x, 0, x, h, mPaint);
        for (float y = (h / 2f) % step; y < h; y += step)
            canvas.drawLine(0, y, w, y, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        canvas.drawCircle(w / 2f, h / 2f, 8 * density, mPaint);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(14 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        String label = String.format(Locale.US, "%.6f, %.6f  z%d",
                mCenter.getLatitudeE6() / 1e6, mCenter.getLongitudeE6() / 1e6, mZoom);
        canvas.drawText(label, w / 2f, h / 2f + 28 * density, mPaint);
        super.onDraw(canvas);
    }
}
