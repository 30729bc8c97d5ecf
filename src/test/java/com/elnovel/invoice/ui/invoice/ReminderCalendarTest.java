/*
 * Opens the reminder screen for an invoice due in five days, switches the reminder on, and picks a
 * date option from the dialog before searching the calendar pager. The test finds the cell for two
 * days before the due date by walking the pager's views, taps it, and saves. It then checks the
 * remindDate stored on the invoice and the one in the screen's result intent.
 */
package com.elnovel.invoice.ui.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.view.CalenderCell;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A reminder with a custom date: the user picks a day in the reminder's month calendar and saves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReminderCalendarTest {

    /** The calendar's cell of the day, on any page the pager has built. */
    private static CalenderCell cellOf(View v, Calendar day) {
        // Cells carry their day as a Long millis tag; a match needs the same year and day of year,
        // so the time of day doesn't matter.
        if (v instanceof CalenderCell && v.getTag() instanceof Long) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis((Long) v.getTag());
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return (CalenderCell) v;
            }
        }
        // Depth-first over the children of any view group; the first matching cell in child order
        // is returned, or null if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CalenderCell found = cellOf(((ViewGroup) v).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aDayPickedInTheCalendarIsStoredAsTheReminder() {
        MainSetup s = new MainSetup("Alpha Ltd");
        String alice = s.addClient("Alice", s.companyId);
        String inv = s.addInvoice(0, 7, 100, alice, s.companyId);
        // Five days ahead of now; 24 * 3600_000 ms is one day.
        long due = System.currentTimeMillis() + 5 * 24 * 3600_000L;
        ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class,
                ReminderJobsTest.reminderIntent(ReminderActivity.class, s, inv, alice, due, 0)).setup().get();
        ((CompoundButton) r.findViewById(R.id.switch_bt)).setChecked(true);
        r.findViewById(R.id.date_rl).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        MainSetup.settle(() -> options.getChildCount() > 0);
        // Taps the date text of the dialog's first option; the calendar pager is searched after
        // this.
        options.getChildAt(0).findViewById(R.id.date_tv).performClick();
        MainSetup.settle(() -> true);

        // Two days before the due date.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(due - 2 * 24 * 3600_000L);
        CalenderCell cell = cellOf(r.pager, day);
        assertNotNull(cell);
        cell.performClick();
        shadowOf(r).clickMenuItem(R.id.save);

        Cursor c = s.db.database.rawQuery("select remindDate from Invoice where data_id = ?", new String[]{inv});
        c.moveToFirst();
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(c.getLong(0));
        c.close();
        assertEquals(day.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
        // The stored hour must equal the hour wheel's current item, so the picked day keeps the
        // wheel's hour.
        assertEquals(r.hourWheel.getCurrentItem(), stored.get(Calendar.HOUR_OF_DAY));
        // The result intent must carry the exact stored millis; 0 is what comes back when the
        // extra is missing.
        assertEquals(stored.getTimeInMillis(), shadowOf(r).getResultIntent().getLongExtra("remindDate", 0));
    }
}
