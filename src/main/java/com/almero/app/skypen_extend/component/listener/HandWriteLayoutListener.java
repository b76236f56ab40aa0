/*
 * Callback contract forwarding a view click and a handwriting handler request to the host.
 */
package com.almero.app.skypen_extend.component.listener;

import android.view.View;

public interface HandWriteLayoutListener {
	void onClick(View view);
	void callHandWriteHandler();
}
