/*
 * Robolectric tests drive the tablet invoice detail screen against a real invoice row, then check
 * both the UI and the database. Before each test, open() calls signLater(true) and creates an
 * invoice. It then launches InvoiceDetailActivityTab with that invoice's data_id and waits until
 * the generated PDF exists, so every test starts with detail and pdfPath ready. Tests act through
 * menu() and follow the screens detail starts with next(), returning their results with
 * giveBack(). The config pairs a landscape xlarge tablet with the PrintService shadow, which
 * collects print jobs.
 */
package com.elnovel.invoice.ui_tab.invoice;

import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.elnovel.invoice.ui.invoice.InvoicePdfJobsTest;
import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;
import com.elnovel.invoicepro.a.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet's invoice screen (search, notifications, reminders open it). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = InvoicePdfJobsTest.PrintService.class)
public class InvoiceDetailActivityTabTest {
    /**
     * Set afresh by open() before each test: id is the invoice's data_id used in every SQL check,
     * and detail is the screen under test.
     */
    private String id;
    private InvoiceDetailActivityTab detail;

    @Before
    public void open() throws Exception {
        signLater(true);
        id = createInvoice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceDetailActivityTab.class).putExtra("data_id", id);
        detail = Robolectric.buildActivity(InvoiceDetailActivityTab.class, intent).setup().get();
        // Share, email and print all compare against pdfPath, so the PDF must be on disk before
        // any test acts.
        await(() -> detail.pdfPath != null && new java.io.File(detail.pdfPath).exists());
    }

    /**
     * Clicks More, then taps the given entry in moreMenuDialog, which is read only after the
     * click; idle() lets the work the entry posted finish before the caller asserts.
     */
    private void menu(int item) {
        click(detail, R.id.more_bt);
        detail.moreMenuDialog.findViewById(item).performClick();
        idle();
    }

    @Test
    public void sentPaymentsPaidAndShare() throws Exception {
        menu(R.id.item_mark_status);
        // Marking as sent sets in_hasSent to 1 and adds exactly one History row of type 8 for this
        // invoice.
        assertEquals("1", row("select in_hasSent from Invoice where data_id = ?", id));
        assertEquals(1, count("select * from History where data_type = 8 and data_father_id = ?", id));
        click(detail, R.id.history_tv);
        InvoiceHistoryActivityTab history = next(detail, InvoiceHistoryActivityTab.class).get();
        // The history list loads asynchronously, so at least two entries are awaited before the
        // first is expected to carry the mark-as-sent title.
        await(() -> history.adapter.getCount() >= 2);
        assertEquals(history.getString(R.string.mark_as_sent), history.historyItems.get(0).title);

        menu(R.id.item_add_payment);
        AddPaymentActivityTab pay = next(detail, AddPaymentActivityTab.class).get();
        await(() -> pay.paidTop.isShown());
        // The new invoice owes 120; paying 20 leaves 120 - 20 = 100, stored as "100.0".
        assertEquals(120, pay.balance, 0);
        type(pay, R.id.editText, "20");
        click(pay, R.id.add_bt);
        assertEquals("100.0", row("select balance_amount from Invoice where data_id = ?", id));
        // Detail's balanceDue reaches 100 only after the payment screen is left by its home item
        // and its result is handed back with giveBack.
        shadowOf(pay).clickMenuItem(android.R.id.home);
        giveBack(detail, pay);
        await(() -> detail.balanceDue == 100);

        // Paid settles the remaining 100, so the balance drops to 0.0 and the payments sum to 20 +
        // 100 = 120.
        click(detail, R.id.paid_bt);
        assertEquals("0.0", row("select balance_amount from Invoice where data_id = ?", id));
        assertEquals("120.0", row("select sum(pay_amount) from Payment where data_father_id = ?", id));

        click(detail, R.id.share_bt);
        // Share starts a chooser; the send intent sits inside it as EXTRA_INTENT, and its stream
        // must name the same file as pdfPath.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new java.io.File(detail.pdfPath).getName(), pdf.getLastPathSegment());
        assertEquals(1, count("select * from History where data_type = 7 and data_father_id = ?", id));
    }

    @Test
    public void signThenDelete() throws Exception {
        menu(R.id.item_signature);
        SignatureActivityTab sign = next(detail, SignatureActivityTab.class).get();
        View pad = sign.findViewById(R.id.sign_view);
        // A down at (10,10), a move to (90,30) and an up draw one stroke, so the pad has ink to
        // save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 30, 0));
        shadowOf(sign).clickMenuItem(R.id.save);
        giveBack(detail, sign);
        String signId = new org.json.JSONObject(row("select data_design_info from Invoice where data_id = ?", id)).getString("sign_id");
        // The sign_id read from the invoice's data_design_info names a PNG under Image/signature
        // in storage(); a non-empty file shows the drawing was written.
        assertTrue(new java.io.File(storage() + "/Image/signature/" + signId + ".png").length() > 0);

        menu(R.id.item_delete);
        confirm();
        // This holds whether the row was removed or only given a non-zero data_deleteAt.
        assertEquals(0, count("select * from Invoice where data_id = ? and (data_deleteAt is null or data_deleteAt = 0)", id));
    }

    /** With no signature info stored for the account, a picked signature is still saved and becomes the default. */
    @Test
    public void signWithoutStoredSignatureInfo() throws Exception {
        // Clears design info on every Settings row, so the save starts with no stored signature
        // settings.
        sql().execSQL("update Settings set data_design_info = null");
        menu(R.id.item_signature);
        SignatureActivityTab sign = next(detail, SignatureActivityTab.class).get();
        View pad = sign.findViewById(R.id.sign_view);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 30, 0));
        shadowOf(sign).clickMenuItem(R.id.save);
        giveBack(detail, sign);
        String signId = new org.json.JSONObject(row("select data_design_info from Invoice where data_id = ?", id)).getString("sign_id");
        // The same sign_id lands on the invoice and in the current user's Settings row.
        assertEquals(signId, new org.json.JSONObject(row("select data_design_info from Settings where data_user_id = ?", com.elnovel.invoice.MyApplication.userId)).getString("sign_id"));
    }

    /** The design's logo, kept only in the cloud, is fetched by its own id and printed. */
    @Test
    public void designLogoOnlyInTheCloudIsFetchedAndPrinted() throws Exception {
        com.elnovel.invoice.ui.estimate.EstimateJobsTest.logoOnlyInTheCloud(db(), id);
        // A second screen is built from the same intent, so it loads the invoice after its design
        // was changed.
        InvoiceDetailActivityTab page = Robolectric.buildActivity(InvoiceDetailActivityTab.class, detail.getIntent()).setup().get();
        com.elnovel.invoice.ui.estimate.EstimateJobsTest.awaitLogoPrinted(() -> page.pdfPath);
        assertTrue(new java.io.File(storage() + "/Image/photos/logo9.png").exists());
    }

    @Test
    public void emailAndPrintThePdf() throws Exception {
        installApp("com.example.mail", "com.example.mail.Compose");
        click(detail, R.id.email_bt);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getPackage());
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new java.io.File(detail.pdfPath).getName(), pdf.getLastPathSegment());
        // A RESULT_OK from the chooser is what marks the invoice sent: in_hasSent becomes 1 and
        // one History row of type 5 is added.
        shadowOf(detail).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals("1", row("select in_hasSent from Invoice where data_id = ?", id));
        assertEquals(1, count("select * from History where data_type = 5 and data_father_id = ?", id));

        // jobs is static and outlives a test, so it is emptied to make get(0) this print's job.
        InvoicePdfJobsTest.PrintService.jobs.clear();
        menu(R.id.item_print);
        assertEquals(detail.pdfPath, ((app.adapter.InvoicePrintAdapter) InvoicePdfJobsTest.PrintService.jobs.get(0)).filePath);
    }
}
