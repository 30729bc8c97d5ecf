/*
 * Lets a user create or edit a time entry for a client, with start and end times, an all-day flag,
 * a derived duration, a description and an optional photo attachment. onCreate either loads an
 * existing item through InvoiceDao when started with isEdit, or fills defaults, then wires date
 * pickers, the all-day switch and a wheel-based duration dialog that all rewrite the shared fields
 * startMillis, endMillis, duration, hours, minutes and days. Photos come from the camera or
 * gallery through request codes handled in onActivityResult and onRequestPermissionsResult, and
 * saveCroppedPhoto writes a rotated copy plus a thumbnail under storagePath, keeping only their
 * base name in attachment. Saving checks the client and time range, then inserts a new item and
 * queues an upload task, or shows a save dialog when editing. recalculateTotals is a separate
 * static helper that recomputes an invoice's total and balance from its items.
 */
package com.elnovel.invoice.ui_tab.item;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.expense.TimeCameraPermissionListener;
import app.expense.TimeGalleryPickListener;
import app.expense.TimeSetListener;
import app.expense.TimeUploadTask;
import model.ClientInfo;
import model.InvoiceItem;
import permission.PermissionUtils;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoice.ui_tab.client.ClientListActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles its own view clicks through onClick, which routes by view id.
 */
public class NewTimeActivityTab extends PasswordLockActivity implements View.OnClickListener {
    /**
     * Required for saving; set from the launching intent, from a loaded item, or from the client
     * picker result with request code 806.
     */
    public String clientId;
    public String clientName;
    /**
     * Base name of a jpg kept under storagePath/Image/crop; the full path is rebuilt each time it
     * is shown.
     */
    public String avatar;
    public CircleImageView avatarIv;
    public TextView clientTv;
    public LinearLayout clientLl;
    public EditText descriptionEt;
    public String itemId;
    public String description;
    public String fatherId;
    public String linkEstimate;
    public long createdAt;
    /**
     * Loaded from the item when editing; for a new entry only attribute4 is set, to the current
     * company id, and only attribute4 is copied into the inserted item.
     */
    public String attribute0;
    public String attribute1;
    public String attribute2;
    public String attribute3;
    public String attribute4;
    /**
     * 0 for a timed entry, 1 for an all-day entry; it selects the date formats, the duration unit
     * and which wheel the duration dialog shows.
     */
    public int allDay = 0;
    /**
     * Epoch millis with seconds and millis cleared; in all-day mode they sit at midnight. A value
     * of 0 counts as unset: the pickers fall back to the current time and saving is refused.
     */
    public long startMillis = 0;
    public long endMillis = 0;
    /**
     * Hours plus a fraction for minutes when allDay is 0, or a whole number of days when allDay is
     * 1; it is saved as the item quantity.
     */
    public double duration = 0;
    /**
     * Parts of the last computed duration; the duration wheels also write them directly as they
     * turn.
     */
    public int hours = 0;
    public int minutes = 0;
    public int days = 0;
    public RelativeLayout startRl;
    public RelativeLayout endRl;
    public TextView startTimeTv;
    public TextView endTimeTv;
    public TextView durationTv;
    public RelativeLayout durationRl;
    public ImageView attachIv;
    public ImageView cancelIv;
    public RelativeLayout attachRl;
    public TextView textCountTv;
    public TextView deleteBt;
    public Switch allDaySw;
    /**
     * Path of the full-size copy written by the latest saveCroppedPhoto call.
     */
    public String filePath;
    /**
     * File base name without the .jpg suffix; null or empty means the entry has no attachment.
     */
    public String attachment;
    public AlertDialog durationDialog;
    public AlertDialog saveDialog;
    public app.invoice.InvoiceDao database;
    public String storagePath;
    public Boolean isEdit = false;
    public static final int ZERO = 0;
    /**
     * Wheel contents as decimal strings: hours 0 to 5000, minutes 0 to 59, days 1 to 1000.
     */
    public ArrayList<String> hourList;
    public ArrayList<String> minuteList;
    public ArrayList<String> dayList;
    public LinearLayout hourPart;
    public RelativeLayout dayPart;
    public WheelView hourWheel;
    public WheelView minuteWheel;
    public WheelView dayWheel;
    public app.wheel.ArrayWheelAdapter hourAdapter;
    public app.wheel.ArrayWheelAdapter minuteAdapter;
    public app.wheel.ArrayWheelAdapter dayAdapter;
    /**
     * Where the current photo came from: 1 for the camera, 2 for the gallery, -1 before either is
     * used.
     */
    public int pickSource = -1;
    /**
     * Content or file Uri that saveCroppedPhoto reads the image from.
     */
    public Uri photoUri;
    /**
     * File path of a camera photo; null for gallery picks, which makes saveCroppedPhoto read
     * rotation from the content resolver instead of EXIF.
     */
    public String photoPath;

    /**
     * Single thread, so upload tasks run off the main thread one after another in submission
     * order.
     */
    public ExecutorService executor;


