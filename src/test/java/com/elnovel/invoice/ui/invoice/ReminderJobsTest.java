/*
 * Drives the reminder screen, in its phone and tablet variants, through Robolectric against a
 * database seeded by MainSetup. Each test then checks what saving left behind: the result intent,
 * the Invoice row's remindDate, the Notifi read flag and the alarm held by the shadow
 * AlarmManager. The tests fire each scheduled alarm, either by sending its PendingIntent or by
 * calling AlarmReceiver directly, and read the posted notifications from the shadow
 * NotificationManager. reminderIntent builds the extras every test opens the screen with, and
 * notifiRead reads the flag back.
 */
package com.elnovel.invoice.ui.invoice;

import static com.elnovel.invoice.MainSetup.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;

import com.contrarywind.view.WheelView;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.receiver.AlarmReceiver;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Setting a reminder, the reminder firing and opening the invoice, and notifications turned off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReminderJobsTest {
    /**
     * One day in milliseconds (24 * 3600 * 1000 = 86,400,000), with the long literal last so the
     * product is a long; due dates are set three days ahead or one day back from now.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The reminder screen as the invoice details open it (extras of InvoiceDetailActivity). */
    static Intent reminderIntent(Class<?> screen, MainSetup s, String invoiceId, String clientId, long dueDate, long remindDate) {
        // The tests pass remindDate 0 when the invoice has no reminder yet; only the passed-time
        // test passes a real date.
        return new Intent(s.app, screen).putExtra("remindDate", remindDate).putExtra("dueDate", dueDate)
                .putExtra("invoiceID", invoiceId).putExtra("clientID", clientId).putExtra("companyID", s.companyId);
    }

    /**
     * Returns the Notifi row's read flag for the invoice, or -1 when there is no row, so that a
     * missing row is told apart from an unread one (0).
     */
    static int notifiRead(MainSetup s, String invoiceId) {
        Cursor c = s.db.database.rawQuery("select read from Notifi where invoice_id = ?", new String[]{invoiceId});
        // moveToFirst is false on an empty result, which yields -1; with several rows only the
        // first is read.
        int read = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return read;
    }

    @Test
    public void reminderIsScheduledFiresAsNotificationAndOpensTheInvoice() throws Exception {
        // The phone screens: reminder, main and invoice details.
        setFireAndOpen(ReminderActivity.class, MainActivity.class, InvoiceDetailActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletReminderIsScheduledFiresAsNotificationAndOpensTheInvoice() throws Exception {
        // The same flow with the tablet classes, under a landscape xlarge configuration.
        setFireAndOpen(ReminderActivityTab.class, MainActivityTab.class, InvoiceDetailActivityTab.class);
    }

    /** The user turns the reminder on, drags the minutes to :30 and saves; later the alarm goes off. */
    private static void setFireAndOpen(Class<? extends Activity> screen, Class<? extends Activity> main, Class<?> detailScreen) throws Exception {
        MainSetup s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        String inv = s.addInvoice(0, 7, 100, alice, s.companyId);
        // Three days ahead, so a 9:30 reminder on that day still lies in the future.
        long due = System.currentTimeMillis() + 3 * DAY;
        Activity r = Robolectric.buildActivity(screen, reminderIntent(screen, s, inv, alice, due, 0)).setup().get();
        ((CompoundButton) r.findViewById(R.id.switch_bt)).setChecked(true);
        // The expected moment is the due day at 9:30:00.000 in local time; seconds and millis are
        // cleared so it can be compared exactly with the saved value.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(due);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long when = at.getTimeInMillis();
        r.findViewById(R.id.time_rl).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.chose_hour).getVisibility());
        WheelView minutes = r.findViewById(R.id.minute_wheel);
        // Thirty minute steps, each 36 dp scaled to pixels by the density; at hdpi (1.5) that is
        // 30 * 36 * 1.5 = 1620 px.
        minutes.scrollBy(30 * 36 * r.getResources().getDisplayMetrics().density);
        // Lets the wheel come to rest on a row, so the selected minute is read after the scroll
        // has ended.
        minutes.settle();
        shadowOf(r).clickMenuItem(R.id.save);
        assertTrue(r.isFinishing());
        // The screen hands the chosen time back to its caller in the same millis it stores.
        assertEquals(when, shadowOf(r).getResultIntent().getLongExtra("remindDate", 0));

        Cursor c = s.db.database.rawQuery("select remindDate from Invoice where data_id = ?", new String[]{inv});
        c.moveToFirst();
        assertEquals(when, c.getLong(0));
        c.close();
        // Saving a reminder leaves an unread (0) Notifi row for the invoice.
        assertEquals(0, notifiRead(s, inv));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm wakes the device at the exact chosen millisecond, not at an approximate time.
        assertEquals(when, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // The alarm goes off: the manifest's receiver posts the notification.
        alarm.operation.send();
        // Gives the broadcast just sent a chance to be delivered before the notifications are
        // read.
        settle(() -> true);
        NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title carries the invoice number (7) and the text carries the client's name.
        assertEquals("Invoice #7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TEXT));

        // A tap on it: the launcher routes to the main screen, which opens the invoice and marks it read.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The notification opens the launcher activity, not the details screen directly.
        assertEquals(ActivityEmpty.class.getName(), tap.getComponent().getClassName());
        shadowOf((Application) s.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityEmpty empty = Robolectric.buildActivity(ActivityEmpty.class, tap).setup().get();
        // The main screen reached from the launcher; it in turn starts the details screen checked
        // below.
        Activity home = InvoiceKit.next(empty, main).get();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(detailScreen.getName(), detail.getComponent().getClassName());
        // The details screen gets the invoice id under "data_id", not under "invoiceID" as the
        // reminder screen does.
        assertEquals(inv, detail.getStringExtra("data_id"));
        // Opening the invoice from the notification flips its Notifi flag from 0 to 1.
        assertEquals(1, notifiRead(s, inv));
    }

    @Test
    public void twoInvoicesRemindedAtTheSameMomentEachKeepTheirReminder() {
        sameMomentForTwoInvoices(ReminderActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletTwoInvoicesRemindedAtTheSameMomentEachKeepTheirReminder() {
        sameMomentForTwoInvoices(ReminderActivityTab.class);
    }

    /** Two invoices due the same day both get the default 9:00 reminder; each goes off for its own invoice. */
    private static void sameMomentForTwoInvoices(Class<? extends Activity> screen) {
        MainSetup s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        long due = System.currentTimeMillis() + 3 * DAY;
        // Invoices 7 and 8 share one client and one due day, so both saves produce the same
        // reminder moment.
        for (int number : new int[]{7, 8}) {
            String inv = s.addInvoice(0, number, 100, alice, s.companyId);
            Activity r = Robolectric.buildActivity(screen, reminderIntent(screen, s, inv, alice, due, 0)).setup().get();
            // A click toggles the switch on, as a user tap would, and fires its listener.
            r.findViewById(R.id.switch_bt).performClick();
            shadowOf(r).clickMenuItem(R.id.save);
            assertTrue(r.isFinishing());
        }
        java.util.List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Two alarms means that the second invoice's alarm did not replace the first one, even
        // though both trigger at the same time.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Each alarm's saved intent is delivered straight to a new receiver instance instead
            // of through the PendingIntent.
            new AlarmReceiver().onReceive(s.app, shadowOf(alarm.operation).getSavedIntent());
        }
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (Notification n : shadowOf((NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        // The titles are compared as a set, so the order of the notifications does not matter;
        // what counts is that each alarm named its own invoice.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Invoice #7", "Invoice #8")), titles);
    }

    @Test
    public void aPassedTimeIsRefusedWithTimePassed() {
        MainSetup s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        String inv = s.addInvoice(0, 7, 100, alice, s.companyId);
        // Both the due date and the reminder lie a day in the past, so saving must be refused.
        long yesterday = System.currentTimeMillis() - DAY;
        ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class, reminderIntent(ReminderActivity.class, s, inv, alice, yesterday, yesterday)).setup().get();
        shadowOf(r).clickMenuItem(R.id.save);
        assertEquals(r.getString(R.string.time_passed), ShadowToast.getTextOfLatestToast());
        // The refused save keeps the screen open and schedules no alarm.
        assertFalse(r.isFinishing());
        assertNull(shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** With notifications off the screen says so, the first save asks to open the settings, and a due reminder posts nothing. */
    @Test
    public void notificationsOffShowTheNoticeThePromptAndPostNothing() {
        MainSetup s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        String inv = s.addInvoice(0, 7, 100, alice, s.companyId);
        NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications switched off for the app, the screen shows its notice and the first
        // save asks the user first.
        shadowOf(nm).setNotificationsEnabled(false);
        long due = System.currentTimeMillis() + 3 * DAY;
        ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class, reminderIntent(ReminderActivity.class, s, inv, alice, due, 0)).setup().get();
        assertEquals(View.VISIBLE, r.findViewById(R.id.open_notiti_tv).getVisibility());
        r.reminderSwitch.setChecked(true);
        shadowOf(r).clickMenuItem(R.id.save);
        // The first save does not finish; it shows the prompt to open the notification settings.
        assertFalse(r.isFinishing());
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(r.getString(R.string.open_notifi_msg), ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // A second save goes through, so the prompt only stands in the way once.
        shadowOf(r).clickMenuItem(R.id.save);
        assertTrue(r.isFinishing());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm was still scheduled, but delivering it posts no notification while
        // notifications are off.
        new AlarmReceiver().onReceive(s.app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
