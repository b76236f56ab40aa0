/*
 * Drives the password preferences screen, SkyPenLockSetting, through its password_lock switch, its
 * password_change row and the password dialog they open. Each test stores a password or not,
 * starts the activity, clicks a row through SkyPenSettingTest.click and types into the dialog with
 * enter. It then checks the stored password, the switch, any note lock and the intent started
 * next. Config is reloaded after each password write, so the activity starts from the stored
 * state.
 */
package com.almero.app.skypen_extend.page;

import static com.almero.app.skypen_extend.page.SkyPenSettingTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkyPenLockSettingTest {
	private Application mApp;
	private SkyPenLockSetting mActivity;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Util.loadConfig(mApp);
	}

	private void start() {
		// SkyPenSetting's password row
		mActivity = Robolectric.buildActivity(SkyPenLockSetting.class, new Intent(mApp, SkyPenLockSetting.class)).setup().get();
	}

	/**
	 * The password is written and the config reloaded before the activity is built, so it starts
	 * with the lock on and the change row enabled.
	 */
	private void startWithPassword() {
		Util.setPasswordDbInsert(mApp, "1234");
		Util.loadConfig(mApp);
		start();
	}

	/** Taps a row, then types into the password dialog it opens and presses OK. */
	private Dialog enter(String password) {
		// The first idle lets the dialog posted by the click appear, so getLatestDialog finds it;
		// the second idle lets the check after OK run.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_lock_number)).setText(password);
		dialog.findViewById(R.id.input_lock_ok).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees the next one, and
	 * null means nothing more was started.
	 */
	private Intent started() {
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void switchingTheLockOnWithoutAPasswordOpensPasswordEntry() {
		start();
		click(mActivity, "password_lock");
		assertEquals(SkyPenPassWordInput.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void switchingTheLockOffTakesThePasswordThenClearsItAndUnlocksTheNotes() {
		SavedPages.setUp(mApp);
		int note = SavedPages.note(mApp, Color.RED);
		ContentValues lock = new ContentValues();
		lock.put("lock", true);
		Util.setDbUpdate(mApp, note, lock);
		startWithPassword();
		assertTrue(mActivity.getPreferenceScreen().findPreference("password_change").isEnabled());

		SwitchPreference sw = (SwitchPreference) click(mActivity, "password_lock");
		Dialog dialog = enter("1234");
		assertFalse(dialog.isShowing());
		assertFalse(sw.isChecked());
		// Turning the lock off clears both the stored and the cached password and unlocks the
		// locked note.
		assertNull(Util.getPassword(mApp));
		assertNull(SettingInfo.mPassword);
		assertEquals(0, Util.getNoteLock(mApp, note));
		assertFalse(mActivity.getPreferenceScreen().findPreference("password_change").isEnabled());
	}

	@Test
	public void closingThePasswordDialogLeavesTheLockOn() {
		startWithPassword();
		SwitchPreference sw = (SwitchPreference) click(mActivity, "password_lock");
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(sw.isChecked());
		assertEquals("1234", Util.getPassword(mApp));
	}

	@Test
	public void changeTakesTheCurrentPasswordThenOpensPasswordEntry() {
		startWithPassword();
		click(mActivity, "password_change");
		Dialog dialog = enter("9999");
		// A wrong password keeps the dialog open with the error text and starts nothing; the right
		// one then opens password entry as an ordinary change, not a forgotten-password one.
		assertTrue(dialog.isShowing());
		assertEquals(mActivity.getString(R.string.password_error), ((TextView) dialog.findViewById(R.id.input_lock_state)).getText().toString());
		assertNull(started());
		enter("1234");
		Intent next = started();
		assertEquals(SkyPenPassWordInput.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("foget_launch", false));
		assertEquals("1234", Util.getPassword(mApp));
	}

	@Test
	public void fiveWrongPasswordsWithAGoogleAccountOpenTheForgottenPasswordCheck() {
		startWithPassword();
		click(mActivity, "password_change");
		for (int i = 0; i < 5; i++) {
			enter("0000");
		}
		// Five misses with no account on the device leave the dialog up and start nothing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(started());

		shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner@gmail.com", "com.google"));
		// With a Google account present, the next miss closes the dialog and opens password entry
		// flagged with foget_launch.
		enter("0000");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent next = started();
		assertEquals(SkyPenPassWordInput.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("foget_launch", false));
	}
}