    /**
     * Builds the screen, loads or defaults the entry, then registers listeners. The order matters:
     * the all-day switch is set before its listener is attached, and the wheel adapters exist
     * before the duration dialog is built from them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_entry);
        setDialogSize();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent_ = getIntent();
        if (intent_ != null) {
            // An entry started from an invoice arrives with its client already chosen.
            if (intent_.hasExtra("fromInvoice")) {
                clientId = intent_.getStringExtra("client_id");
                clientName = intent_.getStringExtra("client_name");
                avatar = intent_.getStringExtra("avatar");
            }

            // Edit mode needs item_id; without it the load block below is skipped and the screen
            // behaves like a new entry apart from its title.
            if (intent_.hasExtra("isEdit")) {
                isEdit = intent_.getBooleanExtra("isEdit", false);
                itemId = intent_.getStringExtra("item_id");
                getSupportActionBar().setTitle(R.string.edit_time_entry);
            }
        }

        if (!isEdit) getSupportActionBar().setTitle(R.string.new_time_entry);

        database = new app.invoice.InvoiceDao(NewTimeActivityTab.this);
        executor = Executors.newSingleThreadExecutor();
        storagePath = AppUtils.getStorageDirPath(NewTimeActivityTab.this);

        avatarIv = findViewById(R.id.avatar_iv);
        clientTv = findViewById(R.id.client_tv);
        clientLl = findViewById(R.id.client_ll);
        descriptionEt = findViewById(R.id.description_et);
        textCountTv = findViewById(R.id.text_count_tv);
        allDaySw = findViewById(R.id.all_day_sw);
        endTimeTv = findViewById(R.id.end_tv);
        durationTv = findViewById(R.id.duration_tv);
        startRl = findViewById(R.id.start_rl);
        endRl = findViewById(R.id.end_rl);
        startTimeTv = findViewById(R.id.start_tv);
        deleteBt = findViewById(R.id.delete_bt);
        durationRl = findViewById(R.id.duration_rl);
        attachIv = findViewById(R.id.attach_iv);
        cancelIv = findViewById(R.id.cancel_iv);
        TextView attachTv = findViewById(R.id.attach_tv);
        attachRl = findViewById(R.id.attach_rl);

        // Caps the description at 1000 characters and keeps the counter label current.
        descriptionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                long count = editable.length();
                if (count <= 1000) {
                    textCountTv.setText(count + "/1000");
                } else {
                    // Pasting to 1005 characters cuts the text to 1000; setText fires this watcher
                    // again, and that second pass takes the first branch and shows "1000/1000".
                    descriptionEt.setText(editable.toString().substring(0, 1000));
                    // Puts the cursor at the end of the shortened text, since setText would
                    // otherwise move it.
                    descriptionEt.setSelection(1000);
                }
            }
        });

        // Edit mode: read the stored item, then rebuild the labels and the duration from its start
        // and end.
        if (isEdit && !TextUtils.isEmpty(itemId)) {
            Cursor cursor = database.queryItem(itemId);
            // If no row matches, every field keeps its default, so startMillis and endMillis stay
            // 0 and saving later refuses the time range.
            if (cursor.getCount() > 0) {
                // The column reads below take whatever row the cursor is on once this call
                // returns, so it must come first.
                clientId = app.outline.StringAndPrefsUtils.firstRowString(cursor, "data_client_id");
                allDay = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));
                startMillis = cursor.getLong(cursor.getColumnIndex("data_date0"));
                endMillis = cursor.getLong(cursor.getColumnIndex("data_date1"));
                description = cursor.getString(cursor.getColumnIndex("data_description"));
                fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                linkEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));
                createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                attribute0 = cursor.getString(cursor.getColumnIndex("data_attribute0"));
                attribute1 = cursor.getString(cursor.getColumnIndex("data_attribute1"));
                attribute2 = cursor.getString(cursor.getColumnIndex("data_attribute2"));
                attribute3 = cursor.getString(cursor.getColumnIndex("data_attribute3"));
                attribute4 = cursor.getString(cursor.getColumnIndex("data_attribute4"));
                attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));

                // Client name and avatar come from the client record, not from the item row.
                ClientInfo clientInfo = database.getClient(clientId);
                if (clientInfo != null) {
                    clientName = clientInfo.name;
                    avatar = clientInfo.photoId;
                }
            }
            cursor.close();

            deleteBt.setVisibility(View.VISIBLE);
            // Runs before the switch listener is registered at the end of onCreate, so loading an
            // all-day entry does not trigger the listener and rewrite the stored times.
            allDaySw.setChecked(allDay == 1);

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(startMillis);
            // Clearing seconds and millis makes the difference below a whole number of minutes.
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            int startYear = startCalendar.get(Calendar.YEAR);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(endMillis);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            int endYear = endCalendar.get(Calendar.YEAR);


            // Timed entries show the year only when start and end fall in different years.
            if (allDay == 0) {
                if (startYear == endYear) {
                    startTimeTv.setText(AppUtils.formatMonthDayTime(startMillis));
                    endTimeTv.setText(AppUtils.formatMonthDayTime(endMillis));
                } else {
                    startTimeTv.setText(AppUtils.formatDateTime(startMillis));
                    endTimeTv.setText(AppUtils.formatDateTime(endMillis));
                }

                // Start 9:00 and end 11:45 give 9,900,000 ms: hours = 2, leaving 2,700,000 ms, so
                // minutes = 45 and the label reads 2 hours and 45 minutes.
                long millis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                hours = (int) (millis / (60 * 60 * 1000));
                millis -= hours * 60 * 60 * 1000L;
                minutes = (int) (millis / (60 * 1000));

                // duration is hours plus a decimal value computed by CommonUtils.divideWithScale
                // from the minutes with 60, scale 2 and BigDecimal rounding mode 4, which is
                // ROUND_HALF_UP.
                BigDecimal bigMin = CommonUtils.divideWithScale(60, new BigDecimal(minutes), 2, 4);
                duration = hours + bigMin.doubleValue();
                if (minutes > 0) {
                    durationTv.setText(hours + getResources().getString(R.string.type_hour) + " "
                            + minutes + getResources().getString(R.string.type_minute));
                } else {
                    durationTv.setText(hours + getResources().getString(R.string.type_hour));
                }

            } else {
                startTimeTv.setText(AppUtils.formatMediumDateAlt(startMillis));
                endTimeTv.setText(AppUtils.formatMediumDateAlt(endMillis));

                // Both ends are moved to midnight so the difference is a whole number of days.
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                long endMillis_ = CommonUtils.setCalendarTime(endCalendar, Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                long duration_ = endMillis_ - startCalendar.getTimeInMillis();
                // Start at midnight of day 3 and end at midnight of day 5 give 172,800,000 ms,
                // which is 2 days, so days = 3 because both ends count. Rounding keeps a 23- or
                // 25-hour day across a clock change counting as one day.
                days = (int) (Math.round(duration_ / (24 * 3600 * 1000.0)) + 1);
                durationTv.setText(days + " " + getResources().getString(R.string.days));
                duration = days;
            }

            // The attachment image is shown only if its file still exists under Image/crop.
            if (!TextUtils.isEmpty(attachment)) {
                String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(storagePath).append("/Image/crop/"),
                        attachment, ".jpg");
                if (CommonUtils.fileExists(path)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    attachIv.setImageBitmap(bitmap);
                    cancelIv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            /*Default value for New Time Entry*/
            attribute4 = MyApplication.companyId;
            // New entry: start and end both default to now at whole-minute precision, so the
            // duration starts at 0.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long defaultTime = calendar.getTimeInMillis();
            startMillis = defaultTime;
            endMillis = defaultTime;

