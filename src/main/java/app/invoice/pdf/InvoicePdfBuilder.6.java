package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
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

import common.Helpers;
import model.ClientInfo;
import model.CompanyInfo;
import model.InvoiceOptions;
import model.CustomLabels;
import model.PaymentInfo;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Builds the invoice and estimate PDF documents.
public final class InvoicePdfBuilder {

    /**
     * Every font in the document is built from this base font, so it must be set before a PDF is
     * built.
     */
    public BaseFont baseFont;

    /**
     * Prefixed directly to every printed amount, with no space between.
     */
    public String currencySymbol = "$";
    /**
     * ARGB colour ints, one per design, indexed by the invoice's colour index.
     */
    public int[] colors;

    /**
     * Root directory that attachment images are read from.
     */
    public String baseDir;

    /**
     * Directory the PDFs are written to. It is created if missing.
     */
    public String outputDir;

    /**
     * Used to load string and image resources. It must be set before a PDF is built.
     */
    public Context context;

    public List<String> attachments;

    /**
     * Draws an image at the bottom left of a cell, used for the "paid" stamp.
     */
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        /**
         * Runs when the cell is laid out, so the stamp follows wherever the totals cell lands on
         * the page. Any failure is only logged, so a bad image never stops the document from
         * finishing.
         */
        @Override
        public final void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
            try {
                // Index 1 of the canvas array is iText's background canvas, so the stamp is drawn
                // beneath the cell's text and the totals stay readable over it.
                final PdfContentByte cb = canvas[1];
                // 90 x 90 points matches the fixed height of the logo cell. The 6 point shift left
                // pulls the stamp slightly past the cell's left edge.
                image.scaleAbsolute(90f, 90f);
                image.setAbsolutePosition(rect.getLeft() - 6, rect.getBottom());
                cb.addImage(image);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the PDF to outputDir/<invoiceNum>.pdf and returns that path. A file already there is
     * replaced. baseFont, colors, context and outputDir must be set first. clientInfo must not be
     * null, and paymentInfo must not be null for invoices. companyInfo may be null, which leaves
     * the company block empty. An empty item list gives a table with only its header row.
     */
    public final String createInvoicePdf3(String invoiceNum, InvoiceOptions invoiceOptions,
                                    CustomLabels customLabels, CompanyInfo companyInfo, PaymentInfo paymentInfo,
                                    ClientInfo clientInfo, ArrayList<Map<String, String>> items, Map<String, String> displayInfo) throws DocumentException, IOException {

        // A "date_type" of 0 builds an invoice. Any other number builds an estimate. A missing or
        // non-numeric value throws NumberFormatException.
        int invoiceFlag = Integer.parseInt(displayInfo.get("date_type"));
        String taxInclusive = displayInfo.get("tax_inclusive");

        File dir = new File(outputDir);
        // Creates any missing parent directories, so a fresh install can write without setup.
        if(!dir.exists()) dir.mkdirs();

        // The invoiceNum parameter only names the file. The number printed on the page comes from
        // displayInfo "invoiceNum".
        final String filename = outputDir + "/" + invoiceNum + ".pdf";

        File file = new File(filename);
        if(file.exists()) file.delete();

        Document document = new Document(
                PageSize.A4, 12, 12, 12, 12);

        PdfWriter.getInstance(document, new FileOutputStream(filename));

        document.open();

        // Primary color of the selected design
        int clrOption = invoiceOptions.getColorIndex();
        // getColorIndex must be a valid index into colors, or this throws before any content is
        // added.
        int primaryColor = colors[clrOption];
        // The colour ints are ARGB. The alpha byte is dropped. For example, 0xFF3366CC gives red
        // 51, green 102 and blue 204.
        BaseColor primaryClr = new BaseColor((primaryColor & 0x00ff0000) >> 16,
                (primaryColor & 0x0000ff00) >> 8, (primaryColor & 0x000000ff));

        Font valueFont = new Font(baseFont);
        valueFont.setColor(new BaseColor(64, 64, 64));
        valueFont.setSize(12);

        Font labelFont = new Font(baseFont);
        labelFont.setColor(new BaseColor(64, 64, 64));
        labelFont.setSize(12);
        labelFont.setStyle(Font.BOLD);

        Font paleFont = new Font(baseFont);
        paleFont.setColor(new BaseColor(128, 128, 128));
        paleFont.setSize(12);

        Font headingFont = new Font(baseFont);
        headingFont.setColor(new BaseColor(64, 64, 64));
        headingFont.setSize(16);

        Font headerFont = new Font(baseFont);
        // Header text is white only for design indexes 2, 3, 4 and 6. Every other index uses dark
        // grey on the primary-colour background.
        if(invoiceOptions.getColorIndex() == 2
                || invoiceOptions.getColorIndex() == 3
                || invoiceOptions.getColorIndex() == 4
                || invoiceOptions.getColorIndex() == 6) {
            headerFont.setColor(new BaseColor(255, 255, 255));
        } else {
            headerFont.setColor(new BaseColor(64, 64, 64));
        }
        headerFont.setSize(12);

        Font titleFont = new Font(baseFont);
        titleFont.setColor(new BaseColor(64, 64, 64));
        titleFont.setSize(32);

        // The header band splits 3:2. Title, company and invoice details take 60%, and logo plus
        // balance take 40%.
        PdfPTable indivContainer = new PdfPTable(new float[] { 3.0f, 2.0f });
        indivContainer.setWidthPercentage(100);

        PdfPTable content3 = new PdfPTable(1);
        content3.setWidthPercentage(100);

        // Set the title
        PdfPCell mainCell = new PdfPCell();
        mainCell.setBorder(Rectangle.NO_BORDER);
        if(invoiceFlag == 0) {
            String str = customLabels.invoice.toUpperCase();
            mainCell.setPhrase(new Phrase(str, titleFont));
        } else {
            String str = customLabels.estimate.toUpperCase();
            mainCell.setPhrase(new Phrase(str, titleFont));
        }
        content3.addCell(mainCell);

        // Inside the left 60%, company details get 2 parts and invoice/client details get 3.
        PdfPTable internalTab2 = new PdfPTable(new float[] { 2.0f, 3.0f });
        internalTab2.setWidthPercentage(100);

        PdfPTable subTableLeft = new PdfPTable(1);
        subTableLeft.setWidthPercentage(100);

        // Company details - left column
        if(invoiceOptions.isTitleLineShown() && companyInfo != null) {
            mainCell = new PdfPCell();
            mainCell.setBorder(Rectangle.NO_BORDER);

            org.bouncycastle.jce.provider.a_2.t(companyInfo.getTitleLine(), labelFont,
                    mainCell, subTableLeft, mainCell);
        }

        if(companyInfo != null) {
            String companyName = companyInfo.getCompanyName();
            String address1 = companyInfo.getAddressLine1();
            String address2 = companyInfo.getAddressLine2();
            String city = companyInfo.getCity();
            String state = companyInfo.getState();
            String postcode = companyInfo.getPostcode();
            String phone = companyInfo.getPhone();
            String taxLabel = companyInfo.getTaxNumber();
            String taxId = companyInfo.getTaxLabel();

            // Falls back to the localized default label when no custom label is set.
            if(TextUtils.isEmpty(taxId)) {
                taxId = context.getResources().getString(R.string.tax_id);
            }

            mainCell = new PdfPCell();
            mainCell.setBorder(Rectangle.NO_BORDER);
            mainCell.setPaddingRight(4f);

            if(!TextUtils.isEmpty(companyName)) {
                org.bouncycastle.jce.provider.a_2.t(companyName, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(address1)) {
                org.bouncycastle.jce.provider.a_2.t(address1, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(address2)) {
                org.bouncycastle.jce.provider.a_2.t(address2, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(city)) {
                org.bouncycastle.jce.provider.a_2.t(city, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(state)) {
                org.bouncycastle.jce.provider.a_2.t(state, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(postcode)) {
                org.bouncycastle.jce.provider.a_2.t(postcode, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(phone)) {
                org.bouncycastle.jce.provider.a_2.t(phone, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(taxLabel)) {
                if(invoiceOptions.isTaxIdShown()) {
                    org.bouncycastle.jce.provider.a_2.t(TextHelper.concatThree(taxId,
                            ": ", taxLabel), valueFont, mainCell, subTableLeft, mainCell);

                }
            }
        }

        PdfPCell subCellLeft = new PdfPCell();
        subCellLeft.setBorder(Rectangle.NO_BORDER);

        subCellLeft.addElement(subTableLeft);
        internalTab2.addCell(subCellLeft);

        // Invoice details - right table
        PdfPTable subTableRight = new PdfPTable(2);
        subTableRight.setWidthPercentage(100);

        PdfPCell subCellRight = new PdfPCell();
        subCellRight.setBorder(Rectangle.NO_BORDER);

        if(invoiceFlag == 0) {
            String str = customLabels.invoice;
            // iText's addCell adds a copy of the cell as it is now. That is why this one cell
            // object can be reused, with a new phrase and alignment before each add.
            subCellRight.setPhrase(new Phrase(str, labelFont));
        } else {
            String str = customLabels.estimate;
            subCellRight.setPhrase(new Phrase(str, labelFont));
        }
        subTableRight.addCell(subCellRight);

        String prefix;
        if(invoiceFlag == 0) {
            prefix = displayInfo.get("in_prefix");
        } else {
            prefix = displayInfo.get("es_prefix");
        }

        String invoiceNumText;
        if(!TextUtils.isEmpty(prefix)) {
            // For example, prefix "INV-" and number "0042" give "#INV-0042". An empty prefix gives
            // "#0042".
            invoiceNumText = "#" + prefix + displayInfo.get("invoiceNum");
        } else {
            invoiceNumText = "#" + displayInfo.get("invoiceNum");
        }

        org.bouncycastle.jce.provider.a_2.t(invoiceNumText, valueFont, subCellRight,
                subTableRight, subCellRight);

        String str = invoiceFlag == 0 ? customLabels.invoiceDate : customLabels.estimateDate;
        org.bouncycastle.jce.provider.a_2.t(str, labelFont, subCellRight,
                subTableRight, subCellRight);

        // invoiceNum is reused here to hold the date text. Nothing after this point uses it as the
        // file name.
        invoiceNum = displayInfo.get("invoiceDate");
        if(!TextUtils.isEmpty(invoiceNum)) {
            subCellRight.setPhrase(new Phrase(invoiceNum, valueFont));
        } else {
            org.bouncycastle.jce.provider.a_2.u("", subCellRight);
        }
        subTableRight.addCell(subCellRight);

        // To get selected term day only for Invoices
        if(invoiceFlag == 0) {

            // Term
            if(invoiceOptions.isPaymentTermShown()) {
                str = customLabels.paymentTerms;
                subCellRight.setPhrase(new Phrase(str, labelFont));
                subTableRight.addCell(subCellRight);
                if(!TextUtils.isEmpty(displayInfo.get("termDay"))) {
                    // For example, a "termDay" of "30" gives "NET 30".
                    String val = "NET ";
                    val = val + displayInfo.get("termDay");
                    subCellRight.setPhrase(new Phrase(val, valueFont));
                } else {
                    org.bouncycastle.jce.provider.a_2.u("", subCellRight);
                }
                subTableRight.addCell(subCellRight);
            }

            // Due Date
            if(invoiceOptions.isDueDateShown()) {
                str = customLabels.dueDate;
                subCellRight.setPhrase(new Phrase(str, labelFont));
                subTableRight.addCell(subCellRight);

                if(!TextUtils.isEmpty(displayInfo.get("dueDate"))) {
                    String val;
                    val = displayInfo.get("dueDate");
                    subCellRight.setPhrase(new Phrase(val, valueFont));
                } else {
                    org.bouncycastle.jce.provider.a_2.u("", subCellRight);
                }
                subTableRight.addCell(subCellRight);
            }
        }

        // Bill to
        str = customLabels.billTo;
        subCellRight.setPhrase(new Phrase(str, labelFont));
        subTableRight.addCell(subCellRight);

        String clientName = clientInfo.getName();
        subCellRight.setPhrase(new Phrase(clientName, valueFont));
        subTableRight.addCell(subCellRight);

        // Client address
        if(!TextUtils.isEmpty(clientInfo.getAddressLine1())) {
            // The details table has two columns. This empty label cell keeps each address line in
            // the value column beside "bill to".
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddressLine1();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        if(!TextUtils.isEmpty(clientInfo.getAddressLine2())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddressLine2();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        if(!TextUtils.isEmpty(clientInfo.getAddressLine3())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddressLine3();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        if(!TextUtils.isEmpty(clientInfo.getAddressLine4())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddressLine4();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        subCellRight = new PdfPCell();
        subCellRight.setBorder(Rectangle.NO_BORDER);
        subCellRight.addElement(subTableRight);
        internalTab2.addCell(subCellRight);

        mainCell = new PdfPCell();
        mainCell.setBorder(Rectangle.NO_BORDER);
        mainCell.addElement(internalTab2);
        content3.addCell(mainCell);

        mainCell = new PdfPCell();
        mainCell.setBorder(Rectangle.NO_BORDER);
        mainCell.addElement(content3);
        indivContainer.addCell(mainCell);

        PdfPTable innerTab = org.bouncycastle.jce.provider.a_2.f(1, 100);

        // Display Logo
        if (!invoiceOptions.isLogoHidden() && !TextUtils.isEmpty(invoiceOptions.getLogoFileName())) {
            Bitmap logo = loadPhoto(invoiceOptions.getLogoFileName());
            if(logo != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image image = org.bouncycastle.jce.provider.a_2.e(logo,
                        Bitmap.CompressFormat.PNG, 80, stream);

                subCellRight = new PdfPCell();
                subCellRight.setBorder(Rectangle.NO_BORDER);
                // The logo cell has a fixed 90 point height and right alignment, so the logo sits
                // flush with the balance block below it.
                subCellRight.setFixedHeight(90f);
                subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
                subCellRight.setVerticalAlignment(Element.ALIGN_MIDDLE);
                subCellRight.setImage(image);
                subCellRight.setPaddingRight(12f);
                subCellRight.setPaddingTop(12f);

                innerTab.addCell(subCellRight);
            }
        }

        // A missing or unparsable balance leaves total at 0. Below, that suppresses the PayPal
        // link and shows the paid stamp.
        final String tot = displayInfo.get("balance");
        double total = 0;
        try {
              total = Double.parseDouble(tot);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Balance due, invoices only
        if(invoiceFlag == 0) {
            BaseColor fontClr;
            // This list is the reverse of the header test. Only 0, 1, 5 and 7 get dark text, so
            // any index above 7 also gets white text here.
            if (clrOption == 0
                    || clrOption == 1
                    || clrOption == 5
                    || clrOption == 7) {
                fontClr = new BaseColor(64, 64, 64);
            } else {
                fontClr = new BaseColor(255, 255, 255);
            }

            Font balanceFont = new Font(baseFont);
            balanceFont.setColor(fontClr);
            balanceFont.setSize(12);
            balanceFont.setStyle(Font.BOLD);

            final PdfPTable internalTab3 = new PdfPTable(1);
            internalTab3.setWidthPercentage(100);
            // The 36 point gap separates the balance block from the logo above it, whether or not
            // a logo is present.
            internalTab3.setSpacingBefore(36);

            subCellRight = new PdfPCell();
            subCellRight.setBackgroundColor(primaryClr);
            subCellRight.setBorder(Rectangle.NO_BORDER);
            subCellRight.setPaddingTop(8f);
            subCellRight.setPaddingLeft(8f);
            str = customLabels.balanceDue;
            subCellRight.setPhrase(new Phrase(str, balanceFont));
            internalTab3.addCell(subCellRight);

            balanceFont = new Font(baseFont);
            balanceFont.setColor(fontClr);
            balanceFont.setSize(24);
            balanceFont.setStyle(Font.BOLD);

            // The amount cell reuses the label cell. It keeps the primary-colour background and
            // the 8 point top and left padding, and is then aligned right and bottom.
            subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
            subCellRight.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // The balance is formatted from the parsed double, not from the raw "balance" text.
            str = Helpers.appendDouble(new StringBuilder(), currencySymbol, total);
            subCellRight.setPhrase(new Phrase(str, balanceFont));
            subCellRight.setPaddingBottom(8f);
            internalTab3.addCell(subCellRight);

            subCellRight = new PdfPCell();
            subCellRight.setBorder(Rectangle.NO_BORDER);
            subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
            subCellRight.setVerticalAlignment(Element.ALIGN_BOTTOM);
            subCellRight.addElement(internalTab3);
            innerTab.addCell(subCellRight);
        }

        subCellRight = new PdfPCell();
        subCellRight.setBorder(Rectangle.NO_BORDER);
        subCellRight.addElement(innerTab);
        subCellRight.setVerticalAlignment(Element.ALIGN_BOTTOM);
        indivContainer.addCell(subCellRight);

        document.add(indivContainer);

        ArrayList<Float> widthList = new ArrayList<Float>();

        // Only the description entry differs in width, so the 1f entries may sit in a different
        // order from the header cells below without changing the layout.
        if(invoiceOptions.isItemCodeShown()) {
            widthList.add(1f);
        }

        // Description is always included
        widthList.add(3f);

        if(invoiceOptions.isTaxShown()) {
            widthList.add(1f);
        }

        if(invoiceOptions.isQuantityShown()) {
            widthList.add(1f);
        }

        if(invoiceOptions.isUnitPriceShown()) {
            widthList.add(1f);
        }

        // Amount is always the last column. With every optional column shown the widths are {1, 3,
        // 1, 1, 1, 1}, so the description gets 3/8 of the table width.
        widthList.add(1f);

        // Main Table
        float[] widths = new float[widthList.size()];
        for(int i = 0; i < widthList.size(); i++) {
            widths[i] = widthList.get(i);
        }

        // Every item row below must add exactly one cell per entry in widths, under the same show
        // flags. One cell too few or too many shifts every later row across the columns.
        PdfPTable mainTable = new PdfPTable(widths);
        mainTable.setWidthPercentage(100);
        mainTable.setSpacingBefore(16f);
        // Repeats the header row on each page when the item list overflows onto further pages.
        mainTable.setHeaderRows(1);

        // Table header
        PdfPHeaderCell header = new PdfPHeaderCell();
        header.setFixedHeight(32);
        header.setBackgroundColor(primaryClr);
        header.setBorderWidth(0);
        header.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if(invoiceOptions.isItemCodeShown()) {
            header.setHorizontalAlignment(Element.ALIGN_CENTER);
            str = customLabels.itemCode;
            header.setPhrase(new Phrase(str, headerFont));
            mainTable.addCell(header);
        }

        header.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The 6 point left padding set here stays on the header cell, so every later header keeps
        // it too.
        header.setPaddingLeft(6);

        str = customLabels.description;
        header.setPhrase(new Phrase(str, headerFont));
        mainTable.addCell(header);

        header.setHorizontalAlignment(Element.ALIGN_CENTER);

        if(invoiceOptions.isUnitPriceShown()) {
            str = customLabels.unitPrice;
            header.setPhrase(new Phrase(str, headerFont));
            mainTable.addCell(header);
        }

        if(invoiceOptions.isQuantityShown()) {
            str = customLabels.quantity;
            header.setPhrase(new Phrase(str, headerFont));
            mainTable.addCell(header);
        }

        if(invoiceOptions.isTaxShown()) {
            // Only the exact text "0" means tax-exclusive. A null or any other value is labelled
            // inclusive, both here and in the totals.
            if("0".equals(taxInclusive)) {
                str = new StringBuilder().append(customLabels.tax).append("(Excl.)")
                        .toString();
                header.setPhrase(new Phrase(str, headerFont));
            } else {
                str = new StringBuilder().append(customLabels.tax).append("(Incl.)")
                        .toString();
                header.setPhrase(new Phrase(str, headerFont));
            }
            mainTable.addCell(header);
        }

        str = customLabels.amount;
        header.setPhrase(new Phrase(str, headerFont));
        mainTable.addCell(header);

        for(Map<String, String> map : items) {
            mainCell = new PdfPCell();
            mainCell.setPaddingTop(16f);
            mainCell.setPaddingBottom(16f);
            mainCell.setPaddingLeft(6f);
            mainCell.setPaddingRight(6f);
            mainCell.setBorder(Rectangle.NO_BORDER);
            mainCell.setBorderWidthBottom(1);
            mainCell.setUseAscender(true);
            mainCell.setVerticalAlignment(Element.ALIGN_TOP);
            mainCell.setBorderColorBottom(new BaseColor(211, 211, 211));

            final String itemName = map.get("name");
            final String itemTotal = map.get("amount");
            final String itemDis = map.get("discount");

            // to get the item code, item name and description
            String str3 = map.get("description");

            if(invoiceOptions.isItemCodeShown()) {
                String str4 = map.get("itemCode");

                // Stored values may hold the literal text "null". Both that and an empty value
                // print as a single space.
                if(TextUtils.isEmpty(str4)
                        || "null".equals(str4)) {
                    str4 = " ";
                }

                mainCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                mainCell.setPhrase(new Phrase(str4, valueFont));
                mainTable.addCell(mainCell);
            }

            // A fresh cell is needed for the description because it holds two paragraphs: the name
            // in normal grey and the description in pale grey.
            mainCell = new PdfPCell();
            mainCell.setPaddingTop(16f);
            mainCell.setPaddingBottom(16f);
            mainCell.setPaddingLeft(6f);
            mainCell.setPaddingRight(6f);
            mainCell.setBorder(Rectangle.NO_BORDER);
            mainCell.setBorderWidthBottom(1);
            mainCell.setUseAscender(true);
            mainCell.setVerticalAlignment(Element.ALIGN_TOP);
            mainCell.setBorderColorBottom(new BaseColor(211, 211, 211));
            mainCell.setHorizontalAlignment(Element.ALIGN_LEFT);

            // item name
            Paragraph parag = new Paragraph(itemName, valueFont);
            parag.setPaddingTop(0f);
            mainCell.addElement(parag);

            // Item description
            if(TextUtils.isEmpty(str3) || "null".equals(str3)) {
                str3 = " ";
            }
            parag = new Paragraph(str3, paleFont);
            parag.setPaddingTop(0f);
            mainCell.addElement(parag);
            mainTable.addCell(mainCell);

            // item qty, unit_price and tax
            mainCell.setHorizontalAlignment(Element.ALIGN_CENTER);

            if(invoiceOptions.isUnitPriceShown()) {
                str = map.get("unit_price");
                str = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol,
                        str);
                mainCell.setPhrase(new Phrase(str, valueFont));
                mainTable.addCell(mainCell);
            }

            if(invoiceOptions.isQuantityShown()) {
                org.bouncycastle.jce.provider.a_2.t(map.get("qty"), valueFont, mainCell,
                        mainTable, mainCell);
            }

            if(invoiceOptions.isTaxShown()) {
                String toSet;

                // A tax value that fails to parse stays at 0, so it shows the no-tax text just as
                // a missing value does.
                if(map.get("tax") != null) {
                    double taxAmt = 0;

                    try {
                        taxAmt = Double.parseDouble(map.get("tax"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if(taxAmt > 0) {
                        toSet = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), (String) map.get("tax"), "%");
                    } else {
                        toSet = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    toSet = context.getResources().getString(R.string.no_tax);
                }

                org.bouncycastle.jce.provider.a_2.t(toSet, valueFont, mainCell, mainTable, mainCell);
            }

            // The amount cell is rebuilt so it carries the amount and, when present, a pale
            // discount line under it.
            mainCell = new PdfPCell();
            mainCell.setPaddingTop(16f);
            mainCell.setPaddingBottom(16f);
            mainCell.setPaddingLeft(6f);
            mainCell.setPaddingRight(6f);
            mainCell.setBorder(Rectangle.NO_BORDER);
            mainCell.setBorderWidthBottom(1);
            mainCell.setUseAscender(true);
            mainCell.setVerticalAlignment(Element.ALIGN_TOP);
            mainCell.setBorderColorBottom(new BaseColor(211, 211, 211));

            String str2 = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol,
                    itemTotal);
            parag = new Paragraph(str2, valueFont);
            parag.setAlignment(Element.ALIGN_CENTER);
            mainCell.addElement(parag);

            // Add discount if necessary
            if(!TextUtils.isEmpty(itemDis)) {
                try {
                    double discount = Double.parseDouble(itemDis);

                    if(discount != 0) {
                        if(discount < 0) {
                            discount = Math.abs(discount);
                            str3 = "(-" + currencySymbol + discount + ")";
                        } else {
                            str3 = "(" + currencySymbol + itemDis + ")";
                        }

                        parag = new Paragraph(str3, paleFont);
                        parag.setAlignment(Element.ALIGN_CENTER);
                        mainCell.addElement(parag);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            mainTable.addCell(mainCell);
        }

        document.add(mainTable);

        final PdfPTable cpaTab = new PdfPTable(2);
        cpaTab.setWidthPercentage(100);
        cpaTab.setSpacingBefore(24f);

        PdfPCell cpaCell = new PdfPCell();
        cpaCell.setBorder(Rectangle.NO_BORDER);

        // Display payment details only for invoices, not estimates
        if(invoiceFlag == 0) {
            if(paymentInfo.isPaymentShown()) {
                cpaCell.setPaddingRight(12f);

                final PdfPTable paymentTab = new PdfPTable(2);
                paymentTab.setWidthPercentage(100);

                PdfPCell paymentCell = new PdfPCell();
                paymentCell.setBorder(Rectangle.NO_BORDER);
                paymentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                paymentCell.setColspan(2);
                paymentCell.setPaddingTop(4f);
                paymentCell.setPaddingBottom(4f);
                paymentCell.setPaddingRight(12f);

                final PdfPCell cpaTabCell = new PdfPCell();
                cpaTabCell.setPaddingBottom(4f);
                cpaTabCell.setPaddingTop(4f);
                cpaTabCell.setPaddingRight(12f);
                cpaTabCell.setBorder(Rectangle.NO_BORDER);
                cpaTabCell.setHorizontalAlignment(Element.ALIGN_LEFT);

                /*
                   *[1] To populate bank details
                   */
                if(paymentInfo.isBankTransferEnabled()) {
                    str = customLabels.paymentMethod;

                    paymentCell.setPhrase(new Phrase(str, headingFont));
                    paymentTab.addCell(paymentCell);

                    str = context.getResources().getString(
                            R.string.bank_transfer);
                    paymentCell.setPhrase(new Phrase(str, paleFont));
                    paymentTab.addCell(paymentCell);

                    str = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(),
                            customLabels.bankName, ":");
                    cpaTabCell.setPhrase(new Phrase(str, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    String bank_name = paymentInfo.getBankName();
                    if(TextUtils.isEmpty(bank_name)
                            || "null".equals(bank_name)) {
                        bank_name = " ";
                    }

                    cpaTabCell.setPhrase(new Phrase(bank_name, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    str = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(),
                            customLabels.bankAccount, ":");
                    cpaTabCell.setPhrase(new Phrase(str, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    String bank_account = paymentInfo.getBankAccount();
                    if(TextUtils.isEmpty(bank_account)
                            || "null".equals(bank_account)) {
                        bank_account = " ";
                    }

                    cpaTabCell.setPhrase(new Phrase(bank_account,
                            valueFont));
                    paymentTab.addCell(cpaTabCell);

                    str = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(),
                            customLabels.routingNumber, ":");
                    cpaTabCell.setPhrase(new Phrase(str, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    String routing = paymentInfo.getRoutingNumber();
                    if(TextUtils.isEmpty(routing) || "null".equals(routing)) {
                        routing = " ";
                    }

                    org.bouncycastle.jce.provider.a_2.t(routing, valueFont, cpaTabCell,
                            paymentTab, cpaTabCell);
                }

                /*
                   *[2] To populate PayPal details
                   */
                String paypalUrl = buildPayPalUrl(displayInfo);

                // buildPayPalUrl is called even when PayPal is disabled. The section needs both
                // the flag and a non-null URL.
                if(paymentInfo.isPayPalEnabled() && paypalUrl != null) {
                    StringBuilder builder = new StringBuilder();
                    str = Helpers.appendResourceString(context, R.string.pay_by, builder, " PayPal");
                    paymentCell.setPhrase(new Phrase(str, paleFont));
                    paymentTab.addCell(paymentCell);

                    builder = new StringBuilder();
                    str = Helpers.appendResourceString(context, R.string.receiving_account, builder, ":");
                    cpaTabCell.setPhrase(new Phrase(str, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    str = paymentInfo.getPayPalAccount();
                    if (TextUtils.isEmpty(str) || "null".equals(str)) {
                        str = " ";
                    }

                    cpaTabCell.setPhrase(new Phrase(str, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    PdfPCell mCell1 = new PdfPCell();
                    mCell1.setColspan(2);
                    mCell1.setBorder(Rectangle.NO_BORDER);
                    mCell1.setPaddingRight(12f);
                    mCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    mCell1.setFixedHeight(42f);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    Bitmap bitm = BitmapFactory.decodeResource(
                            context.getResources(), R.mipmap.button_paypal);
                    bitm.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    Image image = Image.getInstance(stream.toByteArray());
                    image.scalePercent(75f);

                    Chunk chunk = new Chunk(image, 0f, 0f, true);

                    // If balance > 0, enable PayPal linkage
                    if(total > 0) {
                        chunk.setAnchor(paypalUrl);
                    }

                    mCell1.addElement(chunk);
                    paymentTab.addCell(mCell1);

                    Font smallerFont = new Font(baseFont);
                    smallerFont.setSize(8);
                    smallerFont.setColor(new BaseColor(88, 88, 88));

                    // From here paymentCell is this centred, two-column tagline cell. A payment
                    // note below reuses it, with left alignment and extra top padding.
                    paymentCell = new PdfPCell();
                    paymentCell.setColspan(2);
                    paymentCell.setBorder(Rectangle.NO_BORDER);
                    paymentCell.setPaddingRight(12f);
                    paymentCell.setVerticalAlignment(Element.ALIGN_TOP);
                    paymentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    paymentCell.setPhrase(new Phrase("The safer, easier way to pay", smallerFont));
                    paymentTab.addCell(paymentCell);
                }

                str = paymentInfo.getPaymentNote();
                if(!TextUtils.isEmpty(str) && !"null".equals(str)) {
                    paymentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    paymentCell.setPaddingTop(8f);
                    paymentCell.setPhrase(new Phrase(str, valueFont));
                    paymentTab.addCell(paymentCell);
                }

                cpaCell.addElement(paymentTab);
            }
        }

        // The left cell is always added, empty for estimates or when payment is hidden. This keeps
        // the totals in the right-hand column of the two-column table.
        cpaTab.addCell(cpaCell);

        // [3] Totals - right column
        cpaCell = new PdfPCell();
        cpaCell.setBorder(Rectangle.NO_BORDER);
        cpaCell.setPaddingLeft(36f);

        final PdfPTable tabTotal = org.bouncycastle.jce.provider.a_2.f(2, 100);

        subCellRight = new PdfPCell();
        subCellRight.setBorder(Rectangle.NO_BORDER);
        // This cell is reused for every totals row, so each label and amount gets the same light
        // grey bottom rule.
        subCellRight.setBorderWidthBottom(1);
        subCellRight.setBorderColorBottom(new BaseColor(211, 211, 211));
        subCellRight.setPaddingTop(8f);
        subCellRight.setPaddingBottom(8f);
        subCellRight.setVerticalAlignment(Element.ALIGN_MIDDLE);
        subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Sub-total
        str = customLabels.subtotal;
        subCellRight.setPhrase(new Phrase(str,
                valueFont));
        tabTotal.addCell(subCellRight);
        subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
        String fullAmount = new StringBuilder().append(currencySymbol)
                .append(displayInfo.get("subtotal")).toString();
        subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
        tabTotal.addCell(subCellRight);

        /**
         * to reflect sub-total discount/markup
         */
        String discountAmt = displayInfo.get("discount_amount");

        // A missing "discount_amount" makes parseDouble throw. The exception is caught, so the
        // discount/markup row is simply left out.
        try {
            double amount = Double.parseDouble(discountAmt);

            if(amount != 0) {
                // Discount
                subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
                // A negative amount is labelled a discount and a positive one a markup. Either way
                // the figure shows without its sign. For example, -12.5 is shown as "$12.5".
                if(amount < 0) {
                    str = context.getResources().getString(R.string.discount_from_subtotal);
                    subCellRight.setPhrase(new Phrase(str, valueFont));
                    tabTotal.addCell(subCellRight);
                } else { // Markup
                    str = context.getResources().getString(R.string.markup_to_subtotal);

                    subCellRight.setPhrase(new Phrase(str, valueFont));
                    tabTotal.addCell(subCellRight);
                }

                subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
                fullAmount = new StringBuilder().append(currencySymbol)
                        .append(Math.abs(amount)).toString();
                subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
                tabTotal.addCell(subCellRight);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Tax
        str = customLabels.tax;

        if("0".equals(taxInclusive)) {
            str = new StringBuilder().append(str).append("(Excl.)").toString();
        } else {
            str = new StringBuilder().append(str).append("(Incl.)").toString();
        }

        subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
        subCellRight.setPhrase(new Phrase(str, valueFont));
        tabTotal.addCell(subCellRight);
        subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
        fullAmount = new StringBuilder().append(currencySymbol)
                .append(displayInfo.get("tax")).toString();
        subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
        tabTotal.addCell(subCellRight);

        // Total
        subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
        str = customLabels.total;
        subCellRight.setPhrase(new Phrase(str, valueFont));
        tabTotal.addCell(subCellRight);
        subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
        fullAmount = new StringBuilder().append(currencySymbol)
                .append(displayInfo.get("total")).toString();
        subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
        tabTotal.addCell(subCellRight);

        /*
        * [3] to populate paid amount for invoices
        */
        if(invoiceFlag == 0) {
            subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
            str = customLabels.paid;
            subCellRight.setPhrase(new Phrase(str, valueFont));
            tabTotal.addCell(subCellRight);

            subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
            fullAmount = new StringBuilder().append(currencySymbol)
                    .append(displayInfo.get("paid")).toString();
            subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
            tabTotal.addCell(subCellRight);

            Font font16 = new Font(baseFont);
            font16.setSize(18);
            font16.setStyle(Font.FontStyle.BOLD.getValue());

            if(invoiceOptions.getColorIndex() == 3
                    || invoiceOptions.getColorIndex() == 4
                    || invoiceOptions.getColorIndex() == 6) {
                font16.setColor(new BaseColor(255, 255, 255));
            } else {
                font16.setColor(new BaseColor(64, 64, 64));
            }

            // Add paid logo
            /**
             * If there is no balance, display "paid" logo
             */
            if(total <= 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap paidLogo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                Image image = org.bouncycastle.jce.provider.a_2.e(paidLogo, Bitmap.CompressFormat.PNG, 100, stream);

                cpaCell.setCellEvent(new ImageCellEvent(image));
            }
        }

        cpaCell.addElement(tabTotal);
        cpaTab.addCell(cpaCell);
        document.add(cpaTab);

        // comments & terms
        PdfPTable commentTab = new PdfPTable(1);
        commentTab.setWidthPercentage(100);
        commentTab.setSpacingBefore(48);

        PdfPCell commentCell = new PdfPCell();
        commentCell.setBorder(Rectangle.NO_BORDER);
        commentCell.setPaddingTop(4f);
        commentCell.setPaddingBottom(4f);
        commentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        commentCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String commentStr = displayInfo.get("comment");
        if(!TextUtils.isEmpty(commentStr)) {
            str = customLabels.comments;

            commentCell.setPhrase(new Phrase(str, headingFont));
            commentTab.addCell(commentCell);

            commentCell.setPhrase(new Phrase(commentStr, valueFont));
            // These bottom-border and padding settings remain on commentCell. The terms block
            // below resets the border and padding before reusing the cell.
            commentCell.setBorderWidthBottom(1);
            commentCell.setBorderColorBottom(new BaseColor(211, 211, 211));
            commentCell.setPaddingBottom(12f);
            commentCell.setExtraParagraphSpace(6f);
            commentTab.addCell(commentCell);
        }

        // Terms
        if(invoiceOptions.isTermsShown()) {
            String terms = invoiceOptions.getTerms();
            if(terms != null && !TextUtils.isEmpty(terms)) {
                // Clears the rule and padding left from the comment value cell, so the terms
                // heading has no underline.
                commentCell.setBorder(Rectangle.NO_BORDER);
                commentCell.setPaddingTop(24f);
                commentCell.setPaddingBottom(0f);

                str = customLabels.termsAndConditions;

                commentCell.setPhrase(new Phrase(str, headingFont));
                commentTab.addCell(commentCell);
                commentCell.setPaddingTop(4f);

                Paragraph paragraph = new Paragraph(terms);
                paragraph.setFont(valueFont);
                paragraph.setExtraParagraphSpace(6f);
                commentCell.addElement(paragraph);
                commentTab.addCell(commentCell);
            }
        }

        document.add(commentTab);

        // Add electronic signature if applicable
        if(invoiceOptions.isSignatureShown()) {
            Bitmap sig = loadSignature(invoiceOptions.getSignatureFileName());

            if(sig != null) {
                PdfPTable sigTab = new PdfPTable(1);
                sigTab.setSpacingBefore(48);
                sigTab.setWidthPercentage(100);

                PdfPCell sigCell = new PdfPCell();
                sigCell.setBorder(Rectangle.NO_BORDER);
                sigCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                sigCell.setFixedHeight(70);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image image = org.bouncycastle.jce.provider.a_2.e(sig, Bitmap.CompressFormat.PNG, 80, stream);

                float width = image.getWidth();
                float height = image.getHeight();
                // This is the width the signature takes when drawn at the 70 point cell height.
                // For example, a 300 x 100 image gives 210. On A4, 595 wide, its x offset is then
                // 595 - 210 - 16 = 369.
                float flexibleWidth = 70f / height * width;

                Chunk chunk = new Chunk(image,
                        PageSize.A4.getWidth() - flexibleWidth - 16f, 0, true);
                sigCell.addElement(chunk);
                sigTab.addCell(sigCell);

                // Add the date that signature is added
                long sigDate = invoiceOptions.getSignatureDate();
                // A signature date of 0 means no date was stored. The date shown is then the
                // moment the PDF is built.
                if(sigDate == 0) {
                    sigDate = System.currentTimeMillis();
                }

                Font dateFont = new Font(baseFont);
                dateFont.setColor(new BaseColor(64, 64, 64));
                dateFont.setSize(16);

                sigCell = new PdfPCell();
                sigCell.setBorder(Rectangle.NO_BORDER);
                sigCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                str = AppUtils.formatDottedDate(sigDate);
                sigCell.setPhrase(new Phrase(str, dateFont));
                sigCell.setPaddingTop(16f);
                sigTab.addCell(sigCell);

                document.add(sigTab);
            }
        }

        // Add the attachments, one per page
        if(displayInfo.containsKey("in_attachments")) {
            String strAttachments = displayInfo.get("in_attachments");

            if (!TextUtils.isEmpty(strAttachments)) {
                // Attachment names are newline separated. Each maps to
                // baseDir/Image/crop/<name>.jpg.
                String[] attachments = strAttachments.split("\\n");

                // The 24 points match the 12 point left/right and top/bottom margins given to the
                // Document.
                float desiredWidth = document.getPageSize().getWidth() - 24;
                float desiredHeight = document.getPageSize().getHeight() - 24;

                for (int i = 0; i < attachments.length; i++) {
                    // The new page is started before the image loads. An image that fails is
                    // logged and skipped, and the remaining attachments are still processed.
                    try {
                        document.newPage();
                        strAttachments = attachments[i] + ".jpg";
                        Image jpg = Image.getInstance(baseDir + "/Image/crop/" + strAttachments);
                        jpg.scaleToFit(document.getPageSize().getWidth() - 24,
                                document.getPageSize().getHeight() - 24);

                        // This uses the image's own size, not the scaled one, to fit it inside the
                        // page less margins. Example: a 1142 x 818 image on A4 (595 x 842) gives
                        // ratio min(571/1142, 818/818) = 0.5. It is drawn 571 x 409 at x = 12, y =
                        // 842 - 409 - 12 = 421.
                        float scaleRatio = Math.min(desiredWidth / jpg.getWidth(),
                                desiredHeight / jpg.getHeight());

                        float scaledWidth = jpg.getWidth() * scaleRatio;
                        float scaledHeight = jpg.getHeight() * scaleRatio;

                        float centeredX = (document.getPageSize().getWidth() - scaledWidth) / 2;

                        jpg.setAbsolutePosition(centeredX, document.getPageSize().getHeight() - scaledHeight - 12);
                        document.add(jpg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Closing the document finishes the PDF and releases the output stream.
        document.close();

        return filename;
    }
}
