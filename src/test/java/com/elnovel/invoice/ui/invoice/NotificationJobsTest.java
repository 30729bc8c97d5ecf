/*
 * Exercises the reminder notification centre on phone and tablet layouts. A MainSetup fixture
 * writes a company, clients, invoices and reminders straight to the database. The bell on the main
 * screen shows how many reminders are due by now. Tapping it starts the centre for a result, and
 * the test builds that screen from the recorded intent. useCentre checks the listed rows, opens
 * one invoice and marks the rest read, and the bell is read again after the main screen receives
 * the centre's result.
 */
package com.elnovel.invoice.ui.invoice;

import static com.elnovel.invoice.MainSetup.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.run.Screens;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui_tab.invoice.NotificationActivityTab;
import com.elnovel.invoice.view.NotificationButton;
import com.elnovel.invoicepro.a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The notification centre: unread count on the bell, the list, open an invoice, mark all read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class NotificationJobsTest {
    /**
     * One hour in ms, 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;

    private MainSetup s;
    private String inv7;

    /** Two reminders that came due today and one still ahead (not counted, not listed). */
    private void reminders() {
        s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        String bob = s.addClient("Bob", s.companyId);
        long now = System.currentTimeMillis();
        // Milliseconds since local midnight. Taking a third and a half of it back from now puts
        // both reminders between midnight and now: at 12:00 they fall at 08:00 and 06:00.
        long sinceMidnight = now - java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        inv7 = s.addInvoice(0, 7, 100, alice, s.companyId);
        String inv8 = s.addInvoice(0, 8, 50, bob, s.companyId);
        s.addReminder(inv7, alice, now - sinceMidnight / 3);
        s.addReminder(inv8, bob, now - sinceMidnight / 2);
        s.addReminder(inv8, bob, now + 24 * HOUR);
    }

    private int unread() {
        // Counts against the current time, so the reminder still ahead stays out.
        return s.db.countUnreadReminders(s.userId, System.currentTimeMillis(), s.companyId);
    }

    @Test
    public void bellCountsUnreadAndTheCentreOpensAndMarksThem() {
        reminders();
        MainActivity main = MainSetup.startMain(null);
        assertEquals(2, main.notificationButton.getCount());
        Activity centre = openCentre(main, main.notifiItem.getActionView(), NotificationActivity.class);
        useCentre(centre, InvoiceDetailActivity.class);
        // Delivers RESULT_OK for the intent the bell started; the bell is then expected to read 0,
        // since the centre marked everything read.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(0, main.notificationButton.getCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletBellCountsUnreadAndTheCentreOpensAndMarksThem() {
        reminders();
        MyApplication.isTablet = true;
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        InvoiceFragment invoices = (InvoiceFragment) main.mainFragments.get(0);
        // The tablet bell lives on the invoice fragment's toolbar and gets its count later, so the
        // test waits for 2 before asserting.
        settle(() -> invoices.notificationButton.getCount() == 2);
        assertEquals(2, invoices.notificationButton.getCount());
        Toolbar bar = invoices.getView().findViewById(R.id.toolbar);
        Activity centre = openCentre(main, bar.getMenu().findItem(R.id.notifi).getActionView(), NotificationActivityTab.class);
        useCentre(centre, InvoiceDetailActivityTab.class);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(0, invoices.notificationButton.getCount());
    }

    /** An unpaid invoice that fell due yesterday evening reads one day overdue in the centre, not due today. */
    @Test
    public void invoiceDueLastEveningReadsOneDayOverdue() {
        s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        // Local midnight minus two hours: 22:00 the day before.
        long lastEvening = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() - 2 * HOUR;
        String inv9 = s.addInvoice(0, 9, 100, alice, s.companyId);
        // The invoice's due date is set to the same instant as its reminder.
        s.db.database.execSQL("update Invoice set data_date1 = " + lastEvening + " where data_id = '" + inv9 + "'");
        s.addReminder(inv9, alice, lastEvening);
        MainActivity main = MainSetup.startMain(null);
        main.notifiItem.getActionView().performClick();
        Activity centre = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        settle(() -> String.join("|", Screens.visibleTexts(centre)).contains("Invoice #9"));
        String texts = String.join("|", Screens.visibleTexts(centre));
        assertTrue(texts, texts.contains("Invoice #9 " + centre.getString(R.string.ond_day_overDue)));
    }

    private Activity openCentre(Activity main, View bell, Class<? extends Activity> screen) {
        bell.performClick();
        // Peeks instead of taking the for-result intent, so it stays queued for the caller's later
        // getNextStartedActivity and receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        Activity centre = Robolectric.buildActivity(screen, asked.intent).setup().get();
        ListView list = centre.findViewById(R.id.listView);
        // Waits until the list adapter holds more than two rows before the centre is handed back.
        settle(() -> list.getAdapter().getCount() > 2);
        return centre;
    }

    /** Lists both due reminders, opens #7 (read), then marks all read. */
    private void useCentre(Activity centre, Class<?> detailScreen) {
        String texts = String.join("|", Screens.visibleTexts(centre));
        assertTrue(texts.contains("Invoice #7 " + centre.getString(R.string.due_today)));
        assertTrue(texts.contains("Invoice #8 " + centre.getString(R.string.due_today)));
        assertTrue(texts.contains("Alice") && texts.contains("Bob"));
        // Splitting on the today label plus a space gives one more piece than there are labels:
        // two labels, three pieces.
        assertEquals(2, texts.split(centre.getString(R.string.today) + " ").length - 1);
        assertEquals("2 " + centre.getString(R.string.unread), subtitle(centre));

        ListView list = centre.findViewById(R.id.listView);
        // Row 0 is expected to be invoice #7; opening it marks that reminder read, so unread drops
        // from 2 to 1.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(detailScreen.getName(), detail.getComponent().getClassName());
        assertEquals(inv7, detail.getStringExtra("data_id"));
        assertEquals(1, unread());
        assertEquals("1 " + centre.getString(R.string.unread), subtitle(centre));

        // settle waits until the database count reaches 0; the subtitle then shows the all-read
        // text.
        shadowOf(centre).clickMenuItem(R.id.mark_read);
        settle(() -> unread() == 0);
        assertEquals(0, unread());
        assertEquals(centre.getString(R.string.all_read), subtitle(centre));
    }

    private static String subtitle(Activity a) {
        // String.valueOf turns a null subtitle into the text "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getSubtitle());
    }
}
