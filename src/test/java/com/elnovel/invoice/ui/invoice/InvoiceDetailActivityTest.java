/*
 * Robolectric tests of the phone's invoice detail screen, each run against a fresh invoice that
 * the @Before method creates with createInvoice and keeps in id. open starts InvoiceDetailActivity
 * for an id and returns only after its PDF file exists; menu opens the more menu and taps one
 * entry. Each test then acts through that screen or the child screens it starts, and checks the
 * database with row and count. A row counts as deleted when it is no longer found among rows whose
 * data_deleteAt is null or 0. History is checked as History rows of a given data_type tied to the
 * invoice through data_father_id.
 */
package com.elnovel.invoice.ui.invoice;

import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.settings.SignatureActivity;
import com.elnovel.invoicepro.a.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's invoice screen: status, edit, delete, payments, history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class InvoiceDetailActivityTest {
    /**
     * Id of the invoice made for the current test, replaced before each test.
     */
    private String id;

    @Before
    public void invoice() throws Exception {
        signLater(false);
        id = createInvoice();
    }

    /** The screen as the invoice lists open it, once its PDF is written. */
    static InvoiceDetailActivity open(String id) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceDetailActivity.class).putExtra("data_id", id);
        InvoiceDetailActivity detail = Robolectric.buildActivity(InvoiceDetailActivity.class, intent).setup().get();
        // Waits until pdfPath is set and the file is on disk, since callers read the PDF right
        // after.
        await(() -> detail.pdfPath != null && new java.io.File(detail.pdfPath).exists());
        return detail;
    }

    static void menu(InvoiceDetailActivity detail, int item) {
        click(detail, R.id.more_bt);
        // moreMenuDialog is reached only after the more button's click, so the click comes first;
        // idle then runs what the entry posted.
        detail.moreMenuDialog.findViewById(item).performClick();
        idle();
    }

    @Test
    public void markSentThenUnsent() throws Exception {
        InvoiceDetailActivity detail = open(id);
        menu(detail, R.id.item_mark_status);
        // Each toggle flips in_hasSent, 1 and then 0, and adds one History row, of type 8 and then
        // type 9.
        assertEquals("1", row("select in_hasSent from Invoice where data_id = ?", id));
        menu(detail, R.id.item_mark_status);
        assertEquals("0", row("select in_hasSent from Invoice where data_id = ?", id));
        assertEquals(1, count("select * from History where data_type = 8 and data_father_id = ?", id));
        assertEquals(1, count("select * from History where data_type = 9 and data_father_id = ?", id));
    }

    @Test
    public void editThenDelete() throws Exception {
        InvoiceDetailActivity detail = open(id);
        shadowOf(detail).clickMenuItem(R.id.edit);
        AddInvoiceActivity edit = next(detail, AddInvoiceActivity.class).get();
        await(() -> edit.findViewById(R.id.add_payment_bt).isShown());
        type(edit, R.id.note_et, "Second visit free");
        shadowOf(edit).clickMenuItem(R.id.save);
        giveBack(detail, edit);
        // A count of 1 shows that saving the edit updated the same invoice instead of adding one,
        // and the 120 total is unchanged.
        assertEquals("Second visit free|120.0|1", row("select data_description, total_amount, count(*) from Invoice"));
        // The edited invoice still has exactly one live line.
        assertEquals(1, count("select * from Item where data_father_id = ? and (data_deleteAt is null or data_deleteAt = 0)", id));
        // One History row of type 2 records the edit.
        assertEquals(1, count("select * from History where data_type = 2 and data_father_id = ?", id));

        menu(detail, R.id.item_delete);
        confirm();
        assertTrue(detail.isFinishing());
        assertEquals(0, count("select * from Invoice where data_id = ? and (data_deleteAt is null or data_deleteAt = 0)", id));
        assertEquals(0, count("select * from Item where data_father_id = ? and (data_deleteAt is null or data_deleteAt = 0)", id));
    }

    @Test
    public void partialPaymentsAddAndDelete() throws Exception {
        InvoiceDetailActivity detail = open(id);
        menu(detail, R.id.item_add_payment);
        AddPaymentActivity pay = next(detail, AddPaymentActivity.class).get();
        await(() -> pay.paidTop.isShown());
        // The payment screen starts with the whole 120 total as its balance.
        assertEquals(120, pay.balance, 0);
        // A malformed number is refused with a toast; the balance later dropping by exactly 20
        // shows nothing was stored for it.
        type(pay, R.id.editText, "1.2.3");
        click(pay, R.id.add_bt);
        assertEquals(pay.getString(R.string.enter_num_in_right_format), ShadowToast.getTextOfLatestToast());
        type(pay, R.id.editText, "20");
        click(pay, R.id.add_bt);
        // 120 - 20 = 100, and the payment is written both to Payment and as a type-3 History row.
        assertEquals("100.0", row("select balance_amount from Invoice where data_id = ?", id));
        assertEquals("20.0", row("select sum(pay_amount) from Payment where data_father_id = ?", id));
        assertEquals("20.0", row("select sum(pay_amount) from History where data_type = 3 and data_father_id = ?", id));
        // No remark typed: the payment keeps none.
        assertEquals("", row("select data_description from Payment where data_father_id = ?", id));

        ListView list = pay.findViewById(R.id.listView);
        // The listener is called directly with a null view for position 0, the only payment.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        confirm();
        // Deleting the payment restores the 120 balance and leaves no live 20 payment.
        assertEquals("120.0", row("select balance_amount from Invoice where data_id = ?", id));
        assertEquals(0, count("select * from Payment where data_father_id = ? and pay_amount = 20"
                + " and (data_deleteAt is null or data_deleteAt = 0)", id));
        shadowOf(pay).clickMenuItem(android.R.id.home);
        giveBack(detail, pay);
        // After the payment screen returns, the detail screen's balanceDue shows 120 again.
        await(() -> detail.balanceDue == 120);
    }

    @Test
    public void deletingThePaymentOfAPaidInvoiceOpensTheFormAgain() throws Exception {
        InvoiceDetailActivity detail = open(id);
        menu(detail, R.id.item_add_payment);
        AddPaymentActivity pay = next(detail, AddPaymentActivity.class).get();
        await(() -> pay.paidTop.isShown());
        assertEquals(120, pay.balance, 0);
        // fully_paid followed by add pays the whole balance and hides the entry form, paid_top.
        click(pay, R.id.fully_paid);
        click(pay, R.id.add_bt);
        assertFalse(pay.findViewById(R.id.paid_top).isShown());

        ListView list = pay.findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_tv).performClick();
        confirm();
        // Deleting the only payment shows the form again; a new 50 then leaves 120 - 50 = 70.
        assertTrue(pay.findViewById(R.id.paid_top).isShown());
        type(pay, R.id.editText, "50");
        click(pay, R.id.add_bt);
        assertEquals("70.0", row("select balance_amount from Invoice where data_id = ?", id));
    }

    @Test
    public void editingALineKeepsItsCreationTime() throws Exception {
        // Read before the edit for comparison; it must be nonzero for the final check to mean
        // anything.
        String created = row("select data_createAt from Item where data_father_id = ?", id);
        assertNotEquals("0", created);
        InvoiceDetailActivity detail = open(id);
        shadowOf(detail).clickMenuItem(R.id.edit);
        org.robolectric.android.controller.ActivityController<AddInvoiceActivity> editCtl = next(detail, AddInvoiceActivity.class);
        AddInvoiceActivity edit = editCtl.get();
        await(() -> edit.findViewById(R.id.add_payment_bt).isShown());
        edit.itemListView.performItemClick(null, 0, 0);
        com.elnovel.invoice.ui.item.ItemConfigureActivity line = next(edit, com.elnovel.invoice.ui.item.ItemConfigureActivity.class).get();
        shadowOf(line).clickMenuItem(R.id.save);
        editCtl.newIntent(shadowOf(line).getNextStartedActivity());
        idle();
        shadowOf(edit).clickMenuItem(R.id.save);
        giveBack(detail, edit);
        // The line's data_createAt is the same after the edit and save.
        assertEquals(created, row("select data_createAt from Item where data_father_id = ?", id));
    }

    @Test
    public void oneTapPaidPaysTheBalance() throws Exception {
        InvoiceDetailActivity detail = open(id);
        click(detail, R.id.paid_bt);
        // paid_bt pays the full 120 in one step, leaving 0 and one type-3 History row of 120.
        assertEquals("0.0", row("select balance_amount from Invoice where data_id = ?", id));
        assertEquals("120.0", row("select sum(pay_amount) from Payment where data_father_id = ?", id));
        assertEquals("120.0", row("select pay_amount from History where data_type = 3 and data_father_id = ?", id));
    }

    @Test
    public void historyListsWhatHappened() throws Exception {
        InvoiceDetailActivity detail = open(id);
        menu(detail, R.id.item_mark_status);
        click(detail, R.id.history_tv);
        InvoiceHistoryActivity history = next(detail, InvoiceHistoryActivity.class).get();
        // At least two entries are expected: the creation and the mark-as-sent done just before.
        await(() -> history.adapter.getCount() >= 2);
        StringBuilder titles = new StringBuilder();
        for (model.InvoiceRecord r : history.items) titles.append(r.title).append('\n');
        assertTrue(titles.toString(), titles.toString().contains(history.getString(R.string.create_invoice)));
        assertTrue(titles.toString(), titles.toString().contains(history.getString(R.string.mark_as_sent)));
    }

    @Test
    public void signatureIsDrawnAndKept() throws Exception {
        InvoiceDetailActivity detail = open(id);
        menu(detail, R.id.item_signature);
        SignatureActivity sign = next(detail, SignatureActivity.class).get();
        android.view.View pad = sign.findViewById(R.id.sign_view);
        // A down, move and up sequence draws one stroke from (10,10) to (80,40), so the pad has a
        // drawing to save.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 80, 40, 0));
        shadowOf(sign).clickMenuItem(R.id.save);
        giveBack(detail, sign);
        // The signature's id is read from sign_id in the invoice's data_design_info JSON; the PNG
        // under Image/signature with that id must be non-empty.
        String signId = new org.json.JSONObject(row("select data_design_info from Invoice where data_id = ?", id)).getString("sign_id");
        assertTrue(new java.io.File(com.elnovel.invoice.ui.invoice.InvoiceKit.storage() + "/Image/signature/" + signId + ".png").length() > 0);
        assertTrue(detail.hasSignature);
        // A freshly opened screen prints the signature as the PDF's only image.
        assertEquals(1, InvoicePdfJobsTest.images(new java.io.File(open(id).pdfPath)));
    }

    @Test
    public void designLogoOnlyInTheCloudIsFetchedAndPrinted() throws Exception {
        // The EstimateJobsTest helpers set up a design logo held only in the cloud for this
        // invoice, then wait until the PDF prints it.
        com.elnovel.invoice.ui.estimate.EstimateJobsTest.logoOnlyInTheCloud(db(), id);
        InvoiceDetailActivity detail = open(id);
        com.elnovel.invoice.ui.estimate.EstimateJobsTest.awaitLogoPrinted(() -> detail.pdfPath);
        assertEquals(1, InvoicePdfJobsTest.images(new java.io.File(detail.pdfPath)));
        // Opened again with the cloud unreachable: the kept logo stays and is printed.
        System.setProperty(com.elnovel.invoice.aws.ClientManager.ENDPOINT_SETTING, "http://127.0.0.1:9");
        InvoiceDetailActivity offline = open(id);
        local.cloud.CloudStandInServer.start();
        // logo9.png, saved by the first open, is still on disk.
        assertTrue(new java.io.File(storage() + "/Image/photos/logo9.png").exists());
        assertEquals(1, InvoicePdfJobsTest.images(new java.io.File(offline.pdfPath)));
    }

    @Test
    public void opensTheEstimateItCameFrom() throws Exception {
        String estimate = create(new Intent().putExtra("data_type", 1));
        // An invoice created from the estimate's id records that id in data_link_estimate and
        // keeps the estimate's 120 total.
        String converted = create(new Intent().putExtra("estimateID", estimate).putExtra("date_type", 0));
        assertEquals(estimate + "|120.0", row("select data_link_estimate, total_amount from Invoice where data_id = ?", converted));
        InvoiceDetailActivity detail = open(converted);
        // The link row is visible for the converted invoice, and tapping it opens
        // EstimateDetailsActivity for the same estimate id.
        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.link_estimate).getVisibility());
        click(detail, R.id.link_estimate);
        EstimateDetailsActivity shown = next(detail, EstimateDetailsActivity.class).get();
        assertEquals(estimate, shown.estimateId);
    }
}
