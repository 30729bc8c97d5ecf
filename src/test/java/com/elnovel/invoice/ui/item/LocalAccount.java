package com.elnovel.invoice.ui.item;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test setup of the items/expenses/time area: a local account made the way a user makes it. */
public final class LocalAccount {
    private LocalAccount() {
    }

    /** Taps "sign later" on the start screen (user and company rows, prefs "com.appxy.invoice"). */
    public static String signLater() throws Exception {
        local.cloud.CloudStandInServer.start();
        MyApplication.isTablet = RuntimeEnvironment.getApplication().getResources().getConfiguration().smallestScreenWidthDp >= 600;
        MyApplication.currencySymbol = "$";
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.signLaterButton.performClick();
        idle();
        return MyApplication.userId;
    }

    public static SQLiteDatabase db() {
        return new InvoiceDao(RuntimeEnvironment.getApplication()).database;
    }

    /** The given columns of the rows a query finds, one "a|b|c" string a row. */
    public static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    /** The description, amount and date lines of a list's row as the list draws it. */
    public static String rowText(android.widget.ListView list, int row) {
        android.view.View v = list.getAdapter().getView(row, null, list);
        return ((android.widget.TextView) v.findViewById(com.elnovel.invoicepro.a.R.id.description_tv)).getText() + "|"
                + ((android.widget.TextView) v.findViewById(com.elnovel.invoicepro.a.R.id.amount_tv)).getText() + "|"
                + ((android.widget.TextView) v.findViewById(com.elnovel.invoicepro.a.R.id.date_tv)).getText();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work the screens hand to their executors (15 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** A small picture file as the gallery returns it. */
    public static Intent picked(Activity a) throws Exception {
        File picture = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(picture));
    }

    /** Picks a day in the date dialog the screen shows, then the time of day when one follows. */
    public static void pickDate(int year, int month, int day, int hour, int minute) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        if (hour >= 0) {
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, minute);
            time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }
}
