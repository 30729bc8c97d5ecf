/*
 * Lets the user switch a reminder on or off for one invoice, choose its date and time, and save
 * it. onCreate reads the due date, the current reminder time and the IDs from the launching
 * intent, fills the hour and minute wheels, and wires up the switch, the date row (a bottom dialog
 * of preset offsets) and the time row (which shows or hides the wheels). selectedRemind is the
 * shared working value: the wheels, the switch and updateDateViews read and rewrite it, and
 * updateTimeColors sets timeValid from it. Saving writes the value to the database, schedules a
 * new alarm and cancels any earlier one. It then rebuilds and uploads the reminder history on a
 * background thread and returns the new time as the result.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.receiver.AlarmReceiver;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import app.adapter.CalendarPagerAdapter;
import app.adapter.ReminderDateAdapter;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.invoice.ui.CancelClickListener;
import app.invoice.ui.DateChangeListener;
import app.list.OpenAppSettingsListener;
import app.invoice.ui.SaveClickListener;
import cloud.CloudSync;
import app.util.AppUtils;
import app.wheel.WheelSelectListener;
import app.wheel.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ReminderActivity extends BaseActivity {
    public Switch reminderSwitch;
    public TextView dateTitle, dateText, timeText;
    public TextView infoText;
    public RelativeLayout dateRow, timeRow;
    public SharedPreferences prefs;
    /**
     * oldRemindDate is the value passed in and is never changed here; save compares it with
     * selectedRemind to skip all writes when nothing changed. dueDate is the anchor for the preset
     * offsets.
     */
    public long oldRemindDate, dueDate;
    /**
     * Working reminder time in epoch millis; 0 or less means no reminder.
     */
    public long selectedRemind;
    public LinearLayout  dateLayout;
    public TextView dueText, openNotifTv;

    public InvoiceDao dbHelper;
    public ExecutorService executor;
    /**
     * Labels for the date dialog. Index 0 is a slot for a custom date label that updateDateViews
     * fills in; the resource entries start at index 1.
     */
    public ArrayList<String> remindOptions;
    /**
     * Row that the date dialog marks as selected when it opens; updateDateViews overwrites it.
     */
    public int selectedIndex = 1;
    public int selectedPosition;
    /**
     * Follows the switch; when false, save clears the reminder whatever the wheels show.
     */
    public boolean hasReminder = false;
    public ReminderDateAdapter dateAdapter;
    /**
     * False while the chosen time has already passed; save refuses to continue and shows a toast.
     */
    public boolean timeValid = true;

    public  String dataID, clientID, companyId;
    public RelativeLayout wheelLayout;
    public CalendarPagerAdapter picker;
    public ViewPager pager;
    public WheelView hourWheel, minuteWheel;
    public int lastIndex, pendingIndex;
    // Title of the calendar dialog: the month shown, tapped to pick another month.
    public TextView hintText;
    /**
     * Each list starts at 0, so a wheel index is the hour or minute itself, e.g. index 15 on the
     * hour wheel means 15:00.
     */
    public ArrayList<String>  hours, minutes;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reminder);
        // One worker thread runs the history rebuild and upload that follow a save.
        executor = Executors.newSingleThreadExecutor();
        dbHelper = new InvoiceDao(this);
        prefs = this.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);

        remindOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.default_remind_date)));
        // Inserting at 0 shifts every resource label up by one and leaves slot 0 free for the
        // custom date.
        remindOptions.add(0,"");

        Intent intent = getIntent();
        // Missing extras default to 0, which the rest of the class treats as no reminder.
        dueDate = intent.getLongExtra("dueDate", 0L);
        oldRemindDate = intent.getLongExtra("remindDate", 0L);
        dataID = intent.getStringExtra("invoiceID");
        clientID = intent.getStringExtra("clientID");
        companyId = intent.getStringExtra("companyID");
        // Starting from the incoming value lets save detect an unchanged reminder.
        selectedRemind = oldRemindDate;
        Log.e("oldRemindDate", oldRemindDate + "  " );


        getSupportActionBar().setTitle(getResources().getString(R.string.reminder));
        openNotifTv = (TextView) findViewById(R.id.open_notiti_tv);
        dateRow = (RelativeLayout) findViewById(R.id.date_rl);
        timeRow = (RelativeLayout) findViewById(R.id.time_rl);
        reminderSwitch = (Switch) findViewById(R.id.switch_bt);
        dateLayout = (LinearLayout) findViewById(R.id.date_ll);
        dateTitle = findViewById(R.id.date_title);
        dateText = (TextView) findViewById(R.id.date_tv);
        timeText = (TextView) findViewById(R.id.time_tv);
        dueText = (TextView) findViewById(R.id.due_tv);
        wheelLayout = (RelativeLayout) findViewById(R.id.chose_hour);
        hourWheel = findViewById(R.id.hour_wheel);
        minuteWheel = findViewById(R.id.minute_wheel);
        // The banner shows when AppUtils.checkLicense returns false; onRestart checks again when
        // the user comes back to this screen.
        if (!AppUtils.checkLicense(this)) {
            openNotifTv.setVisibility(View.VISIBLE);
        }

        dueText.setText(getResources().getString(R.string.invoice_due_date) + " "
                + AppUtils.formatWeekdayDate(dueDate));

        hours = new ArrayList<>();
        for(int i=0; i<24; i++){
            hours.add(i +"");
        }

        minutes = new ArrayList<>();
        for(int i=0; i<60; i++){
            minutes.add(i +"");
        }

        hourWheel.setAdapter(new ArrayWheelAdapter(hours, 6));
        minuteWheel.setAdapter(new ArrayWheelAdapter(minutes, 6));

        // With an existing reminder the switch starts on, and the rows and wheels show its date
        // and time.
        if(selectedRemind >0){
            hasReminder = true;
            reminderSwitch.setChecked(true);
            dateLayout.setVisibility(View.VISIBLE);
            updateDateViews(selectedRemind);
            setWheelTime(selectedRemind);
            Log.e("remind date", new Date(selectedRemind)+ " " );
            updateTimeColors(selectedRemind);
        }else {
            reminderSwitch.setChecked(false);
            dateLayout.setVisibility(View.GONE);
        }

        // Replaces only the hour of selectedRemind and keeps its date and minute, e.g. 10:30 on
        // the 5th with index 15 becomes 15:30 on the 5th. It then checks the time again.
        hourWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedRemind);
                cal.set(Calendar.HOUR_OF_DAY, index);
                selectedRemind = cal.getTimeInMillis();
                timeText.setText(AppUtils.formatTime(selectedRemind));
                updateTimeColors(selectedRemind);

            }
        });

        // Replaces only the minute, the same way the hour wheel does, and checks the time again.
        minuteWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedRemind);
                cal.set(Calendar.MINUTE, index);
                selectedRemind = cal.getTimeInMillis();
                timeText.setText(AppUtils.formatTime(selectedRemind));
                updateTimeColors(selectedRemind);
            }
        });



        // Turning the switch off only hides the rows and keeps selectedRemind, so switching it
        // back on restores a value that is still in the future.
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hasReminder = isChecked;
                if(isChecked){
                    dateLayout.setVisibility(View.VISIBLE);
                    // A stored time that is still ahead is kept; a missing or past time is
                    // replaced with a default.
                    if(selectedRemind <= 0 || selectedRemind <= System.currentTimeMillis()){
                        // Past due: remind at the next full hour; otherwise at 9:00 on the due date
                        Calendar calendar = Calendar.getInstance();
                        long now = calendar.getTimeInMillis();
                        if(dueDate <= now) {
                            // Example for a past due date: at 14:25 the minute, second and
                            // millisecond are zeroed to 14:00, then one hour is added, giving
                            // 15:00 today.
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            selectedRemind = calendar.getTimeInMillis();
                        }else {
                            calendar.setTimeInMillis(dueDate);
                            calendar.set(Calendar.HOUR_OF_DAY, 9);
                            calendar.set(Calendar.MINUTE, 0);
                            selectedRemind = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                        }
                        updateDateViews(selectedRemind);
                        setWheelTime(selectedRemind);
                        // Resets validity and colors to the normal state for the new default
                        // without calling updateTimeColors.
                        timeValid = true;
                        dateText.setTextColor(getResources().getColor(R.color.theme_blue));
                        timeText.setTextColor(getResources().getColor(R.color.text_color));
                    }
                }else {
                    dateLayout.setVisibility(View.GONE);
                }

            }
        });

        // Hides the wheels first, then opens the preset dialog. Its adapter gets the labels,
        // dueDate as its base time and the current selectedIndex, and the listeners get this
        // activity and the dialog.
        dateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wheelLayout.setVisibility(View.GONE);
                final Dialog dialog;
                LayoutInflater inflater= LayoutInflater.from(ReminderActivity.this);
                androidx.appcompat.app.AlertDialog.Builder dialog_bulider= new androidx.appcompat.app.AlertDialog.Builder(ReminderActivity.this,R.style.Theme_dialog_bottom_menu);
                View dialogView=inflater.inflate(R.layout.dialog_remind_date_buttom, null);
                dialog_bulider.setView(dialogView);
                dialog=dialog_bulider.create();
                dialog.show();
                ImageView cancel = dialogView.findViewById(R.id.cancel_iv);
                TextView save = dialogView.findViewById(R.id.save_tv);
                ListView listView = (ListView) dialogView.findViewById(R.id.listView);

                dateAdapter = new ReminderDateAdapter(ReminderActivity.this);
                dateAdapter.setLabels(remindOptions);
                dateAdapter.baseTimeMillis = dueDate;
                dateAdapter.selectedIndex = selectedIndex;
                listView.setAdapter(dateAdapter);
                listView.setDividerHeight(0);
                dateAdapter.listener = new DateChangeListener(ReminderActivity.this);

                cancel.setOnClickListener(new CancelClickListener(ReminderActivity.this, dialog));
                save.setOnClickListener(new SaveClickListener(ReminderActivity.this, dialog));

                // Anchors the dialog to the bottom edge at full screen width and removes the decor
                // padding.
                Window dialogWindow = dialog.getWindow();
                View d = dialogWindow.getDecorView();
                d.setPadding(0, 0, 0,0);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width= WindowManager.LayoutParams.MATCH_PARENT;
                lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
                dialogWindow.setAttributes(lp);
            }
        });

        // Each tap shows or hides the hour and minute wheels.
        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wheelLayout.getVisibility() == View.VISIBLE){
                    wheelLayout.setVisibility(View.GONE);
                }else {
                    wheelLayout.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    // Picks the entry of remindOptions that matches the gap between due date and reminder
    public final void updateDateViews(long remindDate) {
        // Position 0 means a custom date; it stays 0 when the reminder falls after the due date or
        // matches no preset. The match uses the field selectedRemind, and remindDate supplies only
        // the texts; every caller here passes the same value.
        int position = 0;
        if (selectedRemind <= dueDate) {

            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(dueDate);
            dateCal.set(Calendar.HOUR_OF_DAY,0);
            dateCal.set(Calendar.MINUTE,0);
            // Both times are cut to midnight, so the difference counts calendar days, not hours.
            long baseDate =  CommonUtils.setCalendarTime(dateCal, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);

            Calendar compareCal = Calendar.getInstance();
            compareCal.setTimeInMillis(selectedRemind);
            compareCal.set(Calendar.HOUR_OF_DAY,0);
            compareCal.set(Calendar.MINUTE,0);
            long compareData =  CommonUtils.setCalendarTime(compareCal, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);

            // Rounding absorbs daylight-saving days of 23 or 25 hours (0.96 or 1.04 days become
            // 1). Example: due on the 20th with a reminder on the 13th gives 7.
            int diffDays = (int) Math.round((baseDate - compareData) / (24*3600*1000.0));
            // Beyond 14 days the code tests for exactly one calendar month earlier. For example,
            // due 15 March with a reminder on 15 February gives 28 days; stepping dateCal back a
            // month lands on 15 February, so diffDays becomes -1.
            if(diffDays >14){
                dateCal.add(Calendar.MONTH, -1);
                baseDate = dateCal.getTimeInMillis();
                if(baseDate == compareData){
                    diffDays = -1;
                }
            }

            // Since the reminder is not after the due date, diffDays is 0 or more here unless set
            // to -1. The mapping is: -1 to the last label, 14 to the second-to-last, 7 to the
            // third-to-last, and 0 to 6 to positions 1 to 7 (same day is 1). Values 8 to 13, or
            // over 14 without a month match, stay at 0.
            if(diffDays == -1){
                position = remindOptions.size()-1;
            }else if(diffDays == 14){
                position = remindOptions.size()-2;
            }else if(diffDays == 7){
                position = remindOptions.size()-3;
            }else if(diffDays < 7){
                position = diffDays + 1;
            }
        }

        selectedPosition = position;
        selectedIndex = position;

        // For a custom date the title is hidden, and slot 0 gets the formatted date so the
        // dialog's first row shows it.
        if(position == 0){
            dateTitle.setVisibility(View.GONE);
            remindOptions.set(0,  AppUtils.formatWeekdayDate(remindDate));
        }else {
            dateTitle.setText(remindOptions.get(position));
        }
        dateText.setText(AppUtils.formatWeekdayDate(remindDate));
        timeText.setText(AppUtils.formatTime(remindDate));
    }

    /**
     * Moves both wheels to the reminder's hour and minute; since the lists start at 0, the value
     * is the wheel index.
     */
    public final void setWheelTime(long remindDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(remindDate);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        hourWheel.setCurrentItem(hour);
        minuteWheel.setCurrentItem(minute);
    }

    public final void updateTimeColors(long remindDate) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        Calendar selectedCalendar = (Calendar) cal.clone();
        selectedCalendar.setTimeInMillis(remindDate);
        // Only a time that is already past can be invalid; a future time always resets both texts
        // to normal colors.
        if(now > remindDate) {
            long day = AppUtils.formatYyyymmdd(now);
            long selectDay = AppUtils.formatYyyymmdd(remindDate);
            Log.e("chech date", day + "  " + selectDay);
            // When formatYyyymmdd gives a larger value for now than for the reminder, both date
            // and time turn red. Otherwise only the time of day is compared below.
            if (day > selectDay) {
                timeValid = false;
                dateText.setTextColor(getResources().getColor(R.color.item_red));
                timeText.setTextColor(getResources().getColor(R.color.item_red));
            } else {
                // Minutes since midnight. For example, at 14:25 now is 865, and a 14:25 reminder
                // is also 865; the check uses >=, so a reminder in the current minute counts as
                // passed.
                int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                int selectMinutes = selectedCalendar.get(Calendar.HOUR_OF_DAY) * 60 + selectedCalendar.get(Calendar.MINUTE);
                if ( nowMinutes >= selectMinutes) {
                    timeValid = false;
                    timeText.setTextColor(getResources().getColor(R.color.item_red));
                } else {
                    timeValid = true;
                    timeText.setTextColor(getResources().getColor(R.color.text_color));
                }
                dateText.setTextColor(getResources().getColor(R.color.theme_blue));
            }
        }else {
            timeValid = true;
            dateText.setTextColor(getResources().getColor(R.color.theme_blue));
            timeText.setTextColor(getResources().getColor(R.color.text_color));
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.save) {
            // This prompt appears once: the flag is cleared with a synchronous commit, a dialog
            // offering the app settings opens, and the save stops. The next tap on save goes
            // ahead.
            if(!AppUtils.checkLicense(this) && prefs.getBoolean("show_open_notifi_in", true)){
                prefs.edit().putBoolean("show_open_notifi_in", false).commit();
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.open_notifi_title);
                builder.setMessage(R.string.open_notifi_msg);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.go_setting, new OpenAppSettingsListener(this));
                builder.create().show();
                return true;
            }
            Log.e("save data", timeValid +"  " );
            // With the switch off, the reminder is saved as 0, and the validity check is skipped.
            if(!hasReminder){
                selectedRemind = 0;
                timeValid = true;
            }

            if(!timeValid){
                Toast.makeText(this, getResources().getString(R.string.time_passed), Toast.LENGTH_LONG).show();
                return true;
            }

            // An unchanged value closes without setting a result, so the caller gets the default
            // RESULT_CANCELED.
            if (selectedRemind == oldRemindDate) {
                finish();
            } else {
                long now = System.currentTimeMillis();
                // now is used as the modification time here and again in the background history
                // update.
                dbHelper.updateRemindDate(dataID, selectedRemind, now);
                if (selectedRemind > 0) {
                    Log.e("set remind>>", new Date(selectedRemind)+ " " );
                    AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent();
                    alarmIntent.setAction(getResources().getString(R.string.action_remind_receiver));
                    alarmIntent.putExtra("date", selectedRemind);
                    alarmIntent.putExtra("data_id", dataID);
                    // The data URI is built from dataID, so alarms for different invoices are
                    // separate entries even at the same time; extras take no part in PendingIntent
                    // matching.
                    alarmIntent.setData(AlarmReceiver.reminderData(dataID));
                    // The request code keeps the remainder modulo 100000000, e.g. 1700000123456
                    // gives 123456, which always fits in an int. On API levels above 30 a
                    // mutability flag is required, so FLAG_IMMUTABLE is used there; below that,
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
                    alarmIntent.setClass(this, AlarmReceiver.class);
                    // The request code is derived from the reminder time so the alarm can be cancelled later
                    alarmManager.set(AlarmManager.RTC_WAKEUP, selectedRemind,
                            (Build.VERSION.SDK_INT > 30) ? PendingIntent.getBroadcast(this, (int) (selectedRemind % 100000000), alarmIntent, PendingIntent.FLAG_IMMUTABLE) :
                                    PendingIntent.getBroadcast(this, (int) (selectedRemind % 100000000), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    Log.e("save notifi", new Date(oldRemindDate)+  "  ");
                    // The old entry is reused only when dbHelper.hasReminder accepts the old time and that
                    // time is still ahead. Otherwise insertReminder adds a new one.
                    if (dbHelper.hasReminder(oldRemindDate) && oldRemindDate > now){
                        dbHelper.moveReminder(oldRemindDate, selectedRemind, dataID);
                    } else {
                        Log.e("insert new notifi", ">>>>>>>>>>>>>" + new Date(selectedRemind));
                        dbHelper.insertReminder(dataID,clientID, selectedRemind, 0 , MyApplication.userId, companyId);
                    }
                } else if(oldRemindDate > now){
                    dbHelper.removeReminder(oldRemindDate);
                }

                // Cancels the previous alarm whatever the new value is. Action, data, class and the
                // request code rebuilt from oldRemindDate must match the scheduling call.
                if (oldRemindDate > 0) {
                    AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent();
                    alarmIntent.setAction(getResources().getString(R.string.action_remind_receiver));
                    alarmIntent.putExtra("date", oldRemindDate);
                    alarmIntent.setData(AlarmReceiver.reminderData(dataID));
                    alarmIntent.setClass(this, AlarmReceiver.class);
                    PendingIntent alarmPendingIntent = (Build.VERSION.SDK_INT > 30) ?
                            PendingIntent.getBroadcast(this, (int) (oldRemindDate % 100000000), alarmIntent, PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.getBroadcast(this, (int) (oldRemindDate % 100000000), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(alarmPendingIntent);
                }

                // Reads every reminder row for the invoice and turns each into one JSON line with
                // its GMT ISO date and read flag, joined by newlines (two rows give two lines).
                // remindLog stays null when there are no rows. A row that fails to convert is
                // skipped.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Cursor logCursor = dbHelper.queryInvoiceReminders(dataID);
                        String remindLog = null;
                        while (logCursor.moveToNext()) {
                            long logDate = logCursor.getLong(logCursor.getColumnIndex("data_date"));
                            int logRead = logCursor.getInt(logCursor.getColumnIndex("read"));
                            try {
                                JSONObject  logObject = new JSONObject();
                                logObject.put("date", AppUtils.formatIsoDateGmt(logDate));
                                logObject.put("read", logRead);
                                if(remindLog == null){
                                    remindLog = logObject.toString();
                                }else {
                                    remindLog += "\n" + logObject.toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        logCursor.close();
                        // The history is stored locally before the upload, so a failed upload
                        // still leaves it saved.
                        dbHelper.updateReminderHistory(dataID, remindLog, now);

                        // An upload failure is only logged. markInvoiceSynced runs only after uploadReminder
                        // returns, and it uses the same network time.
                        try {
                            long time = AppUtils.getNetworkTime();
                            CloudSync.uploadReminder(dataID, selectedRemind, remindLog, time);
                            dbHelper.markInvoiceSynced(dataID, time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The caller receives the new time, which is 0 when the reminder was cleared.
                Intent intent = new Intent();
                intent.putExtra("remindDate", selectedRemind);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Queued work still completes; the idle worker thread then ends.
        executor.shutdown();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Log.e("restart", ">>>>>>>>>>>>>>");
        if(!AppUtils.checkLicense(this)){
            openNotifTv.setVisibility(View.VISIBLE);
        }else{
            openNotifTv.setVisibility(View.GONE);

        }
    }
}
