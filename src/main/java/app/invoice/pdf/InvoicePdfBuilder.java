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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// Writes invoices and estimates into PDF files with iText.
@SuppressWarnings({"ResultOfMethodCallIgnored", "unchecked", "IntegerDivisionInFloatingPointContext"})
public final class InvoicePdfBuilder {

    public String baseDir;
    // Replaced in the constructor by MyApplication.currencySymbol.
    public String currencySymbol = "$";
    public int[] colors;
    public int[] accentColors;
    public String[] currencyCodes;
    public List<String> currencyNames;
    public String outputDir;


    public BaseFont baseFont;
    public Context context;

    public InvoicePdfBuilder(Context context) {
        this.context = context;
        context.getResources().getDimensionPixelSize(R.dimen.space_8);
        AppUtils.dpToPx(context, 56);
        context.getResources().getDimension(R.dimen.photo_size);
        context.getResources().getDimension(R.dimen.space_2);
        context.getResources().getDimension(R.dimen.space_4);
        context.getResources().getDimension(R.dimen.space_6);
        context.getResources().getDimension(R.dimen.space_8);
        context.getResources().getDimension(R.dimen.space_12);
        context.getResources().getDimension(R.dimen.space_16);
        context.getResources().getDimension(R.dimen.space_18);
        context.getResources().getDimension(R.dimen.space_24);
        context.getResources().getDimension(R.dimen.space_36);
        context.getResources().getDimension(R.dimen.space_48);
        context.getResources().getDimension(R.dimen.space_72);
        colors = context.getResources().getIntArray(R.array.pdf_color_array);
        accentColors = context.getResources().getIntArray(R.array.tran_pdf_color_array);
        baseDir = AppUtils.getStorageDirPath(context);
        outputDir = baseDir + "/files/pdf";
        currencySymbol = MyApplication.currencySymbol;
        currencyCodes = context.getResources().getStringArray(R.array.paypal_currency);
        currencyNames = Arrays.asList(context.getResources().getStringArray(R.array.paypal_currency_name));
        try {
            // Identity-H lets the font map any Unicode glyph. If loading fails the error is only
            // printed and baseFont stays null, and every Font in createPdf is built from it.
            baseFont = BaseFont.createFont("/assets/fonts/yahei.ttf", "Identity-H", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the whole PDF at outputDir/<fileName>.pdf, replacing any file there, and returns that
    // path. client must not be null, and paypal must not be null when date_type is 0. company may
    // be null, which drops the company column and subtitle. Terms, due date, payment block, paid
    // row, balance and stamp appear only for invoices.
    public final String createPdf(String fileName, InvoiceOptions invoiceOptions, CustomLabels customLabels, CompanyInfo company, PaymentInfo paypal, ClientInfo client, ArrayList<Map<String, String>> itemList, Map<String, String> invoice)
            throws DocumentException, IOException {
        String pdfName;
        // "date_type" must hold an integer; a missing or non-numeric value throws before any file
        // is touched. 0 builds an invoice and any other value an estimate.
        int invoice_type = Integer.parseInt(invoice.get("date_type"));
        String tax_inclusive = invoice.get("tax_inclusive");
        // 目录不存在就创建
        File file = new File(outputDir);
        if (!file.exists())
            file.mkdirs();
        // 删掉之前的文件
        pdfName = outputDir + "/" + fileName + ".pdf";
        file = new File(pdfName);
        if (file.exists())
            file.delete();
        //==== PDF 变量
        int colorInt = colors[invoiceOptions.getColorIndex()];
        // Unpacks the packed color int and drops alpha. For example, 0xFF3366CC gives red 51,
        // green 102, blue 204.
        int red = (colorInt & 0xff0000) >> 16;
        int green = (colorInt & 0xff00) >> 8;
        int blue = (colorInt & 0xff);

        BaseColor color = new BaseColor(red, green, blue);
        Font normal = new Font(baseFont);
        normal.setColor(new BaseColor(64, 64, 64));
        normal.setSize(12);

        Font normal_bold = new Font(baseFont);
        normal_bold.setColor(new BaseColor(64, 64, 64));
        normal_bold.setStyle(Font.BOLD);
        normal_bold.setSize(12);

        Font light = new Font(baseFont);
        light.setColor(new BaseColor(128, 128, 128));
        light.setSize(12);


        Font normal_largeFont = new Font(baseFont);
        normal_largeFont.setColor(new BaseColor(64, 64, 64));
        normal_largeFont.setSize(16);

        Font whiteFont = new Font(baseFont);
        // Header text is white only for color indexes 2, 3, 4 and 6; all others get dark gray.
        if (invoiceOptions.getColorIndex() == 2 || invoiceOptions.getColorIndex() == 3 || invoiceOptions.getColorIndex() == 4 || invoiceOptions.getColorIndex() == 6)
            whiteFont.setColor(255, 255, 255);
        else
            whiteFont.setColor(64, 64, 64);

        whiteFont.setSize(12);
        //==========
        Rectangle pageSize = PageSize.A4;
        // A4 is 595 x 842 points, with 12-point margins on each side.
        Document document = new Document(pageSize, 12, 12, 12, 12);
        PdfWriter.getInstance(document, new FileOutputStream(pdfName));
        document.open();

        PdfPTable table1;
        PdfPTable table2;
        PdfPTable table3;
        PdfPCell cell;
        String type;

        /**
         * FIRST ROW
         */
        table1 = new PdfPTable(2);
        table1.setWidthPercentage(100);
        PdfPCell cellHolder;


        PdfPTable table_logo = a_2.f(1, 100);
        cellHolder = new PdfPCell();
        // The logo shows only when not hidden and its path is non-empty. A bitmap that fails to
        // load adds no cell, so the title becomes the first row.
        boolean hasLogo = !invoiceOptions.isLogoHidden() && !TextUtils.isEmpty(invoiceOptions.getLogoPath());
        if (hasLogo) {
            Bitmap bitmap = loadPhoto(invoiceOptions.getLogoPath());
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image imageLogo = a_2.e(bitmap, Bitmap.CompressFormat.PNG, 80, stream);
                cellHolder.setBorder(Rectangle.NO_BORDER);
                cellHolder.setFixedHeight(75);
                cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellHolder.setImage(imageLogo);
                table_logo.addCell(cellHolder);
            }
        }


        Font header = new Font(baseFont);
        header.setColor(new BaseColor(64, 64, 64));
        header.setSize(32);
        Font title2Font = new Font(baseFont);
        title2Font.setColor(new BaseColor(64, 64, 64));
        title2Font.setSize(16);
        if (invoice_type == 0) {
            type = customLabels.invoiceTitle;
            type = type.toUpperCase();

            Phrase p = new Phrase(type, header);
            cellHolder = new PdfPCell(p);
            cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder.setBorder(Rectangle.NO_BORDER);
            table_logo.addCell(cellHolder);
        } else {
            type = customLabels.estimateTitle;
            type = type.toUpperCase();

            Phrase p = new Phrase(type, header);
            cellHolder = new PdfPCell(p);
            cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder.setBorder(Rectangle.NO_BORDER);
            table_logo.addCell(cellHolder);
        }

        // The subtitle also needs a non-null company.
        if (invoiceOptions.isSubtitleShown() && company != null) {
            type = company.getSubtitle();
            Phrase phrase = new Phrase(type, title2Font);
            cellHolder = new PdfPCell(phrase);
            cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder.setBorderWidth(0f);
            table_logo.addCell(cellHolder);
        }


         /*
          公司信息
         */
        cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.addElement(table_logo);
        table1.addCell(cell);

        table2 = new PdfPTable(1);
        table2.setWidthPercentage(100);
        String name = "";
        String address = "";
        String email = "";
        String phone = "";
        String mobile = "";
        String fax = "";
        String website = "";
        String tax = "";
        String tax_id = "";

        // With no company, table1's row gets only the logo cell of its two.
        if (company != null) {
            name = company.getName();
            address = company.getAddress();
            email = company.getEmail();
            phone = company.getPhone();
            mobile = company.getMobile();
            fax = company.getFax();
            website = company.getWebsite();
            tax = company.getTaxId();
            tax_id = company.getTaxLabel();
            // An empty tax label falls back to the tax_id string resource.
            if (TextUtils.isEmpty(tax_id)) {
                tax_id = context.getResources().getString(R.string.tax_id);
            }

            cellHolder = new PdfPCell();
            cellHolder.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellHolder.setBorderWidth(0f);
            if (!TextUtils.isEmpty(name))
                a_2.t(name, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(address))
                a_2.t(address, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(email))
                a_2.t(email, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(phone))
                a_2.t(phone, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(mobile))
                a_2.t(mobile, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(fax))
                a_2.t(fax, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(website))
                a_2.t(website, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(tax) && invoiceOptions.isTaxIdShown())
                a_2.t(TextHelper.concatThree(tax_id, ": ", tax), normal, cellHolder, table2, cellHolder);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.addElement(table2);
            table1.addCell(cell);
        }

        document.add(table1);

        /*
         Summary Section 数据简述
         */
        table3 = new PdfPTable(2);
        table3.setWidthPercentage(100);
        // 上边距
        table3.setSpacingBefore(24);

        String client_name = "";
        String client_address = "";
        String client_city = "";
        String client_state = "";
        String client_country = "";
        // client must not be null; its name is read without a check.
        client_name = client.getName();
        if (!TextUtils.isEmpty(client.getAddress()))
            client_address = client.getAddress();
        if (!TextUtils.isEmpty(client.getCity()))
            client_city = client.getCity();
        if (!TextUtils.isEmpty(client.getState()))
            client_state = client.getState();
        if (!TextUtils.isEmpty(client.getCountry()))
            client_country = client.getCountry();

        // Bill to client
        // 左边面板. 显示客户信息
        PdfPTable table3_left = new PdfPTable(new float[]{1, 3});
        table3_left.setWidthPercentage(100);
        {
            Phrase p = new Phrase(customLabels.billTo, normal_bold);
            cell = new PdfPCell(p);
            cell.setBorder(Rectangle.NO_BORDER);
            table3_left.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPhrase(new Phrase(client_name, normal));
            table3_left.addCell(cell);

            // The empty first-column cell keeps each address line under the client name in the
            // second column. One cell object can be reused because PdfPTable.addCell stores a
            // copy.
            if (!TextUtils.isEmpty(client.getAddress())) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_address, normal));
                table3_left.addCell(cell);
            }
            if (!TextUtils.isEmpty(client.getCity())) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_city, normal));
                table3_left.addCell(cell);
            }
            if (!TextUtils.isEmpty(client.getState())) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_state, normal));
                table3_left.addCell(cell);
            }
            if (!TextUtils.isEmpty(client.getCountry())) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_country, normal));
                table3_left.addCell(cell);
            }
        }
        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.NO_BORDER);
        // NO_BORDER must come first: setting the left width turns only that side back on, drawing
        // a 7-point accent bar.
        cell1.setBorderWidthLeft(7);
        cell1.setBorderColorLeft(color);
        cell1.setPaddingLeft(12f);
        cell1.addElement(table3_left);
        table3.addCell(cell1);


        // 账单信息
        PdfPTable table3_right = new PdfPTable(2);
        table3_right.setWidthPercentage(100);
        {
            PdfPCell cellHolder_extra = new PdfPCell();
            cellHolder_extra.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder_extra.setBorder(Rectangle.NO_BORDER);
            if (invoice_type == 0)
                cellHolder_extra.setPhrase(new Phrase(customLabels.invoiceTitle, normal_bold));
            else
                cellHolder_extra.setPhrase(new Phrase(customLabels.estimateTitle, normal_bold));
            table3_right.addCell(cellHolder_extra);


            // The prefix key depends on the type. Prefix "INV-" with number "12" prints "#INV-12",
            // and a missing number prints "#null".
            String invoicePrefix;
            if (invoice_type == 0)
                invoicePrefix = invoice.get("in_prefix");
            else
                invoicePrefix = invoice.get("es_prefix");
            if (TextUtils.isEmpty(invoicePrefix)) {
                a_2.t("#" + invoice.get("invoiceNum"), normal, cellHolder_extra, table3_right, cellHolder_extra);
            } else {
                a_2.t("#" + invoicePrefix + invoice.get("invoiceNum"), normal, cellHolder_extra, table3_right, cellHolder_extra);
            }

            if (invoice_type == 0)
                type = customLabels.invoiceDate;
            else
                type = customLabels.estimateDate;
            a_2.t(type, normal_bold, cellHolder_extra, table3_right, cellHolder_extra);
            String invoicedate = invoice.get("invoiceDate");
            if (!TextUtils.isEmpty(invoicedate))
                cellHolder_extra.setPhrase(new Phrase(invoicedate, normal));
            else
                a_2.u("", cellHolder_extra);
            table3_right.addCell(cellHolder_extra);
            if (invoice_type == 0) {
                if (invoiceOptions.isTermsShown()) {
                    type = customLabels.terms;
                    cellHolder_extra.setPhrase(new Phrase(type, normal_bold));
                    table3_right.addCell(cellHolder_extra);
                    String term = invoice.get("termDay");
                    // A term of "30" prints "NET 30".
                    if (!TextUtils.isEmpty(invoice.get("termDay")))
                        cellHolder_extra.setPhrase(new Phrase("NET " + term, normal));
                    else
                        a_2.u("", cellHolder_extra);
                    table3_right.addCell(cellHolder_extra);
                }
                if (invoiceOptions.isDueDateShown()) {
                    type = customLabels.dueDate;
                    cellHolder_extra.setPhrase(new Phrase(type, normal_bold));
                    table3_right.addCell(cellHolder_extra);
                    String date = invoice.get("dueDate");
                    if (!TextUtils.isEmpty(invoice.get("dueDate")))
                        cellHolder_extra.setPhrase(new Phrase(date, normal));
                    else
                        a_2.u("", cellHolder_extra);
                    table3_right.addCell(cellHolder_extra);
                }
            }

        }

        cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.NO_BORDER);
        cell1.setBorderWidthLeft(7);
        cell1.setBorderColorLeft(color);
        cell1.setPaddingLeft(12f);
        cell1.addElement(table3_right);
        table3.addCell(cell1);


        document.add(table3);

        /**
         * SUMMARY OF INVOICE
         */
        // 构造表头
        ArrayList<Float> relativeColWidth = new ArrayList<>();

        // Weights run item code, description, tax, quantity, unit price, amount, while the header
        // and item cells run unit price, quantity, tax. This only lines up because every optional
        // column weighs 1. Giving one a different weight needs both orders to agree. With all
        // columns shown the weights are {1, 3, 1, 1, 1, 1}, so the description gets 3/8 of the
        // width.
        if (invoiceOptions.isItemCodeShown()) {
            relativeColWidth.add((float) 1);
        }
        relativeColWidth.add((float) 3);
        if (invoiceOptions.isTaxShown()) {
            relativeColWidth.add((float) 1);
        }
        if (invoiceOptions.isQuantityShown()) {
            relativeColWidth.add((float) 1);
        }
        if (invoiceOptions.isUnitPriceShown()) {
            relativeColWidth.add((float) 1);
        }
        relativeColWidth.add((float) 1);
        String tax_header = "";

        float w[] = new float[relativeColWidth.size()];
        for (int i = 0; i < relativeColWidth.size(); i++) {
            w[i] = relativeColWidth.get(i);
        }


        PdfPTable table = new PdfPTable(w);
        table.setWidthPercentage(100);
        table.setSpacingBefore(16);
        // Repeats the header row on each page the item table spans.
        table.setHeaderRows(1);

        // One header cell is reused, so the left padding of 6 set for the description stays on
        // every later header cell.
        PdfPHeaderCell cellNew = new PdfPHeaderCell();
        cellNew.setFixedHeight(32);
        cellNew.setBackgroundColor(color);
        cellNew.setBorderWidth(0f);
        cellNew.setVerticalAlignment(Element.ALIGN_MIDDLE);
        if (invoiceOptions.isItemCodeShown()) {
            cellNew.setHorizontalAlignment(Element.ALIGN_CENTER);
            type = customLabels.itemCode;
            cellNew.setPhrase(new Phrase(type, whiteFont));
            table.addCell(cellNew);
        }

        cellNew.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellNew.setPaddingLeft(6);
        type = customLabels.description;
        cellNew.setPhrase(new Phrase(type, whiteFont));
        table.addCell(cellNew);

        cellNew.setHorizontalAlignment(Element.ALIGN_CENTER);
        if (invoiceOptions.isUnitPriceShown()) {
            type = customLabels.unitPrice;
            cellNew.setPhrase(new Phrase(type, whiteFont));
            table.addCell(cellNew);
        }

        if (invoiceOptions.isQuantityShown()) {
            type = customLabels.quantity;
            cellNew.setPhrase(new Phrase(type, whiteFont));
            table.addCell(cellNew);
        }

        if (invoiceOptions.isTaxShown()) {
            // Only the exact string "0" means exclusive; null or any other value is labelled
            // inclusive.
            if ("0".equals(tax_inclusive)) {
                tax_header = customLabels.tax;
                tax_header = tax_header + "(Excl.)";
                cellNew.setPhrase(new Phrase(tax_header, whiteFont));
            } else {
                tax_header = customLabels.tax;
                tax_header = tax_header + "(Incl.)";
                cellNew.setPhrase(new Phrase(tax_header, whiteFont));
            }
            table.addCell(cellNew);
        }

        type = customLabels.amount;
        cellNew.setPhrase(new Phrase(type, whiteFont));
        table.addCell(cellNew);

        PdfPCell cells;
        // Each item must add exactly one cell per column, under the same option flags used for the
        // widths, or later cells slide into the wrong columns.
        for (Map<String, String> item : itemList) {
            String item_name = item.get("name");
            String item_amount = item.get("amount");
            String item_discount = item.get("discount");
            String item_desc = item.get("description");

            // Add paddings
            cells = new PdfPCell();
            cells.setPaddingTop(16f);
            cells.setPaddingBottom(16f);
            cells.setPaddingLeft(6f);
            cells.setPaddingRight(6f);
            cells.setBorder(Rectangle.NO_BORDER);
            cells.setBorderWidthBottom(1f);
            cells.setUseAscender(true);
            cells.setVerticalAlignment(Element.ALIGN_TOP);
            cells.setBorderColorBottom(new BaseColor(211, 211, 211));

            if (invoiceOptions.isItemCodeShown()) {
                String itemNumber = item.get("itemCode");
                // The literal text "null" counts as empty; a single space keeps the cell from
                // being blank.
                if (TextUtils.isEmpty(itemNumber) || "null".equals(itemNumber))
                    itemNumber = " ";
                cells.setHorizontalAlignment(Element.ALIGN_CENTER);
                cells.setPhrase(new Phrase(itemNumber, normal));
                table.addCell(cells);
            }

            cells = new PdfPCell();
            cells.setPaddingTop(16f);
            cells.setPaddingBottom(16f);
            cells.setPaddingLeft(6f);
            cells.setPaddingRight(6f);
            cells.setBorder(Rectangle.NO_BORDER);
            cells.setBorderWidthBottom(1f);
            cells.setUseAscender(true);
            cells.setVerticalAlignment(Element.ALIGN_TOP);
            cells.setBorderColorBottom(new BaseColor(211, 211, 211));
            cells.setHorizontalAlignment(Element.ALIGN_LEFT);

            cells.addElement(new Phrase(item_name, normal));
            String descText;
            if (TextUtils.isEmpty(item_desc) || "null".equals(item_desc)) {
                descText = " ";
            } else {
                descText = item_desc;
            }

            Paragraph paragraph = new Paragraph(descText, light);
            paragraph.setExtraParagraphSpace(0);
            paragraph.setPaddingTop(0f);
            cells.addElement(paragraph);
            table.addCell(cells);

            // The description cell, already copied into the table, is reused for the centred
            // columns so they keep its padding and bottom rule.
            cells.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.isUnitPriceShown()) {
                String unitPrice = item.get("unit_price");
                String unitPriceIsoText = currencySymbol + unitPrice;

                cells.setPhrase(new Phrase(unitPriceIsoText, normal));
                table.addCell(cells);
            }
            if (invoiceOptions.isQuantityShown()) {
                String qty = item.get("qty");
                a_2.t(qty, normal, cells, table, cells);
            }

            if (invoiceOptions.isTaxShown()) {
                String item_tax;
                // Tax above 0 prints as its raw text plus "%", so "8" gives "8%". Zero, negative,
                // unparsable or missing tax prints the no-tax label.
                if (item.get("tax") != null) {
                    double item_tax_d;
                    try {
                        item_tax_d = Double.parseDouble(item.get("tax"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        item_tax_d = 0.0;
                    }
                    if (item_tax_d > 0) {
                        item_tax = item.get("tax") + "%";
                    } else {
                        item_tax = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    item_tax = context.getResources().getString(R.string.no_tax);
                }
                a_2.t(item_tax, normal, cells, table, cells);
            }

            cells = new PdfPCell();
            cells.setPaddingTop(16f);
            cells.setPaddingBottom(16f);
            cells.setPaddingLeft(6f);
            cells.setPaddingRight(6f);
            cells.setBorder(Rectangle.NO_BORDER);
            cells.setBorderWidthBottom(1f);
            cells.setUseAscender(true);
            cells.setVerticalAlignment(Element.ALIGN_TOP);
            cells.setBorderColorBottom(new BaseColor(211, 211, 211));

            String itemTotal;
            itemTotal = currencySymbol + item_amount;

            paragraph = new Paragraph(itemTotal, normal);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            paragraph.setPaddingTop(0f);
            cells.addElement(paragraph);
            // A negative discount is printed from its parsed value, so "-5" shows "(-$5.0)". A
            // positive one keeps the raw text, so "5" shows "($5)". Zero or unparsable text adds
            // nothing.
            if (!TextUtils.isEmpty(item_discount)) {
                try {
                    double discount = Double.parseDouble(item_discount);
                    if (discount != 0) {
                        if (discount < 0) {
                            item_discount = "(-" + currencySymbol + Math.abs(discount) + ")";
                        } else {
                            item_discount = "(" + currencySymbol + item_discount + ")";
                        }
                        paragraph = new Paragraph(item_discount, light);
                        paragraph.setAlignment(Element.ALIGN_CENTER);
                        cells.addElement(paragraph);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            table.addCell(cells);
        }
        document.add(table);

        /**
         * TOTAL SUMMARY 总账目
         */
        // 总表头
        table3 = new PdfPTable(2);
        table3.setWidthPercentage(100);
        table3.setSpacingBefore(24);


        // ---- column 1
        PdfPCell heading = new PdfPCell();
        heading.setBorder(Rectangle.NO_BORDER);
        heading.setPaddingRight(8f);
        // "balance" is the amount still owed. A missing or unparsable value counts as 0, which
        // leaves the PayPal button without a link and draws the paid stamp.
        String amount_paid = invoice.get("balance");
        double owe_d;
        try {
            owe_d = Double.parseDouble(amount_paid);
        } catch (Exception e) {
            e.printStackTrace();
            owe_d = 0.0;
        }

        String terms;
        if (invoice_type == 0) {
            // The payment block, and the accent bar on heading, exist only for invoices with
            // payment shown.
            if (paypal.isPaymentShown()) {
                // The item table is already in the document, so its variable can be reused for the
                // payment table.
                table = a_2.f(2, 100);
                cell = new PdfPCell();
                // add banks table
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setColspan(2);
                cell.setPaddingTop(4);
                cell.setPaddingBottom(4);
                cell.setPaddingRight(12);
                cell.setPaddingLeft(12);
                heading.setBorderWidthLeft(7);
                heading.setBorderColorLeft(color);
                heading.setPaddingRight(12);

                cells = new PdfPCell();
                cells.setPaddingBottom(4);
                cells.setPaddingTop(4);
                cells.setPaddingRight(12);
                cells.setPaddingLeft(12);
                cells.setBorder(Rectangle.NO_BORDER);
                cells.setHorizontalAlignment(Element.ALIGN_LEFT);
                if (paypal.isBankTransferEnabled()) {
                    type = customLabels.paymentInfo;
                    cell.setPhrase(new Phrase(type, normal_largeFont));
                    table.addCell(cell);
                    type = context.getResources().getString(R.string.bank_transfer);
                    cell.setPhrase(new Phrase(type, light));
                    table.addCell(cell);

                    type = customLabels.bankName;
                    type = type + ":";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getBankName();
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = customLabels.accountName;
                    type = type + ":";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getAccountName();
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = customLabels.accountNumber;
                    type = type + ":";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getAccountNumber();
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    a_2.t(type, normal, cells, table, cells);
                }
                String paypal_link = buildPayPalUrl(invoice);
                // PayPal rows need both the option and a non-null link.
                if (paypal.isPayPalEnabled() && paypal_link != null) {
                    type = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");
                    cell.setPhrase(new Phrase(type, light));
                    table.addCell(cell);

                    type = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getPayPalAccount();
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);


                    // ======  pay now
                    cell = new PdfPCell();
                    cell.setColspan(2);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPaddingLeft(12);
                    cell.setPaddingRight(12);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setFixedHeight(42);

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect. The button is then
                    // scaled to 75%.
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal).compress(Bitmap.CompressFormat.PNG, 100, os);
                    Image img = Image.getInstance(os.toByteArray());
                    img.scalePercent(75f);
                    // The button only links to PayPal while something is still owed
                    Chunk image = new Chunk(img, 0f, 0f, true);
                    if (owe_d > 0)
                        image.setAnchor(paypal_link);
                    cell.addElement(image);
                    table.addCell(cell);

                    Font paynow_desc = new Font(baseFont);
                    paynow_desc.setSize(8);
                    paynow_desc.setColor(new BaseColor(88, 88, 88));
                    // The safer, easier way to pay
                    cell = new PdfPCell();
                    cell.setColspan(2);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPaddingRight(12);
                    cell.setPaddingLeft(12);
                    cell.setVerticalAlignment(Element.ALIGN_TOP);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    type = "The safer, easier way to pay";
                    cell.setPhrase(new Phrase(type, paynow_desc));
                    table.addCell(cell);
                }


                // cell is whichever two-column-span cell was built last, so its alignment is reset
                // here and it keeps its side padding of 12.
                terms = paypal.getNote();
                if (!TextUtils.isEmpty(terms) && !"null".equals(terms)) {
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingTop(8f);
                    cell.setPhrase(new Phrase(terms, normal));
                    table.addCell(cell);
                }
                heading.addElement(table);
            }
        }
        // heading is added even when empty so the totals always land in the right column.
        table3.addCell(heading);


        //  Table for total amount. column 2
        PdfPCell cell2 = new PdfPCell();
        cell2.setPaddingLeft(8f);
        cell2.setBorder(Rectangle.NO_BORDER);

        // Labels take one third of the totals table and amounts two thirds.
        PdfPTable table4 = new PdfPTable(new float[]{1, 2});
        table4.setWidthPercentage(100);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(8f);
        cell.setPaddingBottom(8f);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        type = customLabels.subtotal;
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        // Amounts are never formatted here; currencySymbol is prefixed to the stored text as is.
        type = currencySymbol + invoice.get("subtotal");
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        // Negative amounts get the discount label and positive ones the markup label. Both print
        // the absolute value, so -12.5 shows "$12.5". A missing or unparsable amount fails before
        // the label is added, so the row is skipped whole.
        String discountAmount = invoice.get("discount_amount");
        double discountAmountDouble;
        try {
            discountAmountDouble = Double.parseDouble(discountAmount);
            if (discountAmountDouble != 0) {
                if (discountAmountDouble < 0) {
                    type = context.getResources().getString(R.string.discount_from_subtotal);
                    cell.setPhrase(new Phrase(type, normal));
                    table4.addCell(cell);
                } else {
                    type = context.getResources().getString(R.string.markup_to_subtotal);
                    cell.setPhrase(new Phrase(type, normal));
                    table4.addCell(cell);
                }
                type = currencySymbol + Math.abs(discountAmountDouble);
                cell.setPhrase(new Phrase(type, normal));
                table4.addCell(cell);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        type = customLabels.tax;
        // Same rule as the column header: only "0" means exclusive.
        if ("0".equals(tax_inclusive)) {
            type = CommonUtils.concat(type, "(Excl.)");
        } else {
            type = CommonUtils.concat(type, "(Incl.)");
        }
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        type = currencySymbol + invoice.get("tax");
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        type = customLabels.total;
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        type = currencySymbol + invoice.get("total");
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        // cell2 holds table4 alone for estimates, or table4 plus the balance bar for invoices.
        if (invoice_type == 0) {
            cell.setPaddingBottom(12f);
            type = customLabels.paid;
            cell.setPhrase(new Phrase(type, normal));
            table4.addCell(cell);

            type = currencySymbol + invoice.get("paid");
            cell.setPhrase(new Phrase(type, normal));
            table4.addCell(cell);

            cell2.addElement(table4);
            Font bold_big = new Font(baseFont);
            bold_big.setSize(18);
            bold_big.setStyle(Font.FontStyle.BOLD.getValue());
            // White balance text uses indexes 3, 4 and 6 only, a smaller set than the header font
            // above.
            if (invoiceOptions.getColorIndex() == 3 || invoiceOptions.getColorIndex() == 4 || invoiceOptions.getColorIndex() == 6)
                bold_big.setColor(255, 255, 255);
            else
                bold_big.setColor(64, 64, 64);

            PdfPTable bal_table = a_2.f(2, 100);
            cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.NO_BORDER);
            cell1.setBackgroundColor(color);
            cell1.setFixedHeight(52);
            cell1.setPaddingRight(12);
            cell1.setPaddingLeft(12);
            cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            type = customLabels.balanceDue;
            cell1.setPhrase(new Phrase(type, bold_big));
            bal_table.addCell(cell1);

            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            type = currencySymbol + amount_paid;
            cell1.setPhrase(new Phrase(type, bold_big));
            bal_table.addCell(cell1);

            // With nothing owed (zero, negative or unparsable balance), the stamp is drawn by a
            // cell event when cell2 is laid out, not added as content.
            if (owe_d <= 0) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Image image = a_2.e(BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid), Bitmap.CompressFormat.PNG, 100, os);
                ImageCellEvent event = new ImageCellEvent(image);
                cell2.setCellEvent(event);
            }

            cell2.addElement(bal_table);
        } else {
            cell2.addElement(table4);
        }
        table3.addCell(cell2);

        document.add(table3);

        /*
          产品备注
         */
        PdfPTable table2A = new PdfPTable(1);
        table2A.setWidthPercentage(100);
        table2A.setSpacingBefore(48);

        PdfPCell cellx = new PdfPCell();
        cellx.setBorder(Rectangle.NO_BORDER);
        cellx.setBorderColorLeft(color);
        cellx.setBorderWidthLeft(7);
        cellx.setPaddingLeft(12f);
        cellx.setPaddingTop(4f);
        cellx.setPaddingBottom(4f);
        cellx.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellx.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // cellx is reused, so the 6-point extra paragraph space set for the comment carries into
        // the conditions rows.
        terms = invoice.get("comment");
        if (!TextUtils.isEmpty(terms)) {
            type = customLabels.notes;
            cellx.setPhrase(new Phrase(type, normal_largeFont));
            table2A.addCell(cellx);
            cellx.setPhrase(new Phrase(terms, normal));
            cellx.setExtraParagraphSpace(6f);
            table2A.addCell(cellx);
        }
        if (invoiceOptions.isConditionsShown()) {
            terms = invoiceOptions.getConditions();
            if (!TextUtils.isEmpty(terms)) {
                // The conditions title gets 24 points above it; padding returns to 4 for the body.
                cellx.setPaddingTop(24f);
                type = customLabels.conditions;
                cellx.setPhrase(new Phrase(type, normal_largeFont));
                table2A.addCell(cellx);
                cellx.setPaddingTop(4f);
                Paragraph paragraph = new Paragraph(terms);
                paragraph.setFont(normal);
                paragraph.setExtraParagraphSpace(6f);
                cellx.addElement(paragraph);
                table2A.addCell(cellx);
            }
        }
        document.add(table2A);

        // Signature
        if (invoiceOptions.isSignatureShown()) {
            Bitmap bitmap_signature = loadSignature(invoiceOptions.getSignaturePath());
            if (bitmap_signature != null) {
                PdfPTable sign_table = new PdfPTable(1);
                sign_table.setSpacingBefore(48);
                sign_table.setWidthPercentage(100);
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setFixedHeight(70);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Image img_signature = a_2.e(bitmap_signature, Bitmap.CompressFormat.PNG, 80, os);
                int fixedHeight = 70;
                // Width of the signature once scaled to the fixed cell height
                float oy = fixedHeight / img_signature.getHeight() * img_signature.getWidth();
                // The chunk is pushed right so the signature ends 16 points before the A4 width of
                // 595. A 350 wide, 140 high image gives 70 / 140 * 350 = 175 and an offset of 595
                // - 175 - 16 = 404.
                float offx = PageSize.A4.getWidth() - oy - 16;
                float offy = 0f;
                Chunk chunk_sign = new Chunk(img_signature, offx, offy, true);
                cell.addElement(chunk_sign);
                sign_table.addCell(cell);

                // A signature date of 0 means unset and uses the current time.
                long date = invoiceOptions.getSignatureDate();
                if (date == 0) {
                    date = System.currentTimeMillis();
                }
                Font signature = new Font(baseFont);
                signature.setColor(new BaseColor(64, 64, 64));
                signature.setSize(16);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                String dateString = AppUtils.formatDottedDate(date);
                cell.setPhrase(new Phrase(dateString, signature));
                cell.setPaddingTop(16f);
                sign_table.addCell(cell);

                document.add(sign_table);
            }
        }


        // Attachments
        if (invoice.containsKey("in_attachments")) {
            terms = invoice.get("in_attachments");
            if (!TextUtils.isEmpty(terms)) {
                // Each line names one image at baseDir/Image/crop/<name>.jpg, placed on its own
                // page. One that fails to load is printed and skipped without stopping the rest.
                String[] attachment_names = terms.split("\\n");

                int padding = 24;
                float pageMaxWidth = document.getPageSize().getWidth() - padding;
                float pageMaxHeight = document.getPageSize().getHeight() - padding;

                for (int index = 0; index < attachment_names.length; index++) {
                    try {
                        document.newPage();
                        document.setMargins(12, 12, 12, 12);
                        String filePart = attachment_names[index] + ".jpg";
                        String imagePath = baseDir + "/Image/crop/" + filePart;
                        Image image = Image.getInstance(imagePath);
                        image.scaleToFit(document.getPageSize().getWidth() - padding, document.getPageSize().getHeight() - padding);
                        // Image.getWidth and getHeight still give the unscaled size after
                        // scaleToFit, so this scale repeats the same fit to place the image.
                        // Example on A4 (595 x 842) with padding 24: a 1200 x 900 image gives
                        // min(571 / 1200, 818 / 900) ≈ 0.476, or 571 x 428 points.
                        float scale = Math.min(pageMaxWidth / image.getWidth(), pageMaxHeight / image.getHeight());
                        float actualWidth = image.getWidth() * scale;
                        float actualHeight = image.getHeight() * scale;
                        // Centres the image horizontally and pins its top 12 points below the page
                        // edge. For the 571 x 428 example, posX = (595 - 571) / 2 = 12 and posY =
                        // 842 - 12 - 428 = 402.
                        float posX = (document.getPageSize().getWidth() - actualWidth) / 2;
                        float posY = document.getPageSize().getHeight() - 12f - actualHeight;
                        image.setAbsolutePosition(posX, posY);
                        document.add(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // close writes the PDF and closes the FileOutputStream given to PdfWriter.
        document.close();
        return pdfName;
    }

    // Draws the "paid" stamp over the balance cell
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        @Override
        public final void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
            try {
                // Draw on the background canvas
                PdfContentByte cb = canvas[PdfPTable.BACKGROUNDCANVAS];
                // The stamp is forced to 90 x 90 points whatever its ratio, starts 6 points left
                // of the cell, and sits beneath the cell's text.
                image.scaleAbsolute(90f, 90f);
                image.setAbsolutePosition(rect.getLeft() - 6, rect.getBottom());
                cb.addImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