            startTimeTv.setText(AppUtils.formatMonthDayTime(defaultTime));
            endTimeTv.setText(AppUtils.formatMonthDayTime(endMillis));
            duration = 0;
            durationTv.setText("0");
        }

        if (!TextUtils.isEmpty(clientName)) clientTv.setText(clientName);

        if (!TextUtils.isEmpty(description)) {
            descriptionEt.setText(description);
        }

        // The avatar is decoded and scaled to 42 dp tall, keeping its aspect ratio.
        if (!TextUtils.isEmpty(avatar) && !TextUtils.isEmpty(avatar)) {
            String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(storagePath).append("/Image/crop/"),
                    avatar, ".jpg");
            if (CommonUtils.fileExists(path)) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                int originHeight = bitmap.getHeight();
                int desiredHeight = AppUtils.dpToPx(NewTimeActivityTab.this, 42);
                // A 168 px bitmap on a screen where 42 dp is 84 px gives factor 0.5, so both sides
                // are halved.
                float factor = (float) desiredHeight / originHeight;
                Matrix matrix = new Matrix();
                matrix.setScale(factor, factor);
                Bitmap bitmap_ = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                avatarIv.setImageBitmap(bitmap_);
            }
        }

        // Switching modes rewrites both ends and recomputes the duration in the new unit.
        allDaySw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            allDay = isChecked ? 1 : 0;

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(startMillis);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(endMillis);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);


            // Turning all-day on moves both ends to midnight of their own dates.
            if (allDay == 1) {
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startMillis = startCalendar.getTimeInMillis();

                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                endCalendar.set(Calendar.MINUTE, 0);
                endMillis = endCalendar.getTimeInMillis();

                startTimeTv.setText(AppUtils.formatMediumDateAlt(startMillis));
                endTimeTv.setText(AppUtils.formatMediumDateAlt(endMillis));

                // Same counting as the edit load: whole days between the midnights, plus one.
                long duration_ = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                days = (int) (Math.round(duration_ / (24 * 3600 * 1000.0)) + 1);
                durationTv.setText(days + " " + getResources().getString(R.string.days));
                duration = days;

            } else {
                // Turning all-day off puts both ends at the current hour and minute of the day, so
                // the duration becomes the whole number of days between them, in hours.
                Calendar toDay = Calendar.getInstance();
                int hour_ = toDay.get(Calendar.HOUR_OF_DAY);
                int minute_ = toDay.get(Calendar.MINUTE);
                startCalendar.set(Calendar.MINUTE, minute_);
                startCalendar.set(Calendar.HOUR_OF_DAY, hour_);
                startMillis = startCalendar.getTimeInMillis();
                int startYear_ = startCalendar.get(Calendar.YEAR);

                endCalendar.set(Calendar.MINUTE, minute_);
                endCalendar.set(Calendar.HOUR_OF_DAY, hour_);
                endMillis = endCalendar.getTimeInMillis();
                int endYear_ = endCalendar.get(Calendar.YEAR);

                if (startYear_ == endYear_) {
                    startTimeTv.setText(AppUtils.formatMonthDayTime(startMillis));
                    endTimeTv.setText(AppUtils.formatMonthDayTime(endMillis));
                } else {
                    startTimeTv.setText(AppUtils.formatDateTime(startMillis));
                    endTimeTv.setText(AppUtils.formatDateTime(endMillis));
                }

                // With start on day 3 and end on day 5, both at the same clock time, this gives 48
                // hours and 0 minutes, shown without a minutes part.
                long millis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                hours = (int) (millis / (60 * 60 * 1000));
                millis -= hours * 60 * 60 * 1000L;
                minutes = (int) (millis / (60 * 1000));

                BigDecimal bigMin = CommonUtils.divideWithScale(60, new BigDecimal(minutes), 2, 4);
                duration = hours + bigMin.doubleValue();
                if (minutes > 0) {
                    durationTv.setText(hours + getResources().getString(R.string.type_hour) + " "
                            + minutes + getResources().getString(R.string.type_minute));
                } else {
                    durationTv.setText(hours + getResources().getString(R.string.type_hour));
                }
            }
        });

        // Dialog shown only when saving an edit; it offers saving as a new entry or updating the
        // existing one.
        AlertDialog.Builder saveDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater saveInflater = LayoutInflater.from(NewTimeActivityTab.this);
        View saveView = saveInflater.inflate(R.layout.dialog_save, null);
        TextView addNewTv = saveView.findViewById(R.id.save_as_new);
        TextView updateTv = saveView.findViewById(R.id.save_dir);
        saveDialogBuilder.setView(saveView);

        saveDialog = saveDialogBuilder.create();
        // AddTimeListener and UpdateTimeListener receive this activity so they can read the
        // entry's current fields.
        addNewTv.setOnClickListener(new AddTimeListener(NewTimeActivityTab.this));
        updateTv.setOnClickListener(new UpdateTimeListener(NewTimeActivityTab.this));

        clientLl.setOnClickListener(this);
        startRl.setOnClickListener(this);
        endRl.setOnClickListener(this);
        deleteBt.setOnClickListener(this);
        durationRl.setOnClickListener(this);
        attachRl.setOnClickListener(this);
        cancelIv.setOnClickListener(this);

        // The list index matches the hour or minute value and is one less than the day value,
        // which onClick relies on when it positions the wheels with indexOf.
        hourList = new ArrayList<>();
        minuteList = new ArrayList<>();
        dayList = new ArrayList<>();
        for (int i = 0; i <= 5000; i++) {
            hourList.add(i + "");
        }
        for (int i = 0; i < 60; i++) {
            minuteList.add(i + "");
        }
        for (int i = 1; i <= 1000; i++) {
            dayList.add(i + "");
        }
        hourAdapter = new app.wheel.ArrayWheelAdapter(hourList, 6);
        minuteAdapter = new app.wheel.ArrayWheelAdapter(minuteList, 6);
        dayAdapter = new app.wheel.ArrayWheelAdapter(dayList, 6);

        // Only builds the duration dialog; it is shown later from onClick.
        showDurationDialog();
    }

    /**
     * Opens a date picker seeded from millis; which is 0 for the start and 1 for the end. Timed
     * entries continue to a time picker, while all-day entries store midnight of the chosen date
     * and recount the days.
     */
    public final void showDatePicker(long millis, int which) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        DatePickerDialog dialog = new DatePickerDialog(NewTimeActivityTab.this,
                (datePicker, year1, month1, day1) -> {
                    calendar.set(Calendar.YEAR, year1);
                    calendar.set(Calendar.MONTH, month1);
                    calendar.set(Calendar.DAY_OF_MONTH, day1);

                    // TimeSetListener receives the calendar and which so it can apply the chosen
                    // time to the correct end.
                    if (allDay == 0) {
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        new TimePickerDialog(NewTimeActivityTab.this, 
                                new TimeSetListener(NewTimeActivityTab.this, calendar, which), hour, minute, true).show();
                    } else {
                        // All-day values are kept at midnight of the chosen date.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (which == 0) {
                            startMillis = calendar.getTimeInMillis();
                            startTimeTv.setText(AppUtils.formatMediumDateAlt(startMillis));

                            // Duration is recounted only when both ends are set and the end is not
                            // before the start; otherwise the previous duration and label stay.
                            if (startMillis > 0 && endMillis >= startMillis) {
                                Calendar endCalendar = Calendar.getInstance();
                                endCalendar.setTimeInMillis(endMillis);
                                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                endCalendar.set(Calendar.MINUTE, 0);
                                long endTimeMillis = CommonUtils.setCalendarTime(endCalendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                                long durationMillis = endTimeMillis - startMillis;
                                // Same rule as elsewhere: days between the midnights, rounded,
                                // plus one. Start and end on the same date give 1.
                                days = (int) (Math.round(durationMillis / (24 * 3600 * 1000.0)) + 1);
                                // One day takes the singular label, more take the plural.
                                if (days > 1) {
                                    durationTv.setText(days + getResources().getString(R.string.days));
                                } else {
                                    durationTv.setText(days + getResources().getString(R.string.day));
                                }
                                duration = days;
                            }
                        } else {
                            endMillis = calendar.getTimeInMillis();
                            endTimeTv.setText(AppUtils.formatMediumDateAlt(endMillis));

                            if (startMillis > 0 && endMillis >= startMillis) {
                                Calendar startCalendar = Calendar.getInstance();
                                startCalendar.setTimeInMillis(startMillis);
                                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                startCalendar.set(Calendar.MINUTE, 0);
                                startCalendar.set(Calendar.SECOND, 0);
                                startCalendar.set(Calendar.MILLISECOND, 0);

                                Calendar endCalendar = Calendar.getInstance();
                                endCalendar.setTimeInMillis(endMillis);
                                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                endCalendar.set(Calendar.MINUTE, 0);
                                endCalendar.set(Calendar.SECOND, 0);
                                endCalendar.set(Calendar.MILLISECOND, 0);
                                
                                // Counts dates by stepping the start forward one calendar day at a
                                // time until it reaches the end's midnight; day 3 to day 5 steps
                                // twice, so i = 3, and the same date leaves i = 1.
                                int i = 1;
                                while (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                                    startCalendar.add(Calendar.DATE, 1);
                                    i++;
                                }
                                
                                if (i >= 0) {
                                    durationTv.setText(i + getResources().getString(R.string.days));
                                }
                                // Both fields take the count, so the duration wheel opens at this
                                // day count next time.
                                duration = days = i;
                            }
                        }
                    }
                }, year, month, day);
        dialog.show();
    }

    /**
     * Explains a permission that can no longer be requested in-app and offers to open this app's
     * system settings page. The requestCode comes back through onActivityResult, which checks the
     * permission again there.
     */
    public final void showSettingsDialog(Context context, String msg, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new NotNowCancelListener());
        builder.setPositiveButton(getResources().getString(R.string.go_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The settings action string is built by the helper; the package Uri points the
                // settings screen at this app.
                Intent intent = app.outline.StringAndPrefsUtils.newIntent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, requestCode);
            }
        });
        builder.create().show();
    }


    /**
     * Shows the reason for a refused permission and, on Try again, requests it once more with the
     * same request code so onRequestPermissionsResult handles the answer.
     */
    public final void showPermissionRationale(Context context, String msg, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new NotNowListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), (dialog, which) -> {
            ArrayList<String> permissions = new ArrayList<>();
            // Only the permission still missing for that request code is requested; if it was
            // granted in the meantime, an empty array is passed.
            switch (requestCode) {
                case 900:
                    if (!AppUtils.checkPermissionGranted(context, Manifest.permission.CAMERA))
                        permissions.add(Manifest.permission.CAMERA);
                    break;
                case 902:
                    if (!AppUtils.checkPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE))
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    break;
            }
            String[] permissionS = new String[permissions.size()];
            permissions.toArray(permissionS);
            PermissionUtils.requestPermissions(NewTimeActivityTab.this, permissionS, requestCode);
        });
        builder.create().show();
    }

    /**
     * Builds, but does not show, the wheel dialog that sets the duration. Saving it moves the end
     * time to the start plus the chosen hours and minutes, or plus the chosen number of days.
     */
    public final void showDurationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewTimeActivityTab.this);
        LayoutInflater inflater = LayoutInflater.from(NewTimeActivityTab.this);
        View view = inflater.inflate(R.layout.dialog_time_dur_wheel, null);
        hourPart = view.findViewById(R.id.hour_part);
        dayPart = view.findViewById(R.id.day_part);
        hourWheel = view.findViewById(R.id.hour_wheel);
        minuteWheel = view.findViewById(R.id.min_wheel);
        hourWheel.setCyclic(false);
        minuteWheel.setCyclic(false);
        hourWheel.setAdapter(hourAdapter);
        minuteWheel.setAdapter(minuteAdapter);
        dayWheel = view.findViewById(R.id.wheel);
        dayWheel.setCyclic(false);
        dayWheel.setAdapter(dayAdapter);
        
        // Initial section visibility; onClick sets it again on each show because allDay may have
        // changed since the dialog was built.
        if (allDay == 0) {
            dayPart.setVisibility(View.GONE);
            hourPart.setVisibility(View.VISIBLE);
        } else {
            hourPart.setVisibility(View.GONE);
            dayPart.setVisibility(View.VISIBLE);
        }

        // Each wheel writes its field as soon as an item is selected, so the values stay in the
        // fields even if the dialog is then cancelled.
        dayWheel.setOnItemSelectedListener(index -> days = Integer.parseInt(dayList.get(index)));
        hourWheel.setOnItemSelectedListener(index -> hours = Integer.parseInt(hourList.get(index)));
        minuteWheel.setOnItemSelectedListener(index -> minutes = Integer.parseInt(minuteList.get(index)));
        builder.setView(view);
        // Save recomputes the end from the start, so the start stays fixed and only the end moves.
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startMillis);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (allDay == 0) {
                // Start 9:00 with wheels at 2 and 45 gives an end of 11:45 the same day.
                calendar.add(Calendar.HOUR_OF_DAY, hours);
                calendar.add(Calendar.MINUTE, minutes);
                endMillis = calendar.getTimeInMillis();
                endTimeTv.setText(AppUtils.formatMonthDayTime(endMillis));
                BigDecimal bigMin = CommonUtils.divideWithScale(60, new BigDecimal(minutes), 2, 4);
                duration = hours + bigMin.doubleValue();
                if (minutes > 0) {
                    durationTv.setText(hours + getResources().getString(R.string.type_hour) + " "
                            + minutes + getResources().getString(R.string.type_minute));
                } else {
                    durationTv.setText(hours + getResources().getString(R.string.type_hour));
                }
            } else {
                // Clears the hour and minute fields; in all-day mode the start is already at
                // midnight.
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                // Days count both ends, so 3 days puts the end two dates after the start and 1 day
                // keeps it on the start date.
                calendar.add(Calendar.DATE, days - 1);
                endMillis = calendar.getTimeInMillis();
                endTimeTv.setText(AppUtils.formatMediumDateAlt(endMillis));
                duration = days;
                durationTv.setText(days + " " + getResources().getString(R.string.days));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        // Stored so onClick can show the same dialog again.
        durationDialog = builder.create();
    }

    /**
     * Recalculate invoice totals
     * */
    public static void recalculateTotals(NewTimeActivityTab context, String invoiceId) {
        // Static so callers can pass the activity only for its database. Nothing happens for an
        // empty id or when the invoice row is missing.
        if (!TextUtils.isEmpty(invoiceId)) {
            Cursor cursor = context.database.getInvoiceCursor(invoiceId);
            // List to store tax rate and item summary
            ArrayList<Map<String, Double>> taxList = new ArrayList<>();

            // Calculate data totals
            BigDecimal discountValue;
            double summary = 0;
            double invoiceDiscountValue;
            // The invoice row supplies the tax mode and the invoice-level discount; its items
            // supply the line amounts.
            if (cursor.getCount() > 0) {
                int dataType = app.invoice.AppUtils.getIntColumn(cursor, "data_type");
                int invoiceTaxStyle = cursor.getInt(cursor.getColumnIndex("in_tax_inclusive"));
                int invoiceDiscountCurrencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                int invoiceDiscountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                invoiceDiscountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

                Cursor itemsCursor;
                // data_type 0 reads the items of an invoice; any other value reads those of an
                // estimate.
                if (dataType == 0) {
                    itemsCursor = context.database.getItemsOfInvoice(invoiceId);
                } else {
                    itemsCursor = context.database.getItemsOfEstimate(invoiceId);
                }
                while (itemsCursor.moveToNext()) {
                    int itemDiscountStyle = itemsCursor.getInt(itemsCursor.getColumnIndex("item_discount_style"));
                    int itemDiscountCurrencyStyle = itemsCursor.getInt(itemsCursor.getColumnIndex("item_discount_currency_style"));
                    double itemDiscountValue = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_discount_value"));
                    double itemUnitPrice = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_unit_price"));
                    double itemQuantity = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_quantity"));
                    double taxRate = itemsCursor.getDouble(itemsCursor.getColumnIndex("item_tax_rate"));

                    // Discount style 0 produces a negative amount that reduces the line, while any
                    // other style produces a positive one. Currency style 0 treats the value as a
                    // percentage of quantity times price, with 100 passed to
                    // CommonUtils.divideWithScale and the result rounded half-up to 2 places;
                    // otherwise the value is a fixed amount.
                    if (itemDiscountStyle == 0) {
                        if (itemDiscountCurrencyStyle == 0) {
                            discountValue = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemQuantity, "")).
                                    multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, ""))).
                                    multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountValue = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                        }
                    } else {
                        if (itemDiscountCurrencyStyle == 0) {
                            discountValue = CommonUtils.divideWithScale(100,
                                    new BigDecimal(app.invoice.AppUtils.concatDouble(itemQuantity, "")).
                                            multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, ""))).
                                            multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))),
                                    5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discountValue = new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""));
                        }
                    }
                    // The line total is built from quantity, unit price and the signed discount,
                    // rounded half-up to 2 places. For quantity 2, price 50 and a 10 percent
                    // discount of style 0, the discount is -10.00 and the line comes to 90.00.
                    double itemSummary = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(itemQuantity, "")), new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, "")), discountValue, 2, BigDecimal.ROUND_HALF_UP);
                    summary += itemSummary;

                    // Put item summary and tax rate to map, and put map to list
                    Map<String, Double> taxListItem = new HashMap<>();
                    // Each line's total and tax rate are kept so tax can be computed per line
                    // after the invoice discount is known.
                    taxListItem.put("rate", taxRate);
                    taxListItem.put("summary", itemSummary);
                    taxList.add(taxListItem);
                }
                itemsCursor.close();

                // Calculate discount value
                BigDecimal invoiceDiscount;
                // Every branch leaves invoiceDiscount as a signed amount and invoiceDiscountValue
                // as a signed percentage of summary, which the tax loop uses to spread the
                // discount across lines.
                if (invoiceDiscountStyle == 0) {
                    if (invoiceDiscountCurrencyStyle == 0) {
                        invoiceDiscount = CommonUtils.divideWithScale(100,
                                new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -summary, ""))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(invoiceDiscountValue, ""))),
                                5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        // The percentage is negated to match the sign of invoiceDiscount.
                        invoiceDiscountValue = -invoiceDiscountValue;
                    } else {
                        invoiceDiscount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -invoiceDiscountValue, ""));
                        // A fixed discount is turned into a percentage: a summary of 200 with a
                        // discount of 20 gives an amount of -20 and a value of -10.
                        invoiceDiscountValue = (-invoiceDiscountValue) * 100 / summary;
                    }
                } else {
                    if (invoiceDiscountCurrencyStyle == 0) {
                        invoiceDiscount = CommonUtils.divideWithScale(100,
                                new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(invoiceDiscountValue, ""))),
                                5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        invoiceDiscount = new BigDecimal(app.invoice.AppUtils.concatDouble(invoiceDiscountValue, ""));
                        // Same conversion without the sign change, for the positive style.
                        invoiceDiscountValue = invoiceDiscountValue * 100 / summary;
                    }
                }

                // Invoice subtotal = summary + discount
                BigDecimal subtotal = new BigDecimal(app.invoice.AppUtils.concatDouble(summary, "")).add(invoiceDiscount);

                // Calculate total tax amount
                double totalTax = 0;
                // Each line's tax base is its total plus its share of the invoice discount. With
                // inclusive tax (in_tax_inclusive 1) the base is multiplied by 100 and divided by
                // 100 plus the rate, so a 110 line at 10 percent has base 100 and tax 10.
                // Otherwise the base is used as is.
                for (Map<String, Double> taxListItem : taxList) {
                    double taxRate = taxListItem.get("rate");
                    double itemSummary = taxListItem.get("summary");
                    // Calculate discount amount for tax
                    BigDecimal discount__ = app.invoice.AppUtils.divideAndRound(100, new BigDecimal(app.invoice.AppUtils.concatDouble(itemSummary, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(invoiceDiscountValue, ""))),
                            5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);

                    // Calculate tax base
                    BigDecimal bigWholeBase = (invoiceTaxStyle == 1) ? app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(app.invoice.AppUtils.concatDouble(itemSummary, "")).add(discount__)).divide(new BigDecimal("" + (100 + taxRate)), 5, BigDecimal.ROUND_HALF_UP) :
                            new BigDecimal(app.invoice.AppUtils.concatDouble(itemSummary, "")).add(discount__);

                    // Calculate tax amount for item
                    double taxAmount = CommonUtils.divideToDouble(100, new BigDecimal(app.invoice.AppUtils.concatDouble(taxRate, ""))
                            .multiply(bigWholeBase), 2, BigDecimal.ROUND_HALF_UP);

                    // A line of 200 with a -10 percent invoice discount has base 180, giving tax
                    // 18 at 10 percent.
                    taxListItem.put("tax_amount", taxAmount);
                    totalTax += taxAmount;
                }

                // Tax amount
                BigDecimal bigTax = new BigDecimal(app.invoice.AppUtils.concatDouble(totalTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP);

                double invoiceTotal;
                // Exclusive tax is added on top of the subtotal, so the example gives 180 + 18 =
                // 198. Inclusive tax is already inside the subtotal, which becomes the total.
                if (invoiceTaxStyle == 0) {
                    invoiceTotal = app.invoice.AppUtils.addAndRound(subtotal, new BigDecimal(app.invoice.AppUtils.concatDouble(bigTax.doubleValue(), "")), 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    invoiceTotal = subtotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }

                // Get payment and calculate balance
                double payment = context.database.getPaidAmount(invoiceId);
                // Balance is the total minus what has been paid so far, so it goes negative if
                // payments exceed the new total.
                double balance = invoiceTotal - payment;
                long updateAt = System.currentTimeMillis();
                // Update invoice total
                context.database.updateInvoiceTotal(invoiceId, invoiceTotal, balance, updateAt);
            }
            // Closed even when the invoice row was missing.
            cursor.close();
        }
    }
    @Override
    public void onClick(View v) {
        // Routes every registered click by view id.
        switch (v.getId()) {
            case R.id.client_ll:
                Intent intent;
                // With no clients for the current user and company, the add-client screen opens
                // instead of the list; both use request code 806, so onActivityResult reads their
                // result the same way.
                if (database.hasClients(MyApplication.userId, MyApplication.companyId)) {
                    intent = new Intent(NewTimeActivityTab.this, ClientListActivityTab.class);
                } else {
                    intent = new Intent(NewTimeActivityTab.this, AddClientActivityTab.class);
                }
                startActivityForResult(intent, 806);
                break;
            case R.id.start_rl:
                // An unset start falls back to the current time for seeding the picker.
                if (startMillis > 0) {
                    showDatePicker(startMillis, 0);
                } else {
                    showDatePicker(System.currentTimeMillis(), 0);
                }
                break;
            case R.id.end_rl:
                if (endMillis > 0) {
                    showDatePicker(endMillis, 1);
                } else {
                    showDatePicker(System.currentTimeMillis(), 1);
                }
                break;
            case R.id.duration_rl:
                // The dialog is built in onCreate; the null check rebuilds it if that reference is
                // missing.
                if (durationDialog == null) {
                    showDurationDialog();
                }
                if (!durationDialog.isShowing()) {
                    durationDialog.show();
                    // Wheel positions are set after show from the current duration fields, so the
                    // dialog opens at the present value.
                    if (allDay == 0) {
                        hourWheel.setCurrentItem(hourList.indexOf(hours + ""));
                        minuteWheel.setCurrentItem(minuteList.indexOf(minutes + ""));
                        dayPart.setVisibility(View.GONE);
                        hourPart.setVisibility(View.VISIBLE);
                    } else {
                        dayWheel.setCurrentItem(dayList.indexOf(days + ""));
                        dayPart.setVisibility(View.VISIBLE);
                        hourPart.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.delete_bt:
                AlertDialog.Builder builder = new AlertDialog.Builder(NewTimeActivityTab.this);
                builder.setMessage(R.string.delete_item_msg);
                builder.setNegativeButton(R.string.cancel, null);
                // DeleteTimeListener receives the activity and does the deletion once the user
                // confirms.
                builder.setPositiveButton(R.string.delete, new DeleteTimeListener(NewTimeActivityTab.this));
                builder.create().show();
                break;
            case R.id.attach_rl:
                AlertDialog.Builder builder1;
                // If the attachment file exists, tapping opens it in the attachment viewer; return
                // skips the camera or gallery choice.
                if (!TextUtils.isEmpty(attachment)) {
                    String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(storagePath).append("/Image/crop/"),
                            attachment, ".jpg");
                    if (CommonUtils.fileExists(path)) {
                        intent = new Intent(NewTimeActivityTab.this, AttachmentActivityTab.class);
                        intent.putExtra("attachment", attachment);
                        startActivityForResult(intent, 879);
                        return;
                    }
                }
                // No usable attachment: offer camera or gallery. Both listeners receive the dialog
                // so they can dismiss it.
                builder1 = new AlertDialog.Builder(NewTimeActivityTab.this);
                View view = LayoutInflater.from(NewTimeActivityTab.this).inflate(R.layout.dialog_chose_photo, null);
                builder1.setView(view);
                Dialog dialog = builder1.create();
                dialog.show();
                TextView takePhotoTv = view.findViewById(R.id.take_photo);
                TextView galleryTv = view.findViewById(R.id.gallery);
                takePhotoTv.setOnClickListener(new TimeCameraPermissionListener(NewTimeActivityTab.this, dialog));
                galleryTv.setOnClickListener(new TimeGalleryPickListener(NewTimeActivityTab.this, dialog));
    
                break;
            // Clears only the link to the image; the files under Image/crop are left on disk.
            case R.id.cancel_iv:
                attachment = null;
                attachIv.setImageResource(R.mipmap.icon_log_in_photo);
                cancelIv.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 806:
                if (resultCode == RESULT_OK && data != null) {
                    // The picker returns its values inside a Bundle extra named data, not as
                    // top-level extras.
                    Bundle bundle = data.getBundleExtra("data");
                    clientId = bundle.getString("client_id");
                    clientName = bundle.getString("client_name");
                    avatar = bundle.getString("avatar");

                    if (!TextUtils.isEmpty(clientId)) clientTv.setText(clientName);

                    // Same 42 dp avatar scaling as in onCreate.
                    if (!TextUtils.isEmpty(avatar)) {
                        String cropPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(storagePath).append("/Image/crop/"),
                                avatar, ".jpg");
                        if (CommonUtils.fileExists(cropPath)) {
                            Bitmap bitmap = BitmapFactory.decodeFile(cropPath);
                            int h = bitmap.getHeight();
                            int h1 = AppUtils.dpToPx(NewTimeActivityTab.this, 42);
                            float s = h1 / (float) h;
                            Matrix matrix = new Matrix();
                            matrix.setScale(s, s);
                            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            avatarIv.setImageBitmap(bitmap1);
                        }
                    }
                }
                break;
            case 901:
                // Back from app settings for the camera: the result code is not checked, only
                // whether the permission is now granted.
                if (AppUtils.checkPermissionGranted(NewTimeActivityTab.this, Manifest.permission.CAMERA)) {
                    openCamera();
                }
                break;
            case 850:
                if (resultCode == RESULT_OK) {
                    // The camera wrote the image to photoUri and photoPath, both set in
                    // openCamera; pickSource 1 makes saveCroppedPhoto delete that original
                    // afterwards.
                    pickSource = 1;
                    saveCroppedPhoto();
                }
                break;
            case 903:
                if (AppUtils.isXiaomiDevice()) {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, 851);
                } else {
                    Intent intent1_1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent1_1, getResources().getString(R.string.chose_pic)), 851);
                }
                break;
            case 851:
                if (resultCode == RESULT_OK) {
                    // Some pickers return their selection in ClipData; the first item is used,
                    // otherwise the data Uri.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        photoUri = clipData.getItemAt(0).getUri();
                    } else {
                        photoUri = data.getData();
                    }
                    pickSource = 2;
                    // Clearing photoPath makes saveCroppedPhoto read the rotation from the content
                    // resolver instead of EXIF.
                    photoPath = null;
                    saveCroppedPhoto();
                }
                break;
            case 879:
                switch (resultCode) {
                    // The attachment viewer returning RESULT_OK clears the attachment;
                    // RESULT_CANCELED leaves it.
                    case RESULT_OK:
                        attachment = null;
                        attachIv.setImageResource(R.mipmap.icon_log_in_photo);
                        cancelIv.setVisibility(View.GONE);
                        break;

                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    /**
     * Starts the camera with an output file under storagePath/Image/photos named by the current
     * time in millis, and keeps the file path so the result can be processed with request code
     * 850.
     */
    public final void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String pPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storagePath, "/Image/photos");
        File file1 = new File(pPath);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File fileUri_ = new File(pPath, fileName);

        // From Android 7 a file Uri cannot be handed to another app, so a FileProvider content Uri
        // is used; its authority, package name plus .fileprovider, must match the provider
        // declared by the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(NewTimeActivityTab.this, NewTimeActivityTab.this.getPackageName() + ".fileprovider", fileUri_);
        } else {
            photoUri = Uri.fromFile(fileUri_);
        }

        if (photoUri != null) {
            photoPath = fileUri_.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Lets the camera app write into the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 850);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 900:
                if (!AppUtils.checkPermissionGranted(NewTimeActivityTab.this, Manifest.permission.CAMERA)) {
                    if (!PermissionUtils.shouldShowRationale(NewTimeActivityTab.this, Manifest.permission.CAMERA)) {
                        // The settings dialog returns with 901 or 903, which onActivityResult
                        // handles.
                        showSettingsDialog(NewTimeActivityTab.this,
                                getResources().getString(R.string.set_permissions_camera), 901);
                    } else {
                        showPermissionRationale(NewTimeActivityTab.this,
                                getResources().getString(R.string.permissions_camera), 900);
                    }
                } else {
                    openCamera();
                }
                break;
            case 902:
                if (!AppUtils.checkPermissionGranted(NewTimeActivityTab.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!PermissionUtils.shouldShowRationale(NewTimeActivityTab.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSettingsDialog(NewTimeActivityTab.this,
                                getResources().getString(R.string.set_permissions_storage), 903);
                    } else {
                        showPermissionRationale(NewTimeActivityTab.this,
                                getResources().getString(R.string.permissions_storage), 902);
                    }
                } else {
                    // Storage granted: opens the gallery picker in the same two ways as request
                    // code 903.
                    if (AppUtils.isXiaomiDevice()) {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/*");
                        startActivityForResult(pickIntent, 851);
                    } else {
                        Intent intent1_1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent1_1, getResources().getString(R.string.chose_pic)), 851);
                    }
                }
                break;
        }
    }

    /**
     * Decodes the photo at photoUri, rotates it upright, writes a full-size jpg and a small _s
     * thumbnail under storagePath/Image/crop, shows the image and sets attachment to the shared
     * base name.
     */
    public final void saveCroppedPhoto() {
        String pPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), storagePath, "/Image/crop");
        File file1 = new File(pPath);
        if (!file1.exists()) {
            file1.mkdirs();
        }

        // Both files share one random UUID, so the base name stored in attachment finds the full
        // image and, with _s added, the thumbnail.
        String uuid = UUID.randomUUID().toString();
        String fileName = CommonUtils.concat(uuid, ".jpg");
        String fileName_s = CommonUtils.concat(uuid, "_s.jpg");
        File fileUri_ = new File(pPath, fileName);
        File fileUri_s = new File(pPath, fileName_s);

        filePath = fileUri_.getPath();
        String filePath_sm = fileUri_s.getPath();

        int degree = 0;
        // A camera photo carries its rotation in EXIF; only quarter turns are mapped, and anything
        // else leaves 0.
        if (!TextUtils.isEmpty(photoPath)) {
            try {
                ExifInterface exifInterface = new ExifInterface(photoPath);
                int index = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (index == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (index == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (index == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Gallery images take their rotation from the MediaStore orientation column; a Uri
            // without that column gives 0.
            Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if (index >= 0) {
                    degree = cursor.getInt(index);
                } else {
                    degree = 0;
                }
                cursor.close();
            }
        }

        FileOutputStream fileOutputStream = null;
        FileOutputStream fileOutputStream_sm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, a quarter of the pixels, to limit memory.
            options.inSampleSize = 2;
            InputStream in_ = getContentResolver().openInputStream(photoUri);
            Bitmap mBitmap = BitmapFactory.decodeStream(in_, null, options);
            in_.close();
            // An undecodable image returns here before any file is written, leaving attachment and
            // the shown image as they were.
            if (mBitmap == null) return;

            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            Bitmap mBitmap_ = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);

            fileOutputStream = new FileOutputStream(fileUri_);
            mBitmap_.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            Matrix matrix1 = new Matrix();
            // The thumbnail is scaled uniformly to fit a 48 dp square. For a 1000 by 500 bitmap
            // where 48 dp is 144 px, sx = 0.144 and sy = 0.288, so the smaller 0.144 gives 144 by
            // 72.
            float sx = (float) AppUtils.dpToPx(NewTimeActivityTab.this, 48) / mBitmap_.getWidth();
            float sy = (float) AppUtils.dpToPx(NewTimeActivityTab.this, 48) / mBitmap_.getHeight();
            float factor = Math.min(sy, sx);
            matrix1.setScale(factor, factor);
            Bitmap scaledBitmap = Bitmap.createBitmap(mBitmap_, 0, 0, mBitmap_.getWidth(), mBitmap_.getHeight(), matrix1, false);

            fileOutputStream_sm = new FileOutputStream(fileUri_s);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream_sm);
            fileOutputStream_sm.flush();
            fileOutputStream_sm.close();

            try {
                attachIv.setImageBitmap(mBitmap_);
                cancelIv.setVisibility(View.VISIBLE);

                String fileName_ = new File(filePath).getName();
                // A file named <uuid>.jpg leaves <uuid> as the attachment.
                attachment = fileName_.substring(0, fileName_.lastIndexOf("."));
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // A photo taken with the camera is only a temporary source for the cropped copy
            if (pickSource == 1 && photoPath != null) {
                File file2 = new File(photoPath);
                if (file2.exists()) {
                    file2.delete();
                }
            }
            // Cleared so the next gallery pick is not taken for a camera photo.
            photoPath = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the case where an exception was thrown before the close
            // calls in the try block were reached.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream_sm != null) {
                try {
                    fileOutputStream_sm.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save action to the toolbar.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                // A client is required before anything is saved.
                if (TextUtils.isEmpty(clientId)) {
                    Toast.makeText(NewTimeActivityTab.this, getResources().getString(R.string.ad_client), Toast.LENGTH_LONG).show();
                    return true;
                }
                // Rejects an unset start or an end before the start; an end equal to the start
                // passes with a zero duration.
                if (startMillis <= 0 || endMillis < startMillis) {
                    Toast.makeText(NewTimeActivityTab.this, getResources().getString(R.string.chose_right_time), Toast.LENGTH_LONG).show();
                    return true;
                }
                if (descriptionEt.getText() != null) {
                    description = descriptionEt.getText().toString();
                }

                // When editing, the choice of saving as new or updating goes to saveDialog and its
                // listeners.
                if (isEdit) {
                    if (saveDialog != null && !saveDialog.isShowing()) {
                        saveDialog.show();
                    }
                } else {
                    // The new item gets the same creation and edit time.
                    long createdAt = System.currentTimeMillis();
                    InvoiceItem invoiceItem = new InvoiceItem();
                    invoiceItem.clientId = clientId;
                    invoiceItem.date0 = startMillis;
                    invoiceItem.date1 = endMillis;
                    invoiceItem.description = description;
                    invoiceItem.timeIsAllDay = allDay;
                    // Time entries are saved with type 2. The quantity is the duration, with a
                    // day or hour unit to match allDay.
                    invoiceItem.type = 2;
                    invoiceItem.quantity = duration;
                    if (invoiceItem.timeIsAllDay == 1) {
                        invoiceItem.unitType = getResources().getString(R.string.day_type);
                    } else {
                        invoiceItem.unitType = getResources().getString(R.string.hour_type);
                    }
                    // The generated id is also stored in itemId.
                    invoiceItem.id = itemId = UUID.randomUUID().toString();
                    invoiceItem.createAt = createdAt;
                    invoiceItem.editAt = createdAt;
                    invoiceItem.attachment = attachment;
                    invoiceItem.attribute4 = attribute4;
                    // The item is written locally before the upload task is queued, and the task
                    // receives the same InvoiceItem object.
                    database.insertItem(invoiceItem, MyApplication.userId, 0);
                    executor.execute(new TimeUploadTask(NewTimeActivityTab.this, invoiceItem));
                    saveDialog.dismiss();
                    // RESULT_OK tells the caller that an entry was added.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
