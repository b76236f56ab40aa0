/*
 * Waits for external storage. On create it registers an SD card receiver and, if a card is already
 * available, finishes at once with result_proc set to "result_sdmount". Otherwise it shows whether
 * storage is shared or absent, and finishes with the same result when the receiver reports
 * ACTION_MEDIA_MOUNTED. The receiver is unregistered in onDestroy.
 */
package com.almero.app.skypen_extend.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SdCardEvent;
import com.almero.app.skypen_extend.component.listener.SdCardListener;

public class SkyPenSdCard extends Activity implements SdCardListener {
	private SdCardEvent mSdCardReceiver;
	private TextView mText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_sdcard);
		mText = (TextView) findViewById(R.id.sd_text);
		initSdCard();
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
	protected void onDestroy() {
		exitSdCard();
		mText = null;
		super.onDestroy();
	}
	
	/**
	 * Every exit uses RESULT_OK; the caller tells the cases apart by the "result_proc" value.
	 */
	private void procConfig() {
		final Intent intent = new Intent();
		intent.putExtra("result_proc", "result_sdmount");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void initSdCard() {
		mSdCardReceiver = new SdCardEvent();
		mSdCardReceiver.setSdCardListener(this);
		registerReceiver(mSdCardReceiver, Util.getSdCardIntentFilter());
		if (Util.isSdCard()) {
			procConfig();
		} else {
			// MEDIA_SHARED means storage is exported over USB, so the busy text is shown instead
			// of the no-card text.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
				mText.setText(R.string.sdcard_busy);	
			}else
				mText.setText(R.string.no_sdcard);
		}
	}
	
	private void exitSdCard() {
		if (null != mSdCardReceiver) {
			unregisterReceiver(mSdCardReceiver);
		}
		mSdCardReceiver = null;
	}
	
	/**
	 * Any action other than ACTION_MEDIA_MOUNTED leaves the screen as it is.
	 */
	public void isSdCardAction(String nowAction) {
		if (nowAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			procConfig();
		}
	}

	/**
	 * The result is set before the default key handling runs, so a finish triggered by back
	 * returns "result_exit".
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			final Intent intent = new Intent();
			intent.putExtra("result_proc", "result_exit");
			setResult(RESULT_OK, intent);
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
}
