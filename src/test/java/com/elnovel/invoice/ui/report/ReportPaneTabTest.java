/*
 * Checks, on a tablet-sized landscape screen, that picking an entry from the report list puts a
 * ReportDataFragment with two rows into the "detail" slot. The report list is reached through the
 * seventh menu title. The test then reads the pane's total and visible text, taps the toolbar's
 * PDF action, and inspects the intent that starts the PDF export screen. That intent's bundled
 * rows and sub-total must match the same two-row, $200 report.
 */
package com.elnovel.invoice.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.report.ReportDataFragment;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.report.ReportPdfExportActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tablet reports: a tap in the report list opens ReportDataFragment in the detail pane (showDetail(3)). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ReportPaneTabTest {

    @Test
    public void salesByClientInThePaneAndItsPdf() {
        new ReportKit(true);
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        // menuTitles is zero-based, so index 6 is the seventh title; after selecting it, the
        // report list is the fragment held at index 4 of mainFragments.
        MainActivityTab.selectMenuItem(main, main.menuTitles.get(6));
        ReportFragment menu = (ReportFragment) main.mainFragments.get(4);
        // Position 1 is the second entry of the list. The view argument is null because only the
        // position and id are passed on to the item listener.
        menu.listView.performItemClick(null, 1, 1);
        // The pane may be filled after the click returns, so the wait ends only when the fragment
        // exists and its report already holds both rows; checking the fragment alone could read an
        // empty table.
        MainSetup.settle(() -> main.getSupportFragmentManager().findFragmentByTag("detail") instanceof ReportDataFragment
                && ((ReportDataFragment) main.getSupportFragmentManager().findFragmentByTag("detail")).report.reportRows.size() == 2);

        ReportDataFragment pane = (ReportDataFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals("Total: $200.0", ((TextView) pane.getView().findViewById(R.id.total_tv)).getText().toString());
        String shown = ReportKit.texts(pane.getView());
        assertTrue(shown, shown.contains("Sales by client") && shown.contains("Ada Client") && shown.contains("Bob Buyer"));

        ((Toolbar) pane.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.pdf, 0);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportPdfExportActivityTab.class.getName(), pdf.getComponent().getClassName());
        // The cast is unchecked, because the extra comes back as a Serializable and is read as the
        // row list the export screen receives.
        ArrayList<Map<String, Object>> rows = (ArrayList<Map<String, Object>>) pdf.getBundleExtra("data").getSerializable("invoiceData");
        assertEquals(2, rows.size());
        // 0.001 is the tolerance for comparing the two doubles.
        assertEquals(200.0, pdf.getBundleExtra("data").getDouble("subTotal"), 0.001);
    }
}
