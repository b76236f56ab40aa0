/*
 * Lets the user choose a date, a time and a mode for an alarm, schedules a broadcast with
 * AlarmManager and returns the choice to the calling activity as a result. onCreate seeds one
 * shared Calendar with the current time and builds three list rows (date, time, mode) that an
 * AlarmAdapter displays. Tapping a row opens a picker dialog whose callback updates the Calendar
 * or the mode state and rewrites that row's text. The Done button calls setAlarm, which accepts
 * only a time later than now; the Cancel button calls resetAlarm, which cancels through an equal
 * PendingIntent. Open dialogs are held in fields so that pausing, configuration changes and
 * destruction can dismiss them.
 */
package com.almero.app.skypen_extend.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.SkyPenFeature;
import com.almero.app.skypen_extend.adapter.AlarmAdapter;
import com.almero.app.skypen_extend.common.RecycleUtils;
import com.almero.app.skypen_extend.common.Util;
import com.almero.app.skypen_extend.component.listener.SkyPenAlarmReceiver;
import com.almero.widget.SkyWheelDatePicker;
import com.almero.widget.SkyWheelDatePickerDialog;
import com.almero.widget.SkyWheelTimePicker;
import com.almero.widget.SkyWheelTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements the picker listener interfaces so that the dialog callbacks below can route new
 * values through onDateChanged and onTimeChanged, which update the Calendar and the row text
 * together.
 */
public class SkyPenAlarm extends Activity implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {

    /**
     * Passed as the view argument to onDateChanged; that method reads only the year, month and day
     * numbers.
     */
    private DatePicker mDate;
    private DatePickerDialog mDatePick;
    /**
     * The wheel dialogs are used when SkyPenFeature.USE_NEW_PICKER_COMPONENT is true, and the
     * platform dialogs otherwise; each field is non-null only while its dialog is in use.
     */
    private SkyWheelDatePickerDialog mSkyDatePick;
    /**
     * Passed as the view argument to onTimeChanged, which reads only the hour and minute.
     */
    private TimePicker mTime;
    private TimePickerDialog mTimePick;
    private SkyWheelTimePickerDialog mSkyTimePick;
    /**
     * Holds the alarm instant the user is building; setAlarm reads its milliseconds, and every
     * row's text is formatted from it.
     */
    private Calendar mCalendar;
    private Button mDone, mCancel;
    private ActionBar mActionBar;
    /**
     * Built once in onCreate and handed to Util.callToast when setAlarm rejects a time that is not
     * in the future.
     */
    private Toast mToast;
    private AlarmManager mAlarmManager;
    /**
     * Row order is fixed: index 0 is the date, 1 the time and 2 the mode. onResume, onDateChanged,
     * onTimeChanged and the mode dialog all address rows by these positions.
     */
    private ArrayList<AlarmItem> mAlarmlist;
    private ListView mAlarmListView;
    private AlarmAdapter mAlarmAdapter;
    /**
     * After onCreate or a locale rebuild this refers to the last row added, the mode row.
     */
    private AlarmItem mAlarmItem = new AlarmItem();

    /**
     * Copied from the Calendar at creation and overwritten by the picker callbacks; setAlarm uses
     * the Calendar, not these fields.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Mode state has three stages: mSetMode is the radio choice inside the open dialog,
     * mPreSetMode is the committed mode captured when the dialog opened, and mApplyMode is the
     * committed mode sent in the result and used to index the alarm_mode array. Field initializers
     * run in order, so mApplyMode starts at 0.
     */
    private int mSetMode = 0;
    private int mPreSetMode = 0;
    private int mApplyMode = mSetMode;
    private String mStringDate = "";
    private String mStringTime = "";
    /**
     * Loaded from the alarm_mode array in onCreate and indexed by a mode value from 0 to 3.
     */
    private String mStringMode[];

