package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.support.v4.media.b_2;
import android.text.TextPaint;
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

import app.invoice.draw.CommonUtils;
import invoice.ClientInfo;
import invoice.CompanyInfo;
import invoice.CustomLabels;
import invoice.InvoiceOptions;
import invoice.PaymentInfo;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lays out one invoice or estimate as an A4 PDF. It needs context, outputDir, baseFont and colors
 * set before createPdf2 is called, and baseDir when there are attachments.
 */
public final class InvoicePdfBuilder {

    public Context context;
    /**
     * 基础的文件目录
     */
    public String baseDir;
    public String outputDir;

    public BaseFont baseFont;

    public List<String> attachments;

    /**
     * 货币符号
     */
    public String currencySymbol = "$";

    public int[] colors;

    /**
     * Cell event that paints a fixed-size image behind a cell at layout time. It is used for the
     * paid stamp on the totals column.
     */
    public final class ImageCellEvent implements PdfPCellEvent {

        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        @Override
        public final void cellLayout(PdfPCell cell, Rectangle rect,
                                     PdfContentByte[] canvas) {
            try {
                // Drawing on the background canvas puts the stamp behind the cell's text, so the
                // totals stay readable through it.
                PdfContentByte cb = canvas[PdfPTable.BACKGROUNDCANVAS]; //选择背景画布
                // Always 90 x 90 points whatever the bitmap's size. Scaling is absolute, so
                // repeated layout calls give the same size.
                image.scaleAbsolute(90, 90); //控制图片大小
                // Placed 6 points left of the cell's left edge and resting on its bottom edge.
                image.setAbsolutePosition(rect.getLeft() - 6, rect.getBottom());       //控制位置
                cb.addImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds the invoice (or estimate) PDF and returns the path of the written file.
     */
    public final String createPdf2(String pdfName, InvoiceOptions options, CustomLabels labels,
                                   CompanyInfo company, PaymentInfo paymentInfo, ClientInfo clientInfo,
                                   ArrayList details, Map data) throws DocumentException, IOException {

        // Throws if date_type is missing or not a whole number. 0 builds an invoice, and any other
        // value builds an estimate, which has no payment terms, due date, paid or balance rows and
        // no payment block.
        int type = Integer.parseInt((String) data.get("date_type"));
        String taxIn = (String) data.get("tax_inclusive");

        TextPaint textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The output directory is created on demand. An existing file with the same name is
        // deleted before the writer opens it.
        File file = new File(outputDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        String filePath = b_2.r(new StringBuilder(), outputDir, "/", pdfName, ".pdf");
        File pdfFile = new File(filePath);
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        Rectangle pagesize = PageSize.A4;
        float defaultMarge = 12;
        // A 12 point margin on every side. The attachment pages below subtract 24, twice this
        // margin, to fit images inside it.
        Document document = new Document(pagesize, defaultMarge, defaultMarge, defaultMarge, defaultMarge);
        PdfWriter.getInstance(document, new FileOutputStream(filePath));
        document.open();

        // getColorIndex must be a valid index into colors, or this throws before any content is
        // written. The document is already open at this point.
        int colorId = colors[options.getColorIndex()];
        // Only the low 24 bits of the palette entry are used, as 0xRRGGBB, and any alpha byte is
        // dropped. 0x3366CC gives red 51, green 102 and blue 204.
        BaseColor customColor = new BaseColor((colorId & 0xff0000) >> 16, (colorId & 0xff00) >> 8, colorId & 0xff);

        Font contentFont, grayTitleFont, blueBorderFont, defaultFont, itemTitleFont, subTitleFont, commentTitleFont;

        contentFont = new Font(this.baseFont);
        contentFont.setColor(new BaseColor(64, 64, 64));
        contentFont.setSize(12);

        grayTitleFont = new Font(this.baseFont);
        grayTitleFont.setColor(new BaseColor(128, 128, 128));
        grayTitleFont.setSize(12);

        blueBorderFont = new Font(this.baseFont);
        blueBorderFont.setColor(customColor);
        blueBorderFont.setSize(12);
        blueBorderFont.setStyle(Font.BOLD);

        commentTitleFont = new Font(this.baseFont);
        commentTitleFont.setColor(customColor);
        commentTitleFont.setSize(16);

        itemTitleFont = new Font(this.baseFont);
        itemTitleFont.setColor(customColor);
        itemTitleFont.setSize(12);

        defaultFont = new Font(this.baseFont);
        defaultFont.setColor(new BaseColor(64, 64, 64));
        defaultFont.setSize(32);

        subTitleFont = new Font(this.baseFont);
        subTitleFont.setColor(new BaseColor(64, 64, 64));
        subTitleFont.setSize(16);

        /**
         * header section
         */
        PdfPTable topTable = org.bouncycastle.jce.provider.a_2.f(2, 100);
        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(0);

        /**
         * nested table for company's logo & text
         */
        PdfPTable companyLogoArea = new PdfPTable(1);
        companyLogoArea.setWidthPercentage(100);

        PdfPCell nestedCell = new PdfPCell();
        nestedCell.setBorder(0);
        // The big title is the invoice or estimate label in upper case, chosen by date_type.
        if (type == 0) {
            String invoice_title_in = labels.invoiceTitle.toUpperCase();
            nestedCell.setPhrase(new Phrase(invoice_title_in, defaultFont));
        } else {
            String invoice_title_es = labels.estimateTitle.toUpperCase();
            nestedCell.setPhrase(new Phrase(invoice_title_es, defaultFont));
        }
        companyLogoArea.addCell(nestedCell);

        // The company title line is only added when that option is on and company is not null.
        if (options.isShowCompanyTitle() && company != null) {
            org.bouncycastle.jce.provider.a_2.t(company.getTitle(), subTitleFont, nestedCell, companyLogoArea, nestedCell);
        }

        PdfPCell leftCell = new PdfPCell();
        leftCell.setBorder(0);
        leftCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        leftCell.addElement(companyLogoArea);
        // Both header cells carry the same 4 point bottom border in the theme colour, so the rule
        // runs across the full page width.
        leftCell.setBorderWidthBottom(4);
        leftCell.setBorderColorBottom(customColor);
        // Fixed height keeps the title block 130 points tall however many lines it has. Longer
        // content is cut off rather than stretching the header.
        leftCell.setFixedHeight(130);
        topTable.addCell(leftCell);

        /**
         * print logo
         */
        PdfPCell rightCell = new PdfPCell();
        rightCell.setBorder(0);
        rightCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        PdfPTable logoTable = new PdfPTable(1);
        logoTable.setWidthPercentage(100);
        // The logo is loaded only when it is not hidden and a path is set. If the bitmap cannot be
        // loaded, logoTable stays empty and the header keeps its right-hand rule.
        if (!options.isLogoHidden() && !TextUtils.isEmpty(options.getLogoPath())) {
            Bitmap logoBt = loadPhoto(options.getLogoPath());
            Log.e("logo bt", logoBt + "  ");
            if (logoBt != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image logo = org.bouncycastle.jce.provider.a_2.e(logoBt, Bitmap.CompressFormat.PNG,
                        80, baos);

                rightCell.setFixedHeight(90);
                rightCell.setImage(logo);

                logoTable.addCell(rightCell);
            }
        }

        // rightCell is replaced here. The cell holding the logo went into logoTable, and this new
        // cell wraps that table in the header row.
        rightCell = new PdfPCell();
        rightCell.setBorder(0);
        rightCell.addElement(logoTable);
        rightCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        rightCell.setBorderWidthBottom(4);
        rightCell.setBorderColorBottom(customColor);
        topTable.addCell(rightCell);
        document.add(topTable);
        /**
         * nested table for company's logo & text ended
         */

        /**
         *  print whole table, company & client details and invoice data
         */
        PdfPTable invoiceTopDetail = new PdfPTable(3);
        invoiceTopDetail.setWidthPercentage(100);
        invoiceTopDetail.setSpacingBefore(16);
        /**
         * top left column, print company details
         */
        PdfPTable companyDetail = new PdfPTable(1);
        companyDetail.setWidthPercentage(100);
        // With no company, the company details column is left out entirely.
        if (company != null) {

            String companyName = company.getName();
            String companyAddr1 = company.getAddress1();
            String companyAddr2 = company.getAddress2();
            String companyCity = company.getCity();
            String companyRegion = company.getRegion();
            String companyPostalCode = company.getPostalCode();
            String companyCountry = company.getCountry();
            String companyTaxStr = company.getTaxNumber();
            String companyVat = company.getTaxLabel();

            // An empty tax label falls back to the tax_id text. The tax line itself only prints
            // when a tax number exists and isShowTaxId is on.
            if (TextUtils.isEmpty(companyVat)) {
                companyVat = context.getResources().getString(R.string.tax_id);
            }

            nestedCell = new PdfPCell();
            nestedCell.setBorderWidth(0);

            if (!TextUtils.isEmpty(companyName)) {
                org.bouncycastle.jce.provider.a_2.t(companyName, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyAddr1)) {
                org.bouncycastle.jce.provider.a_2.t(companyAddr1, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyAddr2)) {
                org.bouncycastle.jce.provider.a_2.t(companyAddr2, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyCity)) {
                org.bouncycastle.jce.provider.a_2.t(companyCity, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyRegion)) {
                org.bouncycastle.jce.provider.a_2.t(companyRegion, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyPostalCode)) {
                org.bouncycastle.jce.provider.a_2.t(companyPostalCode, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyCountry)) {
                org.bouncycastle.jce.provider.a_2.t(companyCountry, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyTaxStr) && options.isShowTaxId()) {
                org.bouncycastle.jce.provider.a_2.t(TextHelper.concatThree(companyVat, ": ", companyTaxStr), contentFont,
                        nestedCell, companyDetail, nestedCell);
            }

            PdfPCell companyDetailWrapper = new PdfPCell();
            companyDetailWrapper.setBorder(0);
            companyDetailWrapper.addElement(companyDetail);
            invoiceTopDetail.addCell(companyDetailWrapper);
        }
        // top middle column: print client details
        PdfPTable clientDetail = new PdfPTable(new float[]{1f, 3f});
        clientDetail.setWidthPercentage(100);

        //1. client name
        PdfPCell lblCell = new PdfPCell();
        // lblCell is one object reused for every cell in this table, with its phrase reset before
        // each add, so its zero border applies to all of them.
        String titleStrVal = labels.billToTitle;
        lblCell.setPhrase(new Phrase(titleStrVal, blueBorderFont));
        lblCell.setBorder(0);
        clientDetail.addCell(lblCell);

        String accountNameVal = clientInfo.getName();
        lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
        clientDetail.addCell(lblCell);

        //2. contact
        if (!TextUtils.isEmpty(clientInfo.getContactName())) {
            // Only the first row carries the bill-to label. Each later row starts with an empty
            // label cell so its value lines up in the wider column.
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getContactName();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        //3. address
        if (!TextUtils.isEmpty(clientInfo.getAddress())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getAddress();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        //4. Phone No:
        if (!TextUtils.isEmpty(clientInfo.getPhone())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getPhone();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        //5. TaxTVA
        if (!TextUtils.isEmpty(clientInfo.getTaxNumber())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getTaxNumber();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        PdfPCell clientDetailWrapper = new PdfPCell();
        clientDetailWrapper.setBorder(0);
        clientDetailWrapper.addElement(clientDetail);
        invoiceTopDetail.addCell(clientDetailWrapper);

        /**
         * top right: print invoice data
         */
        PdfPTable invoiceDetailsCol = new PdfPTable(2);
        invoiceDetailsCol.setWidthPercentage(100);

        PdfPCell nestCell = new PdfPCell();
        nestCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        nestCell.setBorder(0);

        /**
         * 1. first row : invoice No:
         */
        String invoicePrefix;
        if (type == 0) {
            String invoice_number = labels.invoiceTitle;
            nestCell.setPhrase(new Phrase(invoice_number, blueBorderFont));
        } else {
            String mChineseInvoiceNr = labels.estimateTitle;
            nestCell.setPhrase(new Phrase(mChineseInvoiceNr, blueBorderFont));
        }
        invoiceDetailsCol.addCell(nestCell);

        /**
         * 2 second row : invoice no
         */
        if (type == 0) {
            // The number prefix is read from a different key for invoices and estimates.
            invoicePrefix = (String) data.get("in_prefix");
        } else {
            invoicePrefix = (String) data.get("es_prefix");
        }

        String invoiceNoVal;
        // TextUtils.isEmpty also treats a null prefix as empty, so a missing in_prefix or
        // es_prefix key takes the second branch.
        if (!TextUtils.isEmpty(invoicePrefix)) {
            invoiceNoVal = b_2.v("#", invoicePrefix).append((String) data.get("invoiceNum")).toString();
        } else {
            invoiceNoVal = b_2.u("#").append((String) data.get("invoiceNum")).toString();
        }
        org.bouncycastle.jce.provider.a_2.t(invoiceNoVal, contentFont, nestCell, invoiceDetailsCol, nestCell);

        /**
         * 3. third row : invoice date
         */
        String dateStrVal = type == 0 ? labels.invoiceDateTitle : labels.estimateDateTitle;
        org.bouncycastle.jce.provider.a_2.t(dateStrVal, blueBorderFont, nestCell, invoiceDetailsCol, nestCell);

        String invoiceDate = (String) data.get("invoiceDate");

        if (!TextUtils.isEmpty(invoiceDate)) {

            String dateVal = invoiceDate;
            nestCell.setPhrase(new Phrase(dateVal, contentFont));

        } else {
            org.bouncycastle.jce.provider.a_2.u("", nestCell);
        }
        invoiceDetailsCol.addCell(nestCell);

        // Payment terms and due date rows exist only on invoices, and only when the matching
        // option is on.
        if (type == 0) {
            if (options.isShowPaymentTerms()) {
                /**
                 * Print payment term NOT by default, it depends user's settings
                 */
                String payment_terms = labels.paymentTermsTitle;
                nestCell.setPhrase(new Phrase(payment_terms, blueBorderFont));
                invoiceDetailsCol.addCell(nestCell);
                // The term is printed as "NET " followed by the stored text, so "30" gives "NET
                // 30". A missing term leaves the value cell empty but keeps the label row.
                if (!TextUtils.isEmpty((CharSequence) data.get("termDay"))) {

                    String valueTerm = b_2.u("NET ").append((String) data.get("termDay")).toString();
                    nestCell.setPhrase(new Phrase(valueTerm, contentFont));

                } else {
                    org.bouncycastle.jce.provider.a_2.u("", nestCell);
                }
                invoiceDetailsCol.addCell(nestCell);
            }

            if (options.isShowDueDate()) {
                /**
                 * Print due date NOT by default, it depends user's settings
                 */

                String mDue_dates = labels.dueDateTitle;
                nestCell.setPhrase(new Phrase(mDue_dates, blueBorderFont));
                invoiceDetailsCol.addCell(nestCell);

                // Due date text is printed exactly as stored. A missing value still adds an empty
                // cell, keeping the label and value pairs intact.
                if (!TextUtils.isEmpty((CharSequence) data.get("dueDate"))) {
                    String mClosingSumVal = (String) data.get("dueDate");
                    nestCell.setPhrase(new Phrase(mClosingSumVal, contentFont));
                } else {
                    org.bouncycastle.jce.provider.a_2.u("", nestCell);
                }
                invoiceDetailsCol.addCell(nestCell);
            }
        }

        PdfPCell invoiceDetailsWrapper = new PdfPCell();
        invoiceDetailsWrapper.setBorder(0);
        invoiceDetailsWrapper.addElement(invoiceDetailsCol);
        invoiceTopDetail.addCell(invoiceDetailsWrapper);

        document.add(invoiceTopDetail);

        //================ print invoice details ============

        ArrayList<Float> list = new ArrayList<>();
        if (options.isShowItemCode()) {
            list.add(1f);
        }
        list.add(3f);
        if (options.isShowTax()) {
            list.add(1f);
        }
        if (options.isShowQuantity()) {
            list.add(1f);
        }
        if (options.isShowUnitPrice()) {
            list.add(1f);
        }
        // last cell
        list.add(1f);

        // The header and every item row must add exactly one cell for each weight here, or cells
        // move into the next row. All weights are 1 except the description's 3, so the order of
        // the optional columns in this list does not change their widths. With all columns shown
        // the weights are 1, 3, 1, 1, 1, 1, so the description gets 3/8 of the width.
        float[] widths = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            widths[i] = list.get(i);
        }

        PdfPTable itemDetail = new PdfPTable(widths);

        itemDetail.setWidthPercentage(100);
        itemDetail.setSpacingBefore(16);
        // The first row, the header, repeats at the top of each page the item table runs onto.
        itemDetail.setHeaderRows(1);

        PdfPHeaderCell hCell = new PdfPHeaderCell();
        // Header cells share a fixed 42 point height with 4 point rules above and below in the
        // theme colour.
        hCell.setFixedHeight(42f);
        hCell.setBorderWidth(0);
        hCell.setBorderColorTop(customColor);
        hCell.setBorderWidthTop(4);
        hCell.setBorderColorBottom(customColor);
        hCell.setBorderWidthBottom(4);
        hCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if (options.isShowItemCode()) {
            // print item code
            hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            String code = labels.itemCodeTitle;
            hCell.setPhrase(new Phrase(code, itemTitleFont));
            itemDetail.addCell(hCell);
        }

        // 2.print description
        hCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        hCell.setPaddingLeft(6);
        String descriptionHeaderText = labels.descriptionTitle;
        hCell.setPhrase(new Phrase(descriptionHeaderText, itemTitleFont));
        itemDetail.addCell(hCell);

        // Alignment set once here carries over to every later header cell. hCell also keeps the 6
        // point left padding from the description header.
        hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // 3. print unit_price
        if (options.isShowUnitPrice()) {
            String unitHeaderText = labels.unitPriceTitle;
            hCell.setPhrase(new Phrase(unitHeaderText, itemTitleFont));
            itemDetail.addCell(hCell);
        }

        // 4. print quantity
        if (options.isShowQuantity()) {
            String quantityHeaderText = labels.quantityTitle;
            hCell.setPhrase(new Phrase(quantityHeaderText, itemTitleFont));
            itemDetail.addCell(hCell);
        }

        // 5. print tax
        if (options.isShowTax()) {
            // Only the exact text "0" means tax exclusive. Null or any other value is labelled
            // inclusive, here and in the summary below.
            if ("0".equals(taxIn)) {
                String text = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.taxTitle, "(Excl.)");
                hCell.setPhrase(new Phrase(text, itemTitleFont));
            } else {
                String text = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.taxTitle, "(Incl.)");
                hCell.setPhrase(new Phrase(text, itemTitleFont));
            }

            itemDetail.addCell(hCell);
        }

        // 6. print total amount
        String totalHeaderText = labels.amountTitle;
        hCell.setPhrase(new Phrase(totalHeaderText, itemTitleFont));
        itemDetail.addCell(hCell);

        for (Map item : (ArrayList<Map>) details) {

            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(16);
            cell.setPaddingBottom(16);
            cell.setPaddingLeft(6);
            cell.setPaddingRight(6);
            cell.setBorder(0);
            cell.setBorderWidthBottom(1);
            // The 16 point top padding is measured from the font's ascender, so the first line
            // sits the same distance from the row rule in every column.
            cell.setUseAscender(true);
            // A 1 point light grey bottom border is the only rule between item rows. Every other
            // border is off.
            cell.setBorderColorBottom(new BaseColor(211, 211, 211));
            cell.setVerticalAlignment(Element.ALIGN_TOP);

            String name = (String) item.get("name");
            String amount = (String) item.get("amount");
            String discount = (String) item.get("discount");
            String description = (String) item.get("description");

            // 1. print item_code
            if (options.isShowItemCode()) {
                String itemCode = (String) item.get("itemCode");
                // Item fields may hold the literal text "null". Both that and empty text are
                // replaced by a single space so "null" never prints.
                if (TextUtils.isEmpty(itemCode) || "null".equals(itemCode)) {
                    itemCode = " ";
                }

                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPhrase(new Phrase(itemCode, contentFont));
                itemDetail.addCell(cell);
            }

            cell = new PdfPCell();
            cell.setPaddingTop(16);
            cell.setPaddingBottom(16);
            cell.setPaddingLeft(6);
            cell.setPaddingRight(6);
            cell.setBorder(0);
            cell.setBorderWidthBottom(1);
            cell.setUseAscender(true);
            cell.setBorderColorBottom(new BaseColor(211, 211, 211));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);

            // 2. print item description

            // 2.1 Print item name
            Paragraph p1 = new Paragraph(name, contentFont);
            p1.setPaddingTop(0);
            cell.addElement(p1);

            // 2.2 Print item description
            String detailDescription = description;
            // Same rule as the item code: empty or "null" becomes a single space under the item
            // name.
            if (TextUtils.isEmpty(detailDescription) || "null".equals(detailDescription)) {
                detailDescription = " ";
            }
            Paragraph p2 = new Paragraph(detailDescription, grayTitleFont);
            p2.setPaddingTop(0);
            cell.addElement(p2);
            itemDetail.addCell(cell);

            // The same cell object, with its paddings and row rule, is reused for the price,
            // quantity and tax columns, now centred.
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);

            // 3. print item unit
            if (options.isShowUnitPrice()) {
                String unit_price = (String) item.get("unit_price");
                String unitPriceVal = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol, unit_price);
                cell.setPhrase(new Phrase(unitPriceVal, contentFont));
                itemDetail.addCell(cell);
            }

            // 4. print item quantity
            if (options.isShowQuantity()) {
                org.bouncycastle.jce.provider.a_2.t((String) item.get("qty"), contentFont, cell, itemDetail, cell);
            }

            // 5. print tax
            if (options.isShowTax()) {
                String taxVal;
                // A missing tax shows no_tax. So does text that cannot be parsed, since it leaves
                // the value at 0, and so does any value of 0 or less. A positive value keeps its
                // original text, so "7.5" becomes "7.5%".
                if (item.get("tax") != null) {
                    double itemTaxValue = 0;
                    try {
                        itemTaxValue = Double.parseDouble((String) item.get("tax"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (itemTaxValue > 0) {
                        taxVal = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), (String) item.get("tax"), "%");
                    } else {
                        taxVal = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    taxVal = context.getResources().getString(R.string.no_tax);
                }

                org.bouncycastle.jce.provider.a_2.t(taxVal, contentFont, cell, itemDetail, cell);
            }

            // The amount column gets a fresh cell because it holds stacked paragraphs: the total,
            // plus an optional discount line under it.
            cell = new PdfPCell();
            cell.setPaddingTop(16);
            cell.setPaddingBottom(16);
            cell.setPaddingLeft(6);
            cell.setPaddingRight(6);
            cell.setBorder(0);
            cell.setBorderWidthBottom(1);
            cell.setUseAscender(true);
            cell.setBorderColorBottom(new BaseColor(211, 211, 211));
            cell.setVerticalAlignment(Element.ALIGN_TOP);

            // 6. print total
            String totalVal = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol, amount);
            Paragraph total = new Paragraph(totalVal, contentFont);

            total.setAlignment(Element.ALIGN_CENTER);
            cell.addElement(total);

            if (!TextUtils.isEmpty(discount)) {
                double discount_num = 0;
                try {
                    discount_num = Double.parseDouble(discount);
                    if (discount_num != 0) {
                        // Negative discounts are rebuilt from the parsed double, so "-5" shows as
                        // "(-$5.0)". Positive ones keep the original text, so "5" shows as "($5)".
                        // Zero, or text that does not parse, adds no second line.
                        if (discount_num < 0) {
                            discount = "(-" + currencySymbol + Math.abs(discount_num) + ")";
                        } else {
                            discount = "(" + currencySymbol + discount + ")";
                        }
                        total = new Paragraph(discount, grayTitleFont);
                        total.setAlignment(Element.ALIGN_CENTER);
                        cell.addElement(total);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            itemDetail.addCell(cell);

        }
        document.add(itemDetail);

        PdfPTable invoiceSummary = new PdfPTable(2);
        invoiceSummary.setWidthPercentage(100);
        invoiceSummary.setSpacingBefore(24);

        PdfPCell cell2 = new PdfPCell();
        cell2.setBorder(0);

        String balanceCents = (String) data.get("balance");
        double balanceNum = 0d;
        try {
            // A missing or non-numeric balance leaves balanceNum at 0. That counts as paid below,
            // so the PayPal link is not attached and the paid stamp is drawn.
            balanceNum = Double.parseDouble(balanceCents);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            if (paymentInfo.isShowPaymentInfo()) {
                cell2.setPaddingRight(12);
                PdfPTable paypalDetail = new PdfPTable(2);
                paypalDetail.setWidthPercentage(100);

                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(0);
                cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                // Colspan 2 makes headings and notes fill a whole row of the two-column payment
                // table. nestedCell2 supplies the label and value pairs.
                cell3.setColspan(2);
                cell3.setPaddingTop(4);
                cell3.setPaddingBottom(4);
                cell3.setPaddingRight(12);

                PdfPCell nestedCell2 = new PdfPCell();
                nestedCell2.setPaddingBottom(4);
                nestedCell2.setPaddingTop(4);
                nestedCell2.setPaddingRight(12);

                // 1.2 set default alignment for mid
                nestedCell2.setBorder(0);
                nestedCell2.setHorizontalAlignment(Element.ALIGN_LEFT);

                if (paymentInfo.isBankTransferEnabled()) {
                    String bankTitle = labels.paymentTitle;
                    cell3.setPhrase(new Phrase(bankTitle, commentTitleFont));
                    paypalDetail.addCell(cell3);

                    String bankTranster = context.getResources().getString(R.string.bank_transfer);
                    cell3.setPhrase(new Phrase(bankTranster, grayTitleFont));
                    paypalDetail.addCell(cell3);


                    String bankNameTitle = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.bankNameTitle, ":");
                    nestedCell2.setPhrase(new Phrase(bankNameTitle, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String bankName = paymentInfo.getBankName();
                    if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                        bankName = " ";
                    }
                    nestedCell2.setPhrase(new Phrase(bankName, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String accountHolderTitle = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.accountHolderTitle, ":");
                    nestedCell2.setPhrase(new Phrase(accountHolderTitle, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String accountHolderName = paymentInfo.getAccountHolder();
                    if (TextUtils.isEmpty(accountHolderName) || "null".equals(accountHolderName)) {
                        accountHolderName = " ";
                    }
                    nestedCell2.setPhrase(new Phrase(accountHolderName, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String iBanTitle = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.ibanTitle, ":");
                    nestedCell2.setPhrase(new Phrase(iBanTitle, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String iBanValue = paymentInfo.getIban();
                    if (TextUtils.isEmpty(iBanValue) || "null".equals(iBanValue)) {
                        iBanValue = " ";
                    }

                    org.bouncycastle.jce.provider.a_2.t(iBanValue, contentFont, nestedCell2, paypalDetail, nestedCell2);

                }

                String paypal_url = buildPayPalUrl(data);
                // buildPayPalUrl is called even when PayPal is disabled. A null URL hides the
                // whole PayPal block, heading, account row and button alike.
                if (paymentInfo.isPayPalEnabled() && paypal_url != null) {

                    String payby = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");
                    cell3.setPhrase(new Phrase(payby, grayTitleFont));
                    paypalDetail.addCell(cell3);

                    String receivingAcct = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                    nestedCell2.setPhrase(new Phrase(receivingAcct, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String paypalAcct = paymentInfo.getPayPalAccount();

                    if (TextUtils.isEmpty(paypalAcct) || "null".equals(paypalAcct)) {
                        paypalAcct = " ";
                    }
                    nestedCell2.setPhrase(new Phrase(paypalAcct, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    PdfPCell paypalImg = new PdfPCell();
                    paypalImg.setColspan(2);
                    paypalImg.setBorder(0);
                    paypalImg.setPaddingRight(12);
                    paypalImg.setHorizontalAlignment(Element.ALIGN_CENTER);
                    paypalImg.setFixedHeight(42);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    // The PayPal button comes from an app bitmap resource, encoded as full-quality
                    // PNG and shown at 75%.
                    Image pImg = Image.getInstance(baos.toByteArray());
                    pImg.scalePercent(75);
                    Chunk mChunk = new Chunk(pImg, 0, 0, true);
                    // The PayPal button links out only while money is owed. On a settled invoice
                    // the button is still shown but cannot be clicked.
                    if (balanceNum > 0) {
                        mChunk.setAnchor(paypal_url);
                    }
                    paypalImg.addElement(mChunk);

                    paypalDetail.addCell(paypalImg);

                    Font smallFont = new Font(this.baseFont);
                    smallFont.setSize(8);
                    smallFont.setColor(new BaseColor(88, 88, 88));

                    // the payment note below reuses this cell
                    cell3 = new PdfPCell();
                    cell3.setColspan(2);
                    cell3.setBorder(0);
                    cell3.setPaddingRight(12);
                    cell3.setVerticalAlignment(Element.ALIGN_TOP);
                    cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell3.setPhrase(new Phrase("The safer, easier way to pay", smallFont));
                    paypalDetail.addCell(cell3);

                }

                String mPayment_note = paymentInfo.getPaymentNote();
                if (!TextUtils.isEmpty(mPayment_note) && !"null".equals(mPayment_note)) {
                    cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell3.setPaddingTop(8);
                    cell3.setPhrase(new Phrase(mPayment_note, contentFont));
                    paypalDetail.addCell(cell3);
                }


                cell2.addElement(paypalDetail);
            }
        }

        // The left summary cell is added even when it is empty, so the totals always fall in the
        // right-hand column.
        invoiceSummary.addCell(cell2);

        cell2 = new PdfPCell();
        cell2.setBorder(0);
        cell2.setPaddingLeft(12);

        PdfPTable accInfoDetail = org.bouncycastle.jce.provider.a_2.f(2, 100);

        PdfPCell cell4 = new PdfPCell();
        cell4.setBorder(0);
        cell4.setPaddingTop(8);
        cell4.setPaddingBottom(8);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);

        String mSubtotal = labels.subtotalTitle;

        cell4.setPhrase(new Phrase(mSubtotal, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Subtotal, tax, total, paid and balance values are printed as currency symbol plus the
        // stored text, with no parsing or rounding.
        String subtotalVal = currencySymbol + (String) data.get("subtotal");
        cell4.setPhrase(new Phrase(subtotalVal, contentFont));
        accInfoDetail.addCell(cell4);

        String discount_amount = (String) data.get("discount_amount");
        try {
            cell4.setHorizontalAlignment(Element.ALIGN_LEFT);

            // Throws on a null or non-numeric amount. The exception is only printed and the
            // discount row is skipped. Left alignment is set before the parse, so it holds either
            // way for the tax label.
            double val = Double.parseDouble(discount_amount);
            if (val != 0) {
                // A negative amount is a discount and anything else non-zero is a markup. Only the
                // absolute value is printed, so -12.5 shows as "$12.5" next to the discount label.
                boolean isDiscount = val < 0;

                String mDiscount = "";

                if (isDiscount) {
                    mDiscount = context.getResources().getString(R.string.discount_from_subtotal);
                    cell4.setPhrase(new Phrase(mDiscount, contentFont));
                    accInfoDetail.addCell(cell4);
                } else {
                    mDiscount = context.getResources().getString(R.string.markup_to_subtotal);
                    cell4.setPhrase(new Phrase(mDiscount, contentFont));
                    accInfoDetail.addCell(cell4);
                }

                cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
                String discountVal = currencySymbol + Math.abs(val);
                cell4.setPhrase(new Phrase(discountVal, contentFont));
                accInfoDetail.addCell(cell4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String txt1 = labels.taxTitle;

        // Same "0" test on tax_inclusive as the item table header, so both labels always agree.
        String s = "0".equals(taxIn) ? CommonUtils.concat(txt1, "(Excl.)") : CommonUtils.concat(txt1, "(Incl.)");

        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setPhrase(new Phrase(s, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
        String taxVal = currencySymbol + (String) data.get("tax");
        cell4.setPhrase(new Phrase(taxVal, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        String tTotal = labels.totalTitle;
        cell4.setPhrase(new Phrase(tTotal, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);

        String totalVal = currencySymbol + (String) data.get("total");
        cell4.setPhrase(new Phrase(totalVal, contentFont));
        accInfoDetail.addCell(cell4);

        if (type == 0) {
            // The padding set here stays on cell4, so the paid label and value both get 12 points
            // of bottom padding above the balance rule.
            cell4.setPaddingBottom(12);
            cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
            String paid_title = labels.paidTitle;
            cell4.setPhrase(new Phrase(paid_title, contentFont));
            accInfoDetail.addCell(cell4);

            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);

            String mPaid_total = currencySymbol + (String) data.get("paid");
            cell4.setPhrase(new Phrase(mPaid_total, contentFont));
            accInfoDetail.addCell(cell4);

            Font myFont2 = new Font(this.baseFont);
            myFont2.setSize(18);
            myFont2.setStyle(Font.FontStyle.BOLD.getValue());
            myFont2.setColor(64, 64, 64);

            // The balance row stands apart with a 6 point top rule in the theme colour, a fixed 52
            // point height and 18 point bold text.
            PdfPCell balanceCent = new PdfPCell();
            balanceCent.setBorder(0);
            balanceCent.setBorderColorTop(customColor);
            balanceCent.setBorderWidthTop(6);
            balanceCent.setFixedHeight(52f);
            balanceCent.setVerticalAlignment(Element.ALIGN_MIDDLE);

            balanceCent.setHorizontalAlignment(Element.ALIGN_LEFT);
            String balanceTitle = labels.balanceTitle;

            balanceCent.setPhrase(new Phrase(balanceTitle, myFont2));
            accInfoDetail.addCell(balanceCent);

            balanceCent.setHorizontalAlignment(Element.ALIGN_RIGHT);

            String balanceAmount = currencySymbol + (String) data.get("balance");
            balanceCent.setPhrase(new Phrase(balanceAmount, myFont2));
            accInfoDetail.addCell(balanceCent);

            // The stamp is tied to the totals wrapper cell through a cell event, so it is drawn
            // when that cell is laid out, not added as content. It only appears on invoices.
            if (balanceNum <= 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                Image paidImg = org.bouncycastle.jce.provider.a_2.e(bitmap, Bitmap.CompressFormat.PNG, 100, baos);

                PdfPCellEvent cellEvent = new ImageCellEvent(paidImg);
                cell2.setCellEvent(cellEvent);
            }
        }
        cell2.addElement(accInfoDetail);
        invoiceSummary.addCell(cell2);
        document.add(invoiceSummary);

        PdfPTable invoiceFooter = new PdfPTable(1);
        invoiceFooter.setWidthPercentage(100);
        invoiceFooter.setSpacingBefore(48);

        PdfPCell cell5 = new PdfPCell();
        cell5.setBorder(0);
        cell5.setPaddingTop(4);
        cell5.setPaddingBottom(4);
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String comment = (String) data.get("comment");
        // The comment heading and text appear only when a comment is present. Notes need both the
        // option and non-empty text.
        if (!TextUtils.isEmpty(comment)) {
            String commentText = labels.commentTitle;
            cell5.setPhrase(new Phrase(commentText, commentTitleFont));
            invoiceFooter.addCell(cell5);
            cell5.setPhrase(new Phrase(comment, contentFont));
            cell5.setExtraParagraphSpace(6);
            invoiceFooter.addCell(cell5);
        }


        // print notes
        if (options.isShowNotes() && !TextUtils.isEmpty(options.getNotes())) {
            // The notes heading gets 24 points of top padding to separate it from the comment. The
            // padding then goes back to 4 for the notes text.
            cell5.setPaddingTop(24);
            String noteStr = labels.notesTitle;
            cell5.setPhrase(new Phrase(noteStr, commentTitleFont));
            invoiceFooter.addCell(cell5);
            cell5.setPaddingTop(4);
            String notesVal = options.getNotes();
            Paragraph p2 = new Paragraph(notesVal);
            p2.setFont(contentFont);
            p2.setExtraParagraphSpace(6);
            cell5.addElement(p2);
            invoiceFooter.addCell(cell5);
        }

        document.add(invoiceFooter);

        if (options.isShowSignature()) {
            String signaturePath = options.getSignaturePath();
            Bitmap signatureBmp = loadSignature(signaturePath);
            if (signatureBmp != null) {
                PdfPTable signatureTable = new PdfPTable(1);
                signatureTable.setSpacingBefore(48);
                signatureTable.setWidthPercentage(100);
                PdfPCell signatureCell = new PdfPCell();
                signatureCell.setBorder(0);
                signatureCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                // The 70 point fixed height is the same 70 used to scale the signature width
                // below.
                signatureCell.setFixedHeight(70);

                // Render signature
                ByteArrayOutputStream bsignature = new ByteArrayOutputStream();
                Image myImg = org.bouncycastle.jce.provider.a_2.e(signatureBmp, Bitmap.CompressFormat.PNG,
                        80, bsignature);

                float width = myImg.getWidth();
                // Float division, since getHeight returns a float. This is the width the signature
                // has once scaled to the 70 point cell height. A 300 x 140 image gives 70 / 140 *
                // 300 = 150.
                float width1 = 70 / myImg.getHeight() * width;
                // The chunk offset pushes the signature toward the right edge and leaves 16 points
                // spare. With a 150 point wide image the offset is 595 - 150 - 16 = 429 on A4.
                signatureCell.addElement(new Chunk(myImg, PageSize.A4.getWidth() - width1 - 16, 0, true));
                signatureTable.addCell(signatureCell);

                // render date
                long signDate = options.getSignatureDate();
                // A signature date of 0 is printed as the time the PDF is built.
                if (signDate == 0) {
                    signDate = System.currentTimeMillis();
                }
                Font signatureFont = new Font(this.baseFont);
                signatureFont.setColor(new BaseColor(64, 64, 64));
                signatureFont.setSize(16);

                PdfPCell dateCell = new PdfPCell();
                dateCell.setBorder(0);
                dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                String dottedDate = AppUtils.formatDottedDate(signDate);
                dateCell.setPhrase(new Phrase(dottedDate, signatureFont));
                dateCell.setPaddingTop(16);
                signatureTable.addCell(dateCell);

                document.add(signatureTable);
            }
        }


        // attach images
        if (data.containsKey("in_attachments")) {
            String attachmentInStr = (String) data.get("in_attachments");
            if (!TextUtils.isEmpty(attachmentInStr)) {
                // Attachment names are separated by line breaks. Each is read as
                // baseDir/Image/crop/<name>.jpg and placed on its own page.
                String[] array = attachmentInStr.split("\\n");

                float maxWidth = document.getPageSize().getWidth() - 24;
                float maxHeight = document.getPageSize().getHeight() - 24;
                Image image = null;
                for (int j = 0; j < array.length; j++) {
                    try {
                        document.newPage();
                        String local_photo = array[j] + ".jpg";
                        image = Image.getInstance(baseDir + "/Image/crop/" + local_photo);

                        image.scaleToFit(document.getPageSize().getWidth() - 24, document.getPageSize().getHeight() - 24);

                        // Center horizontally
                        // Scale the image
                        float scaleW = maxWidth / image.getWidth();
                        // The scale is worked out from the image's own width and height, which
                        // scaleToFit above leaves unchanged, so this factor agrees with the size
                        // scaleToFit set. For example, a 1142 x 818 image on A4 (595 x 842, so
                        // maxWidth 571 and maxHeight 818) gives scaleW 0.5 and scaleH 1.0, and the
                        // smaller one, 0.5, wins.
                        float scaleH = maxHeight / image.getHeight();
                        float scaleFactor = Math.min(scaleW, scaleH);

                        float documentWidth = image.getWidth() * scaleFactor; //document_width is the required width
                        float documentHeight = image.getHeight() * scaleFactor; //document_height is the required height
                        // Centres the image across the page and pins its top edge one margin below
                        // the top of the page. In the 1142 x 818 example the drawn size is 571 x
                        // 409, so x = (595 - 571) / 2 = 12 and y = 842 - 409 - 12 = 421.
                        image.setAbsolutePosition((document.getPageSize().getWidth() - documentWidth) / 2, document.getPageSize().getHeight() - documentHeight - defaultMarge);

                        document.add(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // Closing the document writes the PDF to disk. The returned path is the same one the
        // writer was opened on.
        document.close();
        return filePath;

    }




}
