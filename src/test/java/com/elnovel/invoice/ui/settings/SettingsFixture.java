package com.elnovel.invoice.ui.settings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.StartActivity;
import com.elnovel.invoicepro.a.R;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Common steps of the settings tests: a "sign later" account, screen hops, dialogs, rows, PDFs. */
final class SettingsFixture {
    private SettingsFixture() {}

    /** A local account as a user gets it from the start screen's "sign later"; returns its user id. */
    static String signLater() {
        MyApplication.userId = MyApplication.companyId = MyApplication.userEmail = null;
        MyApplication.currencyName = "US Dollar";
        MyApplication.currencySymbol = "$";
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.sign_later).performClick();
        idle();
        assertNotNull(MyApplication.userId);
        return MyApplication.userId;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work handed to executors), at most 15 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    private static final java.util.Map<Activity, Intent> started = new java.util.WeakHashMap<>();

    /** Starts the activity the given one asked for last, with its intent. */
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T child = Robolectric.buildActivity(cls, intent).setup().get();
            started.put(child, intent);
            return child;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view of the screen and starts the screen it opens. */
    static <T extends Activity> T open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        idle();
        return next(from);
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        org.robolectric.shadows.ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(started.get(child), c.getResultCode(), c.getResultIntent());
        idle();
    }

    /** Picks a picture in the gallery the screen has just opened, then crops it as the user does. */
    static void pickAndCrop(Activity screen) throws java.io.IOException {
        java.io.File picture = new java.io.File(screen.getCacheDir(), "pick.png");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        idle();
        com.elnovel.invoice.ui.crop.CropImageActivity crop = next(screen);
        crop.save();
        back(screen, crop);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void check(Activity a, int id) {
        ((android.widget.CompoundButton) view(a, id)).setChecked(true);
        idle();
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static InvoiceDao db() {
        return new InvoiceDao(RuntimeEnvironment.getApplication());
    }

    /** One column of the user's Settings row. */
    static String setting(String column) {
        Cursor c = db().database.rawQuery("select " + column + " from Settings where data_user_id = ?",
                new String[]{MyApplication.userId});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.appxy.invoice", 0);
    }

    static String pdfText(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    static View view(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        return v;
    }
}
