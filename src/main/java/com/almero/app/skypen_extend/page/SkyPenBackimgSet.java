/*
 * Shows background pattern thumbnails in a grid, with the current one checked, and returns the
 * tapped index to the caller as the "IMG_DATA" extra. Indices outside the grid are mapped by
 * SkyPenFeature.USE_DEFAULT_THEME: without the default theme, the caller's values above 12 are
 * lowered by 12 on entry, and tapped positions above 0 are raised by 12 on exit. Back, Delete and
 * the home button all cancel with RESULT_CANCELED.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.SimpleResAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;

public class SkyPenBackimgSet extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Grid item i shows entry i, so the grid position is the index into this array.
	 */
	public static final int mBgIconId[] = { 
		R.drawable.pattern_thumbnail_01, R.drawable.pattern_thumbnail_14,
		R.drawable.pattern_thumbnail_15, R.drawable.pattern_thumbnail_16,
		R.drawable.pattern_thumbnail_17, R.drawable.pattern_thumbnail_18,
		R.drawable.pattern_thumbnail_19, R.drawable.pattern_thumbnail_20,
		R.drawable.pattern_thumbnail_21, R.drawable.pattern_thumbnail_22,
		R.drawable.pattern_thumbnail_23, R.drawable.pattern_thumbnail_24,
		R.drawable.pattern_thumbnail_25, R.drawable.pattern_thumbnail_26,
		R.drawable.pattern_thumbnail_27 };

	/**
	 * Grid position of the checked thumbnail, saved across recreation as "bg_index".
	 */
	private int mNowIndex;

	private GridView mThumbnail;
	private SimpleResAdapter mAdapter;

	@Override
	protected void onDestroy() {

		mThumbnail = null;
		mAdapter = null;
		Window window = getWindow();
		if (window != null) {
			RecycleUtils.recursiveRecycle(window.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skypen_bg);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState != null) {

			// A restored index is already a grid position, so the shift below is skipped.
			mNowIndex = savedInstanceState.getInt("bg_index");

		} else {
			mNowIndex = getIntent().getIntExtra("IMG_DATA", 0);

			// Without the default theme, stored indices are shifted by 12
			if (!SkyPenFeature.USE_DEFAULT_THEME && mNowIndex > 12)
				mNowIndex -= 12;
		}

		// An incoming -1 is treated as the first pattern.
		if (mNowIndex == -1)
			mNowIndex = 0;

		initList();
	}


	private void initList() {
		if (mThumbnail != null)
			mThumbnail = null;

		mThumbnail = (GridView) findViewById(R.id.bg_thumb_gridview);
		mAdapter = new SimpleResAdapter(SkyPenBackimgSet.this, mBgIconId,
				R.layout.bg_grid_item, ImageView.ScaleType.FIT_XY);
		mThumbnail.setAdapter(mAdapter);
		mThumbnail.setOnItemClickListener(this);
		mThumbnail.setSelector(R.drawable.transparent_bg);
		// Checks the current pattern without firing onItemClick, so opening the screen never
		// returns a result by itself.
		mThumbnail.setItemChecked(mNowIndex, true);
		mThumbnail.setNumColumns(getResources().getInteger(
				R.integer.FOLDER_GRID_FULL));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("bg_index", mNowIndex);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}


	private void notSdCardWarnning() {
		Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
	}

	public void isSdCardAction(String nowAction) {
		// Shows a long toast only for ACTION_MEDIA_UNMOUNTED, and ignores every other action.
		if (nowAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			notSdCardWarnning();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mNowIndex = position;

		// Maps back to the caller's numbering; for example, position 2 becomes 14, while position
		// 0 stays 0.
		if (!SkyPenFeature.USE_DEFAULT_THEME && mNowIndex > 0) {
			mNowIndex += 12;
		}
		setResult(RESULT_OK,
				new Intent().putExtra("IMG_DATA", mNowIndex));
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-reads the column count when the activity is kept across a configuration change, since
		// the resource value can differ by configuration.
		mThumbnail.setNumColumns(getResources().getInteger(
				R.integer.FOLDER_GRID_FULL));
	}

}
