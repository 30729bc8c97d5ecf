/*
 * Lets the user switch an invoice reminder on or off and choose its date and time. It saves the
 * choice to the local database, sets or cancels an alarm broadcast, and uploads the invoice's
 * reminder history. The due date and any existing reminder time come from the launching intent.
 * The switch, the hour and minute wheels and the date dialog all rewrite one working value,
 * remindTime. updateTimeColors sets isTimeValid, and the save action checks that flag before
 * writing anything. On save, remindTime is compared with the opening remindDate; only when they
 * differ are the database, alarms and cloud copy updated and the new time returned to the caller.
 */
package com.elnovel.invoice.ui_tab.invoice;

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
import android.view.ViewGroup;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.receiver.AlarmReceiver;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import app.invoice.actions.OpenSettingsClickListener;
import app.invoice.actions.ReminderDialogClickListener;
import app.invoice.actions.ReminderTypeListener;
import app.invoice.actions.RevertClickListener;
import app.adapter.CalendarPagerAdapter;
import app.adapter.ReminderDateAdapter;
import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import cloud.CloudSync;
import app.util.AppUtils;
import app.wheel.WheelSelectListener;
import app.wheel.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ReminderActivityTab extends PasswordLockActivity {
    public WheelView hourWheel,minuteWheel;
    public RelativeLayout choseHourLayout;
    public ArrayList<String> hourItems,minuteItems;
    public TextView openNotificationText,dateText,timeText,dueText;
    public RelativeLayout dateLayout,timeLayout;
    public Switch reminderSwitch;
    public LinearLayout dateContainer;
    public TextView dateTitle;
    /** Month title of the open calendar dialog. */
    public TextView statusText;
    public ArrayList<String> dateOptions;
    public ReminderDateAdapter dateAdapter;
    /**
     * Written together with selectedDateIndex by updateDateViews; 0 means the reminder matched no
     * preset row of dateOptions.
     */
    public int previousDateIndex;
    /**
     * dueDate and remindDate default to 0 when the intent lacks them. remindDate stays as the
     * stored time from when the screen opened, while remindTime is the edited value; 0 in either
     * means no reminder.
     */
    public long dueDate,remindDate,remindTime;
    public String invoiceId,clientId,companyId;
    public boolean reminderEnabled=false;
    /**
     * selectedDateIndex is the row the date dialog highlights; it starts at 1 until
     * updateDateViews recomputes it.
     */
    public int selectedDateIndex = 1,pickerOffset,pickerIndex;
    public CalendarPagerAdapter helper;
    public ViewPager pager;
    public InvoiceDao dbHelper;
    public SharedPreferences prefs;
    public ExecutorService executor;
    /**
     * Cleared by updateTimeColors when the chosen moment has already passed; while it is false,
     * saving only shows a toast.
     */
    public boolean isTimeValid=true;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reminder);
        setDialogSize();
        // One worker thread runs the reminder history upload after save; onDestroy shuts it down.
        executor = Executors.newSingleThreadExecutor();
        dbHelper=new InvoiceDao(this);
        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        // Slot 0 is an empty placeholder ahead of the preset labels. updateDateViews fills it with
        // the formatted date when the reminder matches no preset, so presets sit at indexes 1 to
        // size-1.
        dateOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.default_remind_date)));
        dateOptions.add(0, "");
        Intent intent = getIntent();
        dueDate=intent.getLongExtra("dueDate",0);
        remindDate=intent.getLongExtra("remindDate",0);
        invoiceId=intent.getStringExtra("invoiceID");
        clientId=intent.getStringExtra("clientID");
        companyId=intent.getStringExtra("companyID");
        // Starting equal to remindDate means saving without edits takes the unchanged branch and
        // just closes.
        remindTime=remindDate;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.reminder);

        openNotificationText = findViewById(R.id.open_notiti_tv);
        dateLayout = findViewById(R.id.date_rl);
        timeLayout = findViewById(R.id.time_rl);
        reminderSwitch = findViewById(R.id.switch_bt);
        dateContainer = findViewById(R.id.date_ll);
        dateTitle = findViewById(R.id.date_title);
        dateText = findViewById(R.id.date_tv);
        timeText = findViewById(R.id.time_tv);
        dueText = findViewById(R.id.due_tv);
        choseHourLayout = findViewById(R.id.chose_hour);
        hourWheel=findViewById(R.id.hour_wheel);
        minuteWheel=findViewById(R.id.minute_wheel);

        // When checkLicense returns false a notice about enabling notifications is shown;
        // onRestart re-evaluates it.
        if (!AppUtils.checkLicense(this)) {
            openNotificationText.setVisibility(View.VISIBLE);
        }

        dueText.setText(getResources().getString(R.string.invoice_due_date)+" "+AppUtils.formatWeekdayDate(dueDate));

        // Items are "0" to "23" and "0" to "59", so a wheel index equals the hour or minute value;
        // the listeners pass the index straight to Calendar.set.
        hourItems=new ArrayList<>();
        for(int i=0;i<24;i++){
            hourItems.add(i+"");
        }
        minuteItems=new ArrayList<>();
        for(int i=0;i<60;i++){
            minuteItems.add(i+"");
        }
        hourWheel.setAdapter(new ArrayWheelAdapter(hourItems, 6));
        minuteWheel.setAdapter(new ArrayWheelAdapter(minuteItems, 6));

        // An existing reminder opens with the date section shown, labels and wheels set, and a
        // past time already flagged in red.
        if (remindTime > 0) {
            reminderEnabled = true;
            reminderSwitch.setChecked(true);
            dateContainer.setVisibility(View.VISIBLE);
            updateDateViews(remindTime);
            setWheelTime(remindTime);
            updateTimeColors(remindTime);
        } else {
            reminderSwitch.setChecked(false);
            dateContainer.setVisibility(View.GONE);
        }

        // Only the hour of day is replaced; the date and minute of remindTime stay. For example,
        // 14:30 with index 9 becomes 9:30 on the same day, and validity is rechecked.
        hourWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(remindTime);
                calendar.set(Calendar.HOUR_OF_DAY, index);
                remindTime = calendar.getTimeInMillis();
                timeText.setText(AppUtils.formatTime(remindTime));
                updateTimeColors(remindTime);
            }
        });
        minuteWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(remindTime);
                calendar.set(Calendar.MINUTE, index);
                remindTime = calendar.getTimeInMillis();
                timeText.setText(AppUtils.formatTime(remindTime));
                updateTimeColors(remindTime);
            }
        });
        // Turning the switch on keeps a future remindTime but replaces a missing or past one with
        // a default. Turning it off sets remindTime to 0 and leaves remindDate alone, so save
        // still sees a change from the stored reminder.
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reminderEnabled = isChecked;
                if (isChecked) {
                    dateContainer.setVisibility(View.VISIBLE);
                    if (remindTime<=0 || remindTime <= System.currentTimeMillis()) {
                        Calendar calendar = Calendar.getInstance();
                        // When the due date is now or past, the default is the next whole hour: at
                        // 10:25, minutes and seconds are zeroed to 10:00, then one hour is added
                        // to give 11:00. Otherwise the default is 9:00 on the due date.
                        if (dueDate <= calendar.getTimeInMillis()) {
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            remindTime = calendar.getTimeInMillis();
                        } else {
                            calendar.setTimeInMillis(dueDate);
                            calendar.set(Calendar.HOUR_OF_DAY, 9);
                            calendar.set(Calendar.MINUTE, 0);
                            remindTime = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                        }
                        updateDateViews(remindTime);
                        setWheelTime(remindTime);
                        // The default is treated as valid and the normal colours are set directly,
                        // without calling updateTimeColors.
                        isTimeValid=true;
                        dateText.setTextColor(getResources().getColor(R.color.theme_blue));
                        timeText.setTextColor(getResources().getColor(R.color.text_color));
                    }
                } else {
                    remindTime = 0;
                    dateContainer.setVisibility(View.GONE);
                }
            }
        });
        // Hides the time wheels and opens a bottom dialog listing dateOptions, with dueDate as the
        // adapter's base time and the current selectedDateIndex highlighted. Row taps go to
        // ReminderTypeListener, while cancel and save go to RevertClickListener and
        // ReminderDialogClickListener; each receives this activity.
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choseHourLayout.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ReminderActivityTab.this, R.style.Theme_dialog_bottom_menu);
                View dialogView = LayoutInflater.from(ReminderActivityTab.this)
                        .inflate(R.layout.dialog_remind_date_buttom, null);
                builder.setView(dialogView);
                Dialog alertDialog = builder.create();
                alertDialog.show();
                ImageView cancelIV = dialogView.findViewById(R.id.cancel_iv);
                TextView saveTV = dialogView.findViewById(R.id.save_tv);
                ListView listView = dialogView.findViewById(R.id.listView);
                dateAdapter = new ReminderDateAdapter(ReminderActivityTab.this);
                dateAdapter.setLabels(dateOptions);
                dateAdapter.baseTimeMillis = dueDate;
                dateAdapter.selectedIndex = selectedDateIndex;
                listView.setAdapter(dateAdapter);
                listView.setDividerHeight(0);
                dateAdapter.listener = new ReminderTypeListener(ReminderActivityTab.this);
                cancelIV.setOnClickListener(new RevertClickListener(ReminderActivityTab.this, alertDialog));
                saveTV.setOnClickListener(new ReminderDialogClickListener(ReminderActivityTab.this, alertDialog));
                // After show, the decor padding is removed and the window is pinned bottom-centre
                // with the inherited dialogWidth and a wrap-content height.
                Window window = alertDialog.getWindow();
                View rootView = window.getDecorView();
                rootView.setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layoutParams.width = dialogWidth;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

            }
        });
        // Tapping the time row toggles the wheel panel's visibility.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(choseHourLayout.getVisibility()==View.VISIBLE){
                    choseHourLayout.setVisibility(View.GONE);
                }else{
                    choseHourLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                // Without a license, the first save only shows a dialog pointing to settings. The
                // flag is committed before the dialog appears, so this happens once, and the user
                // must tap save again to store the reminder.
                if (!AppUtils.checkLicense(this) && prefs.getBoolean("show_open_notifi_in", true)) {
                    prefs.edit().putBoolean("show_open_notifi_in", false).commit();
                    AlertDialog.Builder builder = new AlertDialog.Builder( ReminderActivityTab.this);
                    builder.setTitle(R.string.open_notifi_title);
                    builder.setMessage(R.string.open_notifi_msg);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.go_setting, new OpenSettingsClickListener(ReminderActivityTab.this));
                    builder.create().show();
                    return true;
                }
                // With the switch off, the save stores no reminder, and clearing is never blocked
                // by the time check.
                if(!reminderEnabled){
                    remindTime=0;
                    isTimeValid=true;
                }
                if(!isTimeValid){
                    Toast.makeText(ReminderActivityTab.this,getResources().getString(R.string.time_passed),Toast.LENGTH_LONG).show();
                    return true;
                }
                // Unchanged time: the screen closes without setResult, so the caller gets the
                // default cancelled result.
                if(remindTime==remindDate ){
                    finish();
                }else{
                    long now = System.currentTimeMillis();
                    dbHelper.updateRemindDate(invoiceId,remindTime,now);
                    // The request code is the time modulo 100000000, which fits in an int. For
                    // example, 1712345678901 gives 45678901. The cancel block below rebuilds the
                    // same code from remindDate to find the earlier alarm.
                    if(remindTime>0){
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent();
                        intent.setAction(ReminderActivityTab.this.getResources().getString(R.string.action_remind_receiver));
                        intent.putExtra("date", remindTime);
                        intent.putExtra("data_id", invoiceId);
                        intent.setData(AlarmReceiver.reminderData(invoiceId));
                        intent.setClass(ReminderActivityTab.this, AlarmReceiver.class);
                        PendingIntent pendingIntent;
                        // Above API 30 the PendingIntent is created immutable; older versions use
                        // FLAG_UPDATE_CURRENT.
                        if (Build.VERSION.SDK_INT > 30) {
                            pendingIntent = PendingIntent.getBroadcast(ReminderActivityTab.this, (int) (remindTime % 100000000), intent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(ReminderActivityTab.this, (int) (remindTime % 100000000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        alarmManager.set(AlarmManager.RTC_WAKEUP, remindTime, pendingIntent);
                        // An existing reminder entry at the old time is moved to the new time only
                        // if it was still in the future. Otherwise a new entry is inserted, so
                        // past entries stay as history.
                        if (dbHelper.hasReminder(remindDate )&& remindDate>now) {
                            dbHelper.moveReminder(remindDate,remindTime,invoiceId);
                        }else{
                            dbHelper.insertReminder(invoiceId,clientId, remindTime, 0, MyApplication.userId,companyId);
                        }

                    }else if(remindDate>now) {
                        dbHelper.removeReminder(remindDate);
                    }
                    // Any earlier alarm is cancelled, whether the time was changed or cleared.
                    // Intent matching ignores extras, so this copy matches the earlier alarm by
                    // action, data, class and request code even though it has no "data_id".
                    if(remindDate>0){
                        AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent alarmIntent = new Intent();
                        alarmIntent.setAction(ReminderActivityTab.this.getResources().getString(R.string.action_remind_receiver));
                        alarmIntent.putExtra("date", remindDate);
                        alarmIntent.setData(AlarmReceiver.reminderData(invoiceId));
                        alarmIntent.setClass(ReminderActivityTab.this, AlarmReceiver.class);
                        PendingIntent pendingIntent2;
                        if (Build.VERSION.SDK_INT > 30) {
                            pendingIntent2 = PendingIntent.getBroadcast(ReminderActivityTab.this, (int) (remindDate % 100000000), alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent2 = PendingIntent.getBroadcast(ReminderActivityTab.this, (int) (remindDate % 100000000), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        alarmManager2.cancel(pendingIntent2);
                    }
                    // In the background, every reminder row for the invoice becomes one JSON
                    // object holding its ISO GMT date and read flag. The objects are joined with
                    // newlines, or remindJson stays null when there are no rows, and the result is
                    // saved as history. Network time is then fetched for the upload.
                    // markInvoiceSynced runs only if the upload does not throw; any failure is
                    // just printed. shutdown in onDestroy does not cancel this already queued
                    // task.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Cursor cursor = dbHelper.queryInvoiceReminders(invoiceId);
                            String remindJson = null;
                            while (cursor.moveToNext()) {
                                long data_date = cursor.getLong(cursor.getColumnIndex("data_date"));
                                int read = cursor.getInt(cursor.getColumnIndex("read"));
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("date", AppUtils.formatIsoDateGmt(data_date));
                                    jsonObject.put("read", read);
                                    if (remindJson == null) {
                                        remindJson = jsonObject.toString();
                                    } else {
                                        remindJson = remindJson + "\n" + jsonObject.toString();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            cursor.close();
                            dbHelper.updateReminderHistory(invoiceId, remindJson, now);
                            try {
                                long remindMillis = AppUtils.getNetworkTime();
                                CloudSync.uploadReminder(invoiceId,remindTime, remindJson, remindMillis);
                                dbHelper.markInvoiceSynced(invoiceId, remindMillis);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The caller receives the new time under "remindDate", which is 0 when the
                    // reminder was cleared.
                    Intent newIntent = new Intent();
                    newIntent.putExtra("remindDate",remindTime);
                    setResult(RESULT_OK, newIntent);
                    finish();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * The label preset is chosen from remindTime, not from dateMillis, which only feeds the texts.
     * Both days are cut to midnight and the difference is rounded, so a 23- or 25-hour day still
     * counts as one. A reminder after the due date, or 8 to 13 days before it, gets index 0.
     */
    public final void updateDateViews(long dateMillis) {
        int index = 0;
        if (remindTime <= dueDate) {
            Calendar dueCalendar = Calendar.getInstance();
            dueCalendar.setTimeInMillis(dueDate);
            dueCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dueCalendar.set(Calendar.MINUTE, 0);
            long dueMillis = CommonUtils.setCalendarTime(dueCalendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
            Calendar targetCalendar = Calendar.getInstance();
            targetCalendar.setTimeInMillis(remindTime);
            targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
            targetCalendar.set(Calendar.MINUTE, 0);
            long targetMillis = CommonUtils.setCalendarTime(targetCalendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
            int daysBetween = (int) Math.round((dueMillis - targetMillis) / (24 * 3600 * 1000.0));
            // More than 14 days before the due day maps to the last preset only when it is exactly
            // one calendar month earlier: for example, due on the 20th and reminder on the 20th of
            // the previous month. Any other larger gap stays at index 0.
            if (daysBetween > 14) {
                dueCalendar.add(Calendar.MONTH, -1);
                if (dueCalendar.getTimeInMillis() == targetMillis) {
                    daysBetween = -1;
                }
            }
            // With due day D: 7 days before gives size-3, 14 days gives size-2, and 0 to 6 days
            // gives 1 to 7. For example, the same day gives 1 and 3 days before gives 4.
            if (daysBetween == -1) {
                index = dateOptions.size() - 1;
            } else if (daysBetween == 14) {
                index = dateOptions.size() - 2;
            } else if (daysBetween == 7) {
                index = dateOptions.size() - 3;
            } else if (daysBetween < 7) {
                index = daysBetween + 1;
            }
        }
        previousDateIndex = index;
        selectedDateIndex = index;
        // For a custom date the preset title is hidden and slot 0 holds the formatted date, so the
        // dialog list can show it.
        if (index == 0) {
            dateTitle.setVisibility(View.GONE);
            dateOptions.set(0, AppUtils.formatWeekdayDate(dateMillis));
        } else {
            dateTitle.setText(dateOptions.get(index));
        }
        dateText.setText(AppUtils.formatWeekdayDate(dateMillis));
        timeText.setText(AppUtils.formatTime(dateMillis));
    }

    /**
     * Past day: date and time both turn red and the time is invalid. Today: only the minute of day
     * is compared, and selectedMinutes holds the current time, so at 10:25 a choice of 10:25 (625
     * >= 625) counts as passed. Any later moment is valid.
     */
    public final void updateTimeColors(long dateMillis) {
        Calendar now = Calendar.getInstance();
        long current = now.getTimeInMillis();
        Calendar calendar = (Calendar) now.clone();
        calendar.setTimeInMillis(dateMillis);

        if (current > dateMillis) {
            // Days are compared as the numeric values from formatYyyymmdd, so a higher value means
            // a later calendar day.
            long todayValue = AppUtils.formatYyyymmdd(current);
            long selectedValue = AppUtils.formatYyyymmdd(dateMillis);
            Log.e("chech date",todayValue+"  "+selectedValue);
            if (todayValue > selectedValue) {
                //past date
                isTimeValid=false;
                dateText.setTextColor(getResources().getColor(R.color.item_red));
                timeText.setTextColor(getResources().getColor(R.color.item_red));
            } else {
                //today
                int selectedMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                int timeMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                if (selectedMinutes >= timeMinutes) {
                    //past time
                    isTimeValid=false;
                    timeText.setTextColor(getResources().getColor(R.color.item_red));
                } else {
                    isTimeValid=true;
                    timeText.setTextColor(getResources().getColor(R.color.text_color));
                }
                dateText.setTextColor(getResources().getColor(R.color.theme_blue));
            }
        } else {
            //future date
            isTimeValid=true;
            dateText.setTextColor(getResources().getColor(R.color.theme_blue));
            timeText.setTextColor(getResources().getColor(R.color.text_color));
        }
    }
    /**
     * Moves both wheels to the hour and minute of dateMillis; this works because each wheel index
     * equals its value.
     */
    public final void setWheelTime(long dateMillis) {

        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        int selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        int selectedMinute = calendar.get(Calendar.MINUTE);
        hourWheel.setCurrentItem(selectedHour);
        minuteWheel.setCurrentItem(selectedMinute);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (!AppUtils.checkLicense(ReminderActivityTab.this)) {
            openNotificationText.setVisibility(View.VISIBLE);
        } else {
            openNotificationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
