/*
 * Robolectric tests of the settings screen. Each test starts a fresh settings activity after the
 * stored settings are loaded, and taps a preference row by its key through the list view, as a
 * user would. It then checks the row's title or summary, the stored setting, or the activity the
 * tap starts. The cloud-backup test installs a package, adds two accounts and registers a content
 * provider with fixed rows under the cloud app's settings authority, then checks that the row
 * reports the cloud state but cannot be tapped.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SkyPenSettingTest {
	/**
	 * The application context, set again before each test.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		// The application is obtained before the settings are loaded, because loadConfig reads
		// from it.
		mApp = RuntimeEnvironment.getApplication();
		// SkyPenMain loads the settings at start
		Util.loadConfig(mApp);
	}

	/** Taps the row of the preference with this key, as the list does. */
	static Preference click(PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getListView().getAdapter();
		// Rows are walked by adapter position; items that are not Preferences, such as headers,
		// are skipped. The click goes through the list view's item click with the position used as
		// the id, so the activity handles it as a tap on that row.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				activity.getListView().performItemClick(null, i, i);
				return (Preference) item;
			}
		}
		// No row carries the key, so the test fails with the key as its message.
		throw new AssertionError(key);
	}

	/**
	 * A new activity is built for each call, so every call reads the settings as they are stored
	 * at that moment.
	 */
	private SkyPenSetting start() {
		// SkyPenMain.gotoPWSetting
		return Robolectric.buildActivity(SkyPenSetting.class, new Intent(mApp, SkyPenSetting.class)).setup().get();
	}

	@Test
	public void passwordRowShowsTheLockStateAndOpensTheLockSettings() {
		SkyPenSetting setting = start();
		Preference password = click(setting, "password");
		// With no password stored, the row's summary reads off, and the tap starts the lock
		// settings screen.
		assertEquals(setting.getString(R.string.off), password.getSummary().toString());
		assertEquals(SkyPenLockSetting.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		// A password is stored and the settings are reloaded before a new screen is started,
		// because the row reads the lock state when the screen is built.
		Util.setPasswordDbInsert(mApp, "1234");
		Util.loadConfig(mApp);
		setting = start();
		assertEquals(setting.getString(R.string.on), click(setting, "password").getSummary().toString());
	}

	@Test
	public void keepScreenOnIsSavedWithTheSettings() {
		SkyPenSetting setting = start();
		click(setting, "screen_always_on");
		// A single tap turns the flag on in memory.
		assertTrue(SettingInfo.mScreenAlwaysOn);
		// The static flag is cleared by hand, so the true read back by loadConfig can only come
		// from what the tap stored.
		SettingInfo.mScreenAlwaysOn = false;
		Util.loadConfig(mApp);
		assertTrue(SettingInfo.mScreenAlwaysOn);

		// A tap on a new screen turns the stored flag back off, and loading again confirms false.
		click(start(), "screen_always_on");
		Util.loadConfig(mApp);
		assertFalse(SettingInfo.mScreenAlwaysOn);
	}

	@Test
	public void informationOpensTheHelpScreen() {
		SkyPenSetting setting = start();
		click(setting, "information");
		ShadowActivity.IntentForResult info = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(SkyPenInfo.class.getName(), info.intent.getComponent().getClassName());
		// The help screen is started for a result with request code 12.
		assertEquals(12, info.requestCode);
	}

	/** The settings table of the cloud backup app, rows valid_no, ison, timebackupyn. */
	public static class CloudSettings extends ContentProvider {
		/**
		 * Each row's first value is valid_no; query matches on it.
		 */
		private static final String[][] ROWS = { { "30", "Y", "N" }, { "28", "N", "N" }, { "29", "Y", "Y" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "valid_no", "ison", "timebackupyn" });
			for (String[] row : ROWS) {
				if (Arrays.asList(args).contains(row[0])) {
					c.addRow(row);
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void cloudBackupRowShowsWhatTheCloudAppReportsAndStaysOffInTheMarketBuild() {
		// Before the cloud package, accounts and provider exist, the row's title reads off.
		assertEquals(mApp.getString(R.string.cloud_live_sync_off), click(start(), "cloud_live_sync").getTitle().toString());

		// the cloud backup app installed and signed in, with a Google and a Sky account
		PackageInfo cloud = new PackageInfo();
		// The package is registered with the package manager so that a lookup for it succeeds.
		cloud.packageName = "com.almero.app.cloudlive";
		shadowOf(mApp.getPackageManager()).installPackage(cloud);
		AccountManager am = AccountManager.get(mApp);
		shadowOf(am).addAccount(new Account("owner@gmail.com", "com.google"));
		shadowOf(am).addAccount(new Account("owner", "com.almero.skyunifiedlogin.sky"));
		// The provider is registered under the authority the cloud settings are read from, so
		// queries to it get the rows above.
		Robolectric.setupContentProvider(CloudSettings.class, "com.almero.cl.db.settings");

		SkyPenSetting setting = start();
		Preference sync = click(setting, "cloud_live_sync");
		// With the cloud app installed and signed in, the title and summary read on.
		assertEquals(setting.getString(R.string.cloud_live_sync_on), sync.getTitle().toString());
		assertEquals(setting.getString(R.string.cloud_live_summary_on), sync.getSummary().toString());
		// Although the cloud state reads on, the row is disabled, and the tap starts no activity.
		assertFalse(sync.isEnabled());
		assertEquals(null, shadowOf(setting).getNextStartedActivity());
	}
}
