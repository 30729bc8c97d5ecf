/*
 * Round-trip tests for SyncHelper. Each object goes to JSON and back, and the fields are compared,
 * most of them joined with "|" into one string so a single assert shows every field at once.
 * Robolectric supplies the application context that the custom labels need.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.elnovel.invoice.MyApplication;

import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceInfo;
import model.InvoiceItem;
import model.InvoiceOptions;
import model.PaymentRecord;
import model.TaxInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What goes to the cloud as JSON comes back the same (the sync of every job rests on it). */
@RunWith(RobolectricTestRunner.class)
public class SyncHelperJsonTest {

    @Test
    public void companyRoundTrip() {
        CompanyInfo c = new CompanyInfo();
        c.companyId = "c1"; c.logoId = "L"; c.name = "Acme"; c.taxName = "VAT"; c.taxId = "DE1";
        c.address0 = "Main St 1"; c.address2 = "Berlin"; c.phone = "123"; c.email = "a@b.c"; c.setup = true;
        CompanyInfo r = SyncHelper.companyFromJson(SyncHelper.companyToJson(c));
        // Ten fields in order; a field lost in either direction shows as a wrong segment, and the
        // boolean setup must come back as true.
        assertEquals("c1|L|Acme|VAT|DE1|Main St 1|Berlin|123|a@b.c|true", r.companyId + "|" + r.logoId + "|" + r.name
                + "|" + r.taxName + "|" + r.taxId + "|" + r.address0 + "|" + r.address2 + "|" + r.phone + "|" + r.email + "|" + r.setup);
    }

    @Test
    public void designRoundTrip() {
        InvoiceOptions d = new InvoiceOptions();
        // showPrice is left false, so the assert below checks that a false flag stays false.
        d.color = 5; d.style = 3; d.logoId = "logo"; d.showTaxId = true; d.showQuantity = true; d.termsOn = true;
        // The 13-digit signDate checks that the full long millisecond value survives.
        d.terms = "30 days"; d.signId = "s1"; d.signDate = 1700000000000L; d.addSign = true;
        InvoiceOptions r = SyncHelper.designFromJson(SyncHelper.designToJson(d));
        assertEquals(5, r.color); assertEquals(3, r.style); assertEquals("logo", r.logoId);
        assertTrue(r.showTaxId && r.showQuantity && r.termsOn && r.addSign);
        assertFalse(r.showPrice);
        assertEquals("30 days", r.terms); assertEquals("s1", r.signId); assertEquals(1700000000000L, r.signDate);
    }

    @Test
    public void labelsRoundTrip() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The invoice label is not assigned, so it must come back equal to the value the
        // constructor gave it from the context.
        CustomLabels l = new CustomLabels(ctx);
        l.billTo = "Client"; l.termsConditions = "Rules"; l.balanceDue = "Still owed"; l.instruction = "Pay by";
        CustomLabels r = SyncHelper.invoiceLabelsFromJson(ctx, SyncHelper.invoiceLabelsToJson(l));
        assertEquals("Client|Rules|Still owed|Pay by|" + l.invoice,
                r.billTo + "|" + r.termsConditions + "|" + r.balanceDue + "|" + r.instruction + "|" + r.invoice);
    }

    @Test
    public void invoiceWithItemsRoundTrip() {
        InvoiceInfo inv = new InvoiceInfo();
        inv.type = 0; inv.number = 7; inv.numberId = "INV"; inv.clientId = "cl"; inv.totalAmount = 110;
        inv.balanceAmount = 60; inv.allowDiscount = 1; inv.allowTax = 0; inv.companyId = "c1"; inv.editAt = 1000;
        InvoiceInfo r = SyncHelper.invoiceFromJson(SyncHelper.invoiceToJson(inv));
        // Doubles print as 110.0 and 60.0 in the joined string, so the amounts are compared in
        // that form.
        assertEquals("7|INV|cl|110.0|60.0|1|0|c1|1000", r.number + "|" + r.numberId + "|" + r.clientId + "|" + r.totalAmount
                + "|" + r.balanceAmount + "|" + r.allowDiscount + "|" + r.allowTax + "|" + r.companyId + "|" + r.editAt);
        InvoiceItem it = new InvoiceItem();
        it.type = 0; it.name = "Chair"; it.quantity = 2; it.unitPrice = 55; it.taxRate = 10; it.fatherId = "inv1";
        it.attribute4 = "c1";
        InvoiceItem ri = SyncHelper.itemFromJson(SyncHelper.itemToJson(it));
        assertEquals("Chair|2.0|55.0|10.0|inv1|c1", ri.name + "|" + ri.quantity + "|" + ri.unitPrice + "|" + ri.taxRate
                + "|" + ri.fatherId + "|" + ri.attribute4);
    }

    @Test
    public void paymentAndTaxSettingsRoundTrip() {
        PaymentRecord p = new PaymentRecord();
        p.amount = 50; p.date = 1700000000000L; p.fatherId = "inv1"; p.description = "cash"; p.createAt = 1000; p.editAt = 2000;
        PaymentRecord r = SyncHelper.paymentFromJson(SyncHelper.paymentToJson(p));
        assertEquals("50.0|1700000000000|inv1|cash|2000", r.amount + "|" + r.date + "|" + r.fatherId + "|" + r.description + "|" + r.editAt);
        // The tax settings are written from five separate values and read back as a TaxInfo; "4-1"
        // is the month-day start of the tax year.
        TaxInfo t = SyncHelper.taxSettingsFromJson(SyncHelper.taxSettingsToJson(true, "GST", "rate1", true, "4-1"));
        assertEquals("true|GST|rate1|true|4-1", t.apply + "|" + t.label + "|" + t.defaultRate + "|" + t.inclusive + "|" + t.startMonth);
    }
}