    /**
     * The last font scale and locale seen; onConfigurationChanged compares the incoming values
     * with these to decide which parts to rebuild.
     */
    private Locale mLocale;
    private float mFontScale;
    private AlertDialog mAlertDialog;
    /**
     * Request code for the broadcast PendingIntent, set as a side effect of pendingIntent() and
     * returned as MEMO_ALARM_INDEX. It stays 0 when no directory name is found for the index.
     */
    private int mIndex = 0;

    @Override
    protected void onDestroy() {
        // Dismisses each dialog and drops every reference before the window's views are recycled.
        if (mDatePick != null) {
            mDatePick.dismiss();
            mDatePick = null;
        }
        mDate = null;
        if (mTimePick != null) {
            mTimePick.dismiss();
            mTimePick = null;
        }
        mTime = null;
        mCalendar = null;
        mDone = null;
        mCancel = null;
        mActionBar = null;
        mToast = null;
        mAlarmManager = null;
        if (mAlarmlist != null) {
            mAlarmlist.clear();
            mAlarmlist = null;
        }
        mAlarmListView = null;
        mAlarmAdapter = null;
        mAlarmItem = null;
        mStringDate = null;
        mStringMode = null;
        mLocale = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (mSkyDatePick != null) {
            mSkyDatePick.dismiss();
            mSkyDatePick = null;
        }
        if (mSkyTimePick != null) {
            mSkyTimePick.dismiss();
            mSkyTimePick = null;
        }
        // getWindow can return null, so the view tree is walked only when a window exists.
        Window w = getWindow();
        if( w != null ) {
            RecycleUtils.recursiveRecycle( w.getDecorView() );
        }
        // System.gc only asks the runtime for a collection; the runtime may ignore it.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_alarm);
        setTitle(R.string.alarm);
        // The bar at the bottom holds Done and Cancel; Done schedules the alarm and Cancel cancels
        // it.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mToast = Toast.makeText(SkyPenAlarm.this, R.string.time_error,
                Toast.LENGTH_SHORT);
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);

        final View customNav = LayoutInflater.from(this).inflate(
                R.layout.done_cancel, null);
        mDone = (Button) customNav.findViewById(R.id.action_button_done);
        mCancel = (Button) customNav.findViewById(R.id.action_button_cancel);
        mDone.setOnClickListener(doneClickListener);
        mCancel.setOnClickListener(cancelClickListener);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 equals RelativeLayout.TRUE, so this pins the inflated Done/Cancel bar to the bottom
        // edge of the alarm layout.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        RelativeLayout main = (RelativeLayout) findViewById(R.id.alarm_layout);
        main.addView(customNav, lp);

        mAlarmManager = (AlarmManager) this
                .getSystemService(Context.ALARM_SERVICE);

        // The seconds field is cleared because the pickers can set only hours and minutes.
        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.SECOND, 0);

        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);

        mStringDate = Util
                .getDateOnlyString(this, mCalendar.getTimeInMillis(), false);
        mStringTime = Util.getTimeString(this, mCalendar.getTimeInMillis(),
                false);
        mStringMode = getResources().getStringArray(R.array.alarm_mode);

        // The rows are added in the fixed order date, time, mode; the mode row starts at
        // mStringMode[0] to match the initial mApplyMode of 0.
        mAlarmlist = new ArrayList<AlarmItem>();
        mAlarmItem = new AlarmItem(getResources()
                .getString(R.string.alarm_date), mStringDate);
        mAlarmlist.add(mAlarmItem);
        mAlarmItem = new AlarmItem(getResources()
                .getString(R.string.alarm_time), mStringTime);
        mAlarmlist.add(mAlarmItem);
        mAlarmItem = new AlarmItem(getResources().getString(
                R.string.alarmMode), mStringMode[0]);
        mAlarmlist.add(mAlarmItem);

        mAlarmListView = (ListView) findViewById(R.id.alarm_listView);
        mAlarmAdapter = new AlarmAdapter(this, R.layout.memo_alarm_list,
                mAlarmlist);
        mAlarmListView.setAdapter(mAlarmAdapter);
        mAlarmListView.setOnItemClickListener(mItemClickListener);

        // The stored font scale and locale are taken from the same Configuration passed on the
        // next line, so both comparisons in onConfigurationChanged find no change and neither
        // rebuild branch runs here.
        Configuration mConfig = Resources.getSystem().getConfiguration();
        mFontScale = mConfig.fontScale;
        mLocale = mConfig.locale;
        onConfigurationChanged(mConfig);
    }

    @Override
    protected void onResume() {
        // Recomputes the time text from mCalendar each time the activity returns to the
        // foreground; the name check makes sure row 1 is still the time row before it is
        // overwritten.
        if (mAlarmlist.get(1).getMenuName()
                .equals(getResources().getString(R.string.alarm_time))) {
            mStringTime = Util.getTimeString(this,
                    mCalendar.getTimeInMillis(), false);
            mAlarmlist.get(1).setMenuInfo(mStringTime);
            mAlarmAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Any open dialog is closed before the activity leaves the foreground; the date, time and
        // mode dialogs that have dismiss listeners then clear their own fields.
        if (mDatePick != null)
            mDatePick.dismiss();
        if (mTimePick != null)
            mTimePick.dismiss();
        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        if (mSkyDatePick != null)
            mSkyDatePick.dismiss();
        if (mSkyTimePick != null)
            mSkyTimePick.dismiss();

        super.onPause();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED, and no scheduled alarm is cancelled.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Builds the broadcast PendingIntent aimed at SkyPenAlarmReceiver that setAlarm schedules and
     * resetAlarm cancels. Both calls build the same component, INDEX extra and request code for
     * the same incoming INDEX, so cancel matches the alarm that set registered. It also assigns
     * mIndex, which setAlarm reads afterwards.
     */
    private PendingIntent pendingIntent() {
        Intent intent = new Intent(getApplicationContext(),
                SkyPenAlarmReceiver.class);

        // The caller's INDEX extra is forwarded to the receiver unchanged, while the request code
        // comes from the number parsed out of the directory name that Util finds for that index.
        int currIndex = getIntent().getIntExtra("INDEX", 0);
        String dir = Util.getDirNameById(this, currIndex);
        if (dir != null) {
            mIndex = Util.getNumberFromDirName(dir);
        }

        intent.putExtra("INDEX", currIndex);
        // The intent's flags, here FLAG_ACTIVITY_NEW_TASK, are also passed as the flags argument
        // of getBroadcast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent mPintent = PendingIntent.getBroadcast(this,
                mIndex, intent, intent.getFlags());

        return mPintent;
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setAlarm();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetAlarm();
        }
    };

    /**
     * position matches the row index in mAlarmlist: 0 opens a date picker, 1 a time picker and 2
     * the mode choice dialog.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            switch (position) {
            case 0:
                // A wheel dialog is created on every tap, while a platform dialog is created only
                // when the field is null; the dismiss listener nulls the field, so the next tap
                // builds a fresh dialog seeded from the current Calendar.
                if (SkyPenFeature.USE_NEW_PICKER_COMPONENT) {
                    mSkyDatePick = new SkyWheelDatePickerDialog(SkyPenAlarm.this,
                            new SkyWheelDatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(
                                        SkyWheelDatePicker view, int year,
                                        int month, int day) {
                                    mYear = year;
                                    mMonth = month;
                                    mDay = day;
                                    // Routing through onDateChanged updates the Calendar and the
                                    // date row in one place; the month is zero-based, so 0 is
                                    // January.
                                    onDateChanged(mDate, mYear, mMonth, mDay);
                                }
                            }, mCalendar.get(Calendar.YEAR),
                            mCalendar.get(Calendar.MONTH),
                            mCalendar.get(Calendar.DAY_OF_MONTH));
                    mSkyDatePick.show();
                    mSkyDatePick
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mSkyDatePick = null;
                                }
                            });
                } else {
                    if (mDatePick == null) {
                        mDatePick = new DatePickerDialog(SkyPenAlarm.this,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view,
                                            int year, int month, int day) {
                                        mYear = year;
                                        mMonth = month;
                                        mDay = day;
                                        onDateChanged(mDate, mYear, mMonth, mDay);
                                    }
                                }, mCalendar.get(Calendar.YEAR),
                                mCalendar.get(Calendar.MONTH),
                                mCalendar.get(Calendar.DAY_OF_MONTH));
                    }
                    // The dismiss listener is attached after show; it nulls the field on any
                    // dismissal, including the one from onPause.
                    mDatePick.show();
                    mDatePick
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mDatePick = null;
                                }
                            });
                }
                break;

            case 1:
                // The time dialogs follow the same create-or-reuse rule as the date dialogs, and
                // use 24-hour mode when the system setting calls for it.
                if (SkyPenFeature.USE_NEW_PICKER_COMPONENT) {
                    mSkyTimePick = new SkyWheelTimePickerDialog(SkyPenAlarm.this,
                            new SkyWheelTimePickerDialog.OnTimeSetListener() {

                                public void onTimeSet(SkyWheelTimePicker view,
                                        int hour, int minute) {
                                    mHour = hour;
                                    mMinute = minute;
                                    // onTimeChanged keeps the Calendar's date and replaces only
                                    // the hour and minute.
                                    onTimeChanged(mTime, mHour, mMinute);
                                }
                            }, mCalendar.get(Calendar.HOUR_OF_DAY),
                            mCalendar.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(SkyPenAlarm.this));
                    mSkyTimePick.show();
                    mSkyTimePick
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mSkyTimePick = null;
                                }
                            });
                } else {
                    if (mTimePick == null) {
                        mTimePick = new TimePickerDialog(SkyPenAlarm.this,
                                new TimePickerDialog.OnTimeSetListener() {
                                    public void onTimeSet(TimePicker view,
                                            int hour, int minute) {
                                        mHour = hour;
                                        mMinute = minute;
                                        onTimeChanged(mTime, mHour, mMinute);
                                    }
                                }, mCalendar.get(Calendar.HOUR_OF_DAY),
                                mCalendar.get(Calendar.MINUTE),
                                DateFormat.is24HourFormat(SkyPenAlarm.this));
                    }
                    mTimePick.show();
                    mTimePick
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mTimePick = null;
                                }
                            });
                }
                break;

            case 2:
                final String[] mode = getResources().getStringArray(
                        R.array.alarm_mode);

                // Both stages start from the committed mode, so the radio list opens with the
                // current choice marked and a dismissal can restore it.
                mPreSetMode = mApplyMode;
                mSetMode = mApplyMode;
                mAlertDialog = new AlertDialog.Builder(SkyPenAlarm.this)
                        .setTitle(R.string.alarmMode)
                        .setSingleChoiceItems(mode, mApplyMode,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // A radio tap records the choice in mSetMode only;
                                        // mApplyMode does not change until the confirm button is
                                        // pressed. The row text is changed here only when
                                        // mAlarmItem's name equals the alarm string.
                                        switch (which) {
                                        case 0:
                                            if (mAlarmItem
                                                    .getMenuName()
                                                    .equals(getResources()
                                                            .getString(
                                                                    R.string.alarm))) {
                                                mAlarmlist
                                                        .get(2)
                                                        .setMenuInfo(
                                                                mStringMode[0]);
                                            }
                                            mSetMode = 0;
                                            break;

                                        case 1:
                                            if (mAlarmItem
                                                    .getMenuName()
                                                    .equals(getResources()
                                                            .getString(
                                                                    R.string.alarm))) {
                                                mAlarmlist
                                                        .get(2)
                                                        .setMenuInfo(
                                                                mStringMode[1]);
                                            }
                                            mSetMode = 1;
                                            break;

                                        case 2:
                                            if (mAlarmItem
                                                    .getMenuName()
                                                    .equals(getResources()
                                                            .getString(
                                                                    R.string.alarm))) {
                                                mAlarmlist
                                                        .get(2)
                                                        .setMenuInfo(
                                                                mStringMode[2]);
                                            }
                                            mSetMode = 2;
                                            break;

                                        case 3:
                                            if (mAlarmItem
                                                    .getMenuName()
                                                    .equals(getResources()
                                                            .getString(
                                                                    R.string.alarm))) {
                                                mAlarmlist
                                                        .get(2)
                                                        .setMenuInfo(
                                                                mStringMode[3]);
                                            }
                                            mSetMode = 3;
                                            break;
                                        }
                                    }
                                })
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Commits the choice and rereads alarm_mode from
                                        // resources, so the row text is in the current locale.
                                        mApplyMode = mSetMode;
                                        mAlarmlist
                                                .get(2)
                                                .setMenuInfo(
                                                        getResources()
                                                                .getStringArray(
                                                                        R.array.alarm_mode)[mApplyMode]);
                                        mAlarmAdapter.notifyDataSetChanged();
                                    }
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            // Returning false lets the dialog still handle Back and close itself
                            // after the mode and the row text are restored.
                            @Override
                            public boolean onKey(DialogInterface dialog,
                                    int keyCode, KeyEvent event) {
                                // Back restores the mode that was active before the dialog opened
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    mApplyMode = mPreSetMode;
                                    mAlarmlist.get(2).setMenuInfo(
                                            mStringMode[mApplyMode]);
                                }
                                return false;
                            }
                        }).create();
                mAlertDialog.show();
                mAlertDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mAlertDialog = null;
                                // When the dialog closes without a confirm, mApplyMode still
                                // differs from mSetMode and is set back to mPreSetMode. For
                                // example, with mode 1 committed and radio 3 tapped, a confirm
                                // makes both 3 and nothing reverts; closing without a confirm
                                // leaves 1 against 3, so mode 1 is kept.
                                if (mApplyMode != mSetMode) {
                                    mApplyMode = mPreSetMode;
                                }
                            }
                        });
                break;
            }
        }
    };

    /**
     * A label and value pair for one row shown by AlarmAdapter. It is a non-static inner class, so
     * each instance keeps a reference to the activity.
     */
    public class AlarmItem {
        private String mMenuName;
        private String mMenuInfo;

        /**
         * Leaves both strings null; only the field initializer uses this form, and onCreate
         * replaces that instance.
         */
        public AlarmItem() {
            super();
        }

        public AlarmItem(String _MenuName, String _MenuInfo) {
            super();
            mMenuName = _MenuName;
            mMenuInfo = _MenuInfo;
        }

        public String getMenuName() {
            return mMenuName;
        }

        public void setMenuName(String menuName) {
            this.mMenuName = menuName;
        }

        public String getMenuInfo() {
            return mMenuInfo;
        }

        public void setMenuInfo(String menuInfo) {
            this.mMenuInfo = menuInfo;

        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // This three-argument set leaves the hour and minute untouched; monthOfYear is zero-based,
        // as Calendar expects.
        mCalendar.set(year, monthOfYear, dayOfMonth);
        // The name check confirms row 0 is still the date row before its text is replaced and the
        // list redrawn.
        if (mAlarmlist.get(0).getMenuName()
                .equals(getResources().getString(R.string.alarm_date))) {
            mStringDate = Util.getDateOnlyString(this,
                    mCalendar.getTimeInMillis(), false);
            mAlarmlist.get(0).setMenuInfo(mStringDate);
            mAlarmAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The year, month and day are reread from the Calendar itself, so only the hour and minute
        // change; the seconds cleared in onCreate stay 0.
        mCalendar.set(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        if (mAlarmlist.get(1).getMenuName()
                .equals(getResources().getString(R.string.alarm_time))) {
            mStringTime = Util.getTimeString(this,
                    mCalendar.getTimeInMillis(), false);
            mAlarmlist.get(1).setMenuInfo(mStringTime);
            mAlarmAdapter.notifyDataSetChanged();
        }
    }

    public void setAlarm() {
        // The chosen instant must be strictly later than now. If it is now 10:15:30 and 10:15 is
        // chosen for today, setTime is 10:15:00, which is earlier, so the toast is shown and the
        // activity stays open.
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long setTime = mCalendar.getTimeInMillis();
        if (nowTime < setTime) {
            Intent intent = new Intent();
            intent.putExtra("ALARM_DATE", setTime);
            intent.putExtra("ALARM_MODE", mApplyMode);

            // RTC_WAKEUP fires at wall-clock time and can wake the device. pendingIntent() also
            // sets mIndex here, so the extra put on the next line must come after this call.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, setTime, pendingIntent());
            intent.putExtra("MEMO_ALARM_INDEX", mIndex);
            // The caller receives the instant in milliseconds, the committed mode and the
            // request-code number.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Util.callToast(mToast, R.string.time_error);
        }
    }

    public void resetAlarm() {
        // Cancels any alarm registered with an equal PendingIntent, then reports RESULT_CANCELED
        // and closes.
        mAlarmManager.cancel(pendingIntent());

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a font size change, a new adapter is created so the rows are rebuilt at the new
        // scale. The button labels are reset, and any open dialog is dismissed.
        if (Float.compare(newConfig.fontScale, mFontScale) != 0) {
            mAlarmAdapter = new AlarmAdapter(this, R.layout.memo_alarm_list,
                    mAlarmlist);
            mAlarmListView.setAdapter(mAlarmAdapter);
            mAlarmAdapter.notifyDataSetChanged();
            mFontScale = newConfig.fontScale;

            mDone.setText(getResources().getString(R.string.done));
            mCancel.setText(getResources().getString(R.string.cancel));

            if (mDatePick != null)
                mDatePick.dismiss();
            if (mTimePick != null)
                mTimePick.dismiss();
            if (mAlertDialog != null)
                mAlertDialog.dismiss();

            if (mSkyDatePick != null)
                mSkyDatePick.dismiss();
            if (mSkyTimePick != null)
                mSkyTimePick.dismiss();
        }
        // After a locale change, the title, buttons and rows are rebuilt with strings in the new
        // language, while the Calendar and mApplyMode carry over. The rows must be rebuilt because
        // onResume, onDateChanged and onTimeChanged compare row names with localized strings.
        if (!newConfig.locale.equals(mLocale)) {
            setTitle(R.string.alarm);
            mDone.setText(getResources().getString(R.string.done));
            mCancel.setText(getResources().getString(R.string.cancel));

            // A new list replaces the one the old adapter held, and the new adapter is bound to
            // it.
            mAlarmlist = new ArrayList<AlarmItem>();
            mAlarmItem = new AlarmItem(getResources().getString(
                    R.string.alarm_date), Util.getDateOnlyString(this,
                    mCalendar.getTimeInMillis(), false));
            mAlarmlist.add(mAlarmItem);
            mAlarmItem = new AlarmItem(getResources().getString(
                    R.string.alarm_time), Util.getTimeString(this,
                    mCalendar.getTimeInMillis(), false));
            mAlarmlist.add(mAlarmItem);
            mAlarmItem = new AlarmItem(getResources().getString(
                    R.string.alarmMode), getResources().getStringArray(
                    R.array.alarm_mode)[mApplyMode]);
            mAlarmlist.add(mAlarmItem);

            mAlarmAdapter = new AlarmAdapter(this, R.layout.memo_alarm_list,
                    mAlarmlist);
            mAlarmListView.setAdapter(mAlarmAdapter);
            mAlarmAdapter.notifyDataSetChanged();

            if (mDatePick != null)
                mDatePick.dismiss();
            if (mTimePick != null)
                mTimePick.dismiss();
            if (mAlertDialog != null)
                mAlertDialog.dismiss();

            if (mSkyDatePick != null)
                mSkyDatePick.dismiss();
            if (mSkyTimePick != null)
                mSkyTimePick.dismiss();

            // Stored last so the next change is compared with this locale.
            mLocale = newConfig.locale;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back and Delete finish the activity when the key is released, without setting a result
        // and without cancelling any alarm; the event is still passed to super.
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DEL:
            finish();
            break;
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
