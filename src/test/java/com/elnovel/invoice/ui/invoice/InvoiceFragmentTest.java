/*
 * Builds three $120 invoices on a local account, then edits their rows directly so one is paid,
 * one is sent and one is three days past due. It opens the main screen and checks the invoice
 * overview against them. The focus page's counts and totals are read once its overdue count text
 * shows 1. Each list tab is selected and its loader executor drained before its rows are compared.
 * The overdue and unsent rows of the focus page are then tapped to open filtered invoice lists.
 */
package com.elnovel.invoice.ui.invoice;

import static com.elnovel.invoice.ui.client.LocalAccount.drain;
import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.invoice.ui.InvoiceFocusFragment;
import app.model.InvoiceListItem;
import ui.NotificationListFragment;

/** The invoice overview: focus totals and checklist, the paid/sent/all tabs, the overdue list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class InvoiceFragmentTest {

    /**
     * Keeps the data ids of rows whose itemType is 1, in list order, and drops every other row, so
     * the size checks below count only those rows.
     */
    private static List<String> ids(List<InvoiceListItem> rows) {
        List<String> out = new ArrayList<>();
        for (InvoiceListItem row : rows) if (row.itemType == 1) out.add(row.dataId);
        return out;
    }

    @Test
    public void tabsAndTotals() throws Exception {
        signLater(false);
        String paid = createInvoice(), sent = createInvoice(), overdue = createInvoice();
        sql().execSQL("update Invoice set balance_amount = 0 where data_id = ?", new Object[]{paid});
        sql().execSQL("update Invoice set in_hasSent = 1 where data_id = ?", new Object[]{sent});
        // 86400000 ms is one day, so the due date becomes three days before now and only this
        // invoice is overdue.
        sql().execSQL("update Invoice set data_date1 = ? where data_id = ?", new Object[]{System.currentTimeMillis() - 86400000L * 3, overdue});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InvoiceFragment overview = null;
        // The overview may sit at the top level or as a child of a top-level fragment; both levels
        // are searched and the last match found is kept.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment child : f.getChildFragmentManager().getFragments())
                if (child instanceof InvoiceFragment) overview = (InvoiceFragment) child;
            if (f instanceof InvoiceFragment) overview = (InvoiceFragment) f;
        }
        InvoiceFocusFragment focus = (InvoiceFocusFragment) overview.fragments.get(0);
        TextView overdueCount = focus.getView().findViewById(R.id.overdue_count_tv);
        await(() -> "1".equals(overdueCount.getText().toString()));
        assertEquals(1, focus.overdueCount);
        assertEquals(120.0, focus.overdueTotal, 0.001);
        // Unpaid leaves out the zero-balance invoice: sent 120 + overdue 120 = 240.
        assertEquals(2, focus.unpaidCount);
        assertEquals(240.0, focus.unpaidTotal, 0.001);
        assertEquals(2, focus.unsentCount);
        // Two unsent invoices but a total of 120: the paid one adds its balance of 0 and the
        // overdue one 120.
        assertEquals(120.0, focus.unsentTotal, 0.001);
        assertEquals(View.VISIBLE, focus.getView().findViewById(R.id.not_set_ll).getVisibility());
        assertFalse(focus.getView().findViewById(R.id.close_set_iv).isShown()); // closing is offered once all is set

        TabLayout tabs = overview.getView().findViewById(R.id.tabLayout);
        // Expected ids for overview fragments 1 to 3, where index 0 is the focus page; ids are
        // compared sorted, so row order is not checked.
        String[][] want = {{paid}, {sent}, {overdue, sent, paid}};
        for (int tab = 1; tab <= 3; tab++) {
            NotificationListFragment list = (NotificationListFragment) overview.fragments.get(tab);
            tabs.getTabAt(tab).select();
            // Every load the tab queued (its first one reads the paid list) has run.
            drain(list.executor);
            int n = want[tab - 1].length;
            await(() -> ids(list.items).size() == n);
            assertEquals(java.util.Arrays.asList(want[tab - 1]).stream().sorted().toList(), ids(list.items).stream().sorted().toList());
        }

        tabs.getTabAt(0).select();
        idle();
        focus.getView().findViewById(R.id.overdue_rl).performClick();
        // next takes the activity the main screen started last, which is the one this tap just
        // started.
        InvoiceListActivity overdueList = next(main, InvoiceListActivity.class).get();
        await(() -> ids(overdueList.items).size() == 1);
        assertEquals(overdue, ids(overdueList.items).get(0));

        focus.getView().findViewById(R.id.unsent_rl).performClick();
        InvoiceListActivity unsentList = next(main, InvoiceListActivity.class).get();
        await(() -> ids(unsentList.items).size() == 2);
        // The paid invoice counts as unsent too; only the one marked sent is left out.
        assertEquals(java.util.stream.Stream.of(paid, overdue).sorted().toList(), ids(unsentList.items).stream().sorted().toList());
    }
}
