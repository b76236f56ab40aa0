/*
 * Draws its image, then paints a stored count as bold text across the middle when the count is
 * above one. setCount saves the number and its string form and invalidates the view, so onDraw
 * repaints with the new value.
 */
package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.ImageView;

import com.almero.app.skypen_extend.common.Util;

public class ShadowImage extends ImageView{

	private int mCount;
	private String mCountText;
	
	public ShadowImage(Context context) {
		super(context);
	}
	
	public void setCount(int count){
		mCount = count;
		mCountText = Integer.toString(mCount);
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 두 개 이상일 경우 count 출력.
		if(mCount > 1){
			
			// TextPaint 설정 
			final TextPaint sCountPaint = new TextPaint();
			sCountPaint.setTextSize(Util.getPxFromDip(mContext, 32)); // text size dp
			sCountPaint.setTypeface(Typeface.DEFAULT_BOLD); // type
			
			float x;
			float y;
			
			x = this.getWidth() / 2;
			// y is used as the text baseline, so the digits sit just above the vertical center.
			y = this.getHeight() / 2;

			// text 중앙 정렬
			x -= Layout.getDesiredWidth(mCountText.subSequence(0, mCountText.length()), sCountPaint) / 2.0f;
			
			canvas.drawText(mCountText, x, y, sCountPaint);
		}
		
	}
}
