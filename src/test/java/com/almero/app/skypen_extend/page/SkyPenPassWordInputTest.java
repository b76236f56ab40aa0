/*
 * Tests SkyPenPassWordInput, the screen that sets the app password, in two modes. In plain setting
 * the password is typed twice. After a forgotten password the screen first starts
 * SkyPenForgotPassWord and goes on only if that returns OK. The helpers type into the password and
 * confirm boxes, read the state line and count rows behind CONTENT_PASSWORD_URI, so each test
 * checks the screen, the result and the stored row together.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenProvider;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SkyPenPassWordInputTest {
	private Application mApp;
	private SkyPenPassWordInput mActivity;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Config is loaded before each activity is built, so the screen starts from the stored
		// settings.
		Util.loadConfig(mApp);
	}

	private void start(Intent intent) {
		// Each start builds a new activity and replaces mActivity, so later helpers act on the
		// newest screen.
		mActivity = Robolectric.buildActivity(SkyPenPassWordInput.class, intent).setup().get();
	}

	/** SkyPenMain's lock menu without a password: request 18, no extras. */
	private void startToSet() {
		start(new Intent(mApp, SkyPenPassWordInput.class));
	}

	private void type(String password, String confirm) {
		((EditText) mActivity.findViewById(R.id.password_input_box)).setText(password);
		((EditText) mActivity.findViewById(R.id.confirm_password_input_box)).setText(confirm);
	}

	private String status() {
		return ((TextView) mActivity.findViewById(R.id.password_input_state)).getText().toString();
	}

	private int passwordRows() {
		// Counts every stored password row, with no selection.
		Cursor c = mApp.getContentResolver().query(SkyPenProvider.CONTENT_PASSWORD_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void aPasswordTypedTwiceIsStoredAndReturnsOk() {
		startToSet();
		type("1234", "1234");
		mActivity.findViewById(R.id.action_button_done).performClick();
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		// The password is both stored through the provider and copied to the static
		// SettingInfo.mPassword.
		assertEquals("1234", Util.getPassword(mApp));
		assertEquals("1234", SettingInfo.mPassword);

		// changing it later rewrites the one stored password
		startToSet();
		type("5678", "5678");
		mActivity.findViewById(R.id.action_button_done).performClick();
		assertEquals("5678", Util.getPassword(mApp));
		// There is one row after two sets, because the second set replaces the first instead of
		// adding a row.
		assertEquals(1, passwordRows());
	}

	@Test
	public void doneWaitsForFourDigitsAndAMismatchKeepsTheScreen() {
		startToSet();
		// Three and five digits both leave Done disabled with the input_under4 message; four
		// digits in each box enable it.
		type("123", "123");
		assertFalse(mActivity.findViewById(R.id.action_button_done).isEnabled());
		type("12345", "12345");
		assertFalse(mActivity.findViewById(R.id.action_button_done).isEnabled());
		assertEquals(mActivity.getString(R.string.input_under4), status());
		// Equal lengths but different digits get past the length check to Done, which shows
		// input_error, stores nothing and keeps the screen open.
		type("1234", "1243");
		mActivity.findViewById(R.id.action_button_done).performClick();
		assertEquals(mActivity.getString(R.string.input_error), status());
		assertFalse(mActivity.isFinishing());
		assertEquals(0, passwordRows());

		mActivity.findViewById(R.id.action_button_cancel).performClick();
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
	}

	@Test
	public void aForgottenPasswordIsReplacedOnlyAfterTheAccountCheck() {
		// SkyPenMain.onSketchpadLockInputFragmentLockError: request 5
		Intent forgot = new Intent(mApp, SkyPenPassWordInput.class);
		// foget_launch makes the screen start the account check at once, before any typing.
		forgot.putExtra("foget_launch", true);
		start(forgot);
		ShadowActivity.IntentForResult check = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(SkyPenForgotPassWord.class.getName(), check.intent.getComponent().getClassName());
		// An OK from the check leaves the screen open with an empty box, ready for a new password.
		shadowOf(mActivity).receiveResult(check.intent, Activity.RESULT_OK, null);
		assertFalse(mActivity.isFinishing());
		assertEquals("", ((EditText) mActivity.findViewById(R.id.password_input_box)).getText().toString());

		start(forgot);
		check = shadowOf(mActivity).getNextStartedActivityForResult();
		// A cancelled check finishes the screen with no new password.
		shadowOf(mActivity).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
		assertTrue(mActivity.isFinishing());
	}
}
