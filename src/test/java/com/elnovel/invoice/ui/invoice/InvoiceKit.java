package com.elnovel.invoice.ui.invoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.StartActivity;
import com.elnovel.invoicepro.a.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Shared setup of the invoice job tests: a local ("sign later") account and screen hopping. */
public final class InvoiceKit {
    private InvoiceKit() {}

    /** Taps "Sign later" on the start screen: the user, company and prefs rows of a local account. */
    public static void signLater(boolean tablet) {
        try {
            local.cloud.CloudStandInServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        MyApplication.isTablet = tablet;
        MyApplication.currencySymbol = "$";
        MyApplication.currencyName = null;
        MyApplication.needsPasswordCheck = false;
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.sign_later).performClick();
        idle();
        shadowOf(start).getNextStartedActivity();
    }

    /**
     * Saves an invoice through the phone's add-invoice screen: client "Ada Client", one line
     * "Garden design" 2 x $60 (as the item configure screen hands it back), total $120. Its id.
     */
    public static String createInvoice() throws InterruptedException {
        return create(new Intent().putExtra("data_type", 0));
    }

    /** Saves the document the add-invoice screen opens with these extras (a new one gets the client and line above). */
    public static String create(Intent extras) throws InterruptedException {
        AddInvoiceActivity add = draft(extras);
        shadowOf(add).clickMenuItem(R.id.save);
        return add.invoiceId;
    }

    /** The add-invoice screen opened with these extras, filled as above but not saved. */
    public static AddInvoiceActivity draft(Intent extras) throws InterruptedException {
        model.PendingPayments.payments.clear();
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddInvoiceActivity.class).putExtras(extras);
        ActivityController<AddInvoiceActivity> ctl = Robolectric.buildActivity(AddInvoiceActivity.class, start).setup();
        AddInvoiceActivity add = ctl.get();
        if (!extras.hasExtra("estimateID")) {
            click(add, R.id.add_client);
            Intent asked = shadowOf(add).peekNextStartedActivity();
            Activity client;
            if (asked.getComponent().getClassName().endsWith("ClientListActivity")) {
                // A client exists: the user picks it from the list.
                com.elnovel.invoice.ui.client.ClientListActivity list = next(add, com.elnovel.invoice.ui.client.ClientListActivity.class).get();
                await(() -> list.clientList != null && list.clientList.size() > 1);
                int row = 0;
                while (list.clientList.get(row).itemType == 0) row++;
                list.listView.performItemClick(null, row, row);
                client = list;
            } else {
                client = next(add, com.elnovel.invoice.ui.client.AddClientActivity.class).get();
                type(client, R.id.name_tv, "Ada Client");
                shadowOf(client).clickMenuItem(R.id.save);
            }
            giveBack(add, client);
            model.InvoiceItem line = new model.InvoiceItem();
            line.id = java.util.UUID.randomUUID().toString();
            line.name = "Garden design";
            line.quantity = 2;
            line.unitPrice = 60;
            java.util.ArrayList<model.InvoiceItem> lines = new java.util.ArrayList<>();
            lines.add(line);
            ctl.newIntent(new Intent(add, AddInvoiceActivity.class).putParcelableArrayListExtra("item_list", lines));
        }
        await(() -> add.findViewById(R.id.add_payment_bt).isShown());
        return add;
    }

    /** Installs an app that takes a PDF by ACTION_SEND (a mail app when its name says so). */
    public static void installApp(String pkg, String activity) {
        android.content.ComponentName app = new android.content.ComponentName(pkg, activity);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("application/pdf");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    public static InvoiceDao db() {
        return new InvoiceDao(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The app's storage folder (files, pdf, Image). */
    public static String storage() {
        return app.util.AppUtils.getStorageDirPath(org.robolectric.RuntimeEnvironment.getApplication());
    }

    public static SQLiteDatabase sql() {
        return db().database;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on the app's executors), at most 15 s. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** Starts the screen the given one started last, with its intent. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    public static void giveBack(Activity to, Activity finished) {
        ShadowActivity from = shadowOf(finished);
        shadowOf(to).receiveResult(finished.getIntent(), from.getResultCode(), from.getResultIntent());
        idle();
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    /** The first row of a query, its columns joined by "|" (null when there is none). */
    public static String row(String sql, String... args) {
        try (Cursor c = sql().rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                out.append(i > 0 ? "|" : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i));
            }
            return out.toString();
        }
    }

    public static int count(String sql, String... args) {
        try (Cursor c = sql().rawQuery(sql, args)) {
            return c.getCount();
        }
    }
}
