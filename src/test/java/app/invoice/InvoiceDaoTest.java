/*
 * Robolectric tests of InvoiceDao on a fresh application database: a total and balance built from
 * items and payments, soft deletes dropping rows from lists, rows scoped by user and company, and
 * the upload flag set by inserts and syncs. Each test gets a new DAO, and the helpers build
 * invoices with balance equal to total, clients named by their id, and a count of u1's rows
 * waiting for upload.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;


import java.util.ArrayList;

import model.ClientInfo;
import model.InvoiceInfo;
import model.InvoiceItem;
import model.PaymentRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DAO over the real schema of InvoiceDbHelper. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceDaoTest {
    private InvoiceDao db;

    @Before
    public void open() {
        db = new InvoiceDao(RuntimeEnvironment.getApplication());
    }

    /**
     * The balance starts equal to the total, so a new invoice counts as unpaid.
     */
    private InvoiceInfo invoice(String id, double total, String clientId) {
        InvoiceInfo in = new InvoiceInfo();
        in.id = id;
        in.clientId = clientId;
        in.totalAmount = total;
        in.balanceAmount = total;
        in.date0 = 1000;
        in.date1 = 2000;
        return in;
    }

    private ClientInfo client(String id) {
        ClientInfo c = new ClientInfo();
        c.id = id;
        c.name = id;
        return c;
    }

    /**
     * Counts u1's rows whose upload column is 0, the rows that still need uploading.
     */
    private int pending(String table) {
        Cursor c = db.database.rawQuery("select * from " + table + " where data_user_id = ? and upload = 0", new String[]{"u1"});
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void invoiceWithItemsAndPaymentsReadsBackItsTotalAndBalance() {
        // The invoice starts with total 0; the real total is written later by updateInvoiceTotal.
        db.insertInvoice("u1", invoice("inv", 0, null), 0, "c1");
        // Two items of quantity 2 at prices 20 and 30 give 2×20 + 2×30 = 100.
        for (double price : new double[]{20, 30}) {
            InvoiceItem it = new InvoiceItem();
            it.id = "item" + price;
            it.fatherId = "inv";
            it.quantity = 2;
            it.unitPrice = price;
            db.insertItem(it, "u1", 0);
        }
        double total = 0;
        Cursor items = db.getItemsOfInvoice("inv");
        while (items.moveToNext()) {
            total += items.getDouble(items.getColumnIndex("item_quantity")) * items.getDouble(items.getColumnIndex("item_unit_price"));
        }
        items.close();
        // Payments of 15 and 25 add up to 40, so the balance is 100 − 40 = 60.
        for (double paid : new double[]{15, 25}) {
            PaymentRecord p = new PaymentRecord();
            p.fatherId = "inv";
            p.amount = paid;
            db.insertPayment("u1", "pay" + paid, p, 0);
        }
        db.updateInvoiceTotal("inv", total, total - db.getPaidAmount("inv"), 5);

        Cursor c = db.getInvoiceCursor("inv");
        c.moveToFirst();
        assertEquals(100, c.getDouble(c.getColumnIndex("total_amount")), 0.001);
        assertEquals(60, c.getDouble(c.getColumnIndex("balance_amount")), 0.001);
        c.close();
        assertEquals(2, db.getPaymentIds("inv").size());
    }

    @Test
    public void deletedRowsLeaveTheLists() {
        db.insertClient(client("a"), "u1", 0, "c1");
        db.insertClient(client("b"), "u1", 0, "c1");
        db.insertInvoice("u1", invoice("inv", 50, "a"), 0, "c1");
        PaymentRecord p = new PaymentRecord();
        p.fatherId = "inv";
        p.amount = 10;
        db.insertPayment("u1", "pay", p, 0);

        db.markClientDeleted("b", 7);
        // The invoice, its lines and its payments are soft-deleted at time 7; a paid amount of 0
        // shows that deleted payments are not counted.
        db.markDeleted("inv", 0, 7);
        db.markLinesAndPaymentsDeleted("inv", 7);

        // Client b is deleted, so only a remains.
        assertEquals(1, db.getClients("u1", "c1").size());
        assertEquals(0, db.getUnpaidInvoices("u1", "c1").size());
        assertEquals(0, db.queryClientInvoices("a").getCount());
        assertEquals(0, db.getPaidAmount("inv"), 0.001);
    }

    @Test
    public void rowsOfAnotherCompanyOrUserAreNotListed() {
        // The same ids under another company or another user must not show up for u1 in c1.
        db.insertClient(client("mine"), "u1", 0, "c1");
        db.insertClient(client("otherCompany"), "u1", 0, "c2");
        db.insertClient(client("otherUser"), "u2", 0, "c1");
        db.insertInvoice("u1", invoice("mine", 50, "mine"), 0, "c1");
        db.insertInvoice("u1", invoice("otherCompany", 50, "mine"), 0, "c2");
        db.insertInvoice("u2", invoice("otherUser", 50, "mine"), 0, "c1");

        ArrayList<ClientInfo> clients = db.getClients("u1", "c1");
        assertEquals(1, clients.size());
        assertEquals("mine", clients.get(0).id);
        // All three invoices point at client "mine", so the single result shows the filter is by
        // user and company, not by client.
        assertEquals(1, db.getUnpaidInvoices("u1", "c1").size());
    }

    @Test
    public void rowsWrittenOfflineAreTheOnesListedForUpload() {
        // Insert flag 0 leaves the invoice waiting for upload; flag 1 does not, so one of the two
        // is pending.
        db.insertInvoice("u1", invoice("local", 50, null), 0, "c1");
        db.insertInvoice("u1", invoice("fromCloud", 50, null), 1, "c1");
        db.insertClient(client("local"), "u1", 0, "c1");
        assertEquals(1, pending("Invoice"));
        assertEquals(1, pending("Client"));

        db.markInvoiceSynced("local", 9);
        db.markClientSynced("local", 9);
        assertEquals(0, pending("Invoice"));
        assertEquals(0, pending("Client"));

        // Changing the sent state of the row inserted with flag 1 makes it pending again.
        db.updateSent("fromCloud", 1, 10);
        assertEquals(1, pending("Invoice"));
    }
}
