package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.SkyPenViewFragment;

/**
 * Full-screen viewer of one note: hosts SkyPenViewFragment for the note FIRST_PGAE_INDEX, opened
 * at page INDEX. With the SKETCH_PIC action it is a picker: Done returns the shown page's image as
 * a file Uri. SkyPenAlarmReceiver compares the top activity with this class name as a string.
 */
public class SkyPenView extends Activity implements SkyPenViewFragment.Callback {
	private static final String VIEW_FRAGMENT_TAG = "SkyPenView.SkyPenViewFragment";
	private static final int[] ACTION_BUTTON_IDS = { R.id.ImgBtn_Alarm, R.id.ImgBtn_Slide,
		R.id.ImgBtn_Edit, R.id.ImgBtn_Album, R.id.ImgBtn_Share, R.id.ImgBtn_Del };

	private SkyPenViewFragment mView;
	private ImageButton mAlarmBtn;
	private boolean mPickMode;
	private BroadcastReceiver mServiceReceiver;

	private View.OnClickListener actionButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mView.onClick(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The alarm notification and the .psf import can start this screen in a fresh process, so
		// it runs SkyPenMain's start-up set-up itself.
		SkyPenFeature.setModelFeature();
		if (SkyPenFeature.USE_SDCARD_STORAGE) {
			SkyPenConst.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
			SkyPenConst.DEFAULT_PATH = "/.almero.sketchpad";
		}
		if (SkyPenFeature.USE_MARKET) {
			SkyPenConst.setDataPathForMarket();
		}

		Intent intent = getIntent();
		if (intent.getBooleanExtra(SkyPenConst.MEMO_ALARM, false)) {
			Util.loadConfig(this);
		}
		getWindow().setFlags(SettingInfo.mScreenAlwaysOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int firstPageId = intent.getIntExtra("FIRST_PGAE_INDEX", 0);
		mPickMode = SkyPenConst.ACTION_SKETCH_PICK.equals(intent.getAction());

		// No note to show, e.g. after a failed .psf import.
		if (firstPageId == 0) {
			finish();
			return;
		}

		setContentView(R.layout.view_layout);
		ActionBar actionBar = getActionBar();
		if (mPickMode) {
			// The picker shows only the page and a Done item.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		} else {
			actionBar.setCustomView(R.layout.action_view);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			View custom = actionBar.getCustomView();
			for (int id : ACTION_BUTTON_IDS) {
				custom.findViewById(id).setOnClickListener(actionButtonClick);
			}
			mAlarmBtn = (ImageButton) custom.findViewById(R.id.ImgBtn_Alarm);
		}

		mView = (SkyPenViewFragment) getFragmentManager().findFragmentByTag(VIEW_FRAGMENT_TAG);
		if (mView == null) {
			mView = new SkyPenViewFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.view_sub_layout, mView, VIEW_FRAGMENT_TAG);
			ft.commit();
		}
		// Set on every creation, before the fragment reaches onActivityCreated, which reads them.
		mView.setCallback(this);
		mView.setFolderId(firstPageId);
		mView.setSketchId(intent.getIntExtra("INDEX", 0));
		mView.setWideDisplay(false);
		mView.setPickMode(mPickMode);
		mView.setAlarmButton(mAlarmBtn);
		if (SkyPenFeature.USE_REARBACK) {
			mView.setRearCallback(true);
		}

		initReceiver();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SkyPenConst.ACTION_ALARM_RECEIVE);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mServiceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (SkyPenConst.ACTION_ALARM_RECEIVE.equals(intent.getAction())) {
					// The alarm of the shown note has gone off and been cleared.
					mView.updateAlarmState();
				} else if (intent.getIntExtra("level", 0) <= 5) {
					mView.onBatteryLowStatus();
				}
			}
		};
		registerReceiver(mServiceReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (mServiceReceiver != null) {
			unregisterReceiver(mServiceReceiver);
			mServiceReceiver = null;
		}
		mView = null;
		mAlarmBtn = null;
		Window win = getWindow();
		if (win != null) {
			RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (mPickMode) {
			getMenuInflater().inflate(R.menu.memo_yn_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_done:
			// The picker's caller crops the page image it gets as a file Uri.
			Intent result = new Intent();
			result.setData(Uri.parse("file://" + mView.getCurrentImagePath()));
			setResult(RESULT_OK, result);
			finish();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first ends a slide show or closes a popup of the fragment.
		if (!mView.backKey()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mView.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An exit request from the editor is passed up, as SkyPenMain does.
		if (data != null && SkyPenConst.EXTRA_RESULT_EXIT.equals(data.getStringExtra(SkyPenConst.EXTRA_RESULT_PROC))) {
			Intent intent = new Intent();
			intent.putExtra(SkyPenConst.EXTRA_RESULT_PROC, SkyPenConst.EXTRA_RESULT_EXIT);
			setResult(RESULT_OK, intent);
			finish();
		} else if (requestCode == SkyPenConst.REQUEST_DRAW) {
			// The fragment's onResume reloads only the memo data, so the edited page is rebuilt.
			mView.reFresh();
		}
	}

	@Override
	public void onMemoViewPageClick() {
	}

	@Override
	public void onMemoViewAniSet(int position) {
	}

	@Override
	public void onMemoViewAniStop() {
	}

	@Override
	public void onMemoViewMemoChange(int position) {
	}

	@Override
	public void onMemoViewNoMemo() {
		finish();
	}

	/**
	 * Deleting the first page copies the note's rows onto the next page first, as SkyPenMain does.
	 */
	@Override
	public void onMemoViewDeleteMemo(int position) {
		if (mView.getCurrentPos() == 0 && mView.getCount() > 1) {
			Util.copyNoteDbById(this, position, mView.getIdByPosition(1), mView.getCount() - 1 > 1, null);
		}
		NotificationManager notimanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notimanager.cancel(position);
		Util.deleteDir(Util.getDirNameById(this, position));
		Util.setDbDelete(this, position);
	}

	@Override
	public void onMemoViewMoveVnote(int position) {
	}

	@Override
	public void onMemoViewInitCallBack() {
	}

	@Override
	public void onMemoViewUpdateFolderId(int folderPosition, int position) {
	}

	@Override
	public void onMemoMenuInitCallBack(boolean check) {
		// The fragment's alarm reload reports here only, so the button follows it.
		if (mAlarmBtn != null) {
			mAlarmBtn.setActivated(check);
		}
	}

	@Override
	public void onMemoMenuClick() {
	}

	@Override
	public void onMemoRefreshList() {
	}

	@Override
	public void onMemoDelete() {
	}

	@Override
	public int getActionbarButtonWidth() {
		return (mAlarmBtn != null) ? mAlarmBtn.getWidth() : 0;
	}
}
