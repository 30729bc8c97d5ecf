package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import app.settings.listeners.TextHelper;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;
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

import invoice.ClientInfo;
import invoice.CompanyInfo;
import invoice.InvoiceOptions;
import invoice.CustomLabels;
import invoice.PaymentInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds an invoice or estimate as an A4 PDF under outputDir and returns its path. The public
 * fields are read during the build, so context, baseFont, colors, accent_colors and outputDir must
 * be set before calling.
 */
public final class InvoicePdfBuilder {

    /**
     * Attachment images are read from baseDir + "/Image/crop/<id>.jpg".
     */
    public String baseDir;

    public String outputDir;

    public Context context;

    public BaseFont baseFont;

    public List<String> al;

    /**
     * Indexed by invoiceOptions.getColorIndex(); drives the accent color of the separator band,
     * accent fonts and the balance row.
     */
    public int[] colors;

    /**
     * Indexed by the same color index as colors; drives the table header, odd-row stripes and the
     * payment block background. Both arrays must be longer than the largest color index in use.
     */
    public int[] accent_colors;

    /**
     * Prefixed to amounts with no space, so "12.50" prints as "$12.50".
     */
    public String currencySymbol = "$";

    /**
     * Draws an image behind a cell once iText has laid the cell out. It is used for the paid stamp
     * over the totals.
     */
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        /**
         * Uses the background canvas so the cell's text is drawn on top of the image. The image is
         * fixed at 90x90 and starts 6pt left of the cell's left edge. Failures are only printed,
         * so the cell still renders without the stamp.
         */
        @Override
        public final void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            try {
                PdfContentByte canvas = canvases[PdfPTable.BACKGROUNDCANVAS];
                image.scaleAbsolute(90, 90);
                image.setAbsolutePosition(position.getLeft() - 6, position.getBottom());
                canvas.addImage(image);

            } catch (Exception de) {
                de.printStackTrace();
            }
        }
    }

    /**
     * Create the PDF
     */
    public final String createInvoicePdf2(String title,
                                    final InvoiceOptions invoiceOptions,
                                    CustomLabels customLabels,
                                    CompanyInfo co,
                                    PaymentInfo pa,
                                    ClientInfo c,
                                    ArrayList item_data_arr,
                                    Map data_map)
            throws DocumentException, IOException {

        // This must parse as an int or the method throws before any file is written. 0 means
        // invoice; any other value means estimate, which skips terms, due date, payment info, paid
        // and balance.
        int invoiceTypeIndex = Integer.parseInt((String) data_map.get("date_type"));

        // Only the exact text "0" gives the "(Excl.)" tax labels; anything else, null included,
        // gives "(Incl.)".
        String tinclStatus = (String) data_map.get("tax_inclusive");

        File mediaDir = new File(outputDir);
        if (!mediaDir.exists()) mediaDir.mkdirs();

        // An existing file with the same title is deleted first, so each build overwrites the
        // previous PDF.
        String PATH = outputDir + "/" + title + ".pdf";
        File file = new File(PATH);
        if (file.exists()) file.delete();

        // ======================== Start building PDf =========================
        Document document = new Document(PageSize.A4, 0, 0, 12, 12);
        // Left and right margins are 0, so tables at 100% span the whole page width. The tables at
        // 96% leave the side gaps.
        PdfWriter.getInstance(document, new FileOutputStream(PATH));
        document.open();

        // --------------------------- Common ---------------------------

        // Colors
        int bColor = accent_colors[invoiceOptions.getColorIndex()];
        // Keeps the RGB bytes of a packed ARGB int and drops alpha; 0xFF3366CC gives (51, 102,
        // 204).
        BaseColor bodyBaseColor = new BaseColor(((bColor & 0x00ff0000) >> 16), ((bColor & 0x0000ff00) >> 8), ((bColor & 0x000000ff)));
        int acColor = colors[invoiceOptions.getColorIndex()];
        BaseColor accentBaseColor = new BaseColor(((acColor & 0x00ff0000) >> 16), ((acColor & 0x0000ff00) >> 8), ((acColor & 0x000000ff)));

        // Fonts
        Font lightTextFont = new Font(baseFont);
        lightTextFont.setColor(new BaseColor(128, 128, 128));
        lightTextFont.setSize(12);
        Font invoiceFont = new Font(baseFont);
        invoiceFont.setColor(new BaseColor(64, 64, 64));
        invoiceFont.setSize(28);
        Font secondHeaderFont = new Font(baseFont);
        secondHeaderFont.setColor(new BaseColor(64, 64, 64));
        secondHeaderFont.setSize(16);
        Font accentFont = new Font(baseFont);
        accentFont.setColor(accentBaseColor);
        accentFont.setSize(16);
        Font accentFontSmall = new Font(baseFont);
        accentFontSmall.setColor(accentBaseColor);
        accentFontSmall.setSize(12);
        Font secondTextFontBig = new Font(baseFont);
        secondTextFontBig.setColor(new BaseColor(64, 64, 64));
        secondTextFontBig.setSize(14);
        Font secondTextFont = new Font(baseFont);
        secondTextFont.setColor(new BaseColor(64, 64, 64));
        secondTextFont.setSize(12);

        // --------------------------- Header ---------------------------
        PdfPTable header = org.bouncycastle.jce.provider.a_2.f(1, 100);

        //# Company
        if (!invoiceOptions.isLogoHidden() && !TextUtils.isEmpty(invoiceOptions.getLogoPath())) {
            // The logo row is added only when a bitmap loads; otherwise the header starts with the
            // title block.
            Bitmap bitmap = loadPhoto(invoiceOptions.getLogoPath());
            Log.e("logo bt", bitmap + "  ");
            if (bitmap != null) {

                // Save company logo
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image img = org.bouncycastle.jce.provider.a_2.e(bitmap, Bitmap.CompressFormat.PNG, 80, stream);
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setFixedHeight(75);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setImage(img);
                header.addCell(cell);

            }
        }
        PdfPTable tab = org.bouncycastle.jce.provider.a_2.f(3, 100);
        {
            PdfPTable t1 = org.bouncycastle.jce.provider.a_2.f(1, 100);
            {
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(PdfPCell.NO_BORDER);
                String invoiceTitle;
                // These labels are uppercased, so the title and estimate labels must not be null.
                if (invoiceTypeIndex == 0) {
                    invoiceTitle = customLabels.invoiceTitle;
                    invoiceTitle = invoiceTitle.toUpperCase();
                    cell1.setPhrase(new Phrase(invoiceTitle, invoiceFont));
                } else {
                    invoiceTitle = customLabels.estimateTitle;
                    invoiceTitle = invoiceTitle.toUpperCase();
                    cell1.setPhrase(new Phrase(invoiceTitle, invoiceFont));
                }
                t1.addCell(cell1);
                if (invoiceOptions.showHeaderText()) {
                    if (co != null) {
                        org.bouncycastle.jce.provider.a_2.t(co.getHeaderText(), secondHeaderFont, cell1, t1, cell1);
                    }
                }
            }
            PdfPCell cell = new PdfPCell();
            {
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.addElement(t1);
            }
            tab.addCell(cell);

            //# Second cell/ Company address
            if (co != null) {
                String co_na = co.getName();
                String co_ad1 = co.getAddress1();
                String co_ad2 = co.getAddress2();
                String co_phone = co.getPhone();
                String co_email = co.getEmail();
                String co_web = co.getWebsite();
                String vatNumber = co.getVatNumber();
                String taxId = co.getTaxId();
                String taxRegistration = co.getTaxLabel();
                // Falls back to the localized tax-id label when no custom one is set. The line
                // then reads "Label: id".
                if (TextUtils.isEmpty(taxRegistration)) {
                    taxRegistration = context.getResources().getString(R.string.tax_id);
                }
                //
                PdfPTable innerTable = org.bouncycastle.jce.provider.a_2.f(1, 100);

                PdfPCell cellx = new PdfPCell();
                cellx.setBorderWidth(0);
                cellx.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellx.setPaddingRight(4);

                if (!TextUtils.isEmpty(co_na))
                    org.bouncycastle.jce.provider.a_2.t(co_na, secondTextFont, cellx, innerTable, cellx);
                if (!TextUtils.isEmpty(co_ad1))
                    org.bouncycastle.jce.provider.a_2.t(co_ad1, secondTextFont, cellx, innerTable, cellx);
                if (!TextUtils.isEmpty(co_ad2))
                    org.bouncycastle.jce.provider.a_2.t(co_ad2, secondTextFont, cellx, innerTable, cellx);

                PdfPCell ce = new PdfPCell();
                ce.setBorder(PdfPCell.NO_BORDER);
                ce.addElement(innerTable);

                tab.addCell(ce);
                //
                PdfPTable inTab = new PdfPTable(1);
                inTab.setWidthPercentage(100);

                PdfPCell cella = new PdfPCell();
                cella.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cella.setBorder(PdfPCell.NO_BORDER);
                //
                if (!TextUtils.isEmpty(co_phone))
                    org.bouncycastle.jce.provider.a_2.t(co_phone, secondTextFont, cella, inTab, cella);
                if (!TextUtils.isEmpty(co_email))
                    org.bouncycastle.jce.provider.a_2.t(co_email, secondTextFont, cella, inTab, cella);
                if (!TextUtils.isEmpty(co_web))
                    org.bouncycastle.jce.provider.a_2.t(co_web, secondTextFont, cella, inTab, cella);

                if (!TextUtils.isEmpty(vatNumber)) org.bouncycastle.jce.provider.a_2.t(vatNumber, secondTextFont, cella, inTab, cella);
                // The tax id is printed only when it is present and showTaxId() is true. The VAT
                // number needs only to be present.
                if (!TextUtils.isEmpty(taxId) && invoiceOptions.showTaxId())
                    org.bouncycastle.jce.provider.a_2.t(TextHelper.concatThree(taxRegistration, ": ", taxId), secondTextFont, cella, inTab, cella);

                PdfPCell cx = new PdfPCell();
                {
                    cx.setBorder(PdfPCell.NO_BORDER);
                    cx.addElement(inTab);
                }
                tab.addCell(cx);

            }
        }

        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(PdfPCell.NO_BORDER);
        headerCell.setPaddingRight(12);
        headerCell.setPaddingLeft(12);
        headerCell.addElement(tab);

        header.addCell(headerCell);

        // Add header to document
        document.add(header);

        // --------------------------- Separator ---------------------------

        PdfPTable tabX = new PdfPTable(1);
        tabX.setWidthPercentage(100);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setBackgroundColor(accentBaseColor);
        cell.setFixedHeight(16);
        tabX.addCell(cell);

        document.add(tabX);

        // --------------------------- Info block ---------------------------

        PdfPTable infoBlock = new PdfPTable(2);
        infoBlock.setWidthPercentage(96);
        infoBlock.setSpacingBefore(16);

        PdfPTable clientTab = org.bouncycastle.jce.provider.a_2.f(1, 100);
        {
            PdfPCell cell1 = new PdfPCell();
            {
                cell1.setBorder(PdfPCell.NO_BORDER);
                cell1.setPaddingLeft(6);
                cell1.setPaddingBottom(4);

                // cell1 is reused for every client line. Each addCell takes the cell as it is at
                // that moment, so later setPhrase calls only affect cells added after them.
                String billT = customLabels.billToLabel;
                Phrase billTo = new Phrase(billT, accentFontSmall);
                cell1.setPhrase(billTo);
                clientTab.addCell(cell1);

                // The client name row is always added, even when empty, so c must not be null.
                String client_name = c.getName();
                Phrase p2 = new Phrase(client_name, secondTextFontBig);
                cell1.setPhrase(p2);
                clientTab.addCell(cell1);

                if (!TextUtils.isEmpty(c.getAddress1())) {
                    String ad1x = c.getAddress1();
                    Phrase padx = new Phrase(ad1x, secondTextFont);
                    cell1.setPhrase(padx);
                    clientTab.addCell(cell1);
                }

                if (!TextUtils.isEmpty(c.getAddress2())) {
                    String adx2 = c.getAddress2();
                    Phrase addx = new Phrase(adx2, secondTextFont);
                    cell1.setPhrase(addx);
                    clientTab.addCell(cell1);
                }
                if (!TextUtils.isEmpty(c.getPhone())) {
                    String ctx = c.getPhone();
                    Phrase pdx = new Phrase(ctx, secondTextFont);
                    cell1.setPhrase(pdx);
                    clientTab.addCell(cell1);
                }
                if (!TextUtils.isEmpty(c.getEmail())) {
                    String ctx = c.getEmail();
                    Phrase pdx = new Phrase(ctx, secondTextFont);
                    cell1.setPhrase(pdx);
                    clientTab.addCell(cell1);
                }
            }
        }

        PdfPCell proCell = new PdfPCell();
        proCell.setBorder(PdfPCell.NO_BORDER);
        proCell.addElement(clientTab);

        infoBlock.addCell(proCell);
        //
        //# Receipt/Invoice info
        PdfPTable dateTab = new PdfPTable(2);
        dateTab.setWidthPercentage(100);
        PdfPCell cellez = new PdfPCell();
        {
            cellez.setBorder(PdfPCell.NO_BORDER);
            cellez.setPaddingBottom(4);

            if (invoiceTypeIndex == 0) {

                String invoiceLabel = customLabels.invoiceTitle;
                cellez.setPhrase(new Phrase(invoiceLabel, secondTextFont));

            } else {
                String refTitle = customLabels.estimateTitle;
                cellez.setPhrase(new Phrase(refTitle, secondTextFont));
            }
            dateTab.addCell(cellez);

        //# Number
            String number;
            String prefix;

            if (invoiceTypeIndex == 0) {
                prefix = (String) data_map.get("in_prefix");
            } else {
                prefix = (String) data_map.get("es_prefix");
            }

            // A prefix "INV-" with number "42" gives "#INV-42"; without a prefix it gives "#42".
            if (!TextUtils.isEmpty(prefix)) {
                number = "#" + prefix
                        + (String) data_map.get("invoiceNum");
            } else {
                number = "#" + (String) data_map.get("invoiceNum");
            }

            org.bouncycastle.jce.provider.a_2.t(number, secondTextFont, cellez, dateTab, cellez);

            //#  Date title
            String invoiceDateTitle;

            if (invoiceTypeIndex == 0) {
                invoiceDateTitle = customLabels.invoiceDateLabel;
            } else {
                invoiceDateTitle = customLabels.estimateDateLabel;
            }
            org.bouncycastle.jce.provider.a_2.t(invoiceDateTitle, secondTextFont, cellez, dateTab, cellez);

            //# Date value
            String date = (String) data_map.get("invoiceDate");
            if (!TextUtils.isEmpty(date)) {
                cellez.setPhrase(new Phrase(date, secondTextFont));
            } else {
                org.bouncycastle.jce.provider.a_2.u("", cellez);
            }
            dateTab.addCell(cellez);

            if (invoiceTypeIndex == 0) {

                //# Terms
                if (invoiceOptions.showTerms()) {

                    String term_title;
                    term_title = customLabels.termsLabel;

                    cellez.setPhrase(new Phrase(term_title, secondTextFont));
                    dateTab.addCell(cellez);
                    String term_day = (String) data_map.get("termDay");
                    if (!TextUtils.isEmpty(term_day)) {
                        // A term of "30" prints as "NET 30".
                        String gg = "NET " + (String) data_map.get("termDay");
                        cellez.setPhrase(new Phrase(gg, secondTextFont));
                    } else {
                        org.bouncycastle.jce.provider.a_2.u("", cellez);
                    }
                    dateTab.addCell(cellez);
                }

                //# Due date title
                if (invoiceOptions.showDueDate()) {
                    String invoiceDueDateTitle;
                    invoiceDueDateTitle = customLabels.dueDateLabel;

                    cellez.setPhrase(new Phrase(invoiceDueDateTitle, secondTextFont));
                    dateTab.addCell(cellez);

                    //# Due date value
                    if (!TextUtils.isEmpty((String) data_map.get("dueDate"))) {
                        String ger = (String) data_map.get("dueDate");
                        cellez.setPhrase(new Phrase(ger, secondTextFont));
                    } else {
                        org.bouncycastle.jce.provider.a_2.u("", cellez);
                    }
                    dateTab.addCell(cellez);

                }
            }

        }
        PdfPCell dateCell = new PdfPCell();
        {
            dateCell.setBorder(PdfPCell.NO_BORDER);
            dateCell.addElement(dateTab);
        }
        infoBlock.addCell(dateCell);

        // Add info block to document
        document.add(infoBlock);

        // --------------------------- Item tab ---------------------------
        // Relative column widths
        List<Float> cellWidthList = new ArrayList<>();

        if (invoiceOptions.showItemCode())
            cellWidthList.add(1f);

        cellWidthList.add(3f); // Name

        if (invoiceOptions.showTax())
            cellWidthList.add(1f);

        if (invoiceOptions.showQuantity())
            cellWidthList.add(1f);

        if (invoiceOptions.showUnitPrice())
            cellWidthList.add(1f);

        cellWidthList.add(1f);

        float[] cellWidths = new float[cellWidthList.size()];
        for (int m = 0; m < cellWidthList.size(); m++)
            cellWidths[m] = cellWidthList.get(m);

        PdfPTable itm = new PdfPTable(cellWidths);
        itm.setWidthPercentage(96);
        itm.setSpacingBefore(16);
        // The header row is repeated at the top of every page the item table spills onto.
        itm.setHeaderRows(1);

        PdfPHeaderCell headerC = new PdfPHeaderCell();
        headerC.setFixedHeight(32);
        headerC.setBackgroundColor(bodyBaseColor);
        headerC.setBorderWidth(0);
        headerC.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if (invoiceOptions.showItemCode()) {
            headerC.setHorizontalAlignment(Element.ALIGN_CENTER);
            String code = customLabels.itemCodeLabel;
            headerC.setPhrase(new Phrase(code, secondTextFont));
            itm.addCell(headerC);
        }

        //> Description
        headerC.setHorizontalAlignment(Element.ALIGN_LEFT);
        // headerC is reused, so this left padding of 6 also stays on every header cell added after
        // it.
        headerC.setPaddingLeft(6);
        String description = customLabels.descriptionLabel;
        Phrase itemsTable = new Phrase(description, secondTextFont);
        headerC.setPhrase(itemsTable);
        itm.addCell(headerC);

        //> Unit price title
        headerC.setHorizontalAlignment(Element.ALIGN_CENTER);
        if (invoiceOptions.showUnitPrice()) {
            String unitPriceTitle = customLabels.unitPriceLabel;
            headerC.setPhrase(new Phrase(unitPriceTitle, secondTextFont));
            itm.addCell(headerC);
        }

        //> Quantity title
        if (invoiceOptions.showQuantity()) {
            String quantityTitle = customLabels.quantityLabel;
            headerC.setPhrase(new Phrase(quantityTitle, secondTextFont));
            itm.addCell(headerC);
        }

        //> Tax value
        if (invoiceOptions.showTax()) {
            // Same tax-inclusive rule as the totals block: only "0" means exclusive.
            if ("0".equals(tinclStatus)) {
                String vatExc = customLabels.taxLabel;
                vatExc = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), vatExc, "(Excl.)");
                headerC.setPhrase(new Phrase(vatExc, secondTextFont));
            } else {
                String vatIn = customLabels.taxLabel;
                vatIn = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), vatIn, "(Incl.)");
                headerC.setPhrase(new Phrase(vatIn, secondTextFont));
            }
            itm.addCell(headerC);
        }

        //> Amount title
        String amount = customLabels.amountLabel;
        headerC.setPhrase(new Phrase(amount, secondTextFont));
        itm.addCell(headerC);

        //> Table Item data
        for (int n = 0; n < item_data_arr.size(); n++) {
            Map obl = (Map) item_data_arr.get(n);

            PdfPCell cellq = new PdfPCell();

            cellq.setPaddingTop(16);
            cellq.setPaddingBottom(16);
            cellq.setPaddingLeft(6);
            cellq.setPaddingRight(6);

            cellq.setBorder(PdfPCell.NO_BORDER);
            cellq.setUseAscender(true);
            cellq.setVerticalAlignment(Element.ALIGN_TOP);

            if ((n % 2) == 0) {
                cellq.setBackgroundColor(null);
            } else
                cellq.setBackgroundColor(bodyBaseColor);

            //
            String nameCol = (String) obl.get("name");
            String totalCol = (String) obl.get("amount");
            String discCol = (String) obl.get("discount");
            String descCol = (String) obl.get("description");

            //// Item code
            if (invoiceOptions.showItemCode()) {
                String itCode = (String) obl.get("itemCode");
                // The literal text "null" is treated like a missing value.
                if (TextUtils.isEmpty(itCode) || "null".equals(itCode)) itCode = " ";

                cellq.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellq.setPhrase(new Phrase(itCode, secondTextFont));
                itm.addCell(cellq);
            }

            //// Name & description
            PdfPCell cell2 = new PdfPCell();

            cell2.setPaddingTop(16);
            cell2.setPaddingBottom(16);
            cell2.setPaddingLeft(6);
            cell2.setPaddingRight(6);

            cell2.setBorder(PdfPCell.NO_BORDER);
            cell2.setUseAscender(true);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);
            cell2.setHorizontalAlignment(Element.ALIGN_LEFT);

            if ((n % 2) == 0) {
                cell2.setBackgroundColor(null);
            } else
                cell2.setBackgroundColor(bodyBaseColor);

            Paragraph paragrapaName = new Paragraph(nameCol, secondTextFont);
            paragrapaName.setPaddingTop(0);
            cell2.addElement(paragrapaName);
            if (TextUtils.isEmpty(descCol) || "null".equals(descCol)) descCol = " ";
            Paragraph paragrapaDescription = new Paragraph(descCol, lightTextFont);
            paragrapaDescription.setPaddingTop(0);
            cell2.addElement(paragrapaDescription);
            // cell2 keeps its padding, background and alignment for the next columns. setPhrase
            // replaces the name and description paragraphs, so they are not repeated.
            itm.addCell(cell2);

            //// Unit price
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.showUnitPrice()) {
                String unit_price = (String) obl.get("unit_price");
                unit_price = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol, unit_price);
                cell2.setPhrase(new Phrase(unit_price, secondTextFont));
                itm.addCell(cell2);
            }

            //// Quantity
            if (invoiceOptions.showQuantity()) {
                String quantityColumn = (String) obl.get("qty");
                org.bouncycastle.jce.provider.a_2.t(quantityColumn, secondTextFont, cell2, itm, cell2);
            }

            //// Tax value
            if (invoiceOptions.showTax()) {
                // A tax of "7.5" prints as "7.5%". A missing, unparsable, zero or negative tax
                // prints the localized no-tax text.
                if (obl.get("tax") != null) {
                    double rct = 0;

                    try {
                        rct = Double.parseDouble((String) obl.get("tax"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (rct > 0) {
                        String tx = (String) obl.get("tax");
                        tx = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), tx, "%");
                        org.bouncycastle.jce.provider.a_2.t(tx, secondTextFont, cell2, itm, cell2);
                    } else {
                        String nt = context.getResources().getString(R.string.no_tax);
                        org.bouncycastle.jce.provider.a_2.t(nt, secondTextFont, cell2, itm, cell2);
                    }
                } else {
                    String nt = context.getResources().getString(R.string.no_tax);
                    org.bouncycastle.jce.provider.a_2.t(nt, secondTextFont, cell2, itm, cell2);
                }
            }

            //// Total title
            PdfPCell tcell = new PdfPCell();

            tcell.setPaddingTop(16);
            tcell.setPaddingBottom(16);
            tcell.setPaddingLeft(6);
            tcell.setPaddingRight(6);

            tcell.setBorder(PdfPCell.NO_BORDER);
            tcell.setUseAscender(true);
            tcell.setVerticalAlignment(Element.ALIGN_TOP);

            if ((n % 2) == 0) {
                tcell.setBackgroundColor(null);
            } else
                tcell.setBackgroundColor(bodyBaseColor);

            totalCol = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol, totalCol);
            Paragraph pS = new Paragraph(totalCol, secondTextFont);
            // This cell is filled with addElement, so alignment is set on each paragraph rather
            // than on the cell.
            pS.setAlignment(Element.ALIGN_CENTER);
            tcell.addElement(pS);

            // A zero or unparsable discount adds no line. "-5" prints as "(-$5.0)" because it goes
            // through a double. "5" keeps its text and prints as "($5)".
            if (!TextUtils.isEmpty(discCol)) {
                try {
                    double jre = Double.parseDouble(discCol);
                    if (jre != 0) {
                        if (jre < 0) {
                            discCol = "(-" + currencySymbol + Math.abs(jre) + ")";
                        } else
                            discCol = "(" + currencySymbol + discCol + ")";
                        Paragraph pY = new Paragraph(discCol, lightTextFont);
                        pY.setAlignment(Element.ALIGN_CENTER);
                        tcell.addElement(pY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            itm.addCell(tcell);
        }
        document.add(itm);

        // --------------------------- Sub-totals ---------------------------

        PdfPTable subTabs = new PdfPTable(2);
        subTabs.setWidthPercentage(96);
        subTabs.setSpacingBefore(24);

        PdfPCell ceEll = new PdfPCell();
        ceEll.setBorder(PdfPCell.NO_BORDER);

        //#################### Payment information ####################
        String due = (String) data_map.get("balance");

        // A missing or unparsable balance stays 0 and counts as fully paid. The PayPal button then
        // gets no link, and the paid stamp is drawn.
        double balance = 0;
        try {
            balance = Double.parseDouble(due);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (invoiceTypeIndex == 0) {
            // pa must not be null for invoices. The payment info title is only shown inside the
            // bank transfer block.
            if (pa.isEnabled()) {

                ceEll.setPaddingRight(12);

                PdfPTable payinfoTable = new PdfPTable(2);
                payinfoTable.setWidthPercentage(100);

                PdfPCell border = new PdfPCell();

                border.setBorder(PdfPCell.NO_BORDER);
                border.setHorizontalAlignment(Element.ALIGN_LEFT);
                border.setColspan(2);
                border.setPaddingTop(4);
                border.setPaddingBottom(4);
                border.setPaddingRight(12);
                border.setPaddingLeft(12);

                Font blue1 = new Font(baseFont);
                blue1.setColor(new BaseColor(64, 64, 64));
                blue1.setSize(16);

                PdfPCell cellv = new PdfPCell();

                cellv.setPaddingBottom(4);
                cellv.setPaddingTop(4);
                cellv.setPaddingRight(12);
                cellv.setPaddingLeft(12);
                cellv.setBorder(PdfPCell.NO_BORDER);
                cellv.setHorizontalAlignment(Element.ALIGN_LEFT);

                //
                if (pa.isBankTransferEnabled()) {
                    String pInformation = customLabels.paymentInfoLabel;
                    border.setPhrase(new Phrase(pInformation, blue1));
                    payinfoTable.addCell(border);

                    String localTransfer = context.getResources().getString(R.string.bank_transfer);
                    border.setPhrase(new Phrase(localTransfer, lightTextFont));
                    payinfoTable.addCell(border);

                    String bank_name = customLabels.bankNameLabel;

                    String name = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), bank_name, ":");
                    Phrase bName = new Phrase(name, secondTextFont);
                    cellv.setPhrase(bName);

                    payinfoTable.addCell(cellv);

                    String bnl = pa.getBankName();
                    if (TextUtils.isEmpty(bnl) || "null".equals(bnl)) bnl = " ";

                    Phrase bankName = new Phrase(bnl, secondTextFont);
                    cellv.setPhrase(bankName);
                    payinfoTable.addCell(cellv);

                    String account = customLabels.accountNumberLabel;

                    String accountN = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), account, ":");
                    Phrase aName = new Phrase(accountN, secondTextFont);
                    cellv.setPhrase(aName);
                    payinfoTable.addCell(cellv);

                    String acc = pa.getAccountNumber();

                    if (TextUtils.isEmpty(acc) || "null".equals(acc)) acc = " ";
                    Phrase accountNumber = new Phrase(acc, secondTextFont);
                    cellv.setPhrase(accountNumber);
                    payinfoTable.addCell(cellv);

                    String bicS = customLabels.bicLabel;

                    String BIC = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), bicS, ":");
                    Phrase bName2 = new Phrase(BIC, secondTextFont);
                    cellv.setPhrase(bName2);
                    payinfoTable.addCell(cellv);

                    String bcde = pa.getBic();

                    if (TextUtils.isEmpty(bcde) || "null".equals(bcde)) bcde = " ";
                    org.bouncycastle.jce.provider.a_2.t(bcde, secondTextFont, cellv, payinfoTable, cellv);
                }
                // A null URL hides the whole PayPal block even when PayPal is enabled.
                String payURL = buildPayPalUrl(data_map);
                if (pa.isPayPalEnabled() && payURL != null) {
                    StringBuilder paymentST = new StringBuilder();
                    String payByPaypal = CommonUtils.appendResourceString(context, R.string.pay_by, paymentST, " PayPal");
                    border.setPhrase(new Phrase(payByPaypal, lightTextFont));
                    payinfoTable.addCell(border);

                    StringBuilder emailST = new StringBuilder();
                    String emailPaypalAdress = CommonUtils.appendResourceString(context, R.string.receiving_account, emailST, ":");
                    cellv.setPhrase(new Phrase(emailPaypalAdress, secondTextFont));
                    payinfoTable.addCell(cellv);

                    String emailWeb = pa.getPayPalAccount();

                    if (TextUtils.isEmpty(emailWeb) || "null".equals(emailWeb)) emailWeb = " ";
                    Phrase e = new Phrase(emailWeb, secondTextFont);
                    cellv.setPhrase(e);
                    payinfoTable.addCell(cellv);

                    PdfPCell pay = new PdfPCell();
                    pay.setColspan(2);
                    pay.setBorder(PdfPCell.NO_BORDER);
                    pay.setPaddingLeft(12);
                    pay.setPaddingRight(12);
                    pay.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pay.setFixedHeight(42);

                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    Bitmap paypal = BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal);
                    paypal.compress(Bitmap.CompressFormat.PNG, 100, stream2);
                    Image paypalImage = Image.getInstance(stream2.toByteArray());
                    paypalImage.scalePercent(75);
                    Chunk ck = new Chunk(paypalImage, 0, 0, true);
                    // The button is only clickable while something is still owed.
                    if (balance > 0)
                        ck.setAnchor(payURL);
                    pay.addElement(ck);

                    payinfoTable.addCell(pay);

                    Font textCopyright = new Font(baseFont);
                    textCopyright.setSize(8);
                    textCopyright.setColor(new BaseColor(88, 88, 88));
                    // The notes below reuse this cell
                    border = new PdfPCell();
                    border.setColspan(2);
                    border.setBorder(PdfPCell.NO_BORDER);
                    border.setPaddingRight(12);
                    border.setPaddingLeft(12);
                    border.setVerticalAlignment(Element.ALIGN_TOP);
                    border.setHorizontalAlignment(Element.ALIGN_CENTER);

                    Phrase safer = new Phrase("The safer, easier way to pay", textCopyright);
                    border.setPhrase(safer);

                    payinfoTable.addCell(border);

                }
                //
                String notes = pa.getNotes();

                // The notes go into whichever border cell is current: the fresh one from the
                // PayPal block, or the first one otherwise. Both get left alignment and 8pt
                // vertical padding here.
                if (!TextUtils.isEmpty(notes) && !"null".equals(notes)) {
                    border.setHorizontalAlignment(Element.ALIGN_LEFT);
                    border.setPaddingTop(8);
                    border.setPaddingBottom(8);
                    org.bouncycastle.jce.provider.a_2.t(notes, secondTextFont, border, payinfoTable, border);
                }

                // The tint marks a block with a payment method. Notes alone stay untinted.
                if (pa.isBankTransferEnabled() || pa.isPayPalEnabled()) {
                    ceEll.setBackgroundColor(bodyBaseColor);
                }

                ceEll.addElement(payinfoTable);
            }
        }

        // Always added, even empty for estimates, so the totals land in the second column.
        subTabs.addCell(ceEll);

        PdfPCell cem = new PdfPCell();
        cem.setBorder(PdfPCell.NO_BORDER);
        cem.setPaddingLeft(12);

        //# Subtotals
        PdfPTable tbsbo = org.bouncycastle.jce.provider.a_2.f(2, 100);

        PdfPCell celsle = new PdfPCell();

        celsle.setBorder(PdfPCell.NO_BORDER);
        celsle.setPaddingTop(8);
        celsle.setPaddingBottom(8);
        celsle.setVerticalAlignment(Element.ALIGN_MIDDLE);
        celsle.setHorizontalAlignment(Element.ALIGN_RIGHT);

        //> Subtotal
        String sublabel = customLabels.subtotalLabel;
        Phrase subTota = new Phrase(sublabel, secondTextFont);
        celsle.setPhrase(subTota);
        tbsbo.addCell(celsle);

        String subTotal = (String) data_map.get("subtotal");
        subTotal = currencySymbol + subTotal;
        Phrase subtot = new Phrase(subTotal, secondTextFont);
        celsle.setPhrase(subtot);
        tbsbo.addCell(celsle);

        //> Discount
        String discJobm = (String) data_map.get("discount_amount");
        try {
            double rty = Double.parseDouble(discJobm);

            // A negative amount uses the discount label and a positive one the markup label. Both
            // show the absolute value, so "-12.5" prints as "$12.5". A zero, null or unparsable
            // amount omits the row; the catch covers both parse failures.
            if (rty != 0) {
                if (rty < 0) {

                    String discountFromSubtotal = context.getResources().getString(R.string.discount_from_subtotal);
                    Phrase discoT = new Phrase(discountFromSubtotal, secondTextFont);
                    celsle.setPhrase(discoT);
                    tbsbo.addCell(celsle);
                } else {
                    String discountFromSubtotal = context.getResources().getString(R.string.markup_to_subtotal);
                    Phrase discoT = new Phrase(discountFromSubtotal, secondTextFont);
                    celsle.setPhrase(discoT);
                    tbsbo.addCell(celsle);
                }

                discJobm = currencySymbol + Math.abs(rty);
                Phrase disc = new Phrase(discJobm, secondTextFont);
                celsle.setPhrase(disc);

                tbsbo.addCell(celsle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //> Tax
        String vat = customLabels.taxLabel;
        if ("0".equals(tinclStatus)) {
            vat = CommonUtils.concat(vat, "(Excl.)");
            Phrase totalVat = new Phrase(vat, secondTextFont);
            celsle.setPhrase(totalVat);
            tbsbo.addCell(celsle);
        } else {
            vat = CommonUtils.concat(vat, "(Incl.)");
            Phrase totalVat = new Phrase(vat, secondTextFont);
            celsle.setPhrase(totalVat);
            tbsbo.addCell(celsle);
        }
        String tax = (String) data_map.get("tax");
        tax = currencySymbol + tax;
        Phrase tv = new Phrase(tax, secondTextFont);
        celsle.setPhrase(tv);
        tbsbo.addCell(celsle);

        //> Total
        String totalS = customLabels.totalLabel;
        Phrase total = new Phrase(totalS, secondTextFont);
        celsle.setPhrase(total);
        tbsbo.addCell(celsle);

        String totals = (String) data_map.get("total");
        totals = currencySymbol + totals;
        Phrase tx = new Phrase(totals, secondTextFont);
        celsle.setPhrase(tx);
        tbsbo.addCell(celsle);

        if (invoiceTypeIndex == 0) {

            // From here on every totals row gets 12pt bottom padding.
            celsle.setPaddingBottom(12);

            //> Paid
            String paidLabel = customLabels.paidLabel;
            Phrase paidL = new Phrase(paidLabel, secondTextFont);
            celsle.setPhrase(paidL);
            tbsbo.addCell(celsle);

            String paidDue = (String) data_map.get("paid");
            paidDue = currencySymbol + paidDue;
            paidL = new Phrase(paidDue, secondTextFont);
            celsle.setPhrase(paidL);
            tbsbo.addCell(celsle);

            //> Due
            Font whiteL = new Font(baseFont);
            whiteL.setSize(18);
            whiteL.setStyle(Font.BOLD);

            // Only color indexes 3, 4 and 6 get white text on the accent background. Every other
            // index gets dark grey.
            if (invoiceOptions.getColorIndex() == 3 || invoiceOptions.getColorIndex() == 4 || invoiceOptions.getColorIndex() == 6)
                whiteL.setColor(255, 255, 255);
            else
                whiteL.setColor(64, 64, 64);

            PdfPCell balanceCell = new PdfPCell();
            {
                balanceCell.setBorder(PdfPCell.NO_BORDER);
                balanceCell.setBackgroundColor(accentBaseColor);
                balanceCell.setFixedHeight(52);
                balanceCell.setPaddingRight(12);
                balanceCell.setPaddingLeft(12);
                balanceCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                balanceCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            }
            String bponsdx = customLabels.balanceDueLabel;
            balanceCell.setPhrase(new Phrase(bponsdx, whiteL));
            tbsbo.addCell(balanceCell);
            // balanceCell is reused, so the label is left-aligned and the amount right-aligned.
            balanceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            //> Balance
            String balance_due;
            balance_due = currencySymbol + (String) data_map.get("balance");

            Phrase subTl = new Phrase(balance_due, whiteL);
            balanceCell.setPhrase(subTl);
            tbsbo.addCell(balanceCell);

            // A balance of zero or below, or one that failed to parse, stamps the paid image
            // behind the totals cell.
            if (balance <= 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap paid = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                Image Img = org.bouncycastle.jce.provider.a_2.e(paid, Bitmap.CompressFormat.PNG, 100, stream);
                cem.setCellEvent(new ImageCellEvent(Img));
            }
        }
        cem.addElement(tbsbo);
        subTabs.addCell(cem);

        // Add subtotal block to document
        document.add(subTabs);

        // --------------------------- Sub-comments ---------------------------

        PdfPTable subTab = new PdfPTable(1);
        subTab.setWidthPercentage(96);
        subTab.setSpacingBefore(48);
        PdfPCell celle = new PdfPCell();
        celle.setBorder(PdfPCell.NO_BORDER);
        celle.setPaddingLeft(12);
        celle.setPaddingTop(4);
        celle.setPaddingBottom(4);
        celle.setHorizontalAlignment(Element.ALIGN_LEFT);
        celle.setVerticalAlignment(Element.ALIGN_MIDDLE);

        //# Info
        String info = (String) data_map.get("comment");
        // celle is reused for every row here. Its extra paragraph space of 6 carries on to the
        // note rows.
        if (!TextUtils.isEmpty(info)) {
            String infoTitle = customLabels.commentLabel;
            Phrase iT = new Phrase(infoTitle, accentFont);
            celle.setPhrase(iT);
            subTab.addCell(celle);
            Phrase ti = new Phrase(info, secondTextFont);
            celle.setPhrase(ti);
            celle.setExtraParagraphSpace(6);
            subTab.addCell(celle);
        }

        //# Note
        if (invoiceOptions.showNote()) {
            if (!TextUtils.isEmpty(invoiceOptions.getNote())) {
                // Only the note label gets 24pt top padding; it is reset to 4 for the note text.
                celle.setPaddingTop(24);
                String rs = customLabels.noteLabel;
                Phrase it = new Phrase(rs, accentFont);
                celle.setPhrase(it);
                subTab.addCell(celle);
                celle.setPaddingTop(4);

                Paragraph iz = new Paragraph(invoiceOptions.getNote());
                iz.setFont(secondTextFont);
                iz.setExtraParagraphSpace(6);
                celle.addElement(iz);
                subTab.addCell(celle);
            }
        }
        // Add to document
        document.add(subTab);

        //# Signature
        if (invoiceOptions.showSignature()) {
            Bitmap bitsignature = loadSignature(invoiceOptions.getSignaturePath());
            if (bitsignature != null) {

                PdfPTable signature = new PdfPTable(1);
                signature.setSpacingBefore(48);
                signature.setWidthPercentage(96);

                PdfPCell celleX = new PdfPCell();

                celleX.setBorder(PdfPCell.NO_BORDER);
                celleX.setHorizontalAlignment(Element.ALIGN_RIGHT);
                celleX.setFixedHeight(70);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image signatureImg = org.bouncycastle.jce.provider.a_2.e(bitsignature, Bitmap.CompressFormat.PNG, 80, stream);

                float widSig = signatureImg.getWidth();
                // This is the width the signature would have at a height of 70. getHeight()
                // returns a float, so the division is not integer division. A 300x140 image gives
                // 70 / 140 * 300 = 150.
                float widSigFix = 70 / signatureImg.getHeight() * widSig;
                // The x offset pushes the image toward the right edge. On A4 (595pt wide), a width
                // of 150 gives 595 - 150 - 16 = 429.
                celleX.addElement(new Chunk(signatureImg, PageSize.A4.getWidth() - widSigFix - 16, 0, true));
                signature.addCell(celleX);

                //
                long dy = invoiceOptions.getSignatureDate();
                // A signature date of 0 is printed as the current time.
                if (dy == 0) {
                    dy = System.currentTimeMillis();
                }

                Font signDate = new Font(baseFont);
                signDate.setColor(new BaseColor(64, 64, 64));
                signDate.setSize(16);

                PdfPCell signDateCell = new PdfPCell();

                signDateCell.setBorder(PdfPCell.NO_BORDER);
                signDateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                String printDate = AppUtils.formatTime(dy);
                signDateCell.setPhrase(new Phrase(printDate, signDate));
                signDateCell.setPaddingTop(16);
                signature.addCell(signDateCell);
                //
                document.add(signature);
            }
        }

        // --------------------------- Attachments ---------------------------

        if (data_map.containsKey("in_attachments")) {
            String attachmentIds = (String) data_map.get("in_attachments");
            if (!TextUtils.isEmpty(attachmentIds)) {
                // Attachment ids are separated by newlines, and each id gets its own page.
                String[] ods = attachmentIds.split("\\n");
                // get page size
                Rectangle mediaBox = document.getPageSize();

                float pgWi = mediaBox.getWidth();
                float pgHt = mediaBox.getHeight();

                // A 12pt margin on every side leaves a 571x818 box on A4.
                float finalPgHeight = pgHt - 24;
                float finalPgWidth = pgWi - 24;

                for (int i = 0; i < ods.length; i++) {
                    try {
                        // A failed image is printed and skipped, and the loop goes on with the
                        // next id.
                        document.newPage();

                        String scaledImg = ods[i] + ".jpg";

                        Image img = Image.getInstance(baseDir + "/Image/crop/" + scaledImg);
                        img.scaleToFit(document.getPageSize().getWidth() - 24, document.getPageSize().getHeight() - 24);

                        float scaleFactor;
                        // getWidth() and getHeight() return the unscaled size, so this factor
                        // matches the one scaleToFit just applied. A 1000x2000 image on A4 gives
                        // min(0.571, 0.409) = 0.409, so it is drawn 409x818.
                        float widProc = finalPgWidth / img.getWidth();
                        float htProc = finalPgHeight / img.getHeight();

                        scaleFactor = Math.min(widProc, htProc);

                        float finalWid = img.getWidth() * scaleFactor;
                        float finalHt = img.getHeight() * scaleFactor;
                        // The image is centered horizontally and hangs 12pt below the top edge.
                        // For the 409x818 case, x = (595 - 409) / 2 = 93 and y = 842 - 818 - 12 =
                        // 12.
                        float x = (document.getPageSize().getWidth() - finalWid) / 2;
                        float y = document.getPageSize().getHeight() - finalHt - 12;
                        img.setAbsolutePosition(x, y);
                        document.add(img);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // ------------------- Close PDf document -------------------
        document.close();

        // The same path the file was written to, built from outputDir and title.
        return PATH;
    }
}
