/*
 * Drives the estimate flow under Robolectric on the same phone-sized screen: creating an estimate
 * from the estimates tab, changing its status and converting it to an invoice from its page, and
 * printing a design logo that first has to be fetched from cloud storage. Each test signs in
 * through LocalAccount.signLater, seeds rows through InvoiceDao, then follows started intents
 * itself, launching each with LocalAccount.start and returning results with receiveResult.
 * Outcomes are checked in the rendered lists, in the Invoice, Item and History tables by raw SQL,
 * and in the generated PDF read back with PdfReader. The helpers estimate, logoOnlyInTheCloud and
 * awaitLogoPrinted are public and static, and the screen to open is a parameter.
 */
package com.elnovel.invoice.ui.estimate;

import static com.elnovel.invoice.ui.client.LocalAccount.await;
import static com.elnovel.invoice.ui.client.LocalAccount.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.client.LocalAccount;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import android.widget.Button;
import android.widget.Spinner;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import model.ClientInfo;
import model.InvoiceInfo;
import model.InvoiceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.estimate.list.EstimateListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class EstimateJobsTest {

    /**
     * Depth-first search of the fragments and their child managers; returns the first match, or
     * null.
     */
    static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Inserts a client with only an id and a name; the id is the name plus "-id" and is returned
     * so callers can match data_client_id, e.g. Acme gives Acme-id.
     */
    public static String client(InvoiceDao db, String name) {
        ClientInfo c = new ClientInfo();
        c.id = name + "-id";
        c.name = name;
        db.insertClient(c, MyApplication.userId, 0, MyApplication.companyId);
        return c.id;
    }

    /** The estimates tab's add button, the editor (client check, number), the pending list. */
    @Test
    public void createEstimateFromTheEstimatesTabShowsItPending() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        client(db, "Acme");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_estimates);
        idle();
        // The tab's fragment is found only after the navigation change is idled.
        EstimatesFragment tab = find(main.getSupportFragmentManager(), EstimatesFragment.class);
        tab.floatBtn.performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        // getIntExtra defaults to 0 here, so reading 1 shows the tab asked for an estimate, the
        // data_type the estimate rows use.
        assertEquals(1, add.getIntExtra("data_type", 0));

        // Built with a controller and idled, so its setup work is done before the first save.
        ActivityController<AddInvoiceActivity> c = Robolectric.buildActivity(AddInvoiceActivity.class, add).setup();
        AddInvoiceActivity editor = c.get();
        idle();
        // Saving without a client is refused with the ad_client toast.
        shadowOf(editor).clickMenuItem(R.id.save);
        assertEquals(editor.getString(R.string.ad_client), ShadowToast.getTextOfLatestToast());

        // Client: the list of clients, a tap on the row.
        editor.findViewById(R.id.add_client).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity clients = LocalAccount.start(pick);
        // The picker shows two rows for the single client Acme, Acme at position 1; its result
        // goes back to the editor.
        await(() -> ((ListView) clients.findViewById(R.id.listView)).getCount() == 2);
        ListView rows = clients.findViewById(R.id.listView);
        rows.performItemClick(null, 1, 1);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        // Number and date: the estimate's own setup screen.
        editor.findViewById(R.id.invoice_title_rl).performClick();
        Intent dates = shadowOf(editor).getNextStartedActivityForResult().intent;
        // For an estimate the title row opens EstimateDateSetupActivity, where the number is set
        // to 42.
        assertEquals(EstimateDateSetupActivity.class.getName(), dates.getComponent().getClassName());
        EstimateDateSetupActivity setup = LocalAccount.start(dates);
        ((TextView) setup.findViewById(R.id.number_tv)).setText("42");
        shadowOf(setup).clickMenuItem(R.id.save);
        shadowOf(editor).receiveResult(dates, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        shadowOf(editor).clickMenuItem(R.id.save);
        // Saving finishes the editor; wait for that before reading the table.
        await(editor::isFinishing);

        // Exactly one estimate row: client Acme-id, number 42 and estimate state 0, the state the
        // pending page lists.
        Cursor est = db.database.rawQuery("select data_client_id, in_number, in_estimate_state from Invoice where data_type = 1", null);
        assertEquals(1, est.getCount());
        est.moveToFirst();
        assertEquals("Acme-id", est.getString(0));
        assertEquals(42, est.getInt(1));
        assertEquals(0, est.getInt(2));
        est.close();
        // Returns the editor's result to the main screen, then drains the pending page's executor
        // so its reload has finished.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        EstimateListFragment pending = tab.pages.get(0);
        LocalAccount.drain(pending.executor);
        assertEquals(2, pending.listView.getCount());
        // The title at position 1 joins number and client name as #42:Acme.
        assertEquals("#42:Acme", ((TextView) pending.listView.getAdapter().getView(1, null, pending.listView).findViewById(R.id.title_tv)).getText().toString());
    }

    /** A pending estimate of the client with two lines (10 x 2, 5 x 1). */
    public static String estimate(InvoiceDao db, String clientId) {
        // Fixed id est, so one such estimate per database; number 7, total and balance 25. Lines:
        // i = 0 gives Line0, 2 at 10 = 20; i = 1 gives Line1, 1 at 5 = 5; together 25, each tied
        // to the estimate through linkEstimate.
        InvoiceInfo in = new InvoiceInfo();
        in.id = "est";
        in.type = 1;
        in.clientId = clientId;
        in.number = 7;
        in.totalAmount = 25;
        in.balanceAmount = 25;
        in.date0 = System.currentTimeMillis();
        db.insertInvoice(MyApplication.userId, in, 0, MyApplication.companyId);
        for (int i = 0; i < 2; i++) {
            InvoiceItem it = new InvoiceItem();
            it.id = "line" + i;
            it.name = "Line" + i;
            it.linkEstimate = in.id;
            it.quantity = 2 - i;
            it.unitPrice = 10 - 5 * i;
            it.createAt = i;
            db.insertItem(it, MyApplication.userId, 0);
        }
        return in.id;
    }

    /**
     * Number of rows the raw query returns; the cursor is closed before returning.
     */
    static int count(InvoiceDao db, String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Approve, decline (history 15, 16, the done list), convert, then the button opens the invoice. */
    @Test
    public void statusAndConversionFromTheEstimatePage() throws Exception {
        InvoiceDao db = LocalAccount.signLater();
        String est = estimate(db, client(db, "Acme"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_estimates);
        idle();
        EstimatesFragment tab = find(main.getSupportFragmentManager(), EstimatesFragment.class);
        // The pending page shows two rows, the estimate at position 1; opening it passes its id as
        // dataID.
        await(() -> tab.pages.get(0).listView.getCount() == 2);
        tab.pages.get(0).listView.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(est, open.getStringExtra("dataID"));
        EstimateDetailsActivity page = LocalAccount.start(open);
        // The PDF is built in the background; wait until pdfPath is set.
        await(() -> page.pdfPath != null);
        // Its PDF (the invoices' builder): client, number, both lines, total.
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(page.pdfPath);
        // The extracted text runs label and value together, as in ToAcme and Estimate#7; the line
        // amounts are 2 x 10 and 1 x 5.
        String pdf = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        assertTrue(pdf, pdf.contains("ToAcme") && pdf.contains("Estimate#7") && pdf.contains("Line0 $20.00")
                && pdf.contains("Line1 $5.00") && pdf.contains("Total $25.00"));

        // More ▸ Mark as sent (history 8); the page itself has no such row.
        assertEquals(null, page.findViewById(R.id.item_mark_status));
        // Mark as sent is reached only through the more button's dialog; clicking it adds one
        // History row of type 8 for est.
        page.findViewById(R.id.more_bt).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.item_mark_status).performClick();
        assertEquals(1, count(db, "select * from History where data_father_id = 'est' and data_type = 8"));

        // Each spinner change is stored at once: positions 1 and 2 set in_estimate_state to the
        // same number.
        Spinner status = page.findViewById(R.id.status_sp);
        status.setSelection(1);
        idle();
        assertEquals(1, count(db, "select * from Invoice where data_id = 'est' and in_estimate_state = 1"));
        status.setSelection(2);
        idle();
        assertEquals(1, count(db, "select * from Invoice where data_id = 'est' and in_estimate_state = 2"));
        // Moving to 1 and then 2 left one history row each, of types 15 and 16.
        assertEquals(2, count(db, "select * from History where data_father_id = 'est' and data_type in (15, 16)"));
        status.setSelection(0);
        idle();
        // Going back to 0 adds one row of type 14.
        assertEquals(1, count(db, "select * from History where data_father_id = 'est' and data_type = 14"));
        // Set to 2 again so the done page, reloaded by refreshEstimates(1), shows the estimate
        // with the decline label at position 1.
        status.setSelection(2);
        idle();
        tab.pages.get(1).refreshEstimates(1);
        await(() -> tab.pages.get(1).listView.getCount() == 2);
        ListView done = tab.pages.get(1).listView;
        assertEquals(main.getString(R.string.decline), ((TextView) done.getAdapter().getView(1, null, done).findViewById(R.id.paid_status_tv)).getText().toString());

        // Convert starts the invoice editor with the estimate's two lines loaded; saving it
        // creates the invoice.
        page.findViewById(R.id.convert_bt).performClick();
        Intent convert = shadowOf(page).getNextStartedActivityForResult().intent;
        AddInvoiceActivity editor = LocalAccount.start(convert);
        await(() -> editor.items.size() == 2);
        shadowOf(editor).clickMenuItem(R.id.save);
        // queryInvoiceOfEstimate finds the invoice made from est: data_type 0, the same client,
        // copies of both lines, and one history row on each side, type 12 on the estimate and type
        // 10 on the invoice.
        Cursor inv = db.queryInvoiceOfEstimate(est);
        assertTrue(inv.moveToFirst());
        String invoiceId = inv.getString(inv.getColumnIndex("data_id"));
        assertEquals("Acme-id", inv.getString(inv.getColumnIndex("data_client_id")));
        assertEquals(0, inv.getInt(inv.getColumnIndex("data_type")));
        inv.close();
        assertEquals(2, count(db, "select * from Item where data_father_id = '" + invoiceId + "' and item_name like 'Line%'"));
        assertEquals(1, count(db, "select * from History where data_father_id = 'est' and data_type = 12"));
        assertEquals(1, count(db, "select * from History where data_father_id = '" + invoiceId + "' and data_type = 10"));

        // Opened again, the page's button leads to the invoice.
        EstimateDetailsActivity again = LocalAccount.start(open);
        // A fresh page finds convertedInvoiceId in the background; once it is set, convert_bt
        // opens InvoiceDetailActivity with the id under data_id, not the dataID key the estimate
        // page takes.
        await(() -> invoiceId.equals(again.convertedInvoiceId));
        again.findViewById(R.id.convert_bt).performClick();
        Intent shown = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(InvoiceDetailActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(invoiceId, shown.getStringExtra("data_id"));
    }

    /** The design's logo, kept only in the cloud (the estimate came from another device), is fetched and printed. */
    @Test
    public void designLogoOnlyInTheCloudIsFetchedAndPrinted() throws Exception {
        // The supplier reads pdfPath anew on each poll, since the page sets it later.
        EstimateDetailsActivity page = LocalAccount.start(logoOnlyInTheCloud(EstimateDetailsActivity.class));
        awaitLogoPrinted(() -> page.pdfPath);
    }

    /** Opens a pending estimate whose design names a logo that is in the bucket, not on this device. */
    public static Intent logoOnlyInTheCloud(Class<?> screen) throws Exception {
        // Signs in, adds client Acme and its estimate, points the estimate's design at a logo held
        // only in the cloud, and returns an intent for screen with the estimate id as dataID.
        InvoiceDao db = LocalAccount.signLater();
        String est = estimate(db, client(db, "Acme"));
        logoOnlyInTheCloud(db, est);
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("dataID", est);
    }

    /** The document's design names a logo that is in the bucket, not on this device. */
    public static void logoOnlyInTheCloud(InvoiceDao db, String document) throws Exception {
        // The design JSON names logo_id logo9; no file for it is made on the device.
        db.database.execSQL("update Invoice set data_design_info = ? where data_id = ?", new Object[]{"{\"logo_id\":\"logo9\"}", document});
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 30 PNG is stored under the key logo9.jpg, the logo id plus .jpg; the content
        // length is set up front because the body is a stream.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        com.amazonaws.services.s3.model.ObjectMetadata meta = new com.amazonaws.services.s3.model.ObjectMetadata();
        meta.setContentLength(png.size());
        cloud.CloudSync.getS3Client(org.robolectric.RuntimeEnvironment.getApplication()).putObject(cloud.CloudSync.BUCKET, "logo9.jpg", new java.io.ByteArrayInputStream(png.toByteArray()), meta);
    }

    /**
     * Waits until the screen's PDF draws an image and has stayed the same for 2 s: a logo that came
     * while the first PDF was built has the PDF built again.
     */
    public static void awaitLogoPrinted(java.util.function.Supplier<String> pdf) throws InterruptedException {
        // stamp[0] holds the file's last fingerprint and stamp[1] the time it last changed. The
        // fingerprint lastModified + 31 x length moves when the file is rewritten with a new time
        // or size, e.g. modified at 1000 with 500 bytes gives 16500. Any change, or no image yet,
        // restarts the 2 s wait; await gives up after 300 polls of 50 ms, and the assert below
        // then fails.
        long[] stamp = {0, System.currentTimeMillis()};
        await(() -> {
            // A null path becomes a file named null, which does not exist, so the PDF counts as
            // not ready.
            java.io.File f = new java.io.File(String.valueOf(pdf.get()));
            long now = f.lastModified() + 31 * f.length();
            if (now != stamp[0] || !hasImage(pdf.get())) {
                stamp[0] = now;
                stamp[1] = System.currentTimeMillis();
            }
            return hasImage(pdf.get()) && System.currentTimeMillis() - stamp[1] > 2000;
        });
        assertTrue(hasImage(pdf.get()));
    }

    /** Whether the PDF's first page draws an image. */
    public static boolean hasImage(String pdf) {
        try {
            // An image is taken to be drawn when page 1's resources hold an XObject dictionary;
            // any exception, such as a file not yet written, counts as no image.
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf);
            boolean image = reader.getPageN(1).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES).getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT) != null;
            reader.close();
            return image;
        } catch (Exception notYet) {
            return false;
        }
    }
}
