/*
 * Tests the forgotten-password screen, which checks a typed password against a com.google account.
 * The right password finishes it with RESULT_OK. A wrong one shows the wrong_gmail toast and keeps
 * it open, and Cancel then finishes it with RESULT_CANCELED. The @Before step adds the account
 * with password "secret" to the shadow AccountManager before the activity is built, so it is
 * already there during onCreate.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.almero.app.skypen_extend.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkyPenForgotPassWordTest {
	private SkyPenForgotPassWord mActivity;

	@Before
	public void openWithTheGoogleAccount() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's account manager stands in for the sign-in service and knows the password.
		AccountManager am = AccountManager.get(context);
		// The com.google authenticator is registered first, then an account of that type with
		// password "secret".
		shadowOf(am).addAuthenticator("com.google");
		am.addAccountExplicitly(new Account("owner@gmail.com", "com.google"), "secret", null);
		// SkyPenPassWordInput.gotoForgat sends no extras
		mActivity = Robolectric.buildActivity(SkyPenForgotPassWord.class,
				new Intent(context, SkyPenForgotPassWord.class)).setup().get();
	}

	private void confirm(String password) {
		((EditText) mActivity.findViewById(R.id.forgot_account_pw)).setText(password);
		mActivity.findViewById(R.id.action_button_done).performClick();
		// Idling the main looper runs any work queued by the password check before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAccountPasswordReturnsOk() {
		confirm("secret");
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
	}

	@Test
	public void aWrongPasswordKeepsTheScreenAndCancelReturnsCanceled() {
		confirm("guess");
		// A wrong password is reported only by the wrong_gmail toast, and the activity is not
		// finishing.
		assertEquals(mActivity.getString(R.string.wrong_gmail), ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
		mActivity.findViewById(R.id.action_button_cancel).performClick();
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
	}
}
