/*
 * Callback contract through which an SD card action string is passed to a listener.
 */
package com.almero.app.skypen_extend.component.listener;

public interface SdCardListener {
	public void isSdCardAction(String action);
}
