/*
 * Settings screen with a password-lock switch and a change-password entry, both driven by
 * SettingInfo.mPassword. Turning the switch when no password is stored opens the password input
 * screen. When a password is stored, it opens LockInputFragment in LOCK_PASSWORD_OFF mode; tapping
 * the change entry opens it in LOCK_PASSWORD_CAHNGE mode. The fragment answers through three
 * callbacks, which clear the password, open the input screen, or put the switch back. mLock and
 * mLockMode are saved across recreation so a restored dialog gets its callback again.
 */
package com.almero.app.skypen_extend.page;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.data.SettingInfo;
import com.almero.app.skypen_extend.fragment.LockInputFragment;

public class SkyPenLockSetting extends PreferenceActivity implements 
Preference.OnPreferenceChangeListener, LockInputFragment.Callback {
    private SwitchPreference mPasswordLockPref;
    private Preference mPasswordChangePref;
    private static final String KEY_PASSWORD_LOCK   = "password_lock";
    private static final String KEY_PASSWORD_CHANGE = "password_change";
    
    /**
     * Stored in mLockMode to tell the fragment callbacks what the verified password was asked for.
     */
    private static final int LOCK_PASSWORD_CAHNGE = 0;
    private static final int LOCK_PASSWORD_OFF = 1;
    
    private int mLockMode;
    /**
     * True while the password dialog is open; after recreation it tells onCreate to reattach the
     * callback.
     */
    private boolean mLock;
    
    /**
     * Serves both as the fragment tag and as the saved-state key for mLock.
     */
    public static final String LOCK_INPUT_DIALOG_KEY = "SketchpadLockSyncSettingFragment.SketchpadLockInputFragment";
    public static final String BUNDLE_LOCK_INPUT_DIALOG_KEY = "SketchpadLockSyncSettingFragment.LockMode";

    
    @Override
    public void onDestroy() {
        mPasswordLockPref = null;
        mPasswordChangePref = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setPreferenceListeners(this);
        // Re-read on each resume, after the screens started here return. No stored password
        // unchecks the switch and disables the change entry.
        if(SettingInfo.mPassword == null || SettingInfo.mPassword.length() == 0) {
            mPasswordLockPref.setChecked(false);
            mPasswordChangePref.setEnabled(false);
        } else {
            mPasswordLockPref.setChecked(true);
            mPasswordChangePref.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The switch listener is attached only between onResume and onPause.
        setPreferenceListeners(null);
    }
    
    private void setPreferenceListeners(Preference.OnPreferenceChangeListener listener) {
        
        mPasswordLockPref.setOnPreferenceChangeListener(listener);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.preference_list_fragment) ;
        addPreferencesFromResource(R.xml.lock_preferences);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mPasswordLockPref = (SwitchPreference) preferenceScreen
                .findPreference(KEY_PASSWORD_LOCK);
        mPasswordChangePref = preferenceScreen.findPreference(KEY_PASSWORD_CHANGE);
        if (icicle != null) {
            // Restored before the mLock check below, which depends on it.
            restoreInstanceState(icicle);
        }
        // A dialog recreated by the fragment manager has lost its callback; it is found by tag and
        // reattached.
        if(mLock) {
            LockInputFragment lockInputDailog = 
                (LockInputFragment) getFragmentManager().findFragmentByTag(LOCK_INPUT_DIALOG_KEY);
            if(lockInputDailog != null) {
                lockInputDailog.setCallBack(this);
            }
        }
    }
        
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOCK_INPUT_DIALOG_KEY, mLock);
        outState.putInt(BUNDLE_LOCK_INPUT_DIALOG_KEY, mLockMode);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        mLock = savedInstanceState.getBoolean(LOCK_INPUT_DIALOG_KEY);
        mLockMode = savedInstanceState.getInt(BUNDLE_LOCK_INPUT_DIALOG_KEY);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
         // Only the change entry is handled; returning false leaves default handling in place.
         if(preference.equals(mPasswordChangePref)) {
             showPasswordInput(R.string.password, LOCK_PASSWORD_CAHNGE);
         }
        return false;
    }
    private void showPasswordInput(int title, int lockmode) {
        // Mode and flag are set before showing, so the callbacks and any saved state see them.
        mLockMode = lockmode;
        mLock = true;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        LockInputFragment dialog = new LockInputFragment();
        dialog.setCallBack(this);
        dialog.setFolderName(title);
        dialog.setMessage(R.string.password_reinput);
        dialog.show(ft, LOCK_INPUT_DIALOG_KEY);
    }

    @Override
    public void onSketchpadLockInputFragmentLockOff() {
        mLock = false;
        // In off mode the password is cleared in memory and in the database and the change entry
        // is disabled. In change mode, the input screen opens for a new password.
        if(mLockMode == LOCK_PASSWORD_OFF) {
            SettingInfo.mPassword = null;
            Util.setPasswordDbUpdate(this, null);
            mPasswordChangePref.setEnabled(false);
        } else {
            Intent intent = new Intent(this, SkyPenPassWordInput.class);
            startActivity(intent);
        }
    }

    @Override
    public void onSketchpadLockInputFragmentLockError() {
        mLock = false;
        // A failed check opens the input screen with foget_launch set to true.
        Intent intent = new Intent(this,  SkyPenPassWordInput.class);
        intent.putExtra("foget_launch", true);
        startActivity(intent);
    }

    @Override
    public void onSketchpadLockInputFragmentLockDissmiss() {
        mLock = false;
        // When mPassword_off equals the switch state, the switch is flipped. Example:
        // mPassword_off false and switch unchecked → switch set checked.
        if(SettingInfo.mPassword_off == mPasswordLockPref.isChecked()) { 
            mPasswordLockPref.setChecked(!SettingInfo.mPassword_off);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(mPasswordLockPref.equals(preference)) {
            // Returning true lets the switch take the new value at once; a dismissed dialog puts
            // it back in the dismiss callback.
            if(SettingInfo.mPassword == null || SettingInfo.mPassword.length() == 0) {
                Intent intent = new Intent(this, SkyPenPassWordInput.class);
                startActivity(intent);
            } else {
                showPasswordInput(R.string.password_title ,LOCK_PASSWORD_OFF);
            }
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
	boolean ret = false;

        // Handle item selection
        switch (item.getItemId()) {
        // The action bar's up arrow closes the screen.
        case android.R.id.home:
            finish();
	    ret = true;
            break;
        default:
	    ret = super.onOptionsItemSelected(item);
	    break;
        }
        return ret;
    }
}
