package app.invoice.pdf;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;

/** Each of the seven designs writes the invoice's number, client, lines, totals and bank details. */
@RunWith(RobolectricTestRunner.class)
public class InvoicePdfBuilderTest {

    @Test
    public void everyTemplateWritesTheInvoice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InvoiceOptions design = new InvoiceOptions();
        design.color = 1;
        design.showCompany = design.showDueDate = design.showItemCode = design.showTax = true;
        design.showQuantity = design.showPrice = design.showPayment = design.showTaxId = true;
        design.termsOn = true;
        design.terms = "Pay within thirty days";
        CompanyInfo company = new CompanyInfo();
        company.name = "Blue Pine Ltd";
        company.address0 = "12 Harbour Road";
        company.taxId = "GB123";
        company.taxName = "VAT";
        company.email = "office@bluepine.example";
        PaymentInfo payment = new PaymentInfo();
        payment.setup = payment.bankAccept = true;
        payment.bankName = "North Bank";
        payment.payServiceName = "Blue Pine";
        payment.bankNumber = "55501234";
        ClientInfo client = new ClientInfo();
        client.name = "Ada Client";
        client.address0 = "7 Mill Lane";
        client.phone = "0123 456";

        ArrayList<Map<String, String>> items = new ArrayList<>();
        Map<String, String> item = new HashMap<>();
        item.put("name", "Garden design");
        item.put("description", "Two visits");
        item.put("itemCode", "GD-1");
        item.put("unit_price", "60.00");
        item.put("qty", "2.00");
        item.put("tax", "10.0");
        item.put("discount", "0.00");
        item.put("amount", "120.00");
        items.add(item);
        Map<String, String> data = new HashMap<>();
        data.put("date_type", "0");
        data.put("tax_inclusive", "0");
        data.put("in_prefix", "INV");
        data.put("invoiceNum", "42");
        data.put("invoiceDate", "Mar 05, 2021");
        data.put("dueDate", "Apr 04, 2021");
        data.put("termDay", "30");
        data.put("comment", "Thanks");
        data.put("in_attachments", "");
        data.put("subtotal", "120.00");
        data.put("discount_amount", "0.00");
        data.put("tax", "12.00");
        data.put("total", "132.00");
        data.put("paid", "32.00");
        data.put("balance", "100.00");

        InvoicePdfBuilder builder = new InvoicePdfBuilder(context);
        for (int style = 0; style < 7; style++) {
            String name = "t" + style;
            String path;
            switch (style) {
                case 0: path = builder.createPdf(name, design, new CustomLabels(context), company, payment, client, items, data); break;
                case 1: path = builder.writeInvoicePdf(name, design, new CustomLabels(context), company, payment, client, items, data); break;
                case 2: path = builder.createPdf2(name, design, new CustomLabels(context), company, payment, client, items, data); break;
                case 3: path = builder.createInvoicePdf(name, design, new CustomLabels(context), company, payment, client, items, data); break;
                case 4: path = builder.createInvoicePdf2(name, design, new CustomLabels(context), company, payment, client, items, data); break;
                case 5: path = builder.createInvoicePdf3(name, design, new CustomLabels(context), company, payment, client, items, data); break;
                default: path = builder.createInvoicePdf4(name, design, new CustomLabels(context), company, payment, client, items, data); break;
            }
            PdfReader reader = new PdfReader(path);
            StringBuilder text = new StringBuilder();
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
            }
            reader.close();
            String all = text.toString();
            for (String want : new String[]{"42", "Ada Client", "7 Mill Lane", "Garden design", "132.00",
                    "100.0", "12 Harbour Road", "VAT: GB123", "North Bank", "55501234", "Pay within thirty days"}) {
                assertTrue("template " + style + " lacks " + want + " in:\n" + all, all.contains(want));
            }
        }
    }
}
