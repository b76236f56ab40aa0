/*
 * Decides whether a cloud backup setting is active by chaining device checks: the cloud package is
 * installed, Google and sky-type accounts exist, the first sky account has a name, the
 * member-agreement row in the settings content provider reads "Y", and the requested setting row
 * has ison and timebackupyn both "Y". enabledCloudLiveSetting runs these checks in that order. All
 * methods are static and share only constants.
 */
package com.almero.app.skypen_extend.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public class CloudLiveDatabaseCommand {
	static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	static final String SKY_ACCOUNT_TYPE = "com.almero.skyunifiedlogin.sky";
	static final String PACKAGE_NAME_CLOUDLIVE = "com.almero.app.cloudlive";
	private static final String LOG_TAG = "CloudLiveDatabaseCommand";

	/**
	 * Settings content provider whose rows are keyed by valid_no and carry the ison and
	 * timebackupyn columns read below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.almero.cl.db.settings/settings");

	/**
	 * Account types are matched by substring, and each kind may come from any account, so both
	 * kinds must appear somewhere in the list.
	 */
	public static boolean isLoginGoogleAndCloudLive(Context a_oContext) {
		boolean googleLogin = false;
		boolean skyLogin = false;
		Account[] accounts = AccountManager.get(a_oContext).getAccounts();
		for (Account account : accounts) {
			if (account.type.contains(GOOGLE_ACCOUNT_TYPE)) {
				googleLogin = true;
			}
			if (account.type.contains(SKY_ACCOUNT_TYPE)) {
				skyLogin = true;
			}
		}

		return googleLogin == true && skyLogin == true ? true : false;
	}


	/**
	 * Returns the first sky-type account's name, or an empty string when there is none;
	 * enabledSyncForBackup treats length 0 as not logged in.
	 */
	public static String getUserId(Context a_oContext) {
		Account[] accounts = AccountManager.get(a_oContext).getAccountsByType(SKY_ACCOUNT_TYPE);
		String account_name = "";
		try {
			if (accounts.length > 0) {
				account_name = accounts[0].name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return account_name;
	}

	/**
	 * True only when the first row with valid_no 30 has ison equal to "Y"; a null cursor or no
	 * matching row gives false.
	 */
	public static boolean isMemberAgreed(Context a_oContext) {
		boolean bIsOn = false;

		ContentResolver localCR = a_oContext.getContentResolver();
		Cursor c = null;

		String valid_no = "30";
		String str = "valid_no=?";
		String[] selectArgs = {valid_no};
		c = localCR.query(CONTENT_URI, null, str, selectArgs, null);

		if (c != null) {
			if (c.moveToFirst()) {
				String isOn = c.getString(c.getColumnIndex("ison"));

				if (isOn.equals("Y")) {
					bIsOn = true;
				} else {
					bIsOn = false;
				}
			}
		}
		if (c != null) c.close();

		return bIsOn;
	}

	public static boolean enabledSyncForBackup(Context a_context) {
		boolean ret = false;

		// Login and user id are checked first, so the provider query runs only for logged-in
		// users.
		if (isLoginGoogleAndCloudLive(a_context) == true && getUserId(a_context).length() != 0) {
			if (isMemberAgreed(a_context) == true) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * settingItem 10 selects one row; 28 or 29 both select rows 28 and 29 together. Any other
	 * value leaves the cursor null and returns false.
	 */
	public static boolean getNoteStatus(Context a_oContext, int settingItem) {

		boolean ret = false;
		Cursor c = null;
		try {
			ContentResolver localCR = a_oContext.getContentResolver();

			if (settingItem == 10) {
				String valid_no = "10";
				String str = "valid_no=?";
				String[] selectArgs = {valid_no};
				c = localCR.query(CONTENT_URI, null, str, selectArgs, null);
			} else if (settingItem == 28 || settingItem == 29) {
				String valid_no_28 = "28";
				String valid_no_29 = "29";
				String str = "valid_no=? or valid_no=?";
				String[] selectArgs = {valid_no_28, valid_no_29};
				c = localCR.query(CONTENT_URI, null, str, selectArgs, null);
			}

			String[] isOn = new String[2];
			String[] isTimeYn = new String[2];
			int row = 0;
			isOn[1] = "";
			isOn[0] = "";
			isTimeYn[1] = "";
			isTimeYn[0] = "";

            if (c != null) {
		if (c.moveToFirst()) {
                    do{
                        isOn[row] = c.getString(c.getColumnIndex("ison"));
                        isTimeYn[row] = c.getString(c.getColumnIndex("timebackupyn"));
                        // A row counts only when both flags are "Y"; with rows 28 and 29, either
                        // row matching is enough to return true.
                        if (isOn[row].equals("Y") && isTimeYn[row].equals("Y")) {
                            ret = true;
                        }
                        row++;
                   }while(c.moveToNext());
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor even when reading a column throws.
			if (c != null) c.close();
		}

		return ret;
	}

	public static boolean installedCloudLive(Context a_oContext) {
		boolean ret = false;
		try {
			PackageInfo oPackageInfo = a_oContext.getPackageManager().getPackageInfo(PACKAGE_NAME_CLOUDLIVE, 0);
			if (oPackageInfo != null) {
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public static boolean enabledCloudLiveSetting(Context a_oContext, int settingItem) {
		boolean ret = false;

		// The nesting makes each check run only after the previous one passes, so provider queries
		// are skipped when the package is missing.
		if (installedCloudLive(a_oContext) == true) {
			if (enabledSyncForBackup(a_oContext) == true) {
				if (getNoteStatus(a_oContext, settingItem) == true) {
					ret = true;
				}
			}
		}

		return ret;
	}

}
