package com.almero.app.skypen_extend.page.customview;

import android.content.Context;
import android.widget.EditText;

/**
 * EditText of a text item. It tells its CallBack (the AddText holding it) every new size, so the
 * item frame can follow the text as it grows or shrinks.
 */
public class CustomEditText extends EditText {

	public interface CallBack {
		void onEditTextSizeChanged(int w, int h);
	}

	private CallBack mCallBack;

	public CustomEditText(Context context) {
		super(context);
	}

	public void setCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mCallBack != null) {
			mCallBack.onEditTextSizeChanged(w, h);
		}
	}
}
