package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.media.b_2;
import android.text.TextUtils;
import android.util.Log;
import com.elnovel.invoicepro.a.R;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPHeaderCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import org.bouncycastle.jce.provider.a_2;

import app.invoice.draw.CommonUtils;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Builds invoice PDF documents with iText.
public final class InvoicePdfBuilder {

    public Context context;
    public BaseFont baseFont;
    public String baseDir;
    public String outputDir;
    public int[] colors;
    public String currencySymbol = "$";
    public List<String> attachments;

    /**
     * Writes one invoice or estimate to a PDF and returns its path. The document is laid out in
     * this order: header band, client and meta block, item table, payment and totals, notes and
     * terms, optional signature, then one page per attachment. context, baseFont, colors,
     * outputDir and baseDir must be set first. companyInfo may be null, but labels, invoiceOptions
     * and clientInfo may not. payment is read only when the document type is 0.
     */
    public final String writeInvoicePdf(String invoiceNum,
                                        InvoiceOptions invoiceOptions,
                                        CustomLabels labels,
                                        CompanyInfo companyInfo,
                                        PaymentInfo payment,
                                        ClientInfo clientInfo,
                                        ArrayList items,
                                        Map data) throws DocumentException, IOException {
        // "date_type" must hold an integer string; a missing or non-numeric value throws before
        // any file is touched. 0 selects the invoice layout. Any other value drops the terms, due
        // date, paid and balance rows and the payment block.
        int docType = Integer.parseInt((String) data.get("date_type"));
        // Only the exact string "0" gives the "(Excl.)" tax labels. Null or any other value gives
        // "(Incl.)".
        String taxInc = (String) data.get("tax_inclusive");
        File dir = new File(outputDir);
        // The result of mkdirs is not checked. If the directory still does not exist, the
        // FileOutputStream below throws.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String pdfPath = b_2.r(new StringBuilder(), outputDir, "/", invoiceNum, ".pdf");
        File file = new File(pdfPath);
        // A PDF already at this path is removed, so regenerating the same document replaces it.
        if (file.exists()) {
            file.delete();
        }
        // Left, right and top margins are zero so the header band runs edge to edge. pageMargin is
        // reused as padding in the company box and as the top offset of attachment images.
        float pageMargin = 12;
        Document document = new Document(PageSize.A4, 0, 0, 0, pageMargin);
        // The writer must be attached before open(); content added before that point would not
        // reach the file.
        PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
        document.open();

        int tplIndex = invoiceOptions.a();
        // The value from invoiceOptions must be a valid index into colors, or this throws. The
        // same value decides which text colours are white further down.
        int headerColor = colors[tplIndex];
        // Only the RGB channels are carried over; any alpha in the packed colour is dropped.
        BaseColor colorTheme = new BaseColor(Color.red(headerColor), Color.green(headerColor), Color.blue(headerColor));

        Font fontInvoiceTitle = new Font(baseFont);
        fontInvoiceTitle.setColor(new BaseColor(0x40, 0x40, 0x40));
        fontInvoiceTitle.setSize(12);

        Font fontWhiteNormal = new Font(baseFont);
        fontWhiteNormal.setColor(new BaseColor(0xff, 0xFF, 0xFF));
        fontWhiteNormal.setSize(12);

        Font fontGray = new Font(baseFont);
        fontGray.setColor(new BaseColor(128, 128, 128));
        fontGray.setSize(12);

        Font fontTitleColor = new Font(baseFont);
        fontTitleColor.setColor(colorTheme);
        fontTitleColor.setSize(16);

        Font fontGrayColor = new Font(baseFont);
        // Header text that sits on the theme colour is white for indices 2, 3, 4 and 6, and dark
        // gray for the rest. The same set is checked again for textColor.
        if (tplIndex == 2 || tplIndex == 3 || tplIndex == 4 || tplIndex == 6) {
            fontGrayColor.setColor(255, 255, 255);
        } else
            fontGrayColor.setColor(64, 64, 64);

        fontGrayColor.setSize(12);


        // Two columns at 3:2. The company box fills the left 60% and the document title fills the
        // right 40%. Cells fill left to right, so the company cell must be added first.
        PdfPTable headerTable = new PdfPTable(new float[]{3, 2});
        headerTable.setWidthPercentage(100);

        PdfPTable infoTable = new PdfPTable(2);
        infoTable.setWidthPercentage(100);

        PdfPCell left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setPaddingRight(4);

        // With no company info, nothing is added here. The title cell then becomes the first cell
        // of the 3:2 header row and takes the wider column.
        if (companyInfo != null) {
            String compName = companyInfo.a();
            String compPhone = companyInfo.b();
            String compAddress = companyInfo.c();
            String compWebsite = companyInfo.g();
            String compEmail = companyInfo.e();
            String compGST = companyInfo.d();

            String taxId = companyInfo.j();
            String taxValue = companyInfo.h();
            String taxName = companyInfo.i();
            // Falls back to the localized tax-id label when no custom name is set. For example,
            // name "GST" and value "12345" print as "GST: 12345".
            if(TextUtils.isEmpty(taxName)){
                taxName = context.getResources().getString(R.string.tax_id);
            }
            PdfPTable right = new PdfPTable(1);
            if (!TextUtils.isEmpty(compName)) {
                a_2.t(compName, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compPhone)) {
                a_2.t(compPhone, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compAddress)) {
                a_2.t(compAddress, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compWebsite)) {
                a_2.t(compWebsite, fontWhiteNormal, left, right, left);
            }


            // The company fields are split across two inner columns. Name, phone, address and
            // website go on the left; GST, email and the tax lines go on the right.
            PdfPCell rr = new PdfPCell();
            rr.setBorder(Rectangle.NO_BORDER);
            rr.addElement(right);
            infoTable.addCell(rr);

            right = new PdfPTable(1);
            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);

            if (!TextUtils.isEmpty(compGST)) {
                a_2.t(compGST, fontWhiteNormal, left, right, left);
            }
            if (!TextUtils.isEmpty(compEmail)) {
                a_2.t(compEmail, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(taxId)) {
                a_2.t(taxId, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(taxValue) && invoiceOptions.k()) {
                String taxStr = TextHelper.concatThree(taxName, ": ", taxValue);
                a_2.t(taxStr, fontWhiteNormal, left, right, left);
            }

            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            left.addElement(right);
            infoTable.addCell(left);

            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            // A black background with white fonts. The fixed height of 150 matches the
            // theme-coloured title cell so both halves of the header line up.
            left.setBackgroundColor(new BaseColor(0, 0, 0));
            left.setPadding(pageMargin);
            left.setFixedHeight(150f);
            left.setVerticalAlignment(Element.ALIGN_MIDDLE);
            left.addElement(infoTable);

            right = new PdfPTable(1);
            right.setWidthPercentage(100);
            right.addCell(left);

            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            // The negative padding lets the black box reach slightly past the cell edges. The
            // bottom padding leaves space before the next section.
            left.setPadding(-2);
            left.setPaddingBottom(20);
            left.addElement(right);
            headerTable.addCell(left);
        }

        // right is reused as the title column: an optional logo, then the document type, then an
        // optional extra company line.
        PdfPTable right = a_2.f(1, 100);
        if (!invoiceOptions.b() && !TextUtils.isEmpty(invoiceOptions.c())) {
            Bitmap bitmap = loadPhoto(invoiceOptions.c());
            // If the logo cannot be loaded, the title column simply starts with the document type.
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image image = a_2.e(bitmap,
                        Bitmap.CompressFormat.PNG, 80, baos);
                left = new PdfPCell();
                left.setBorder(Rectangle.NO_BORDER);
                left.setFixedHeight(75);
                left.setHorizontalAlignment(Element.ALIGN_CENTER);
                left.setImage(image);
                right.addCell(left);
            }
        }

        BaseColor textColor;
        if (tplIndex == 2 || tplIndex == 3 || tplIndex == 4 || tplIndex == 6) {
            textColor = new BaseColor(255, 255, 255);
        } else
            textColor = new BaseColor(0x40, 0x40, 0x40);

        Font f_invoice_type = new Font(baseFont);
        f_invoice_type.setColor(textColor);
        f_invoice_type.setSize(32);
        f_invoice_type.setStyle(Font.BOLD);

        Font f_invoice_num = new Font(baseFont);
        f_invoice_num.setColor(textColor);
        f_invoice_num.setSize(16);


        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The title uses default-locale upper-casing. A null label here throws
        // NullPointerException.
        if (docType == 0) {
            String invoiceType = labels.a.toUpperCase();
            left.setPhrase(new Phrase(invoiceType, f_invoice_type));
        } else {
            String invoiceType = labels.b.toUpperCase();
            left.setPhrase(new Phrase(invoiceType, f_invoice_type));
        }
        right.addCell(left);


        if (invoiceOptions.d() && companyInfo != null) {
            a_2.t(companyInfo.f(), f_invoice_num, left, right, left);
        }


        // The theme cell is also fixed at 150 so it matches the company box.
        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setBackgroundColor(colorTheme);
        left.setFixedHeight(150);
        left.addElement(right);
        left.setVerticalAlignment(Element.ALIGN_MIDDLE);

        headerTable.addCell(left);
        document.add(headerTable);


        infoTable = new PdfPTable(2);
        infoTable.setWidthPercentage(96);
        infoTable.setSpacingBefore(32);

        PdfPTable headercTable = new PdfPTable(1);
        headercTable.setWidthPercentage(100);

        Font f_topic = new Font(baseFont);
        f_topic.setColor(colorTheme);
        f_topic.setSize(12);

        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);

