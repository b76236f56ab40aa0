/*
 * Shows the saved user templates in a grid and returns the one tapped to the caller. The adapter
 * is filled in onCreate, reloaded on every onResume and closed in onDestroy. A cell whose sketch
 * id is 0 is handled as the make-template cell rather than as a template.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.TemplateGridAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;

/**
 * Template picker for a new note or page. Lists the user templates; a tap returns TEMPLATE_SET
 * USER with the template's USER_TEMPLATE_ID and the caller's EDIT_ID unchanged. With
 * USE_MAKE_TEMPLATE the first cell is a plus tile that opens SkyPenEdit to make a new template. The
 * menu opens SkyPenSetUserThemeDelete, where templates are deleted.
 */
public class SkyPenSetTheme extends Activity implements AdapterView.OnItemClickListener {
	private TemplateGridAdapter mAdapter;
	/**
	 * Read from MEMO_ID, 0 when absent, and only passed back in the result.
	 */
	private int mEditId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skypen_set_theme);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);
		setTitle(R.string.select_templet);
		mEditId = getIntent().getIntExtra(SkyPenConst.MEMO_ID, 0);

		// When SkyPenFeature.USE_MAKE_TEMPLATE is true, the adapter adds the cell that getSketchId
		// reports as 0.
		mAdapter = new TemplateGridAdapter(this, R.layout.template_grid_item, ImageView.ScaleType.FIT_XY, SkyPenFeature.USE_MAKE_TEMPLATE);
		GridView grid = (GridView) findViewById(R.id.template_thumb_gridview);
		grid.setAdapter(mAdapter);
		// A transparent selector draws no highlight on tapped cells.
		grid.setSelector(R.drawable.transparent_bg);
		// The column count comes from a resource, so it can differ by configuration.
		grid.setNumColumns(getResources().getInteger(R.integer.FOLDER_GRID_FULL));
		// Shown in place of the grid while the adapter has no items.
		grid.setEmptyView(findViewById(R.id.empty_template_layout));
		grid.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Templates may have been made or deleted meanwhile.
		mAdapter.refreshList();
	}

	@Override
	protected void onDestroy() {
		// Closed before the reference is dropped; nothing may use mAdapter after this.
		mAdapter.close();
		mAdapter = null;
		Window win = getWindow();
		if (win != null) {
			RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The editor is opened with startActivity, so no result is awaited and this picker stays
		// open; onResume then reloads the list with the new template.
		if (mAdapter.getSketchId(position) == 0) {
			startActivity(new Intent(this, SkyPenEdit.class).putExtra(SkyPenConst.MEMO_EDIT_MODE, SkyPenConst.EditModeType.EDIT_TEMPLATE));
			return;
		}
		Intent result = new Intent();
		result.putExtra(SkyPenConst.TEMPLATE_SET, SkyPenConst.TemplateDataType.USER);
		result.putExtra(SkyPenConst.MEMO_ID, mEditId);
		result.putExtra(SkyPenConst.MEMO_USER_TEMPLATE_ID, mAdapter.getSketchId(position));
		// Setting the result before finish is required; without it the caller would receive
		// RESULT_CANCELED.
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.theme_action, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up finishes without a result, so the caller gets RESULT_CANCELED.
			finish();
			return true;
		case R.id.action_delete:
			// The delete screen is started without awaiting a result; the list is reloaded by
			// onResume when this screen shows again.
			startActivity(new Intent(this, SkyPenSetUserThemeDelete.class));
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
