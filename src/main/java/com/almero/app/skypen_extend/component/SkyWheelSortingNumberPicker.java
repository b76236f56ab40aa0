package com.almero.app.skypen_extend.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.almero.app.skypen_extend.R;

/**
 * One wheel of SkyWheelSortingPicker: a NumberPicker whose input field has the id
 * sortingpicker_input, whose listener is told of this class, and which draws an up arrow above and
 * a down arrow below the wheel while the arrows are visible (the default).
 */
public class SkyWheelSortingNumberPicker extends NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal);
	}

	private boolean mArrowVisible = true;
	private Drawable mArrowUp;
	private Drawable mArrowDown;

	public SkyWheelSortingNumberPicker(Context context) {
		super(context);
		initInput();
	}

	public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInput();
	}

	public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInput();
	}

	// The framework layout gives the input its own internal id; the picker looks it up by this one.
	private void initInput() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof EditText) {
				child.setId(R.id.sortingpicker_input);
			}
		}
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(SkyWheelSortingNumberPicker.this, oldVal, newVal);
			}
		});
	}

	/**
	 * Shows or hides the up and down arrows; a wheel with a single entry has nothing to scroll to.
	 */
	public void setVisibilityArrowDrawable(boolean visible) {
		mArrowVisible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mArrowVisible) {
			return;
		}
		if (mArrowUp == null) {
			mArrowUp = getResources().getDrawable(R.drawable.btn_arrow_up);
			mArrowDown = getResources().getDrawable(R.drawable.btn_arrow_down);
		}
		int margin = getResources().getDimensionPixelSize(R.dimen.wheel_arrow_margin_top_bottom);
		int w = mArrowUp.getIntrinsicWidth();
		int h = mArrowUp.getIntrinsicHeight();
		int left = (getWidth() - w) / 2;
		mArrowUp.setBounds(left, margin, left + w, margin + h);
		mArrowUp.draw(canvas);
		w = mArrowDown.getIntrinsicWidth();
		h = mArrowDown.getIntrinsicHeight();
		left = (getWidth() - w) / 2;
		mArrowDown.setBounds(left, getHeight() - margin - h, left + w, getHeight() - margin);
		mArrowDown.draw(canvas);
	}
}