        String to = labels.c;
        left.setPhrase(new Phrase(to, f_topic));
        left.setFixedHeight(24);
        headercTable.addCell(left);

        Font fontTitle = new Font(baseFont);
        fontTitle.setColor(new BaseColor(64, 64, 64));
        fontTitle.setSize(14);

        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        // clientInfo is dereferenced with no null check, unlike companyInfo.
        String clientName = clientInfo.d();
        left.setPhrase(new Phrase(clientName, fontTitle));
        headercTable.addCell(left);


        // The same cell is reconfigured and added for each client field. addCell stores a copy, so
        // later setPhrase calls do not change rows already added.
        if (!TextUtils.isEmpty(clientInfo.e())) {
            String clientPhone = clientInfo.e();
            left.setPhrase(new Phrase(clientPhone, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        if (!TextUtils.isEmpty(clientInfo.a())) {
            String clientAddress = clientInfo.a();
            left.setPhrase(new Phrase(clientAddress, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        if (!TextUtils.isEmpty(clientInfo.b())) {
            String clientGST = clientInfo.b();
            left.setPhrase(new Phrase(clientGST, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        if (!TextUtils.isEmpty(clientInfo.c())) {
            String clientEmail = clientInfo.c();
            left.setPhrase(new Phrase(clientEmail, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.addElement(headercTable);
        infoTable.addCell(left);


        // Two columns of label/value pairs. Every label must be followed by exactly one value
        // cell, or later pairs shift into the wrong column.
        PdfPTable rightInfoTable = new PdfPTable(2);
        rightInfoTable.setWidthPercentage(100);

        PdfPCell leftInfoCell = new PdfPCell();
        leftInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        leftInfoCell.setBorder(Rectangle.NO_BORDER);
        if (docType == 0) {
            String invoiceLabel = labels.a;
            leftInfoCell.setPhrase(new Phrase(invoiceLabel, fontInvoiceTitle));
        } else {
            String invoiceEstimateLabel = labels.b;
            leftInfoCell.setPhrase(new Phrase(invoiceEstimateLabel, fontInvoiceTitle));
        }
        rightInfoTable.addCell(leftInfoCell);

        // The invoice number shown comes from data plus the prefix for the document type. The
        // invoiceNum parameter has already been used for the file name and is overwritten here.
        String invoicePrefix;
        if (docType == 0) {
            invoicePrefix = (String) data.get("in_prefix");
        } else {
            invoicePrefix = (String) data.get("es_prefix");
        }
        if (!TextUtils.isEmpty(invoicePrefix)) {
            invoiceNum = b_2.v("#", invoicePrefix).append((String) data.get("invoiceNum")).toString();
        } else {
            invoiceNum = b_2.u("#").append((String) data.get("invoiceNum")).toString();
        }
        a_2.t(invoiceNum, fontInvoiceTitle, leftInfoCell, rightInfoTable, leftInfoCell);

        String dateLabel;
        if (docType == 0) {
            dateLabel = labels.h;
        } else {
            dateLabel = labels.i;
        }

        a_2.t(dateLabel, fontInvoiceTitle, leftInfoCell, rightInfoTable, leftInfoCell);

        String date = (String) data.get("invoiceDate");
        // An empty date still adds a value cell so the pairs stay aligned.
        if (!TextUtils.isEmpty(date)) {
            String dateStr = date;
            leftInfoCell.setPhrase(new Phrase(dateStr, fontInvoiceTitle));
        } else {
            a_2.u("", leftInfoCell);
        }

        rightInfoTable.addCell(leftInfoCell);

        // The terms and due-date rows exist only for invoices.
        if (docType == 0) {
            if (invoiceOptions.g()) {
                String termDescLabel = labels.j;

                leftInfoCell.setPhrase(new Phrase(termDescLabel, fontInvoiceTitle));
                rightInfoTable.addCell(leftInfoCell);

                String termDay = (String) data.get("termDay");
                // An empty term still produces a value cell to keep each label paired.
                if (!TextUtils.isEmpty(termDay)) {
                    String termStr = b_2.u("NET ").append(termDay).toString();
                    leftInfoCell.setPhrase(new Phrase(termStr, fontInvoiceTitle));
                } else {
                    a_2.u("", leftInfoCell);
                }
                rightInfoTable.addCell(leftInfoCell);
            }


            if (invoiceOptions.e()) {
                String dueDateLabel = labels.k;
                leftInfoCell.setPhrase(new Phrase(dueDateLabel, fontInvoiceTitle));
                rightInfoTable.addCell(leftInfoCell);

                String dueDate = (String) data.get("dueDate");

                if (!TextUtils.isEmpty(dueDate)) {
                    String dueStr = dueDate;
                    leftInfoCell.setPhrase(new Phrase(dueStr, fontInvoiceTitle));
                } else {
                    a_2.u("", leftInfoCell);
                }
                rightInfoTable.addCell(leftInfoCell);
            }
        }


        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setPaddingTop(24);
        left.addElement(rightInfoTable);
        infoTable.addCell(left);

        document.add(infoTable);

        Log.e("draw table", ">>>>>>>>>>>>>>>>>");

        // One width per column, and it must equal the number of cells each row adds. Every
        // optional column is 1 unit and the description is 3. With all options on that is
        // 1+3+1+1+1+1 = 8 units, so the description gets 3/8 of the table. Because the optional
        // widths are equal, the order they are added here does not need to match the cell order
        // below.
        ArrayList<Float> widthList = new ArrayList<>();

        if (invoiceOptions.f()) {
            widthList.add(1f);
        }
        widthList.add(3f);

        if (invoiceOptions.j()) {
            widthList.add(1f);
        }


        if (invoiceOptions.h()) {
            widthList.add(1f);
        }
        if (invoiceOptions.m()) {
            widthList.add(1f);
        }
        widthList.add(1f);

        float widths[] = new float[widthList.size()];
        for (int i = 0; i < widthList.size(); i++) {
            widths[i] = widthList.get(i);
        }
        PdfPTable table = new PdfPTable(widths);

        table.setWidthPercentage(96);
        table.setSpacingBefore(16);
        // The first row is a header and repeats at the top of every page the table spans.
        table.setHeaderRows(1);

        PdfPHeaderCell cell = new PdfPHeaderCell();
        cell.setFixedHeight(32);
        cell.setBackgroundColor(colorTheme);
        cell.setBorderWidth(0);
        // 5 is Element.ALIGN_MIDDLE.
        cell.setVerticalAlignment(5);


        if (invoiceOptions.f()) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            String itemCodeLabel = labels.l;
            cell.setPhrase(new Phrase(itemCodeLabel, fontGrayColor));
            table.addCell(cell);
        }

        // The left padding of 6 stays on this reused header cell for every header column after the
        // description.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPaddingLeft(6);
        String descLabel = labels.m;
        cell.setPhrase(new Phrase(descLabel, fontGrayColor));
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        if (invoiceOptions.m()) {
            String unitLabel = labels.n;
            cell.setPhrase(new Phrase(unitLabel, fontGrayColor));
            table.addCell(cell);
        }

        if (invoiceOptions.h()) {
            String qtyLabel = labels.o;
            cell.setPhrase(new Phrase(qtyLabel, fontGrayColor));
            table.addCell(cell);
        }

        if (invoiceOptions.j()) {
            String tax = labels.p;
            if ("0".equals(taxInc)) {
                tax = a_2.k(new StringBuilder(), tax, "(Excl.)");
                cell.setPhrase(new Phrase(tax, fontGrayColor));
            } else {
                tax = a_2.k(new StringBuilder(), tax, "(Incl.)");
                cell.setPhrase(new Phrase(tax, fontGrayColor));
            }
            table.addCell(cell);
        }


        String priceLabel = labels.q;
        cell.setPhrase(new Phrase(priceLabel, fontGrayColor));
        table.addCell(cell);

        // Each item is a Map of String values. The cells added per item must match the header:
        // optional code, description, then unit, qty and tax in the same order as their header
        // cells, then amount.
        for (Map invoice : (ArrayList<Map>) items) {
            PdfPCell c = new PdfPCell();
            c.setPaddingTop(16);
            c.setPaddingBottom(16);
            c.setPaddingLeft(6);
            c.setPaddingRight(6);
            c.setUseAscender(true);
            c.setVerticalAlignment(Element.ALIGN_TOP);
            c.setBorderColor(new BaseColor(211, 211, 211));

            String itemName = (String) invoice.get("name");
            String amount = (String) invoice.get("amount");
            String discount = (String) invoice.get("discount");
            String description = (String) invoice.get("description");

            if (invoiceOptions.f()) {
                String itemCode = (String) invoice.get("itemCode");
                // The literal text "null" is treated like an empty value and printed as a single
                // space.
                if (TextUtils.isEmpty(itemCode) || "null".equals(itemCode)) {
                    itemCode = " ";
                }
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setPhrase(new Phrase(itemCode, fontInvoiceTitle));
                table.addCell(c);
            }

            c = new PdfPCell();
            c.setPaddingTop(16);
            c.setPaddingBottom(16);
            c.setPaddingLeft(6);
            c.setPaddingRight(6);
            c.setUseAscender(true);
            c.setVerticalAlignment(Element.ALIGN_TOP);
            c.setBorderColor(new BaseColor(211, 211, 211));

            c.setHorizontalAlignment(Element.ALIGN_LEFT);

            Paragraph p = new Paragraph(itemName, fontInvoiceTitle);
            p.setPaddingTop(0);
            c.addElement(p);
            if (TextUtils.isEmpty(description) || "null".equals(description)) {
                description = " ";
            }
            p = new Paragraph(description, fontGray);
            p.setPaddingTop(0);
            c.addElement(p);
            table.addCell(c);

            // After the description is added, this cell object is reused for the centred unit, qty
            // and tax columns. Each setPhrase replaces its earlier content.
            c.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.m()) {
                String unitPrice = (String) invoice.get("unit_price");
                unitPrice = a_2.k(new StringBuilder(), currencySymbol, unitPrice);
                c.setPhrase(new Phrase(unitPrice, fontInvoiceTitle));
                table.addCell(c);
            }

            if (invoiceOptions.h()) {
                String qty = (String) invoice.get("qty");
                a_2.t(qty, fontInvoiceTitle, c, table, c);
            }

            if (invoiceOptions.j()) {
                String tax;
                // A tax value that cannot be parsed stays 0 and is shown as the "no tax" text, the
                // same as a zero or negative rate.
                double itemTax = 0;

                if (invoice.get("tax") != null) {
                    try {
                        itemTax = Double.parseDouble((String) invoice.get("tax"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    if (itemTax > 0) {
                        tax = a_2.k(new StringBuilder(), (String) invoice.get("tax"), "%");
                    } else {
                        tax = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    tax = context.getResources().getString(R.string.no_tax);
                }

                a_2.t(tax, fontInvoiceTitle, c, table, c);
            }

            // A fresh cell for the amount, so the description paragraphs are not carried over.
            c = new PdfPCell();
            c.setPaddingTop(16);
            c.setPaddingBottom(16);
            c.setPaddingLeft(6);
            c.setPaddingRight(6);
            c.setUseAscender(true);
            c.setVerticalAlignment(Element.ALIGN_TOP);
            c.setBorderColor(new BaseColor(211, 211, 211));

            String itemAmount = a_2.k(new StringBuilder(), currencySymbol, amount);
            Paragraph para = new Paragraph(itemAmount, fontInvoiceTitle);
            para.setAlignment(Paragraph.ALIGN_CENTER);
            c.addElement(para);

            // Negative discounts show their absolute value as a double, so "-5" becomes "(-$5.0)".
            // Positive discounts keep the original text, so "5" becomes "($5)". Zero or unparsable
            // values add nothing.
            if (!TextUtils.isEmpty(discount)) {
                try {
                    double d = Double.parseDouble(discount);
                    if (d != 0) {
                        String discountDesc = "";
                        if (d < 0) {
                            discountDesc = "(-" + currencySymbol + Math.abs(d) + ")";
                        } else {
                            discountDesc = "(" + currencySymbol + discount + ")";
                        }
                        para = new Paragraph(discountDesc, fontGray);
                        para.setAlignment(Paragraph.ALIGN_CENTER);
                        c.addElement(para);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            table.addCell(c);
        }

        document.add(table);

        table = new PdfPTable(2);
        table.setWidthPercentage(96);
        table.setSpacingBefore(24);

        PdfPCell cls = new PdfPCell();
        cls.setBorder(PdfPCell.NO_BORDER);

        // A missing or unparsable balance stays 0 and counts as settled. The PayPal button is then
        // not linked and, for invoices, the paid stamp is drawn.
        String balStr = (String) data.get("balance");
        double balance = 0;
        try {
            balance = Double.parseDouble(balStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For estimates, or when this payment check fails, the left cell is added empty so the
        // totals still land in the right column.
        if (docType == 0 && payment.h()) {
            cls.setPaddingRight(12);

            PdfPTable tb = new PdfPTable(2);
            tb.setWidthPercentage(100);

            PdfPCell l = new PdfPCell();
            l.setBorder(PdfPCell.NO_BORDER);
            l.setHorizontalAlignment(Element.ALIGN_LEFT);
            l.setColspan(2);
            l.setPaddingTop(4);
            l.setPaddingBottom(4);
            l.setPaddingRight(12);

            // l spans both columns for headings and notes; cx holds one label or one value.
            PdfPCell cx = new PdfPCell();
            cx.setPaddingBottom(4);
            cx.setPaddingTop(4);
            cx.setPaddingRight(12);
            cx.setBorder(PdfPCell.NO_BORDER);
            cx.setHorizontalAlignment(Element.ALIGN_LEFT);

            if (payment.f()) {
                String bankDetails = labels.r;

                l.setPhrase(new Phrase(bankDetails, fontTitleColor));
                tb.addCell(l);

                String transferInfo = context.getResources().getString(R.string.bank_transfer);
                l.setPhrase(new Phrase(transferInfo, fontGray));
                tb.addCell(l);

                String bankLabel = a_2.k(new StringBuilder(), labels.s, ":");
                cx.setPhrase(new Phrase(bankLabel, fontInvoiceTitle));
                tb.addCell(cx);

                String bankName = payment.e();
                if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                    bankName = " ";
                }
                cx.setPhrase(new Phrase(bankName, fontInvoiceTitle));
                tb.addCell(cx);


                bankLabel = a_2.k(new StringBuilder(), labels.t, ":");
                cx.setPhrase(new Phrase(bankLabel, fontInvoiceTitle));
                tb.addCell(cx);

                bankName = payment.b();
                if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                    bankName = " ";
                }
                cx.setPhrase(new Phrase(bankName, fontInvoiceTitle));
                tb.addCell(cx);

                bankLabel = a_2.k(new StringBuilder(), labels.u, ":");
                cx.setPhrase(new Phrase(bankLabel, fontInvoiceTitle));
                tb.addCell(cx);

                bankName = payment.a();
                if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                    bankName = " ";
                }
                a_2.t(bankName, fontInvoiceTitle, cx, tb, cx);

            }

            // A null URL leaves out the whole PayPal section, whatever the payment settings are.
            String paypal_url = buildPayPalUrl(data);
            if (payment.g() && paypal_url != null) {

                StringBuilder ss = new StringBuilder();
                String bankDetails = CommonUtils.appendResourceString(context, R.string.pay_by, ss, " PayPal");

                l.setPhrase(new Phrase(bankDetails, fontGray));
                tb.addCell(l);

                StringBuilder sb = new StringBuilder();
                bankDetails = CommonUtils.appendResourceString(context, R.string.receiving_account, sb, ":");
                cx.setPhrase(new Phrase(bankDetails, fontInvoiceTitle));
                tb.addCell(cx);

                bankDetails = payment.d();
                if (TextUtils.isEmpty(bankDetails) || "null".equals(bankDetails)) {
                    bankDetails = " ";
                }
                cx.setPhrase(new Phrase(bankDetails, fontInvoiceTitle));
                tb.addCell(cx);

                // PayPal button, linked to the payment URL while a balance is due
                PdfPCell paypal = new PdfPCell();
                paypal.setColspan(2);
                paypal.setBorder(PdfPCell.NO_BORDER);
                paypal.setPaddingRight(12);
                paypal.setHorizontalAlignment(Element.ALIGN_CENTER);
                paypal.setFixedHeight(42);


                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal)
                        .compress(Bitmap.CompressFormat.PNG, 100, stream);

                Image pp = Image.getInstance(stream.toByteArray());
                // The PayPal button bitmap is embedded at 75% of its pixel size.
                pp.scalePercent(75);

                Chunk payByPaypalChunk = new Chunk(pp, 0, 0, true);
                // The button is clickable only while something is still owed.
                if (balance > 0) {
                    payByPaypalChunk.setAnchor(paypal_url);
                }

                paypal.addElement(payByPaypalChunk);

                tb.addCell(paypal);

                Font f_small = new Font(baseFont);
                f_small.setSize(8);
                f_small.setColor(new BaseColor(88, 88, 88));
                // l is replaced here. When PayPal is shown, the payment note below inherits this
                // cell's centring, top alignment and padding; otherwise it inherits the bank
                // heading cell's.
                l = new PdfPCell();
                l.setColspan(2);
                l.setBorder(PdfPCell.NO_BORDER);
                l.setPaddingRight(12);
                l.setVerticalAlignment(Element.ALIGN_TOP);
                l.setHorizontalAlignment(Element.ALIGN_CENTER);
                l.setPhrase(new Phrase("The safer, easier way to pay", f_small));
                tb.addCell(l);
            }

            String paymentDetail = payment.c();
            if (!TextUtils.isEmpty(paymentDetail) && !"null".equals(paymentDetail)) {
                l.setHorizontalAlignment(Element.ALIGN_LEFT);
                l.setPaddingTop(8);
                l.setPhrase(new Phrase(paymentDetail, fontInvoiceTitle));
                tb.addCell(l);
            }

            cls.addElement(tb);
        }

        table.addCell(cls);

        cls = new PdfPCell();
        cls.setBorder(PdfPCell.NO_BORDER);
        cls.setPaddingLeft(12);
        // Two columns of total label and amount, on the right half of the page.
        PdfPTable ntb = a_2.f(2, 100);

        PdfPCell ncl = new PdfPCell();
        ncl.setBorder(PdfPCell.NO_BORDER);
        ncl.setPaddingTop(8);
        ncl.setPaddingBottom(8);
        ncl.setVerticalAlignment(Element.ALIGN_MIDDLE);
        ncl.setPaddingRight(12);
        ncl.setPaddingLeft(12);
        ncl.setHorizontalAlignment(Element.ALIGN_LEFT);


        String subTotalStr = labels.x;
        ncl.setPhrase(new Phrase(subTotalStr, fontInvoiceTitle));
        ntb.addCell(ncl);

        ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
        String subtotal = (String) data.get("subtotal");
        subtotal = currencySymbol + subtotal;
        ncl.setPhrase(new Phrase(subtotal, fontInvoiceTitle));
        ntb.addCell(ncl);

        // Zero, missing or unparsable amounts add no row. A negative amount is labelled as a
        // discount and a positive one as a markup. Both print the absolute value, so -12.5 shows
        // as "$12.5".
        String discountAmountValue = (String) data.get("discount_amount");
        try {
            double d = Double.parseDouble(discountAmountValue);

            if (d != 0) {
                ncl.setHorizontalAlignment(Element.ALIGN_LEFT);
                if (d < 0) {
                    String discountLabel = context.getResources().getString(R.string.discount_from_subtotal);
                    ncl.setPhrase(new Phrase(discountLabel, fontInvoiceTitle));
                    ntb.addCell(ncl);
                } else {
                    String discountLabel = context.getResources().getString(R.string.markup_to_subtotal);
                    ncl.setPhrase(new Phrase(discountLabel, fontInvoiceTitle));
                    ntb.addCell(ncl);
                }

                ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
                discountAmountValue = currencySymbol + Math.abs(d);
                ncl.setPhrase(new Phrase(discountAmountValue, fontInvoiceTitle));
                ntb.addCell(ncl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String taxLabel = labels.p;
        if ("0".equals(taxInc)) {
            taxLabel = CommonUtils.concat(taxLabel, "(Excl.)");
        } else {
            taxLabel = CommonUtils.concat(taxLabel, "(Incl.)");
        }
        ncl.setHorizontalAlignment(Element.ALIGN_LEFT);
        ncl.setPhrase(new Phrase(taxLabel, fontInvoiceTitle));
        ntb.addCell(ncl);

        String taxValue;
        ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Subtotal, tax, total, paid and balance are printed as stored with the symbol in front. A
        // missing key renders as the symbol followed by "null".
        taxValue = (String) data.get("tax");
        taxValue = currencySymbol + taxValue;
        ncl.setPhrase(new Phrase(taxValue, fontInvoiceTitle));
        ntb.addCell(ncl);

        String totalLabel = labels.A;
        ncl.setHorizontalAlignment(Element.ALIGN_LEFT);
        ncl.setPhrase(new Phrase(totalLabel, fontInvoiceTitle));
        ntb.addCell(ncl);

        String totalValue = (String) data.get("total");
        totalValue = currencySymbol + totalValue;
        ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
        ncl.setPhrase(new Phrase(totalValue, fontInvoiceTitle));
        ntb.addCell(ncl);


        if (docType == 0) {
            // This bottom padding stays on the reused cell for the paid value as well.
            ncl.setPaddingBottom(12);
            String paidLabel = labels.B;
            ncl.setPhrase(new Phrase(paidLabel, fontInvoiceTitle));
            ncl.setHorizontalAlignment(Element.ALIGN_LEFT);
            ntb.addCell(ncl);

            ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
            String paidValue = (String) data.get("paid");
            paidValue = currencySymbol + paidValue;
            ncl.setPhrase(new Phrase(paidValue, fontInvoiceTitle));
            ntb.addCell(ncl);

            Font f_balance = new Font(baseFont);
            f_balance.setSize(18);
            f_balance.setStyle(Font.FontStyle.BOLD.getValue());

            // Here only indices 3, 4 and 6 get white text; index 2 uses dark gray for the balance
            // row.
            if (tplIndex == 3 || tplIndex == 4 || tplIndex == 6) {
                f_balance.setColor(255, 255, 255);
            } else
                f_balance.setColor(0x40, 0x40, 0x40);

            // A new cell gives only the balance row the theme background and a fixed height of 52.
            ncl = new PdfPCell();
            ncl.setBorder(PdfPCell.NO_BORDER);
            ncl.setBackgroundColor(colorTheme);
            ncl.setFixedHeight(52);
            ncl.setPaddingRight(12);
            ncl.setPaddingLeft(12);
            ncl.setVerticalAlignment(Element.ALIGN_MIDDLE);
            ncl.setHorizontalAlignment(Element.ALIGN_LEFT);

            String balanceLabel = labels.C;

            ncl.setPhrase(new Phrase(balanceLabel, f_balance));
            ntb.addCell(ncl);

            ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
            String balanceValue = (String) data.get("balance");
            balanceValue = currencySymbol + balanceValue;
            ncl.setPhrase(new Phrase(balanceValue, f_balance));
            ntb.addCell(ncl);

            // The paid stamp is attached to the whole totals cell and drawn behind its contents
            // when that cell is laid out.
            if (balance <= 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image paid = a_2.e(BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid), Bitmap.CompressFormat.PNG, 100, baos);
                cls.setCellEvent(new ImageCellEvent(paid));
            }
        }

        cls.addElement(ntb);
        table.addCell(cls);


        document.add(table);

        table = new PdfPTable(1);
        table.setWidthPercentage(96);
        table.setSpacingBefore(48);


        ncl = new PdfPCell();
        ncl.setBorder(PdfPCell.NO_BORDER);
        ncl.setPaddingTop(4);
        ncl.setPaddingBottom(4);
        ncl.setHorizontalAlignment(Element.ALIGN_LEFT);
        ncl.setVerticalAlignment(Element.ALIGN_MIDDLE);
        String comment = (String) data.get("comment");

        // The comments heading and text appear only when there is a comment. The extra paragraph
        // spacing set here carries over to the terms cells.
        if (!TextUtils.isEmpty(comment)) {
            String commentsLabel = labels.v;
            ncl.setPhrase(new Phrase(commentsLabel, fontTitleColor));
            table.addCell(ncl);

            ncl.setPhrase(new Phrase(comment, fontInvoiceTitle));
            ncl.setExtraParagraphSpace(6);
            table.addCell(ncl);
        }

        if (invoiceOptions.l() && !TextUtils.isEmpty(invoiceOptions.p())) {
            ncl.setPaddingTop(24);
            String termsLabel = labels.w;
            ncl.setPhrase(new Phrase(termsLabel, fontTitleColor));
            table.addCell(ncl);

            ncl.setPaddingTop(4);
            String termsText = invoiceOptions.p();
            Paragraph paragraph = new Paragraph(termsText);
            paragraph.setFont(fontInvoiceTitle);
            paragraph.setExtraParagraphSpace(6);
            ncl.addElement(paragraph);
            table.addCell(ncl);

        }

        document.add(table);

        if (invoiceOptions.i()) {
            Bitmap signature = loadSignature(invoiceOptions.o());
            if (signature != null) {
                table = new PdfPTable(1);
                table.setSpacingBefore(48);
                table.setWidthPercentage(96);

                ncl = new PdfPCell();
                ncl.setBorder(PdfPCell.NO_BORDER);
                ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
                ncl.setFixedHeight(70);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image sign = a_2.e(signature, Bitmap.CompressFormat.PNG, 80, baos);

                // Scales the signature width to the cell's fixed height of 70. A 200x100 image
                // gives ix = 140, so with A4 at 595 wide it starts at 595 - 140 - 16 = 439, near
                // the right edge.
                float f = sign.getWidth();
                float ix = (70f / sign.getHeight()) * f;

                Chunk signChunk = new Chunk(sign, PageSize.A4.getWidth() - ix - 16, 0, true);
                ncl.addElement(signChunk);
                table.addCell(ncl);

                // A stored date of 0 means no date was saved, so the current time is shown.
                long signDate = invoiceOptions.n();
                if (signDate == 0) {
                    signDate = System.currentTimeMillis();
                }

                Font f_invoice_title = new Font(baseFont);
                f_invoice_title.setColor(new BaseColor(64, 64, 64));
                f_invoice_title.setSize(16);

                PdfPCell dateCell = new PdfPCell();
                dateCell.setBorder(PdfPCell.NO_BORDER);
                dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

                date = AppUtils.formatDottedDate(signDate);
                dateCell.setPhrase(new Phrase(date, f_invoice_title));
                dateCell.setPaddingTop(16);
                table.addCell(dateCell);

                document.add(table);
            }
        }

        // Attachment names are separated by newlines. Each name is loaded as
        // baseDir/Image/crop/<name>.jpg and placed on its own page. An image that fails to load is
        // logged and skipped.
        if (data.containsKey("in_attachments")) {
            String inv_attachments = (String) data.get("in_attachments");
            if (!TextUtils.isEmpty(inv_attachments)) {
                String[] img = inv_attachments.split("\\n");
                float maxWidth = document.getPageSize().getWidth() - 24;
                float maxHeight = document.getPageSize().getHeight() - 24;
                for (int i = 0; i < img.length; i++) {
                    try {
                        document.newPage();
                        String name = img[i];
                        name = name + ".jpg";

                        Image largeImage = Image.getInstance(baseDir + "/Image/crop/" + name);
                        // Scale down the image to fit the document page
                        largeImage.scaleToFit(document.getPageSize().getWidth() - 24, document.getPageSize().getHeight() - 24);
                        float newWidth;
                        float newHeight;

                        // Ratios use the image's unscaled size, so the result matches the
                        // scaleToFit above. On A4, 595x842, the box is 571x818. A 1200x1600 image
                        // gets min(0.476, 0.511) = 0.476, giving about 571x761.5. That places it
                        // at x = 12 and y = 842 - 12 - 761.5 = 68.5.
                        float widthRatio = maxWidth / largeImage.getWidth();
                        float heightRatio = maxHeight / largeImage.getHeight();
                        float scaleRatio = Math.min(widthRatio, heightRatio);
                        newWidth = largeImage.getWidth() * scaleRatio;
                        newHeight = largeImage.getHeight() * scaleRatio;
                        float x = (document.getPageSize().getWidth() - newWidth) / 2;
                        float y = document.getPageSize().getHeight() - pageMargin - newHeight;
                        largeImage.setAbsolutePosition(x, y);
                        document.add(largeImage);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Nothing is complete in the file until close() writes the end of the PDF.
        document.close();
        return pdfPath;
    }

    /**
     * Draws a fixed image behind a cell's content. It is used for the paid stamp.
     */
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        @Override
        public final void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvases) {
            try {
                // The background canvas is drawn before the cell text, so the stamp sits
                // underneath the totals.
                PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS];
                // The stamp is always 90x90, whatever its source size, and is anchored 6pt left of
                // the cell's bottom-left corner.
                image.scaleAbsolute(90, 90);
                image.setAbsolutePosition(rect.getLeft() - 6, rect.getBottom());
                cb.addImage(image);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
