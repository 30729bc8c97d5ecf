/*
 * Checks that when the signed-in account's cloud data is gone, starting MainActivity signs the
 * user out: it clears MyApplication.userId and the saved "userID" pref, deletes the local settings
 * rows and starts ActivityEmpty. The activity is only created first, and its lifecycle moves on
 * once its messageHandler holds a pending message 1. Throwables from background threads are
 * collected through a temporary default handler and must be none once the screen has settled.
 */
package com.elnovel.invoice;

import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.ui.login.ActivityEmpty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cloud.CloudJobs;
import cloud.CloudSync;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MainActivitySignOutTest {

    /** Phone: the account was deleted elsewhere, so the start-up sync signs the user out and wipes the device. */
    @Test
    public void accountGoneSignsOut() throws Exception {
        CloudJobs.freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        CloudJobs.signUp(new Intent(), "gus@example.com", "pw");
        // Read before the activity runs, because sign-out sets MyApplication.userId to null and
        // the settings query below still needs the old id.
        String userId = MyApplication.userId;
        CloudSync.deleteInvoiceTable(CloudSync.findUserByEmail("gus@example.com"));

        // what the screens' pool threads throw (on a device it would end the app)
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Kept so it can be restored at the end; otherwise later tests in the same JVM would keep
        // reporting into this test's list.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // the start-up check answers before the screen's first frame builds its lists
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = screen.get();
        // Polls at most 500 times 20 ms, about 10 s; on timeout the loop just ends and the asserts
        // below fail.
        for (int i = 0; i < 500 && !activity.messageHandler.hasMessages(1); i++) Thread.sleep(20);
        screen.start().postCreate(null).resume().visible();
        Intent next = CloudJobs.started(activity, ActivityEmpty.class);
        assertEquals(0, next.getIntExtra("login_type", -1));
        assertNull(MyApplication.userId);
        assertNull(app.getSharedPreferences(CloudJobs.PREFS, 0).getString("userID", null));
        Cursor settings = new InvoiceDao(app).getSettingsCursor(userId);
        assertEquals(0, settings.getCount());
        settings.close();
        // Gives the pool threads half a second to throw after sign-out, while this test's handler
        // still catches them.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Compared with an empty list so that a failure prints the collected throwables.
        assertEquals(java.util.List.of(), thrown);
    }
}
