/*
 * Shows a password prompt in a dialog and reports the outcome through a Callback. onCreateDialog
 * builds an AlertDialog with an input field, a status line and an OK button. The OK button and the
 * Enter key both lead to checkPassWord, which compares the input with SettingInfo.mPassword. A
 * match reports unlock and dismisses the dialog. Repeated misses can report an error instead, once
 * a Google account is present. onDismiss reports a plain dismissal only when no unlock happened,
 * and a Handler message posted on resume brings up the soft keyboard after a short delay.
 */
package com.almero.app.skypen_extend.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.data.SettingInfo;

public class LockInputFragment extends DialogFragment implements DialogInterface.OnShowListener, TextWatcher{

    private static final String BUNDLE_TITLE = "NotepadLockInputFragment.title";

    private static final String BUNDLE_TITLE_ID = "NotepadLockInputFragment.title_id";

    /**
     * Message code the Handler answers by showing the soft keyboard for the input field.
     */
    static final int HANDLE_EVENT_UPDATE = 1;

    private AlertDialog mDialog;

    private EditText mEdit;

    private TextView mStatus;

    private Button mOk_B;

    private int mStatusText = R.string.enter_password;//default

    /**
     * Set true only on a correct password, so onDismiss can tell an unlock from a cancel.
     */
    private boolean mFeedback;

    private Callback mCallBack;

    /**
     * Wrong attempts so far in this fragment instance; it is never reset.
     */
    private int mCount;

    private Handler mHander;

    /**
     * When true, Back finishes the host activity, and a successful unlock makes the activity's
     * view_layout visible.
     */
    private boolean mAlarmLock = false;

    public static interface Callback {
        void onSketchpadLockInputFragmentLockOff();

        void onSketchpadLockInputFragmentLockError();

        void onSketchpadLockInputFragmentLockDissmiss();
    }

    public LockInputFragment() {
        super();
    }

    @Override
    public void onDestroyView() {
        // Nulling mHander and mEdit here makes any still-pending HANDLE_EVENT_UPDATE message fail
        // its null check, so it does nothing.
        mEdit = null;
        mOk_B = null;
        mCallBack = null;
        mStatus = null;
        if(mDialog != null) mDialog.dismiss();
        mDialog = null;
        mHander = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The dialog and keyboard are hidden rather than dismissed, so onResume can show the same
        // dialog again.
        if(mDialog != null) mDialog.hide();
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onPause();
    }

    @Override
    public void onResume() {
        if(mDialog != null) mDialog.show();
        // Puts the cursor after any text already typed.
        if(mEdit != null)   mEdit.setSelection(mEdit.getText().toString().length());
        super.onResume();
         // The 500 ms delay gives the dialog window time to show before the keyboard is requested.
         if(mHander != null) mHander.sendEmptyMessageDelayed(HANDLE_EVENT_UPDATE,500);
    }
    public void setFolderName(String foldername) {
    }
    public void setFolderName(int foldername) {
    }
    /**
     * Takes effect at creation if called before onCreateDialog; otherwise it takes effect on the
     * next text change, which re-applies mStatusText.
     */
    public void setMessage(int id) {
        mStatusText = id;
    }
    /**
     * Must be set before the user submits, because checkPassWord calls the callback without a null
     * check.
     */
    public void setCallBack(Callback callback) {
        mCallBack = callback;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    private void restoreInstanceState(Bundle savedInstanceState) {
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // restoreInstanceState has no body, so nothing is restored.
        if (savedInstanceState != null) restoreInstanceState(savedInstanceState);

        final View view =
                LayoutInflater.from(new ContextThemeWrapper(getActivity(), R.style.main_theme))
                        .inflate(R.layout.input_lock_dialog, null);

        mEdit = (EditText) view.findViewById(R.id.input_lock_number);
        mEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mStatus = (TextView) view.findViewById(R.id.input_lock_state);
        mOk_B = (Button) view.findViewById(R.id.input_lock_ok);

        mStatus.setText(mStatusText);
        mEdit.addTextChangedListener(this);

        mHander = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case HANDLE_EVENT_UPDATE:
                        // The null checks skip the request once onDestroyView has cleared these
                        // fields.
                        if(mHander != null && mEdit != null){
                            InputMethodManager inputManager = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                             inputManager.showSoftInput(mEdit, 1);
                        }
                        break;
                    default: break;
                }
            }
        };

        mDialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.password_title)
        .setView(view)
        .setOnKeyListener(new DialogInterface.OnKeyListener(){
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the activity when locked from an alarm; Enter submits the password
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(mAlarmLock){
                        getActivity().finish();
                    }
                }
                else if(keyCode == KeyEvent.KEYCODE_ENTER){
                    // Acts only on key release, so one press checks once, and only on non-empty
                    // input, which matches the OK button's enabled rule.
                    if(event.getAction() == KeyEvent.ACTION_UP && mEdit.getText().toString().length() > 0){
                        checkPassWord();
                    }
                }
                // Returning false lets the dialog's default handling run too, so Back still
                // cancels the dialog after the activity is told to finish.
                return false;
            }
        }).create();

        mOk_B.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPassWord();
            }
        });
        mDialog.setOnShowListener(this);
        return mDialog;
    }
    private void checkPassWord(){
        if (SettingInfo.mPassword.equals(mEdit.getText().toString())) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
            mFeedback = true;
            // The callback runs before dismiss, and mFeedback is already true, so onDismiss will
            // not also report a dismissal.
            mCallBack.onSketchpadLockInputFragmentLockOff();
            if(mAlarmLock) {
            	View linear = getActivity().findViewById(R.id.view_layout);
            	linear.setVisibility(View.VISIBLE);
            }
            mDialog.dismiss();
        } else {
            mStatus.setText(R.string.password_error);
            mEdit.selectAll();
            // Example: mCount goes 0 to 5 over five misses; the fifth is the first with mCount >
            // 4, and every later miss also takes this branch. Without an account, the dialog stays
            // open and only the error text shows.
            mCount ++;
            if (mCount > 4)
            {
                if (checkHaveAccount())
                {
                    mCallBack.onSketchpadLockInputFragmentLockError();
                    mDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * True when AccountManager lists at least one account of type "com.google".
     */
    private boolean checkHaveAccount(){
    	AccountManager accountManager = AccountManager.get(getActivity());    
        Account[] accounts = accountManager.getAccountsByType("com.google"); 
        if(accounts.length>0){
        	return true;
        } else
        	return false;
    }

    public void onShow(DialogInterface dialog) {
        updateOkButtonState();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(!mFeedback){
            if(mCallBack!=null)mCallBack.onSketchpadLockInputFragmentLockDissmiss();
        }
        super.onDismiss(dialog);
    }
    private void updateOkButtonState() {
        if(mOk_B != null && mEdit != null){
            // OK is enabled only for non-empty input.
            if (mEdit.getText().length() > 0)mOk_B.setEnabled(true);
            else mOk_B.setEnabled(false);
        }
    }
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateOkButtonState();
        // Restores the default message, so a password_error text clears on the next keystroke.
        mStatus.setText(mStatusText);
    }

	public void setAlarmLock(boolean alarm) {
		mAlarmLock = alarm;
	}

}
