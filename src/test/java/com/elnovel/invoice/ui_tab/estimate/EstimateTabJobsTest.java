/*
 * Walks the tablet estimate screens under Robolectric on a local database: making an estimate from
 * the drawer, setting its status in the detail pane or the stand-alone page, converting it to an
 * invoice, and deleting it from the editor. The test starts each child activity itself with
 * LocalAccount.start and passes its result back with receiveResult. It then polls the pane or page
 * with await until it shows the new state. Database checks go through count, and the estimate and
 * client fixtures come from EstimateJobsTest helpers.
 */
package com.elnovel.invoice.ui_tab.estimate;

import static com.elnovel.invoice.ui.client.LocalAccount.await;
import static com.elnovel.invoice.ui.client.LocalAccount.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.client.LocalAccount;
import com.elnovel.invoice.ui.estimate.EstimatesFragment;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui.estimate.EstimateJobsTest;
import com.elnovel.invoice.ui.invoice.InvoiceKit;
import com.elnovel.invoicepro.a.R;

import app.estimate.list.EstimateListFragment;
import app.invoice.actions.InvoiceDetailFragment;
import estimate.EstimateDetailFragment;
import model.ClientInfo;
import model.InvoiceInfo;
import model.InvoiceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class EstimateTabJobsTest {

    /**
     * Returns how many rows the query yields and closes the cursor first; callers pass a plain
     * select, not a count(*).
     */
    static int count(InvoiceDao db, String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The drawer's Estimates: a new estimate, its pane with status and conversion. */
    @Test
    public void createThenApproveAndConvertInThePanes() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        assertTrue(MyApplication.isTablet);
        // The client is inserted before the main activity starts so the picker lists it; with one
        // client the picker shows two rows, the client at position 1.
        ClientInfo c = new ClientInfo();
        c.id = "acme";
        c.name = "Acme";
        db.insertClient(c, MyApplication.userId, 0, MyApplication.companyId);
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        // Menu index 1 and mainFragments index 1 are the estimates entry here.
        MainActivityTab.selectMenuItem(main, main.menuTitles.get(1));
        idle();
        EstimatesFragment tab = (EstimatesFragment) main.mainFragments.get(1);

        tab.floatBtn.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddInvoiceActivityTab.class.getName(), add.getComponent().getClassName());
        AddInvoiceActivityTab editor = LocalAccount.start(add);
        editor.findViewById(R.id.add_client).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity clients = LocalAccount.start(pick);
        ListView rows = clients.findViewById(R.id.listView);
        await(() -> rows.getCount() == 2);
        rows.performItemClick(null, 1, 1);
        // The picker's result goes back to the editor by hand, and so does the date setup's result
        // below.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        editor.findViewById(R.id.invoice_title_rl).performClick();
        Intent dates = shadowOf(editor).getNextStartedActivityForResult().intent;
        EstimateDateSetupActivityTab setup = LocalAccount.start(dates);
        ((TextView) setup.findViewById(R.id.number_tv)).setText("42");
        shadowOf(setup).clickMenuItem(R.id.save);
        shadowOf(editor).receiveResult(dates, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        InvoiceItem line = new InvoiceItem();
        shadowOf(editor).clickMenuItem(R.id.save);
        // Saving finishes the editor; the estimate is then the Invoice row with data_type 1.
        await(editor::isFinishing);
        Cursor est = db.database.rawQuery("select data_id from Invoice where data_type = 1 and in_number = 42 and data_client_id = 'acme'", null);
        assertTrue(est.moveToFirst());
        String estId = est.getString(0);
        est.close();
        // Two lines on it, as the editor would have saved them.
        for (int i = 0; i < 2; i++) {
            line.id = "line" + i;
            line.name = "Line" + i;
            line.linkEstimate = estId;
            line.quantity = 1 + i;
            line.unitPrice = 10;
            db.insertItem(line, MyApplication.userId, 0);
        }

        // The saved estimate opens in the detail pane; approve it there.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // After the result, the pane opens under the "detail" tag for the new estimate.
        idle();
        EstimateDetailFragment pane = (EstimateDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals(estId, pane.estimateId);
        // Waiting for state 0 and a set adapter means the pane has loaded, so setSelection(1)
        // counts as a status change: in_estimate_state 1 and a history row of type 15.
        await(() -> pane.estimateState == 0 && pane.statusSpinner.getAdapter() != null);
        ((Spinner) pane.getView().findViewById(R.id.status_sp)).setSelection(1);
        idle();
        assertEquals(1, count(db, "select * from Invoice where data_id = '" + estId + "' and in_estimate_state = 1"));
        assertEquals(1, count(db, "select * from History where data_father_id = '" + estId + "' and data_type = 15"));

        // The first convert press opens the editor for conversion, and the editor loads the
        // estimate's two lines.
        pane.getView().findViewById(R.id.convert_bt).performClick();
        Intent convert = shadowOf(main).getNextStartedActivityForResult().intent;
        AddInvoiceActivityTab conversion = LocalAccount.start(convert);
        await(() -> conversion.items.size() == 2);
        shadowOf(conversion).clickMenuItem(R.id.save);
        // queryInvoiceOfEstimate finds the invoice made from estId, which must keep the estimate's
        // client and copies of both lines.
        Cursor inv = db.queryInvoiceOfEstimate(estId);
        assertTrue(inv.moveToFirst());
        String invoiceId = inv.getString(inv.getColumnIndex("data_id"));
        assertEquals("acme", inv.getString(inv.getColumnIndex("data_client_id")));
        inv.close();
        assertEquals(2, count(db, "select * from Item where data_father_id = '" + invoiceId + "' and item_name like 'Line%'"));

        shadowOf(main).receiveResult(convert, Activity.RESULT_OK, shadowOf(conversion).getResultIntent());
        // Once the pane records the linked invoice, the same convert button shows that invoice
        // instead of starting another conversion.
        await(() -> invoiceId.equals(pane.linkedInvoiceId));
        pane.getView().findViewById(R.id.convert_bt).performClick();
        idle();
        InvoiceDetailFragment shown = null;
        // Keeps the last InvoiceDetailFragment in the manager's list, which must hold the new
        // invoice's id in its arguments.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InvoiceDetailFragment) shown = (InvoiceDetailFragment) f;
        }
        assertEquals(invoiceId, shown.getArguments().getString("data_id"));
        // The pane fills: its link names the estimate.
        TextView link = shown.getView().findViewById(R.id.link_estimate);
        // The link text fills later, so the wait comes before the assertion, whose message is the
        // text itself.
        await(() -> link.getText().toString().endsWith("42"));
        assertTrue(link.getText().toString(), link.getText().toString().endsWith("42"));
    }

    /** The pane's Edit, then Delete in the editor (883): the estimate is deleted and its pane closes. */
    @Test
    public void deleteFromThePaneEditorClosesThePane() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        String est = EstimateJobsTest.estimate(db, EstimateJobsTest.client(db, "Acme"));
        MainActivityTab main = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        MainActivityTab.selectMenuItem(main, main.menuTitles.get(1));
        idle();
        // Page 0 of the estimates pager holds the new estimate; draining its executor lets the
        // list load before row 1 is tapped.
        EstimateListFragment pending = ((EstimatesFragment) main.mainFragments.get(1)).pages.get(0);
        LocalAccount.drain(pending.executor);
        pending.listView.performItemClick(null, 1, 1);
        idle();
        EstimateDetailFragment pane = (EstimateDetailFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
        assertEquals(est, pane.estimateId);
        pane.getView().findViewById(R.id.edit_tv).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        AddInvoiceActivityTab editor = LocalAccount.start(edit);
        editor.findViewById(R.id.delete_bt).performClick();
        InvoiceKit.confirm();
        // The editor's own result code is passed on, so the pane reacts to whatever the delete
        // path set, and here it closes.
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("detail"));
        // The estimate row stays in the table, soft-deleted.
        assertEquals(1, count(db, "select * from Invoice where data_id = '" + est + "' and data_deleteAt > 0"));
    }

    /** The tablet page fetches the design's logo that is only in the cloud and prints it. */
    @Test
    public void designLogoOnlyInTheCloudIsFetchedAndPrinted() throws Exception {
        // The helper builds the page's intent, and awaitLogoPrinted reads the page's pdfPath
        // through a supplier.
        EstimateDetailsActivityTab page = LocalAccount.start(EstimateJobsTest.logoOnlyInTheCloud(EstimateDetailsActivityTab.class));
        EstimateJobsTest.awaitLogoPrinted(() -> page.pdfPath);
    }

    /** The stand-alone tablet page (as search opens it): decline, convert, then the button opens the invoice. */
    @Test
    public void declineAndConvertOnTheTabletPage() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        String est = EstimateJobsTest.estimate(db, EstimateJobsTest.client(db, "Acme"));
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EstimateDetailsActivityTab.class).putExtra("dataID", est);
        EstimateDetailsActivityTab page = LocalAccount.start(open);
        // A set pdfPath marks the page as loaded before the status changes.
        await(() -> page.pdfPath != null);
        // Selection 2 records the decline: in_estimate_state 2 and a history row of type 16.
        page.statusSpinner.setSelection(2);
        idle();
        assertEquals(1, count(db, "select * from Invoice where data_id = 'est' and in_estimate_state = 2"));
        assertEquals(1, count(db, "select * from History where data_father_id = 'est' and data_type = 16"));

        page.findViewById(R.id.convert_bt).performClick();
        Intent convert = shadowOf(page).getNextStartedActivityForResult().intent;
        AddInvoiceActivityTab conversion = LocalAccount.start(convert);
        await(() -> conversion.items.size() == 2);
        shadowOf(conversion).clickMenuItem(R.id.save);
        Cursor inv = db.queryInvoiceOfEstimate(est);
        String invoiceId = inv.getString(inv.getColumnIndex("data_id"));
        assertEquals("Acme-id", inv.getString(inv.getColumnIndex("data_client_id")));
        inv.close();
        assertEquals(2, count(db, "select * from Item where data_father_id = '" + invoiceId + "'"));
        shadowOf(page).receiveResult(convert, Activity.RESULT_OK, shadowOf(conversion).getResultIntent());
        // convertedInvoiceId is set once the conversion result arrives; the next convert press
        // then starts InvoiceDetailActivityTab for that invoice instead of a new conversion.
        await(() -> invoiceId.equals(page.convertedInvoiceId));
        page.findViewById(R.id.convert_bt).performClick();
        Intent shown = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(InvoiceDetailActivityTab.class.getName(), shown.getComponent().getClassName());
        assertEquals(invoiceId, shown.getStringExtra("data_id"));
    }
}
