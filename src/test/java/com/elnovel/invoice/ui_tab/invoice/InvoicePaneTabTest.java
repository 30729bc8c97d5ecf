/*
 * One Robolectric test drives the tablet main screen's invoice overview with two invoices, one of
 * them made overdue. It opens the All tab and taps the paid invoice's row to show the detail pane.
 * Through More it marks that invoice sent and paid, then deletes it. Finally it checks that the
 * focus tab counts the overdue one and lists it. Fragments are reached by tag ("detail",
 * "mainChild"), and results are read back with SQL.
 */
package com.elnovel.invoice.ui_tab.invoice;

import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elnovel.invoice.ui.invoice.InvoiceFragment;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.invoice.actions.InvoiceDetailFragment;
import app.invoice.actions.InvoiceListFragment;
import app.invoice.ui.InvoiceFocusFragment;
import ui.NotificationListFragment;

/** The tablet's invoices pane: the All tab opens the detail pane (status, paid, delete), the overdue list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class InvoicePaneTabTest {

    @Test
    public void allTabOpensThePaneAndOverdueListsTheLateOne() throws Exception {
        signLater(true);
        String paid = createInvoice(), overdue = createInvoice();
        // 86400000 ms is one day, so data_date1 is set three days back; this is the invoice the
        // focus tab must later count as overdue.
        sql().execSQL("update Invoice set data_date1 = ? where data_id = ?", new Object[]{System.currentTimeMillis() - 86400000L * 3, overdue});
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        idle();
        InvoiceFragment overview = null;
        // The InvoiceFragment is picked out of the manager's fragments; tab 3 of its TabLayout and
        // fragments.get(3) are the All list.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof InvoiceFragment) overview = (InvoiceFragment) f;
        assertTrue(overview.isVisible());
        TabLayout tabs = overview.getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(3).select();
        NotificationListFragment all = (NotificationListFragment) overview.fragments.get(3);
        await(() -> all.items.size() == 3);
        // The All list holds three entries for the two invoices; rows with itemType 0 are skipped
        // until the paid invoice's row, whose index is passed as both position and id.
        int row = 0;
        while (all.items.get(row).itemType == 0 || !paid.equals(all.items.get(row).dataId)) row++;
        ListView list = all.getView().findViewById(R.id.listView);
        list.performItemClick(null, row, row);
        idle();
        InvoiceDetailFragment pane = (InvoiceDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        // The pane fills in asynchronously, so the balance text is awaited before it must read
        // $120.00.
        await(() -> pane.getView() != null && ((android.widget.TextView) pane.getView().findViewById(R.id.balance_due_tv)).length() > 0);
        assertEquals("$120.00", ((android.widget.TextView) pane.getView().findViewById(R.id.balance_due_tv)).getText().toString());
        // Its PDF page shown, the action row is still inside the window; More opens Mark status.
        await(() -> pane.itemAdapter.getItemCount() > 0);
        android.view.View more = pane.getView().findViewById(R.id.more_bt);
        int[] at = new int[2];
        more.getLocationInWindow(at);
        // The More button's bottom edge, its window y plus its height, must not pass the root
        // view's height.
        assertTrue(at[1] + more.getHeight() <= more.getRootView().getHeight());
        more.performClick();
        pane.getView().findViewById(R.id.item_mark_status).performClick();
        pane.getView().findViewById(R.id.paid_bt).performClick();
        idle();
        // row() joins the two columns with a bar: sent flag 1 and balance 0.0, the whole 120
        // having been paid.
        assertEquals("1|0.0", row("select in_hasSent, balance_amount from Invoice where data_id = ?", paid));
        assertEquals("120.0", row("select sum(pay_amount) from Payment where data_father_id = ?", paid));
        // More → Delete → confirm: the pane closes with the invoice it showed.
        more.performClick();
        pane.getView().findViewById(R.id.item_delete).performClick();
        confirm();
        // Deleting the invoice the pane showed removes the "detail" fragment.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("detail"));

        tabs.getTabAt(0).select();
        idle();
        InvoiceFocusFragment focus = (InvoiceFocusFragment) overview.fragments.get(0);
        // Only the overdue invoice is left to count; tapping its tile shows an InvoiceListFragment
        // under "mainChild".
        await(() -> focus.overdueCount == 1);
        focus.getView().findViewById(R.id.overdue_rl).performClick();
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag("mainChild");
        InvoiceListFragment late = (InvoiceListFragment) shown;
        await(() -> late.listItems != null && late.listItems.size() == 2);
        // Of the two list entries, the overdue invoice is the second.
        assertEquals(overdue, late.listItems.get(1).dataId);
    }
}
