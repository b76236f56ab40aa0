/*
 * Measures the drawable canvas area. It shows the edit layout with no transition animation and, on
 * first window focus, finds the edit sub-layout, may hide the navigation bar, and records the
 * navi-hide button height. 300 ms later it stores the width and the height minus that button
 * height in SettingInfo, then finishes with RESULT_OK. Key downs are consumed meanwhile, and
 * onDestroy recycles the whole view tree.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import oem.OemFramework;

public class SkyPenSetCanvasSize extends Activity {

	private ViewGroup mEditLayout;
	/**
	 * Height of the navi-hide button row, subtracted from the measured height; 0 when that row is
	 * not counted.
	 */
	private int naviHideBtnHeight;

	/**
	 * Adds no behaviour; it runs the same measurement under a separate activity class.
	 */
	public static class SkyPenSetCanvasSizeForTabletActivity extends SkyPenSetCanvasSize{
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skypen_edit);
		overridePendingTransition(0, 0);
		
		Toast.makeText(this, R.string.set_screen_size, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Recycles every view under the decor view through RecycleUtils, then requests garbage
	 * collection.
	 */
	@Override
	protected void onDestroy() {
		overridePendingTransition(0, 0);
		mEditLayout = null;
		final Window w = getWindow();
		if (w != null) {
			final View view = w.getDecorView();
			RecycleUtils.recursiveRecycle(view);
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
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// mEditLayout is null only before the first focus change, so the measurement is scheduled
		// once even if focus changes again.
		if (null == mEditLayout) {
			naviHideBtnHeight = 0;
			mEditLayout = (ViewGroup) findViewById(R.id.EditSubLayout);
			if (Util.hasNavigationBar()) {
				if (SkyPenFeature.USE_HIDE_NAVIBAR) {
					// Above API level 15 a window flag is set and SYSTEM_UI_FLAG_HIDE_NAVIGATION
					// is used; older levels get the raw visibility value 8.
					if (Build.VERSION.SDK_INT > 15) {
						final Window window = getWindow();
						if (window != null) {
							final WindowManager.LayoutParams params = window.getAttributes();
							OemFramework.of(params).oemFlags |= 0x10;
							window.setAttributes(params);
							mEditLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					} else {
						mEditLayout.setSystemUiVisibility(8);
					}
					if (!SkyPenFeature.USE_FULL_EDIT) {
						naviHideBtnHeight = (findViewById(R.id.Navi_Hide_Layout).getHeight());
					}

				}
			}else if(SkyPenFeature.USE_SELECTABLE_NAVIBAR_SHOW) {
				naviHideBtnHeight = (findViewById(R.id.Navi_Hide_Layout).getHeight());
			}
			// measure the canvas once layout has settled
			new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					// onDestroy nulls mEditLayout, so a message arriving after destroy does
					// nothing.
					if (mEditLayout == null) {
						return;
					}
					final int width = mEditLayout.getWidth();
					// Example: a 1200-pixel-tall layout with a 96-pixel button row stores a height
					// of 1104.
					final int height = mEditLayout.getHeight() - naviHideBtnHeight;
					SettingInfo.setCanvasSize(SkyPenSetCanvasSize.this, width, height);
					
					setResult(RESULT_OK);
					finish();
				}
			}.sendEmptyMessageDelayed(0, 300);
		}
	}
	
	/**
	 * Returns true for every key, so key downs, back included, are consumed until the measurement
	 * finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
