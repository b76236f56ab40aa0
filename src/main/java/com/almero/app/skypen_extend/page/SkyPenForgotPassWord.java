/*
 * Checks that the user knows the password of the first Google account on the device before the
 * lock password may be reset. onCreate picks that account, or finishes at once with a toast when
 * there is none, and keeps Done enabled only while the password field holds text. confirmPassword
 * sends the typed text to AccountManager.confirmCredentials. Its asynchronous callback either
 * finishes with RESULT_OK or keeps the screen open with a toast. onDestroy nulls mDone, which the
 * callback checks first.
 */
package com.almero.app.skypen_extend.page;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;

/**
 * Forgotten lock password: the user proves to own the phone's Google account by its password,
 * which the account's sign-in service confirms. RESULT_OK then lets SkyPenPassWordInput set a new
 * password; Cancel and Back return RESULT_CANCELED.
 */
public class SkyPenForgotPassWord extends Activity {
	private static final String ACCOUNT_TYPE = "com.google";
	private Account mAccount;
	private EditText mPassword;
	private Button mDone;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One Toast instance is made here and handed to Util.callToast for every message this
		// screen shows.
		mToast = Toast.makeText(this, R.string.inputcontent, Toast.LENGTH_SHORT);
		Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			Util.callToast(mToast, R.string.please_register_account);
			// The return is needed: the rest of onCreate would index accounts[0] of an empty
			// array.
			finish();
			return;
		}
		// With several Google accounts, only the first one returned is ever checked.
		mAccount = accounts[0];

		setContentView(R.layout.forgot_password);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);
		setTitle(R.string.forgot_password);
		((TextView) findViewById(R.id.forgot_account)).setText(mAccount.name);
		mPassword = (EditText) findViewById(R.id.forgot_account_pw);

		View view = LayoutInflater.from(this).inflate(R.layout.done_cancel, null);
		mDone = (Button) view.findViewById(R.id.action_button_done);
		Button cancel = (Button) view.findViewById(R.id.action_button_cancel);
		((LinearLayout) findViewById(R.id.main)).addView(view);

		// Done starts disabled; the watcher below enables it only while the field is non-empty, so
		// an empty password is never sent.
		mDone.setEnabled(false);
		mPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				mDone.setEnabled(s.length() > 0);
			}
		});
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPassword();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Asks the account's authenticator to check the typed password; a wrong one leaves the screen
	 * open for another try.
	 */
	private void confirmPassword() {
		Bundle options = new Bundle();
		options.putString(AccountManager.KEY_PASSWORD, mPassword.getText().toString());
		// Disabled while the request runs so a second tap cannot start another confirmation; the
		// callback turns it back on.
		mDone.setEnabled(false);
		// Passing this activity lets the authenticator start its own screen if it needs one; the
		// null handler makes the callback run on the main thread, where the views may be touched.
		AccountManager.get(this).confirmCredentials(mAccount, options, this,
				new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				// onDestroy sets mDone to null, so an answer arriving after the screen has closed
				// stops here.
				if (mDone == null) {
					return;
				}
				mDone.setEnabled(true);
				try {
					// getResult throws when the request failed or was cancelled, e.g. without
					// network, and the catch then shows the connection toast.
					if (future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
						setResult(RESULT_OK);
						finish();
					} else {
						Util.callToast(mToast, R.string.wrong_gmail);
						// Selecting the rejected text lets the next typing replace it.
						mPassword.selectAll();
					}
				} catch (Exception e) {
					Util.callToast(mToast, R.string.connect_network);
				}
			}
		}, null);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes without setResult, so the caller gets RESULT_CANCELED, as with Cancel.
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		// mDone doubles as the "still alive" flag read by the confirmCredentials callback.
		mAccount = null;
		mPassword = null;
		mDone = null;
		Window win = getWindow();
		if (win != null) {
			RecycleUtils.recursiveRecycle(win.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}
}
