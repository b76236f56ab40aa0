/*
 * Lets the user set a four-character password by typing it twice, then stores it and returns
 * RESULT_OK. A shared TextWatcher enables Done only when the first field has exactly four
 * characters and the confirm field is not empty. The Done button and the keyboard's Done action
 * both compare the two fields before saving. Intent extras can start the forgot-password screen at
 * once, and its result either resets the form or closes this screen. After each resume, a delayed
 * Handler message raises the soft keyboard.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

public class SkyPenPassWordInput extends Activity {
	private TextView mStatusText;
	private EditText mEdit;
	private EditText mConfirmEdit;
	private Button mDone;
	private Button mCancel;
	private ActionBar mActionBar;
	private int mCount;
	/**
	 * Tags the forgot-password request so onActivityResult can tell its result apart.
	 */
	private static final int mRequestCode = 1000;
	/**
	 * Set from the MEMO_LOCK_OR_NOT extra; when true, a failed forgot-password flow sets
	 * RESULT_CANCELED before this screen closes.
	 */
	private boolean mAlarmLock = false;
	
	/**
	 * The only message code the Handler acts on; it shows the soft keyboard.
	 */
	static final int HANDLE_EVENT_UPDATE = 1;
	private Handler mHander;
	
	@Override
	protected void onDestroy() {
		
		// Nulling the Handler and edit fields makes a keyboard message delivered after destruction
		// hit the guard in handleMessage and return.
		mStatusText = null;
		mEdit = null;
		mConfirmEdit = null;
		mDone = null;
		mCancel = null;
		mActionBar = null;
		mHander = null;
		Window win = getWindow();
		if( win != null) {
			RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}
	private void initIntent() {
		Intent it = getIntent();
		if (it!=null) {
			// Starts the forgot-password screen over this one, before the user has typed anything
			// here.
			if(it.getBooleanExtra("foget_launch", false)){
				gotoForgat();
			}
			if(it.getBooleanExtra("MEMO_LOCK_OR_NOT" , false)){
				mAlarmLock = true;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		setContentView(R.layout.password_input_layout);
		mActionBar = getActionBar();
		
		View view = LayoutInflater.from(this).inflate(R.layout.done_cancel, null);
		mDone = (Button)view.findViewById(R.id.action_button_done);
		mCancel = (Button)view.findViewById(R.id.action_button_cancel);
		
		mDone.setOnClickListener(doneClickListener);
		mCancel.setOnClickListener(cancelClickListener);
		
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main);
		mainLayout.addView(view);		
				
		mStatusText = (TextView)findViewById(R.id.password_input_state);	
		mEdit = (EditText)findViewById(R.id.password_input_box);
		mEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mStatusText.setText(R.string.input_null);
		
		mConfirmEdit = (EditText)findViewById(R.id.confirm_password_input_box);

		mDone.setEnabled(false);
		mEdit.addTextChangedListener(editTextWatcher);
		mConfirmEdit.addTextChangedListener(editTextWatcher);
		mConfirmEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Repeats the Done button's compare-and-save on the keyboard action; returning false
		// leaves the default IME handling in place.
		mConfirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					// Follows the watcher's enable rule, so the keyboard cannot save input the
					// watcher would reject.
					if(mDone.isEnabled()) {
						if(mConfirmEdit.getText().toString().equals(mEdit.getText().toString())){
							savePassword();
							finish();
						} else {
							mStatusText.setText(R.string.input_error);
							mConfirmEdit.selectAll();	
						}
					}
				}
				return false;
			}
		});
		initIntent();
		mHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {	
				switch(msg.what){
					case HANDLE_EVENT_UPDATE:
						// Covers a message that arrives after onDestroy has cleared these fields.
						if(mHander == null || mEdit == null || mConfirmEdit == null) {
							return;
						}
						View view = getCurrentFocus();
						if(view != null) {
        					InputMethodManager	imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);							
							imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);							
						}						
					break;
				}
				
			}

		};
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Sent again on every resume; after 500 ms the Handler shows the keyboard for whatever
		// view has focus, or does nothing if none does.
		mHander.sendEmptyMessageDelayed(HANDLE_EVENT_UPDATE,500);

	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handle = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handle = true; 
			break;
		default:
			handle = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handle;
	}
	/**
	 * Util.getPasswordDbCreate picks an update of the stored password or a first insert; either
	 * way the static SettingInfo copy matches what is written. Callers finish the activity
	 * afterwards.
	 */
	private void savePassword() {
		if(Util.getPasswordDbCreate(this)){
			SettingInfo.mPassword = mEdit.getText().toString();
			Util.setPasswordDbUpdate(this,SettingInfo.mPassword);
		} else {
			SettingInfo.mPassword = mEdit.getText().toString();
			Util.setPasswordDbInsert(this, SettingInfo.mPassword);
		}
		setResult(RESULT_OK);
	}	
	private void gotoForgat(){
		Intent it = new Intent(this, SkyPenForgotPassWord.class);
		startActivityForResult(it,mRequestCode);
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful forgot-password flow clears the first field and disables Done so a new
		// password can be entered; any other result, including a cancel, closes this screen.
		if (resultCode == RESULT_OK && requestCode ==  mRequestCode) {
			mEdit.setText("");
			mStatusText.setText(R.string.input_null);
			mDone.setEnabled(false);
		}else {
			if(mAlarmLock){
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mConfirmEdit.getText().toString().equals(mEdit.getText().toString())){
				savePassword();
				finish();
			} else {
				mStatusText.setText(R.string.input_error);
				mConfirmEdit.selectAll();
			}
		}
	};	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};	
	
	TextWatcher editTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			boolean enable = false;
			
			// Clears any earlier mismatch message on every edit.
			mStatusText.setText(R.string.input_null);
			
			// Example: "1234" with confirm "1" enables Done; "123" disables it with no message;
			// "12345" shows input_under4 and disables it. The confirm length is not checked
			// against four, and a mismatch is caught only when saving.
			if(mEdit.getText().length() == 4) {
				if(mConfirmEdit.getText().length() > 0) {
					enable = true;
				}
			} else if(mEdit.getText().length() > 4) {
				mStatusText.setText(R.string.input_under4);
			}
			
			if(mDone != null) {
				mDone.setEnabled(enable);
			}
		}
	};

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch ( keyCode ){
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			case KeyEvent.KEYCODE_DEL:
				// Delete closes the screen only for event source 257 and only when both fields are
				// empty; Back always closes it without setting a result.
				if (event.getSource() == 257 && mEdit.getText().toString().length() == 0 && mConfirmEdit.getText().toString().length() == 0)
					finish();
				break;
			}
		return super.onKeyUp(keyCode, event);
	}	
}
