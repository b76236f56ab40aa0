/*
 * Translucent overlay that fades in and out by stepping its alpha by 0.1 per frame from onDraw.
 * setShow(true) makes it visible at alpha 0.1, and each draw raises alpha until 0.6, after which
 * it keeps redrawing at 0.6. setShow(false) lets draws lower alpha by 0.1 until it is at most 0.1,
 * then the view goes GONE.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SkyPenOverScroll extends View{
	private boolean mShow;
	private float mAlpha = 0.5f;

	public SkyPenOverScroll(Context context) {
		super(context);
	}
	
	public SkyPenOverScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SkyPenOverScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setShow(boolean set) {
		// Repeated calls with the same value do nothing, so a running fade is not restarted.
		if (mShow != set) {
			mShow = set;
			
			if (mShow) {
				// Each show restarts the fade-in from 0.1.
				mAlpha = 0.1f;
				setAlpha(mAlpha);
				setVisibility(View.VISIBLE);
			}
			
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mShow) {
			if (mAlpha < 0.6f) {
				mAlpha += 0.1f;
				setAlpha(mAlpha);
				invalidate();
			}
			else {
				setAlpha(0.6f);
				invalidate();
			}
		}
		else {
			// E.g. from 0.6 it takes about five draws to reach 0.1, then the view hides and skips
			// the base draw.
			if (mAlpha > 0.1f) {
				mAlpha -= 0.1f;
				setAlpha(mAlpha);
				invalidate();
			}
			else {
				setVisibility(View.GONE);
				return;
			}
		}
		super.onDraw(canvas);
	}
}
