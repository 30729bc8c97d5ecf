package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.invoice.draw.CommonUtils;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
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

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;

import org.bouncycastle.jce.provider.a_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to create each invoice pdf files.
 */
public final class InvoicePdfBuilder {

    /**
     * Parallel to currency: the same index gives the code sent in the PayPal link.
     */
    public String[] currencyCode;
    public String currencySymbol = "$";
    public Context mContext;
    public int[] bgColor, bgColorDark;
    public List<String> currency;

    public String OutputDir;
    //Image folder
    public String BaseDir;
    /**
     * Every font in the document is built from bf, so it must be set before a PDF is created.
     */
    public BaseFont bf;

    /**
     * Cell event that paints a fixed image behind a cell.
     */
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        /**
         * Draws on the background canvas so the image sits under the cell's text. The image is
         * forced to 90 x 90, placed 6pt left of the cell's left edge and aligned to its bottom.
         * Errors are printed, and the page carries on without the image.
         */
        @Override
        public final void cellLayout(PdfPCell cell, Rectangle position,
                                     PdfContentByte[] canvases) {
            try {
                PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS];
                image.scaleAbsolute(90, 90);
                image.setAbsolutePosition(position.getLeft() - 6f, position.getBottom());
                cb.addImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes <OutputDir>/<num>.pdf and returns its path. Page order is header, bill-to, item
     * table, payment and totals footer, notes and terms, signature, then one page per attached
     * image. Money values from singleInvoice are printed as stored, after currencySymbol.
     */
    public final String createInvoicePdf4(String num, InvoiceOptions invoiceOptions, CustomLabels lb, CompanyInfo companyInfo,
                                    PaymentInfo paymentInfo, ClientInfo clientInfo, ArrayList<Map<String, String>> it_data,
                                    Map<String, String> singleInvoice)
            throws DocumentException, IOException {
        Document document;

        // date_type 0 renders an invoice; any other value renders an estimate, which has no terms,
        // due date, balance due, payment block or paid row. parseInt throws when the key is
        // missing or not a number, before any file is touched.
        int date_type = Integer.parseInt(singleInvoice.get("date_type"));

        int theme = invoiceOptions.getTheme();

        String isTaxInclusive = singleInvoice.get("tax_inclusive");

        File invoice = new File(OutputDir);
        if (!invoice.exists())
            invoice.mkdirs();

        String pdf_file_path = OutputDir + "/" + num + ".pdf";
        File f1 = new File(pdf_file_path);
        // Any older PDF with the same number is removed first; num is used directly as the file
        // name.
        if (f1.exists())
            f1.delete();

        // A4 with no side or top margin, so the full-width header touches the page edges. The
        // bottom margin is 12pt.
        document = new Document(PageSize.A4, 0, 0, 0, 12);
        PdfWriter.getInstance(document, new FileOutputStream(pdf_file_path));
        document.open();

        //######################### Basic preparation #########################
        int bColor = bgColorDark[theme];
        // theme indexes both bgColor and bgColorDark, so it must be a valid index into both
        // arrays.
        int tbColor = bgColor[theme];
        // Splits a packed 0xRRGGBB int into its channels and drops any alpha bits. For example,
        // 0x3366CC gives (51, 102, 204).
        BaseColor tbBgColor = new BaseColor((tbColor & 0xff0000) >> 16, (tbColor & 0xff00) >> 8, (tbColor & 0xff));
        BaseColor tColor = new BaseColor((bColor & 0xff0000) >> 16, (bColor & 0xff00) >> 8, (bColor & 0xff));
        BaseColor headFontColor;
        // Themes 0, 5 and 7 get dark grey header text and every other theme gets white. The header
        // boxes are filled with tColor, so this text colour has to contrast with it. whiteFont
        // uses this colour too, despite its name.
        if (theme == 0 || theme == 5 || theme == 7) {
            headFontColor = new BaseColor(64, 64, 64);
        } else {
            headFontColor = new BaseColor(255, 255, 255);
        }

        Font blackFont = new Font(bf);
        blackFont.setColor(new BaseColor(64, 64, 64));
        blackFont.setSize(12f);

        Font blackBoldFont = new Font(bf);
        blackBoldFont.setColor(new BaseColor(64, 64, 64));
        blackBoldFont.setSize(12f);
        blackBoldFont.setStyle(Font.BOLD);

        Font whiteFont = new Font(bf);
        whiteFont.setColor(headFontColor);
        whiteFont.setSize(12f);

        Font greyFont = new Font(bf);
        greyFont.setColor(new BaseColor(128, 128, 128));
        greyFont.setSize(12f);

        Font logoFont = new Font(bf);
        logoFont.setColor(tColor);
        logoFont.setSize(16f);

        Font tHeadFont = new Font(bf);
        tHeadFont.setColor(tColor);
        tHeadFont.setSize(12f);

        //######################### Header #########################

        float[] columnWidthsHead = {3f, 2f};
        // A 3:2 split: the left 60% holds the logo and company details, the right 40% the title,
        // dates and balance.
        PdfPTable headTable = new PdfPTable(columnWidthsHead);
        headTable.setWidthPercentage(100);

        // ############Left Table############
        PdfPTable leftTable = new PdfPTable(1);
        leftTable.setWidthPercentage(100);

        // The logo is drawn only when it is not hidden and has a name. A missing or undecodable
        // file just leaves it out.
        if (!invoiceOptions.isLogoHidden() && !TextUtils.isEmpty(invoiceOptions.getLogoName())) {
            Bitmap logo = loadPhoto(invoiceOptions.getLogoName());
            if (logo != null) {
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                Image imageLogo = a_2.e(logo, Bitmap.CompressFormat.PNG, 80, stream1);
                PdfPCell imageCell = new PdfPCell();
                imageCell.setBorder(0);
                imageCell.setFixedHeight(90);
                imageCell.setImage(imageLogo);
                leftTable.addCell(imageCell);
            }
        }
        if (invoiceOptions.isShowCompanyName()) {
            if (companyInfo != null) {
                Font logoName = new Font(bf);
                logoName.setSize(18);
                logoName.setColor(headFontColor);
                String companyName = companyInfo.getCompanyName();
                Phrase compName = new Phrase(companyName, logoName);
                PdfPCell logoNameCell = new PdfPCell(compName);
                logoNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                logoNameCell.setBorderWidth(0);
                leftTable.addCell(logoNameCell);
            }
        }

        PdfPTable companyTable = new PdfPTable(2);
        companyTable.setWidthPercentage(100);
        companyTable.setSpacingBefore(6);
        whiteFont.setSize(12);

        if (companyInfo != null) {

            PdfPTable company_left = a_2.f(1, 100);
            PdfPCell companyInfoCell = new PdfPCell();
            // no border
            companyInfoCell.setBorderWidth(0);

            String compName = companyInfo.getName();
            String compAddr1 = companyInfo.getAddress1();
            String compAddr2 = companyInfo.getAddress2();
            String compCity = companyInfo.getCity();
            String compMobile = companyInfo.getMobile();
            String compPhone = companyInfo.getPhone();
            String compEmail = companyInfo.getEmail();
            String compTaxnumber = companyInfo.getTaxNumber();
            String compTaxname = companyInfo.getTaxName();
            if (TextUtils.isEmpty(compTaxname))
                compTaxname = mContext.getResources().getString(R.string.tax_id);

            // Name, address lines and city fill the left company column. Empty fields are skipped
            // rather than leaving blank rows.
            if (!TextUtils.isEmpty(compName)) {
                a_2.t(compName, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            if (!TextUtils.isEmpty(compAddr1)) {
                a_2.t(compAddr1, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            if (!TextUtils.isEmpty(compAddr2)) {
                a_2.t(compAddr2, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            if (!TextUtils.isEmpty(compCity)) {
                a_2.t(compCity, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorderWidth(0);
            cell1.addElement(company_left);

            companyTable.addCell(cell1);

            PdfPTable company_right = a_2.f(1, 100);
            // Contact and tax lines go to the right company column, and empty fields again add no
            // row.
            if (!TextUtils.isEmpty(compMobile)) {
                a_2.t(compMobile, whiteFont, cell1, company_right, cell1);
            }
            if (!TextUtils.isEmpty(compPhone)) {
                a_2.t(compPhone, whiteFont, cell1, company_right, cell1);
            }
            if (!TextUtils.isEmpty(compEmail)) {
                a_2.t(compEmail, whiteFont, cell1, company_right, cell1);
            }
            if (!TextUtils.isEmpty(compTaxnumber) && invoiceOptions.isShowTaxNumber()) {
                // The tax line needs both a tax number and the show-tax-number option. Tax name
                // "GST" with number "123" prints "GST: 123".
                String tax = TextHelper.concatThree(compTaxname, ": ", compTaxnumber);
                a_2.t(tax, whiteFont, cell1, company_right, cell1);
            }

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(0);
            cell2.addElement(company_right);

            companyTable.addCell(cell2);
        }

        PdfPCell headInforCell = new PdfPCell();
        headInforCell.setBorder(0);
        headInforCell.addElement(companyTable);
        leftTable.addCell(headInforCell);

        PdfPCell leftTableCell = new PdfPCell();
        leftTableCell.setBorder(0);
        leftTableCell.setBackgroundColor(tColor);
        leftTableCell.setPadding(12);
        leftTableCell.setPaddingRight(4);
        leftTableCell.addElement(leftTable);
        headTable.addCell(leftTableCell);

        // ############Right Table############

        PdfPTable rightTable = new PdfPTable(1);
        rightTable.setWidthPercentage(100);

        // The title is the upper-cased label, then "#", then the prefix if any, then the number.
        // For example, label "Invoice", prefix "INV-" and number "42" give "INVOICE #INV-42".
        String title = "";
        if (date_type == 0) {
            String pre_invoice = singleInvoice.get("in_prefix");
            if (!TextUtils.isEmpty(pre_invoice))
                title = lb.invoice.toUpperCase() + " #" + pre_invoice + singleInvoice.get("invoiceNum");
            else
                title = lb.invoice.toUpperCase() + " #" + singleInvoice.get("invoiceNum");
        } else {
            String pre_estimate = singleInvoice.get("es_prefix");
            if (!TextUtils.isEmpty(pre_estimate))
                title = lb.estimate.toUpperCase() + " #" + pre_estimate + singleInvoice.get("invoiceNum");
            else
                title = lb.estimate.toUpperCase() + " #" + singleInvoice.get("invoiceNum");
        }

        Font titleFont = new Font(bf);
        titleFont.setSize(18);
        titleFont.setColor(headFontColor);
        PdfPCell titleCell = new PdfPCell();
        titleCell.setBorder(0);
        titleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        titleCell.setPhrase(new Phrase(title, titleFont));
        rightTable.addCell(titleCell);

        PdfPTable rightInforTable = a_2.f(2, 100);
        // One cell object is reused for every label and value. Each addCell takes the cell's
        // phrase and settings as they are at that moment, so a change made after an add only
        // affects later cells.
        PdfPCell rightInforCell = new PdfPCell();
        rightInforCell.setBorder(0);
        rightInforCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        whiteFont.setSize(12);

        // Invoice/estimate Date
        String labelDate = date_type == 0 ? lb.invoiceDate : lb.estimateDate;
        // rightInforTable has two columns, so every label cell must be followed by exactly one
        // value cell, even when the value is empty. Otherwise later labels drift into the value
        // column.
        a_2.t(labelDate, whiteFont, rightInforCell, rightInforTable, rightInforCell);

        String invoiceDate = singleInvoice.get("invoiceDate");
        if (!TextUtils.isEmpty(invoiceDate)) {
            rightInforCell.setPhrase(new Phrase(invoiceDate, whiteFont));
        } else {
            a_2.u("", rightInforCell);
        }
        rightInforTable.addCell(rightInforCell);

        // Terms, only for invoice
        if (date_type == 0) {
            if (invoiceOptions.isShowPaymentTerms()) {
                String labelTerm = lb.terms;
                rightInforCell.setPhrase(new Phrase(labelTerm, whiteFont));
                rightInforTable.addCell(rightInforCell);

                if (!TextUtils.isEmpty(singleInvoice.get("termDay"))) {
                    // For example, termDay "30" prints "NET 30".
                    String term = "NET " + singleInvoice.get("termDay");
                    rightInforCell.setPhrase(new Phrase(term, whiteFont));
                } else {
                    a_2.u("", rightInforCell);
                }
                rightInforTable.addCell(rightInforCell);
            }

            // Due date
            if (invoiceOptions.isShowDueDate()) {
                String labelDue = lb.dueDate;
                rightInforCell.setPhrase(new Phrase(labelDue, whiteFont));
                rightInforTable.addCell(rightInforCell);

                if (!TextUtils.isEmpty(singleInvoice.get("dueDate"))) {
                    String dueDate = singleInvoice.get("dueDate");
                    rightInforCell.setPhrase(new Phrase(dueDate, whiteFont));
                } else {
                    a_2.u("", rightInforCell);
                }
                rightInforTable.addCell(rightInforCell);
            }
        }

        PdfPCell inforCell = new PdfPCell();
        inforCell.setBorder(0);
        inforCell.addElement(rightInforTable);
        rightTable.addCell(inforCell);

        double balance = 0;
        String balanceStr = singleInvoice.get("balance");
        try {
            // A missing or unparsable balance leaves 0, which counts as fully paid. That means no
            // PayPal link and, on invoices, the paid stamp.
            balance = Double.parseDouble(balanceStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (date_type == 0) {
            // Due amount
            PdfPCell dueCell = new PdfPCell();
            dueCell.setBorder(0);
            // The large top padding pushes the amount down inside the header box. The same cell is
            // then reused with padding 2, so the balance-due label sits right under the amount.
            dueCell.setPaddingTop(92);
            dueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            Font dueFont = new Font(bf);
            dueFont.setSize(24);
            dueFont.setColor(headFontColor);

            String dueAmountStr = CommonUtils.appendDouble(new StringBuilder(), currencySymbol, balance);
            dueCell.setPhrase(new Phrase(dueAmountStr, dueFont));
            rightTable.addCell(dueCell);

            dueCell.setPaddingTop(2);
            String labelDue = lb.balanceDue;
            dueCell.setPhrase(new Phrase(labelDue, whiteFont));
            rightTable.addCell(dueCell);
        }

        PdfPCell rightTableCell = new PdfPCell();
        rightTableCell.setBorder(0);
        rightTableCell.setBackgroundColor(tColor);
        rightTableCell.setPadding(12);
        rightTableCell.setPaddingLeft(4);
        rightTableCell.addElement(rightTable);
        headTable.addCell(rightTableCell);

        document.add(headTable);

        // ############Bill to############
        float[] bt = {1, 8};
        // The bill-to grid is split 1:8. The label appears once in the narrow column, and each
        // later line gets an empty left cell so its text stays in the wide column.
        PdfPTable billTo = new PdfPTable(bt);
        billTo.setWidthPercentage(96);
        billTo.setSpacingBefore(24);

        PdfPCell billToCell = new PdfPCell();
        billToCell.setBorder(0);

        String labelBill = lb.billTo;
        billToCell.setPhrase(new Phrase(labelBill, blackBoldFont));
        billTo.addCell(billToCell);

        // clientInfo is read without a null check, so it must be non-null for every document.
        String client_name = clientInfo.getName();
        billToCell.setPhrase(new Phrase(client_name, blackFont));
        billTo.addCell(billToCell);

        if (!TextUtils.isEmpty(clientInfo.getContact())) {
            billToCell.setPhrase(new Phrase(""));
            billTo.addCell(billToCell);

            String client_contact = clientInfo.getContact();
            billToCell.setPhrase(new Phrase(client_contact, blackFont));
            billTo.addCell(billToCell);
        }

        // Address lines are joined with spaces. The trim check below skips the row when all three
        // are empty.
        String client_address = "";
        if (!TextUtils.isEmpty(clientInfo.getAddressLine1()))
            client_address += clientInfo.getAddressLine1() + " ";
        if (!TextUtils.isEmpty(clientInfo.getAddressLine2()))
            client_address += clientInfo.getAddressLine2() + " ";
        if (!TextUtils.isEmpty(clientInfo.getAddressLine3()))
            client_address += clientInfo.getAddressLine3();

        if (!TextUtils.isEmpty(client_address.trim())) {
            billToCell.setPhrase(new Phrase(""));
            billTo.addCell(billToCell);
            a_2.t(client_address, blackFont, billToCell, billTo, billToCell);
        }

        document.add(billTo);

        //######################### Table #########################
        ArrayList<Float> columnWidthsList = new ArrayList<>();

        if (invoiceOptions.isShowItemCode()) {
            columnWidthsList.add(1.0f);
        }

        columnWidthsList.add(3.0f);

        if (invoiceOptions.isShowTax()) {
            columnWidthsList.add(1.0f);
        }

        if (invoiceOptions.isShowQty()) {
            columnWidthsList.add(1.0f);
        }

        if (invoiceOptions.isShowUnitPrice()) {
            columnWidthsList.add(1.0f);
        }

        columnWidthsList.add(1.0f);

        // 设置表头
        float[] columnWidths = new float[columnWidthsList.size()];

        for (int i = 0; i < columnWidthsList.size(); i++) {
            columnWidths[i] = columnWidthsList.get(i);
        }

        // The column count comes from the same option flags that guard the header cells and row
        // cells below. A new column therefore needs its width, header cell and row cell added
        // under one condition. All optional columns weigh 1, so only the count of widths has to
        // match, not their order. With every option on, the widths are {1, 3, 1, 1, 1, 1} and the
        // description takes 3/8 of the width.
        PdfPTable table = new PdfPTable(columnWidths);
        table.setWidthPercentage(96);
        table.setSpacingBefore(24);
        // The first row, holding the column labels, repeats at the top of every page the item
        // table runs onto.
        table.setHeaderRows(1);

        PdfPHeaderCell cells = new PdfPHeaderCell();
        cells.setFixedHeight(56);
        cells.setBorderWidth(0);
        cells.setVerticalAlignment(Element.ALIGN_MIDDLE);


        if (invoiceOptions.isShowItemCode()) {
            cells.setHorizontalAlignment(Element.ALIGN_CENTER);
            String labelCode = lb.itemCode;
            cells.setPhrase(new Phrase(labelCode, tHeadFont));
            table.addCell(cells);
        }

        // This padding stays on the reused header cell for every column after the description.
        cells.setHorizontalAlignment(Element.ALIGN_LEFT);
        cells.setPaddingLeft(12);
        String labelDesc = lb.description;
        cells.setPhrase(new Phrase(labelDesc, tHeadFont));
        table.addCell(cells);

        cells.setHorizontalAlignment(Element.ALIGN_CENTER);

        if (invoiceOptions.isShowUnitPrice()) {
            String labelPrice = lb.unitPrice;
            cells.setPhrase(new Phrase(labelPrice, tHeadFont));
            table.addCell(cells);
        }

        if (invoiceOptions.isShowQty()) {
            String labelQty = lb.quantity;
            cells.setPhrase(new Phrase(labelQty, tHeadFont));
            table.addCell(cells);
        }

        if (invoiceOptions.isShowTax()) {
            // The tax header says "(Excl.)" only when tax_inclusive is exactly "0"; a missing or
            // any other value shows "(Incl.)". The totals label below follows the same rule.
            if ("0".equals(isTaxInclusive)) {
                String labelTax = a_2.k(new StringBuilder(), lb.tax, "(Excl.)");
                cells.setPhrase(new Phrase(labelTax, tHeadFont));
            } else {
                String labelTax = a_2.k(new StringBuilder(), lb.tax, "(Incl.)");
                cells.setPhrase(new Phrase(labelTax, tHeadFont));
            }
            table.addCell(cells);
        }

        String labelAmount = lb.amount;
        cells.setPhrase(new Phrase(labelAmount, tHeadFont));
        table.addCell(cells);

        // 添加数据
        for (int z = 0; z < it_data.size(); z++) {
            Map<String, String> row = it_data.get(z);

            int LoopCounter = z;

            PdfPCell it_cell = new PdfPCell();
            it_cell.setPaddingTop(16);
            it_cell.setPaddingBottom(16);
            it_cell.setPaddingLeft(6);
            it_cell.setPaddingRight(6);
            it_cell.setBorder(0);
            it_cell.setUseAscender(true);
            it_cell.setVerticalAlignment(Element.ALIGN_TOP);

            // Even rows (0, 2, 4...) get the light theme colour and odd rows get none. Every cell
            // of a row repeats this test so the whole row shares one colour.
            if (LoopCounter % 2 == 0)
                it_cell.setBackgroundColor(tbBgColor);
            else
                it_cell.setBackgroundColor(null);

            String itemName = row.get("name");
            String itemAmount = row.get("amount");
            String itemDiscount = row.get("discount");
            String itemDesc = row.get("description");

            if (invoiceOptions.isShowItemCode()) {
                String itemCode = row.get("itemCode");
                // A blank value and the literal text "null" both print as a single space.
                if (TextUtils.isEmpty(itemCode) || "null".equals(itemCode))
                    itemCode = " ";

                it_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                it_cell.setPhrase(new Phrase(itemCode, blackFont));
                table.addCell(it_cell);
            }

            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(16);
            cell2.setPaddingBottom(16);
            cell2.setPaddingLeft(6);
            cell2.setPaddingRight(6);
            cell2.setBorder(0);
            cell2.setUseAscender(true);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);
            cell2.setHorizontalAlignment(Element.ALIGN_LEFT);

            if (LoopCounter % 2 == 0)
                cell2.setBackgroundColor(tbBgColor);
            else
                cell2.setBackgroundColor(null);

            // name and description
            Paragraph pg = new Paragraph(itemName, blackFont);
            pg.setPaddingTop(0);
            cell2.addElement(pg);

            if (TextUtils.isEmpty(itemDesc) || "null".equals(itemDesc))
                itemDesc = " ";

            Paragraph pg2 = new Paragraph(itemDesc, greyFont);
            pg2.setPaddingTop(0);
            // This is set before addCell, so the description cell and the numeric cells that reuse
            // cell2 all get 12 left padding.
            cell2.setPaddingLeft(12);
            cell2.addElement(pg2);

            table.addCell(cell2);

            // cell2 is reused, centred, for the unit price, quantity and tax columns of the same
            // row.
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.isShowUnitPrice()) {
                String itemRate = row.get("unit_price");
                itemRate = a_2.k(new StringBuilder(), currencySymbol, itemRate);
                cell2.setPhrase(new Phrase(itemRate, blackFont));
                table.addCell(cell2);
            }

            if (invoiceOptions.isShowQty()) {
                String itemQty = row.get("qty");
                a_2.t(itemQty, blackFont, cell2, table, cell2);
            }

            if (invoiceOptions.isShowTax()) {
                String itemTaxe = row.get("tax");
                String tax;

                // Only a tax that parses above 0 is shown with the "%" suffix. A null, zero,
                // negative or unparsable tax shows the localised no-tax text.
                if (itemTaxe != null) {
                    double Dtax = 0;
                    try {
                        Dtax = Double.parseDouble(itemTaxe);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (Dtax > 0)
                        tax = a_2.k(new StringBuilder(), row.get("tax"), "%");
                    else
                        tax = mContext.getResources().getString(R.string.no_tax);
                } else {
                    tax = mContext.getResources().getString(R.string.no_tax);
                }

                a_2.t(tax, blackFont, cell2, table, cell2);
            }

            //Item Amount
            PdfPCell it_cell_end = new PdfPCell();
            it_cell_end.setPaddingTop(16);
            it_cell_end.setPaddingBottom(16);
            it_cell_end.setPaddingLeft(6);
            it_cell_end.setPaddingRight(6);
            it_cell_end.setBorder(0);
            it_cell_end.setUseAscender(true);

            it_cell_end.setVerticalAlignment(Element.ALIGN_TOP);
            if (LoopCounter % 2 == 0)
                it_cell_end.setBackgroundColor(tbBgColor);
            else
                it_cell_end.setBackgroundColor(null);

            String itemAmountCur = a_2.k(new StringBuilder(), currencySymbol, itemAmount);

            Paragraph pg3 = new Paragraph(itemAmountCur, blackFont);
            pg3.setAlignment(Element.ALIGN_CENTER);

            it_cell_end.addElement(pg3);

            if (!TextUtils.isEmpty(itemDiscount)) {
                try {
                    double itemDiscD = Double.parseDouble(itemDiscount);
                    if (itemDiscD != 0) {
                        String discountStr;
                        // Negative discounts print their absolute value as a double after "(-", so
                        // "-5" gives "(-$5.0)". Positive ones print the stored text, so "5" gives
                        // "($5)". Zero or unparsable values add no line.
                        if (itemDiscD < 0)
                            discountStr = "(-" + currencySymbol + Math.abs(itemDiscD) + ")";
                        else
                            discountStr = "(" + currencySymbol + itemDiscount + ")";


                        Paragraph disCountPh = new Paragraph(discountStr, greyFont);
                        disCountPh.setAlignment(Element.ALIGN_CENTER);
                        it_cell_end.addElement(disCountPh);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            table.addCell(it_cell_end);
        }
        document.add(table);

        //######################### Footer #########################

        PdfPTable footer = new PdfPTable(2);
        footer.setWidthPercentage(96);
        footer.setSpacingBefore(24);

        PdfPCell payCell = new PdfPCell();
        payCell.setBorder(0);

        // The payment block appears only on invoices with payments shown. paymentInfo is read only
        // inside it, so it may be null just for estimates.
        if (date_type == 0 && paymentInfo.isShowPayment()) {
            payCell.setPaddingRight(12);

            PdfPTable payTable = new PdfPTable(2);
            payTable.setWidthPercentage(100);

            PdfPCell payTCell = new PdfPCell();
            payTCell.setBorder(0);
            payTCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Title cells span both columns of the payment table. payCel cells come in label/value
            // pairs and must stay in twos.
            payTCell.setColspan(2);
            payTCell.setPaddingTop(4);
            payTCell.setPaddingBottom(4);
            payTCell.setPaddingRight(12);

            PdfPCell payCel = new PdfPCell();
            payCel.setPaddingBottom(4);
            payCel.setPaddingTop(4);
            payCel.setPaddingRight(12);
            payCel.setBorder(0);
            payCel.setHorizontalAlignment(Element.ALIGN_LEFT);

            String recipientPayee = paymentInfo.getPayee();
            String sortCode = paymentInfo.getSortCode();
            String accountNumber = paymentInfo.getAccountNumber();

            // Bank Transfer
            if (paymentInfo.isBankTransferEnabled()) {
                String pay_by = lb.payBy;
                payTCell.setPhrase(new Phrase(pay_by, logoFont));
                payTable.addCell(payTCell);

                String bank_transfer = mContext.getResources().getString(R.string.bank_transfer);
                payTCell.setPhrase(new Phrase(bank_transfer, greyFont));
                payTable.addCell(payTCell);

                String bank_account_name = a_2.k(new StringBuilder(), lb.accountName, ":");
                payCel.setPhrase(new Phrase(bank_account_name, blackFont));
                payTable.addCell(payCel);

                if (TextUtils.isEmpty(recipientPayee) || "null".equals(recipientPayee))
                    recipientPayee = " ";

                payCel.setPhrase(new Phrase(recipientPayee, blackFont));
                payTable.addCell(payCel);

                String bank_sort_code = a_2.k(new StringBuilder(), lb.sortCode, ":");
                payCel.setPhrase(new Phrase(bank_sort_code, blackFont));
                payTable.addCell(payCel);

                if (TextUtils.isEmpty(sortCode) || "null".equals(sortCode))
                    sortCode = " ";

                payCel.setPhrase(new Phrase(sortCode, blackFont));
                payTable.addCell(payCel);

                String bank_account_number = a_2.k(new StringBuilder(), lb.accountNumber, ":");
                payCel.setPhrase(new Phrase(bank_account_number, blackFont));
                payTable.addCell(payCel);

                if (TextUtils.isEmpty(accountNumber) || "null".equals(accountNumber))
                    accountNumber = " ";

                a_2.t(accountNumber, blackFont, payCel, payTable, payCel);
            }

            // Paypal
            String payPalUrl = buildPayPalUrl(singleInvoice);
            // The URL is built first. A null result, meaning the app currency is not in the list,
            // hides the whole PayPal part even when PayPal is enabled.
            if (paymentInfo.isPayPalEnabled() && payPalUrl != null) {
                String pay_by = CommonUtils.appendResString(mContext, R.string.pay_by, new StringBuilder(), " PayPal");
                payTCell.setPhrase(new Phrase(pay_by, greyFont));
                payTable.addCell(payTCell);

                String billAccount = CommonUtils.appendResString(mContext, R.string.receiving_account, new StringBuilder(), ":");
                payCel.setPhrase(new Phrase(billAccount, blackFont));
                payTable.addCell(payCel);

                String paypalAccount = paymentInfo.getPayPalAccount();
                if (TextUtils.isEmpty(paypalAccount) || "null".equals(paypalAccount))
                    paypalAccount = " ";

                payCel.setPhrase(new Phrase(paypalAccount, blackFont));
                payTable.addCell(payCel);

                PdfPCell paypalCell = new PdfPCell();
                paypalCell.setColspan(2);
                paypalCell.setBorder(0);
                paypalCell.setPaddingRight(12);
                paypalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                paypalCell.setFixedHeight(42);

                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                // Android ignores the quality argument for PNG, so 100 has no effect here.
                BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.button_paypal).compress(Bitmap.CompressFormat.PNG, 100, stream1);
                Image img = Image.getInstance(stream1.toByteArray());
                img.scalePercent(75);
                Chunk c = new Chunk(img, 0, 0, true);
                // The button is a link only while something is owed. A zero or negative balance
                // leaves it as a plain image.
                if (balance > 0) {
                    c.setAnchor(payPalUrl);
                }
                paypalCell.addElement(c);
                payTable.addCell(paypalCell);

                Font pLogo = new Font(bf);
                pLogo.setSize(8);
                pLogo.setColor(new BaseColor(88, 88, 88));
                // A fresh cell replaces payTCell here. The payment note below therefore takes this
                // cell's span and padding rather than the bank-title settings.
                payTCell = new PdfPCell();
                payTCell.setColspan(2);
                payTCell.setBorder(0);
                payTCell.setPaddingRight(12);
                payTCell.setVerticalAlignment(Element.ALIGN_TOP);
                payTCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                payTCell.setPhrase(new Phrase("The safer, easier way to pay", pLogo));
                payTable.addCell(payTCell);
            }

            // payment note
            String paymentNote = paymentInfo.getPaymentNote();
            // Empty notes and the literal text "null" are skipped.
            if (!TextUtils.isEmpty(paymentNote) && !"null".equals(paymentNote)) {
                payTCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                payTCell.setPaddingTop(8);
                payTCell.setPhrase(new Phrase(paymentNote, blackFont));
                payTable.addCell(payTCell);
            }

            payCell.addElement(payTable);

        }
        // payCell is added even when empty, so the totals always land in the right-hand footer
        // column.
        footer.addCell(payCell);

        // ############total############

        PdfPCell totalCell = new PdfPCell();
        totalCell.setBorder(0);
        totalCell.setPaddingLeft(12);
        PdfPTable totalTable = a_2.f(2, 100);
        PdfPCell cell55 = new PdfPCell();
        cell55.setBorder(0);
        cell55.setPaddingTop(8);
        cell55.setPaddingBottom(8);
        cell55.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
        String labelSubtotal = lb.subtotal;
        cell55.setPhrase(new Phrase(labelSubtotal, blackFont));
        totalTable.addCell(cell55);

        cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);

        String subTotal = currencySymbol + singleInvoice.get("subtotal");

        cell55.setPhrase(new Phrase(subTotal, blackFont));
        totalTable.addCell(cell55);

        // A negative discount_amount is labelled as a discount and a positive one as a markup.
        // Both show the absolute value, so -10 gives "$10.0". Zero adds no row. A missing or
        // unparsable value throws into the catch, and the row is left out.
        String discount_amount = singleInvoice.get("discount_amount");
        try {
            double discountAmount = Double.parseDouble(discount_amount);

            if (discountAmount != 0) {
                String discountText;
                cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
                if (discountAmount < 0) {
                    discountText = mContext.getResources().getString(R.string.discount_from_subtotal);
                    cell55.setPhrase(new Phrase(discountText, blackFont));
                    totalTable.addCell(cell55);
                } else {
                    discountText = mContext.getResources().getString(R.string.markup_to_subtotal);
                    cell55.setPhrase(new Phrase(discountText, blackFont));
                    totalTable.addCell(cell55);
                }

                String discountAmountcur = currencySymbol + Math.abs(discountAmount);

                cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell55.setPhrase(new Phrase(discountAmountcur, blackFont));
                totalTable.addCell(cell55);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String labelTax = lb.tax;
        if ("0".equals(isTaxInclusive)) {
            labelTax = CommonUtils.concat(labelTax, "(Excl.)");
        } else {
            labelTax = CommonUtils.concat(labelTax, "(Incl.)");
        }
        cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell55.setPhrase(new Phrase(labelTax, blackFont));
        totalTable.addCell(cell55);

        cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);
        String tax = currencySymbol + singleInvoice.get("tax");
        cell55.setPhrase(new Phrase(tax, blackFont));
        totalTable.addCell(cell55);

        cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
        String labelTotal = lb.total;
        cell55.setPhrase(new Phrase(labelTotal, blackFont));
        totalTable.addCell(cell55);

        cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);
        String totalAmount = currencySymbol + singleInvoice.get("total");
        cell55.setPhrase(new Phrase(totalAmount, blackFont));
        totalTable.addCell(cell55);

        if (date_type == 0) {
            cell55.setPaddingBottom(12);
            cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
            String labelPaid = lb.paid;
            cell55.setPhrase(new Phrase(labelPaid, blackFont));
            totalTable.addCell(cell55);

            cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);
            String paidAmount = currencySymbol + singleInvoice.get("paid");
            cell55.setPhrase(new Phrase(paidAmount, blackFont));
            totalTable.addCell(cell55);

            // The paid stamp is drawn only on invoices with nothing owed. It is attached as a cell
            // event so it is painted behind the totals.
            if (balance <= 0) {
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                Image imageLogo = a_2.e(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.paid), Bitmap.CompressFormat.PNG, 100, stream1);
                ImageCellEvent imageCellEvent = new ImageCellEvent(imageLogo);
                totalCell.setCellEvent(imageCellEvent);
            }
        }

        totalCell.addElement(totalTable);
        footer.addCell(totalCell);

        document.add(footer);

        // ############Note############
        PdfPTable note = new PdfPTable(1);
        note.setWidthPercentage(96);
        note.setSpacingBefore(48);

        PdfPCell ntCell = new PdfPCell();
        ntCell.setBorder(0);
        ntCell.setPaddingTop(4);
        ntCell.setPaddingBottom(4);
        ntCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        ntCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String noteStr = singleInvoice.get("comment");
        if (!TextUtils.isEmpty(noteStr)) {
            String note_bank = lb.notes;
            ntCell.setPhrase(new Phrase(note_bank, logoFont));
            note.addCell(ntCell);

            ntCell.setPhrase(new Phrase(noteStr, blackFont));
            ntCell.setExtraParagraphSpace(6);
            note.addCell(ntCell);
        }

//        Terms
        if (invoiceOptions.isShowTermsConditions() && !TextUtils.isEmpty(invoiceOptions.getTermsConditions())) {
            ntCell.setPaddingTop(24);
            String terms = lb.termsConditions;
            ntCell.setPhrase(new Phrase(terms, logoFont));

            note.addCell(ntCell);
            ntCell.setPaddingTop(4);
            String term_con = invoiceOptions.getTermsConditions();
            Paragraph pParagraph = new Paragraph(term_con);
            pParagraph.setFont(blackFont);

            pParagraph.setExtraParagraphSpace(6);
            ntCell.addElement(pParagraph);
            note.addCell(ntCell);

        }
        document.add(note);

        if (invoiceOptions.isShowSignature()) {
            // Signature
            Bitmap signature = loadSignature(invoiceOptions.getSignatureName());
            // A blank name, a missing file or an undecodable file leaves out the whole signature
            // block.
            if (signature != null) {
                PdfPTable signTable = new PdfPTable(1);
                signTable.setSpacingBefore(48);
                signTable.setWidthPercentage(96);

                PdfPCell signCell = new PdfPCell();
                signCell.setBorder(0);
                signCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                signCell.setFixedHeight(70);

                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                Image imageLogo = a_2.e(signature, Bitmap.CompressFormat.PNG, 80, stream1);

                float w = imageLogo.getWidth();
                float h = 70;
                float rw = h / imageLogo.getHeight() * w;

                // The image is scaled to the 70pt cell height, and rw is its width at that height;
                // the x offset pushes it toward the right edge. A 200 x 100 signature gives rw =
                // 70 / 100 * 200 = 140 and an offset of 595 - 140 - 16 = 439.
                Chunk c = new Chunk(imageLogo, PageSize.A4.getWidth() - rw - 16, 0, true);
                signCell.addElement(c);
                signTable.addCell(signCell);

                long signDate = invoiceOptions.getSignatureDate();
                // A signature date of 0 means unset and prints the current date.
                if (signDate == 0)
                    signDate = System.currentTimeMillis();

                Font signDateFont = new Font(bf);
                signDateFont.setColor(new BaseColor(64, 64, 64));
                signDateFont.setSize(16f);
                PdfPCell signDateCell = new PdfPCell();
                signDateCell.setBorder(0);
                signDateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                String date = AppUtils.formatDottedDate(signDate);
                signDateCell.setPhrase(new Phrase(date, signDateFont));
                signDateCell.setPaddingTop(16);

                signTable.addCell(signDateCell);

                PdfPCell insideCell = new PdfPCell();
                insideCell.setPaddingLeft(12);
                insideCell.setPaddingRight(12);
                insideCell.setBorder(0);
                insideCell.addElement(signTable);

                document.add(signTable);
            }
        }


        // Add inner pictures
        if (singleInvoice.containsKey("in_attachments")) {
            String att = singleInvoice.get("in_attachments");
            if (!TextUtils.isEmpty(att)) {
                // Each line of the attachment list names one image, read from
                // <BaseDir>/Image/crop/<name>.jpg and placed on its own new page. A missing or
                // unreadable image is printed and skipped, and the rest still render.
                String[] attArray = att.split("\\n");
                float width = document.getPageSize().getWidth();
                float height = document.getPageSize().getHeight();
                float marginw = 12 * 2;

                float w1 = width - marginw;
                float h1 = height - marginw;

                for (int i = 0; i < attArray.length; i++) {
                    try {
                        document.newPage();

                        String name = attArray[i] + ".jpg";
                        Image image = Image.getInstance(BaseDir + "/Image/crop/" + name);

                        float w3 = document.getPageSize().getWidth() - marginw;
                        float h3 = document.getPageSize().getHeight() - marginw;
                        image.scaleToFit(w3, h3);

                        float w2 = image.getWidth();
                        float h2 = image.getHeight();
                        float ws = w1 / w2;
                        float hs = h1 / h2;
                        // The ratio repeats the fit scale on the image's own size, so realWidth
                        // and realHeight are the drawn size. Example on A4 (595 x 842): w1 = 571
                        // and h1 = 818. A 1000 x 2000 scan gives ratio = min(0.571, 0.409) =
                        // 0.409, so it is drawn at 409 x 818.
                        float ratio = Math.min(ws, hs);
                        float realWidth = w2 * ratio;
                        float realHeight = h2 * ratio;
                        // Centres the image horizontally and puts its top edge 12pt below the page
                        // top. With the 409 x 818 example: wx = (595 - 409) / 2 = 93 and hy = 842
                        // - 818 - 12 = 12.
                        float wx = (width - realWidth) / 2;
                        float hy = height - realHeight - 12;
                        image.setAbsolutePosition(wx, hy);
                        document.add(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        document.close();

        return pdf_file_path;
    }

    /**
     * Loads <BaseDir>/Image/photos/<f_name>.png. Returns null for a blank name or a missing file.
     * BitmapFactory also returns null for a file it cannot decode, so callers must check the
     * result.
     */
    public final Bitmap loadPhoto(String f_name) {
        if (TextUtils.isEmpty(f_name))
            return null;

        File photo_folder = new File(a_2.k(new StringBuilder(), BaseDir, "/Image/photos"));
        f_name = CommonUtils.concat(f_name, ".png");
        File f1 = new File(photo_folder, f_name);
        if (f1.exists())
            return BitmapFactory.decodeFile(f1.getPath());
        return null;
    }

    /**
     * Builds the PayPal checkout link for the invoice balance. currency and currencyCode are
     * parallel: the position of MyApplication.currency in one picks the code in the other. Returns
     * null when the app currency is not listed.
     */
    public final String buildPayPalUrl(Map<String, String> row_inf) {
        if (currency.contains(MyApplication.currency)) {
            int indexCurrency = currency.indexOf(MyApplication.currency);
            String curCode = currencyCode[indexCurrency];

            String total = row_inf.get("balance");
            String totalStr = "";

            // A blank or unparsable balance sends a total of "0".
            if (!TextUtils.isEmpty(total)) {
                // These currencies are sent without decimals
                if (indexCurrency == 8 || indexCurrency == 10 || indexCurrency == 13) {
                    try {
                        // intValue truncates, so "12.7" becomes "12". Other currencies round half
                        // up to two places, so "12.345" becomes "12.35".
                        totalStr = totalStr + new BigDecimal(total).intValue();
                    } catch (Exception e) {
                        totalStr = "0";
                        e.printStackTrace();
                    }
                } else {
                    try {
                        totalStr = totalStr + new BigDecimal(total).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                    } catch (Exception e) {
                        totalStr = "0";
                        e.printStackTrace();
                    }
                }
            } else
                totalStr = "0";

            String url = "https://payments.example/checkout?";
            return url + "email=" + MyApplication.userEmail + "&total=" + totalStr + "&currency=" + curCode;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as loadPhoto, but reads from <BaseDir>/Image/signature.
     */
    public final Bitmap loadSignature(String f_name) {
        if (TextUtils.isEmpty(f_name))
            return null;

        File signature_folder = new File(a_2.k(new StringBuilder(), BaseDir, "/Image/signature"));
        f_name = CommonUtils.concat(f_name, ".png");
        File f1 = new File(signature_folder, f_name);
        if (f1.exists()) {
            return BitmapFactory.decodeFile(f1.getPath());
        }
        return null;
    }

}
