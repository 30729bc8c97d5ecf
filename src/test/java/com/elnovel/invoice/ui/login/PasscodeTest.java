/*
 * Tests the four-digit passcode on phone and tablet. Before each test, user u1 gets a Settings row
 * with a bound e-mail, and the preferences hold its id and the passcode 1234. At launch, the lock
 * screen refuses a wrong code, opens the main screen on the right one, and on the seventh wrong
 * code offers to log out, which clears the preferences and the Settings row. The relock tests stop
 * a screen above the main one after the Home broadcast and check that resuming it shows the lock.
 * The back key does not get past the lock, and a second return without Home needs no passcode.
 */
package com.elnovel.invoice.ui.login;

import static com.elnovel.invoice.ui.login.LoginKit.launch;
import static com.elnovel.invoice.ui.login.LoginKit.next;
import static com.elnovel.invoice.ui.login.LoginKit.start;
import static com.elnovel.invoice.ui.login.LoginKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;
import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.ClientManager;
import com.elnovel.invoice.ui.SearchActivity;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.login.SecurityLoginActivityTab;
import com.elnovel.invoice.ui_tab.login.SecurityRestartActivityTab;
import com.elnovel.invoice.ui_tab.login.StartActivityTab;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoicepro.a.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Unlock with the passcode at launch, and the passcode again when the app comes back to the front. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class PasscodeTest {
    /**
     * Tablet screen qualifiers shared by the tablet tests.
     */
    private static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private InvoiceDao db;

    /** A user with a bound e-mail whose passcode is 1234. */
    @Before
    public void userWithPasscode() {
        db = new InvoiceDao(app);
        // The e-mail bound here is why seven wrong codes lead to a log-out offer.
        db.insertSettings("u1", "me@example.com", "secret", null, null, null, null, null, 1);
        prefs = app.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        // The stored passcode is what makes the launcher open the lock screen.
        prefs.edit().putString("userID", "u1").putString("password", "1234").commit();
        MyApplication.needsPasswordCheck = false;
        // Offline: the main screen's check of the cloud account stays out of these tests.
        System.clearProperty(ClientManager.ENDPOINT_SETTING);
    }

    @Test
    public void unlockAtLaunchOnPhone() throws Exception {
        unlockAtLaunch(SecurityLoginActivity.class, MainActivity.class, StartActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void unlockAtLaunchOnTablet() throws Exception {
        unlockAtLaunch(SecurityLoginActivityTab.class, MainActivityTab.class, StartActivityTab.class);
    }

    private void unlockAtLaunch(Class<?> lockCls, Class<?> mainCls, Class<?> startCls) throws Exception {
        // With a stored passcode, the launcher routes to the lock screen, not to the main screen.
        Intent next = launch();
        assertEquals(lockCls.getName(), next.getComponent().getClassName());
        Activity lock = start(next);
        // A wrong code shows the mismatch toast, empties the boxes and keeps the lock open.
        type(lock, "1235");
        assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) lock.findViewById(R.id.et_1)).getText().toString());
        assertFalse(lock.isFinishing());
        // The right code finishes the lock and opens the main screen.
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        next = next(lock);
        assertEquals(mainCls.getName(), next.getComponent().getClassName());
        start(next);

        // Six wrong passcodes each show the error; the seventh asks the e-mail user to log out.
        lock = start(launch());
        for (int i = 0; i < 6; i++) {
            type(lock, "0000");
        }
        // Six wrong codes bring only toasts, no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        type(lock, "0000");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.log_out_title),
                ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        // Confirming the log-out dialog signs u1 out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out removes the user id and passcode from the preferences and deletes u1's
        // Settings row.
        assertNull(prefs.getString("userID", null));
        assertNull(prefs.getString("password", null));
        try (Cursor c = db.getSettingsCursor("u1")) {
            assertEquals(0, c.getCount());
        }
        // After logging out, the start screen is shown.
        assertEquals(startCls.getName(), next(lock).getComponent().getClassName());
    }

    @Test
    public void relockOnReturnOnPhone() throws Exception {
        relockOnReturn(MainActivity.class, new Intent(app, SearchActivity.class).putExtra("type", 0),
                SecurityRestartActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void relockOnReturnOnTablet() throws Exception {
        relockOnReturn(MainActivityTab.class, new Intent(app, InvoiceStyleActivityTab.class),
                SecurityRestartActivityTab.class);
    }

    /** The user is on a screen above the main one, leaves the app with Home and comes back. */
    private void relockOnReturn(Class<? extends Activity> mainCls, Intent screen, Class<?> lockCls) throws Exception {
        // The launcher is not run here, so the user id and tablet flag are set directly.
        MyApplication.userId = "u1";
        MyApplication.isTablet = mainCls == MainActivityTab.class;
        // The main screen is built first so the screen under test sits above it.
        Robolectric.buildActivity(mainCls).setup();
        ActivityController<? extends Activity> top = Robolectric.buildActivity(
                Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
        // The broadcast the system sends when Home is pressed, then the top screen is paused and
        // stopped as leaving the app does.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        top.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back to the front starts the lock screen on top.
        top.restart().resume();
        Intent next = next(top.get());
        assertEquals(lockCls.getName(), next.getComponent().getClassName());

        Activity lock = start(next);
        // The back key does not get past the lock.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isFinishing());
        // A wrong code toasts and keeps the lock open.
        type(lock, "9999");
        assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        // Unlocked: coming back once more needs no passcode until Home is pressed again.
        top.pause().stop().restart().resume();
        assertNull(next(top.get()));
    }
}
