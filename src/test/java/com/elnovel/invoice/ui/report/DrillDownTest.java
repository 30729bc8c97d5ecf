/*
 * Walks the phone's report drill-down, starting from the report list reached through the bottom
 * navigation. It checks which screen each list entry starts, then follows a sales-by-month row
 * into its invoice tabs and an expense-by-category row into its expenses. Each step gets the
 * started intent through Robolectric's shadow and builds the next activity from it by hand. page()
 * reads an invoice tab by building every row through the adapter rather than from the views on
 * screen.
 */
package com.elnovel.invoice.ui.report;

import static com.elnovel.invoice.MainSetup.settle;
import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.report.InvoiceListFragment;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MainSetup;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drill-down on the phone: the report list opens each report; a report's row opens its invoices or expenses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class DrillDownTest {

    /** Taps the entry of the phone's report list and starts the screen it asks for. */
    private static Intent tap(MainActivity main, ReportFragment menu, int position) {
        // The click starts the report on the main activity, so the intent is read from main's
        // shadow.
        shadowOf(menu.listView).performItemClick(position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Each row is built through the adapter with a null convert view, so rows off screen count as
     * well.
     */
    private static String page(InvoiceDataActivity a, int tab) {
        InvoiceListFragment f = (InvoiceListFragment) a.fragments.get(tab);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.listView.getAdapter().getCount(); i++) {
            b.append(texts(f.listView.getAdapter().getView(i, null, f.listView)));
        }
        return b.toString();
    }

    @Test
    public void reportListAndDrillDown() {
        ReportKit k = new ReportKit(false);
        // Leaves invoice #2 with $80 total and nothing owed, which the list then shows as Paid.
        k.s.db.updateMergedTotal(k.inv2, 80, 0);
        MainActivity main = MainSetup.startMain(null);
        main.bottomNav.setSelectedItemId(R.id.nav_reports);
        // Settling on true just runs the pending work once.
        settle(() -> true);
        // The report list is the primary fragment inside the nav host's child manager.
        ReportFragment menu = (ReportFragment) ((androidx.navigation.fragment.NavHostFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main)).getChildFragmentManager().getPrimaryNavigationFragment();
        // Entries 4 and 5 start the client statement and client aging screens.
        assertEquals(ClientStatementAcivity.class.getName(), tap(main, menu, 4).getComponent().getClassName());
        assertEquals(ClientAgingActivity.class.getName(), tap(main, menu, 5).getComponent().getClassName());

        // Sales by month: this month's row opens its invoices, all / unpaid / paid.
        ReportDataActivity sales = Robolectric.buildActivity(ReportDataActivity.class, tap(main, menu, 0)).setup().get();
        settle(() -> sales.reportRows.size() > 0 && sales.dataHelper.leftColumnLayout.getChildCount() > 0);
        // tab_2 must be selected before a row of the left column is clicked.
        sales.findViewById(R.id.tab_2).performClick();
        settle(() -> true);
        // The left column has one child per month, so child Calendar.MONTH is this month (for
        // example index 2 for March), where all the seeded data lies.
        sales.dataHelper.leftColumnLayout.getChildAt(Calendar.getInstance().get(Calendar.MONTH)).performClick();
        InvoiceDataActivity invoices = Robolectric.buildActivity(InvoiceDataActivity.class, shadowOf(sales).getNextStartedActivity()).setup().get();
        settle(() -> !page(invoices, 0).isEmpty());
        // The all tab lists #2 before #1, with #2 Paid and #1 Partial ($50 of $120).
        assertTrue(page(invoices, 0), page(invoices, 0).matches("#2: Bob Buyer \\| \\$80.00 \\| .*Paid .*#1: Ada Client \\| \\$120.00 \\| .*Partial .*"));
        // Tab 1 holds only the unpaid invoice #1.
        assertTrue(page(invoices, 1), page(invoices, 1).startsWith("#1: Ada Client | $120.00 | ") && !page(invoices, 1).contains("#2"));
        invoices.tabLayout.getTabAt(2).select();
        // Tab 2's list view can still be null until the tab is selected and its fragment is
        // created, so the null check comes first.
        settle(() -> ((InvoiceListFragment) invoices.fragments.get(2)).listView != null && !page(invoices, 2).isEmpty());
        assertTrue(page(invoices, 2), page(invoices, 2).startsWith("#2: Bob Buyer | $80.00 | ") && !page(invoices, 2).contains("#1"));

        // Expenses by category: the category's row opens its expenses.
        ReportDataActivity category = Robolectric.buildActivity(ReportDataActivity.class, tap(main, menu, 6)).setup().get();
        settle(() -> category.dataHelper.leftColumnLayout.getChildCount() > 0);
        category.findViewById(R.id.tab_2).performClick();
        settle(() -> true);
        // Travel is the only category, so it is child 0.
        category.dataHelper.leftColumnLayout.getChildAt(0).performClick();
        ExpenseDataActivity expenses = Robolectric.buildActivity(ExpenseDataActivity.class, shadowOf(category).getNextStartedActivity()).setup().get();
        settle(() -> texts(expenses).contains("Taxi"));
        // Train ($12.50) is listed before Taxi ($30.00), and both fall under Travel.
        assertTrue(texts(expenses), texts(expenses).matches(".*Train \\| Train \\| .* \\| \\$12.50 \\| Taxi \\| Taxi \\| .* \\| \\$30.00 \\| .*Travel \\| "));
        // An expense without an attachment shows no attachment icon.
        assertEquals(android.view.View.GONE, expenses.adapter.getView(0, null, expenses.listView).findViewById(R.id.attach_iv).getVisibility());
    }

    /** The phone drill-down names its period above the rows, as the tablet's does. */
    @Test
    public void drillDownShowsItsPeriodTitle() {
        new ReportKit(false);
        // open(0) starts the same sales-by-month report as the list's entry 0.
        ReportDataActivity sales = ReportKit.open(0);
        sales.findViewById(R.id.tab_2).performClick();
        settle(() -> true);
        sales.dataHelper.leftColumnLayout.getChildAt(Calendar.getInstance().get(Calendar.MONTH)).performClick();
        InvoiceDataActivity invoices = Robolectric.buildActivity(InvoiceDataActivity.class, shadowOf(sales).getNextStartedActivity()).setup().get();
        settle(() -> !page(invoices, 0).isEmpty());
        String all = texts(((InvoiceListFragment) invoices.fragments.get(0)).getView());
        // The first text is a period in parentheses with a " - " range, and the invoice rows
        // follow it.
        assertTrue(all, all.matches("[^|]*\\(.* - .*\\) \\| #\\d: .*"));
    }
}
