/*
 * Lets the user pick a background color, either from a fixed row of eight swatches or from a
 * custom color picker, and sends the choice back to the caller as the "COLOR_DATA" extra. The
 * swatch index and the color are kept together in mColorIndex and mReturnColor, which survive
 * recreation through the saved instance state. The picker is built on the first window focus, and
 * initColorTable then wires the swatches. Swatch clicks and picker callbacks each update the
 * highlight, the preview panel and the red, green and blue text fields. Done returns the color
 * with RESULT_OK, while Cancel, the home button, Back and Delete return RESULT_CANCELED.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.ColorPickerListener;
import com.almero.app.skypen_extend.page.customview.SkyPenColorPicker;

public class SkyPenBackColorSet extends Activity implements View.OnClickListener,
		ColorPickerListener {

	private ViewGroup mPickerLayout;
	private ViewGroup mPreViewLayout;
	private SkyPenColorPicker mColorPicker;
	/**
	 * Index into mBgColorTable of the selected swatch, or USER_COLOR once the custom picker has
	 * set the color.
	 */
	private int mColorIndex;
	private final int USER_COLOR = -1;
	/**
	 * Color sent back on Done; -2 is its value until a swatch or the picker sets it.
	 */
	private int mReturnColor = -2;
	/**
	 * Swatch i of SkyPenConst.mBGColorSetBtnId and highlight view i of mBGColorViewId show entry i
	 * of this table, so all three arrays are read with the same index.
	 */
	private int[] mBgColorTable = { 0xFF000000, 0xFFFFFFFF, 0xFFFFFF37,
			0xFFFF0000, 0xFFA704ED, 0xFF0224F7, 0xFF01C21F, 0xFFFA821D };

	private ActionBar mActionBar;
	private Button mDone;
	private Button mCancel;
	private TextView mRedEditText;
	private TextView mGreenEditText;
	private TextView mBlueEditText;
	private ScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.back_colorset);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mActionBar.setHomeButtonEnabled(true);

		LayoutInflater li = LayoutInflater.from(this);
		// The done and cancel bar is inflated separately and pinned to the bottom of the main
		// RelativeLayout.
		View view = li.inflate(R.layout.done_cancel, null);

		mDone = (Button) view.findViewById(R.id.action_button_done);
		mCancel = (Button) view.findViewById(R.id.action_button_cancel);

		mDone.setOnClickListener(doneClickListener);
		mCancel.setOnClickListener(cancelClickListener);

		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		final RelativeLayout main = (RelativeLayout) findViewById(R.id.main);

		main.addView(view, para);

		// Both values are restored together, so a color picked on the custom picker comes back as
		// USER_COLOR plus its stored color.
		if (savedInstanceState != null) {
			mColorIndex = savedInstanceState.getInt("color_index");
			mReturnColor = savedInstanceState.getInt("return_color");
		} else {
			mColorIndex = 0;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("color_index", mColorIndex);
		outState.putInt("return_color", mReturnColor);
	}

	@Override
	protected void onDestroy() {
		mPickerLayout = null;
		mPreViewLayout = null;

		if (mColorPicker != null) {
			mColorPicker.clearRes();
			mColorPicker = null;
		}

		mDone = null;
		mCancel = null;
		mActionBar = null;
		mRedEditText = null;
		mGreenEditText = null;
		mBlueEditText = null;
		mScrollView = null;

		Window window = getWindow();
		if (window != null) {
			// Walks the whole view tree from the decor view, after the picker has released its own
			// resources.
			RecycleUtils.recursiveRecycle(window.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The picker needs the laid-out size of its container, so it is built on first focus
		if (mPickerLayout == null) {

			mScrollView = (ScrollView) findViewById(R.id.ScrollLayout);
			mPickerLayout = (ViewGroup) findViewById(R.id.PickerLayout);
			mPreViewLayout = (ViewGroup) findViewById(R.id.PreViewLayout);
			mRedEditText = (TextView) findViewById(R.id.RedValueEditText);
			mGreenEditText = (TextView) findViewById(R.id.GreenValueEditText);
			mBlueEditText = (TextView) findViewById(R.id.BlueValueEditText);
			mColorPicker = new SkyPenColorPicker(this, mPickerLayout.getWidth(),
					mPickerLayout.getHeight(),
					Util.getPxFromDip(
							this,
							getResources().getInteger(
									R.integer.COLOR_PICKER_BG_LR_SPACE)),
					Util.getPxFromDip(
							this,
							getResources().getInteger(
									R.integer.COLOR_PICKER_BG_BR_HEIGHT)),
					Util.getPxFromDip(
							this,
							getResources().getInteger(
									R.integer.COLOR_PICKER_BG_V_SPACE)));
			mColorPicker.setListener(this);
			mPickerLayout.addView(mColorPicker);

			// These views are made unfocusable, so the focus checks in onKeyUp apply only if
			// something else gives them focus.
			mScrollView.setFocusable(false);
			mRedEditText.setFocusable(false);
			mGreenEditText.setFocusable(false);
			mBlueEditText.setFocusable(false);

			initColorTable();
		}
	}

	@Override
	public void resetColorTable() {
		clearFocusColorTable();
	}

	@Override
	public void setPickerColor(int color) {
	}

	@Override
	public void setPickerSampleColor(int color) {
		// Any picker sample marks the selection as custom, so a later recreation keeps this color
		// instead of reloading a swatch.
		mColorIndex = USER_COLOR;

		mPreViewLayout.setBackgroundColor(color);

		mReturnColor = color;

		setColorValue(mReturnColor);
	}

	private void initColorTable() {

		// For a swatch selection, the color is reloaded from the table; for a custom one, the
		// restored mReturnColor is shown as is.
		if (mColorIndex != USER_COLOR) {
			findViewById(SkyPenConst.mBGColorViewId[mColorIndex]).setActivated(
					true);
			mReturnColor = mBgColorTable[mColorIndex];
		}

		mPreViewLayout.setBackgroundColor(mReturnColor);

		setColorValue(mReturnColor);

		for (int i = 0; i < SkyPenConst.mBGColorSetBtnId.length; i++) {

			findViewById(SkyPenConst.mBGColorSetBtnId[i]).setBackgroundColor(
					mBgColorTable[i]);
			findViewById(SkyPenConst.mBGColorSetBtnId[i]).setOnClickListener(
					this);
			findViewById(SkyPenConst.mBGColorSetBtnId[i]).setFocusable(false);
		}

		// Keep the scroll view from stealing drags on the picker
		mColorPicker.mColorMainPicker
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (mScrollView != null) {
							mScrollView
									.requestDisallowInterceptTouchEvent(true);
						}

						// Returning false leaves the event to the picker's own touch handling.
						return false;
					}
				});

		mColorPicker.mColorPickerBrightness
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (mScrollView != null) {
							mScrollView
									.requestDisallowInterceptTouchEvent(true);
						}

						return false;
					}
				});
	}

	private void clearFocusColorTable() {

		for (int i = 0; i < SkyPenConst.mBGColorSetBtnId.length; i++) {

			// The loop bound comes from the button array but indexes the view array, so both must
			// be the same length.
			findViewById(SkyPenConst.mBGColorViewId[i]).setActivated(false);
		}
	}

	@Override
	public void onClick(View v) {

		// A click is matched to its swatch by view id, and the loop stops at the first match.
		for (int i = 0; i < SkyPenConst.mBGColorSetBtnId.length; i++) {

			if (v.getId() == SkyPenConst.mBGColorSetBtnId[i]) {

				// All highlights are cleared first so that only the clicked swatch stays active.
				clearFocusColorTable();

				mColorIndex = i;

				findViewById(SkyPenConst.mBGColorViewId[i]).setActivated(true);

				mReturnColor = mBgColorTable[i];

				mPreViewLayout.setBackgroundColor(mReturnColor);

				setColorValue(mReturnColor);

				break;
			}
		}
	}

	/**
	 * Splits the color into 0–255 channels while ignoring alpha; masking first keeps each value
	 * positive, so division acts like a shift. For example, 0xFFFA821D gives red 0xFA0000/65536 =
	 * 250, green 0x8200/256 = 130 and blue 0x1D = 29.
	 */
	private void setColorValue(int color) {
		int[] colorValue = new int[3];

		colorValue[0] = (color & 0x00FF0000) / (256 * 256);
		colorValue[1] = (color & 0x0000FF00) / 256;
		colorValue[2] = (color & 0x000000FF);
		mRedEditText.setText("" + colorValue[0]);
		mGreenEditText.setText("" + colorValue[1]);
		mBlueEditText.setText("" + colorValue[2]);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean bResult = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			bResult = true;
			break;
		default:
			bResult = super.onMenuItemSelected(featureId, item);
			break;
		}
		return bResult;
	}

	View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// A return color equal to USER_COLOR is sent as -2 instead.
			if (mReturnColor == USER_COLOR)
				mReturnColor = -2;

			setResult(RESULT_OK,
					new Intent().putExtra("COLOR_DATA", mReturnColor));
			finish();

		}
	};

	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean bDispatch = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:

			// Delete goes to whichever RGB field has focus; with none focused, it closes the
			// screen the same way Back does.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (mRedEditText.isFocused()) {
					bDispatch = mRedEditText.onKeyUp(keyCode, event);

				} else if (mGreenEditText.isFocused()) {
					bDispatch = mGreenEditText.onKeyUp(keyCode, event);

				} else if (mBlueEditText.isFocused()) {
					bDispatch = mBlueEditText.onKeyUp(keyCode, event);

				} else {
					setResult(RESULT_CANCELED);
					finish();

					bDispatch = true;
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
				bDispatch = true;
			}

			break;
		default:
			bDispatch = super.onKeyUp(keyCode, event);
		}

		return bDispatch;
	}

}
