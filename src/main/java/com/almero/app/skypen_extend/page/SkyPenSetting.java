/*
 * Builds a settings screen from two preference XML files, with rows for the password, cloud sync,
 * information and a screen-always-on switch. onCreate looks up the rows and seeds the switch from
 * SettingInfo. onResume refreshes the password and sync summaries and attaches the change
 * listener, and onPause detaches it, so switch changes are handled only while the screen is
 * resumed. Taps on the other rows start another activity: the lock settings, the info page, or the
 * sync app if its package is installed, with a dialog offering a download if it is not. onDestroy
 * closes any open dialog, drops the references and recycles the view tree.
 */
package com.almero.app.skypen_extend.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenConst;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.common.CloudLiveDatabaseCommand;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;

public class SkyPenSetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SCREEN_ALWAYS_ON = "screen_always_on";
    private static final String KEY_CLOUD_SYNC = "cloud_live_sync";
	/**
	 * Sent as the "to" extra when the sync app is launched from the sync row.
	 */
	private static final int CLOUD_LIVE_LOGIN_CODE = 4;
    private static final String KEY_INFORMATION = "information";
    /**
     * Passed to enabledCloudLiveSetting in onResume to choose the sync row's title and summary.
     */
    private static final int CLOUD_LIVE_DB_VNOTE = 28;

    private Preference mPasswordPref;
    private Preference mSyncPref;
    private Preference mInformationPref;
    private SwitchPreference mScreenLightPref;

    /**
     * Notified just after the info activity is started. It is set from outside through setCallback
     * and cleared in onDestroy.
     */
    private Callback mCallBack;
    public interface Callback {
        public void onLockSyncSettingFragmentSetInfoStart();
    }
    public void setCallback(Callback cb) {
        mCallBack = cb;
    }

    /**
     * Non-null only while the download dialog exists: showCloudPopup sets it, its dismiss listener
     * clears it, and onDestroy dismisses it if it is still open.
     */
    private AlertDialog mCloudPopUp;

    @Override
    protected void onDestroy() {
        mPasswordPref = null;
        mSyncPref = null;
        mInformationPref = null;
        mScreenLightPref = null;

        if(mCloudPopUp != null) {
            mCloudPopUp.dismiss();
            mCloudPopUp = null;
        }

        mCallBack = null;

        // Runs after the fields are nulled, passing the whole decor view tree to RecycleUtils.
        Window ww = getWindow();
        if(ww != null) {
            RecycleUtils.recursiveRecycle(ww.getDecorView());
        }

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
        // Runs on every resume, so returning from the lock settings screen shows the current
        // state: "off" when no password is stored (null or empty), "on" otherwise.
        if (SettingInfo.mPassword == null || SettingInfo.mPassword.length() == 0) {
            mPasswordPref.setSummary(R.string.off);
        } else {
            mPasswordPref.setSummary(R.string.on);
        }
        // findPreference returns null when the key is absent from both XML files, so the sync row
        // is optional here.
        if (mSyncPref != null) {
            if (CloudLiveDatabaseCommand.enabledCloudLiveSetting(this, CLOUD_LIVE_DB_VNOTE)) {
                mSyncPref.setTitle(R.string.cloud_live_sync_on);
                mSyncPref.setSummary(R.string.cloud_live_summary_on);
            } else {
                mSyncPref.setTitle(R.string.cloud_live_sync_off);
                mSyncPref.setSummary(R.string.cloud_live_summary_off);
            }
        }
    	// The listener is attached on resume and removed in onPause, so the switch reports changes
    	// only while the screen is in front.
    	setPreferenceListeners(this);
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	setPreferenceListeners(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With DEFAULT_KEYS_SHORTCUT, key presses that nothing else handles are tried as menu
        // shortcuts.
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.preference_list_fragment);
        // Both files are merged into one screen, so each findPreference below searches rows from
        // either file.
        addPreferencesFromResource(R.xml.sync_preferences);
        addPreferencesFromResource(R.xml.info_preferences);

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mPasswordPref = (Preference) preferenceScreen.findPreference(KEY_PASSWORD);
        mSyncPref = (Preference) preferenceScreen.findPreference(KEY_CLOUD_SYNC);
        mInformationPref = (Preference)preferenceScreen.findPreference(KEY_INFORMATION);
        mScreenLightPref = (SwitchPreference)preferenceScreen.findPreference(KEY_SCREEN_ALWAYS_ON);
        // The switch is set from the in-memory SettingInfo value rather than from the preference's
        // own stored value.
        if(SettingInfo.mScreenAlwaysOn) {
            mScreenLightPref.setChecked(true);
        } else {
            mScreenLightPref.setChecked(false);
        }

        // A disabled row cannot be tapped, so with USE_MARKET set the sync branch of
        // onPreferenceTreeClick is never reached.
        if(SkyPenFeature.USE_MARKET) {
            mSyncPref.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            case android.R.id.home :
                finish();
                isConsumed = true;
                break;
            default :
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            // DEL and BACK both close the screen when the key is released. The event is still
            // passed to the superclass afterwards.
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only the switch gets a change listener; the other rows are handled by taps in
     * onPreferenceTreeClick.
     */
    private void setPreferenceListeners(Preference.OnPreferenceChangeListener listener)
    {
        mScreenLightPref.setOnPreferenceChangeListener(listener);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)  {
    	// Every branch falls through to return false, so the default tree-click handling also runs
    	// after the activity is started.
    	if(preference.equals(mPasswordPref)) {
    		Intent intent = new Intent(this, com.almero.app.skypen_extend.page.SkyPenLockSetting.class);
    		startActivity(intent);
    	} else if(preference.equals(mInformationPref)) {
            Intent intent = new Intent(this, SkyPenInfo.class);
            startActivityForResult(intent, SkyPenConst.REQUEST_INFOMATION);
            if(mCallBack != null) {
                mCallBack.onLockSyncSettingFragmentSetInfoStart();
            }
        } else if((mSyncPref != null) && (preference.equals(mSyncPref))) {
            // If the package is present, the app is launched by its action string. If no activity
            // handles that action, startActivity throws and a toast is shown instead.
            if(isCloudLiveInstalled()) {
                try{
                    Intent intent = new Intent("com.almero.app.cloudlive.action.VIEW");
                    intent.putExtra("to", CLOUD_LIVE_LOGIN_CODE);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.not_excute_app, Toast.LENGTH_SHORT).show();
                }
            } else {
                showCloudPopup();
            }
        }
    	return false;
    }

    /**
     * getPackageInfo throws when the package is not installed. Any exception here is counted as
     * "not installed".
     */
    private boolean isCloudLiveInstalled() {
        boolean bInstall = true;
        try {
            getPackageManager().getPackageInfo("com.almero.app.cloudlive", 0);
        } catch (Exception e) {
            bInstall = false;
        }
        return bInstall;
    }

    private void showCloudPopup() {
        // A light device-default theme is applied through ContextThemeWrapper. "Yes" fires an
        // implicit app-manager intent with the DEFAULT and ALTERNATIVE categories and shows a
        // toast if that fails. "No" just closes the dialog.
        mCloudPopUp = new AlertDialog.Builder(new ContextThemeWrapper(SkyPenSetting.this, android.R.style.Theme_DeviceDefault_Light)).setTitle(R.string.cloud_live).setMessage(R.string.cloud_live_download).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.almero.app.apkmanager.appexe");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(SkyPenSetting.this, R.string.not_excute_app, Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(R.string.no, null).create();

        if (SkyPenFeature.USE_NEW_DIALOG_COMPONENT) {
            mCloudPopUp.setIcon(-2);
        }
        mCloudPopUp.show();
        // Touching outside the dialog cancels it, which also dismisses it, so the listener below
        // clears mCloudPopUp on every way out.
        mCloudPopUp.setCanceledOnTouchOutside(true);
        mCloudPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCloudPopUp = null;
            }
        });
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(mScreenLightPref.equals(preference)) {
			// Acts only when the new value differs from SettingInfo. It then flips the switch and
			// the field together and saves them. For example, stored false and the user turns it
			// on: newValue is true, it differs, so both become true and Util.saveConfig persists
			// it. Returning true lets the preference keep the new value.
			if(SettingInfo.mScreenAlwaysOn != (Boolean)newValue) {
				if (SettingInfo.mScreenAlwaysOn) {
					mScreenLightPref.setChecked(false);
					SettingInfo.mScreenAlwaysOn = false;
				} else {
					mScreenLightPref.setChecked(true);
					SettingInfo.mScreenAlwaysOn = true;
				}
				Util.saveConfig(this);
			}
		}
		return true;
	}
}
