package com.almero.app.skypen_extend.component.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the action of each SD card broadcast to the SdCardListener given to setSdCardListener,
 * which must be set before the receiver is registered.
 */
public class SdCardEvent extends BroadcastReceiver {

	private SdCardListener mListener;

	public void setSdCardListener(SdCardListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.isSdCardAction(intent.getAction());
	}
}
