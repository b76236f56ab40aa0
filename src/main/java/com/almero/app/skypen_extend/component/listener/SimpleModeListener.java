/*
 * Receiver that forwards every broadcast it gets to one registered Callback, without looking at
 * the intent.
 */
package com.almero.app.skypen_extend.component.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimpleModeListener extends BroadcastReceiver {

	public interface Callback {
		public void onSimpleMode();
    }

	private Callback mCallBack;

	public void setListener(SimpleModeListener.Callback cb) {
		mCallBack = cb;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// setListener must have been called before any broadcast arrives; with no callback set
		// this call throws NullPointerException.
		mCallBack.onSimpleMode();
	}
}
