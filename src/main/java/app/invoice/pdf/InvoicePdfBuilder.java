/*
 * Renders one invoice or estimate into an A4 PDF with iText and returns the path of the written
 * file; several public builders each draw their own design from the same inputs. Those inputs are
 * display options, label texts, company, payment and client records, a list of item maps and a map
 * of document fields read by string keys such as date_type, balance and in_attachments. Each
 * builder creates the output folder, deletes an older file of the same name, adds its tables from
 * top to bottom, adds one page per attached image and closes the document. The constructor loads
 * the palettes, currency lists, storage paths and the single base font that every Font wraps, so
 * it must run with a usable Context before any build. loadPhoto, loadSignature and buildPayPalUrl
 * supply the logo, the signature and the payment link, and ImageCellEvent draws the paid stamp
 * behind the totals of an invoice whose balance is zero or less.
 */
package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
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


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import android.graphics.Color;
import android.util.Log;
import android.graphics.Paint;
import android.text.TextPaint;
import java.math.BigDecimal;

// Writes invoices and estimates into PDF files with iText.
@SuppressWarnings({"ResultOfMethodCallIgnored", "unchecked", "IntegerDivisionInFloatingPointContext"})
public final class InvoicePdfBuilder {

    // Root of app storage from AppUtils.getStorageDirPath. The PDF folder, the logo and signature
    // folders and the cropped attachment images are all resolved under it by plain string
    // concatenation.
    public String baseDir;
    // Prefix written before every money amount. The "$" default is replaced in the constructor by
    // the app-wide symbol as it is at that moment, so a later change to that setting only reaches
    // builders constructed afterwards.
    public String currencySymbol = "$";
    // Theme colors as packed ARGB ints, picked by the color or style option of InvoiceOptions. An
    // option value outside the array throws ArrayIndexOutOfBoundsException in the builder that
    // reads it.
    public int[] colors;
    // Second palette, read only by createInvoicePdf2 and createInvoicePdf4 with the same index as
    // colors, for the item-table header and row fills and the payment block background.
    public int[] accentColors;
    // Currency codes parallel to currencyNames: entry i of one belongs to entry i of the other,
    // and buildPayPalUrl depends on that pairing to turn a name into a code.
    public String[] currencyCodes;
    // Display names of the currencies. Arrays.asList gives a fixed-size list backed by the
    // resource array; buildPayPalUrl searches it with contains and indexOf.
    public List<String> currencyNames;
    // Folder every builder writes into, baseDir plus "/files/pdf". It is computed once in the
    // constructor, so changing baseDir later does not move it.
    public String outputDir;


    // Single font shared by the whole class; every Font in the builders is created from it, so all
    // text uses the same glyph set, and it stays null if loading failed.
    public BaseFont baseFont;
    // Kept for resource strings, the palette and currency arrays, and decoding bundled bitmaps
    // such as the PayPal button and the paid stamp.
    public Context context;

    // Reads everything the builders share from resources and static app state. It must run with a
    // Context whose resources hold the palette arrays, currency arrays and strings, and it
    // performs no PDF work itself.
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
        // Both palettes come from integer array resources; the builders that read both index them
        // with one option value.
        colors = context.getResources().getIntArray(R.array.pdf_color_array);
        accentColors = context.getResources().getIntArray(R.array.tran_pdf_color_array);
        // outputDir is derived from baseDir right here, so both fields agree only as long as
        // neither is reassigned afterwards.
        baseDir = AppUtils.getStorageDirPath(context);
        outputDir = baseDir + "/files/pdf";
        currencySymbol = MyApplication.currencySymbol;
        // Codes and names come from two separate string arrays whose positions must line up,
        // because the position of a name is used to pick its code.
        currencyCodes = context.getResources().getStringArray(R.array.paypal_currency);
        currencyNames = Arrays.asList(context.getResources().getStringArray(R.array.paypal_currency_name));
        try {
            // Identity-H is iText's horizontal Unicode encoding, which lets text in any script
            // covered by the bundled TrueType font be written, including CJK characters.
            baseFont = BaseFont.createFont("/assets/fonts/yahei.ttf", "Identity-H", false);
        } catch (Exception e) {
            // A missing or unreadable font is only printed; baseFont then stays null for every
            // Font created by the builders.
            e.printStackTrace();
        }
    }

    // Builds the first design: a header row with logo, title and company lines, a row of client
    // and document details marked by colored left bars, the item table, payment instructions
    // beside the totals, comments and terms, an optional signature and one page per attachment.
    // Returns outputDir/fileName.pdf.
    public final String createPdf(String fileName, InvoiceOptions invoiceOptions, CustomLabels customLabels, CompanyInfo company, PaymentInfo paypal, ClientInfo client, ArrayList<Map<String, String>> itemList, Map<String, String> invoice)
            throws DocumentException, IOException {
        String pdfName;
        // date_type picks the document kind: 0 is an invoice and any other whole number an
        // estimate. parseInt throws NumberFormatException when the entry is missing or not a
        // number, before any file is touched.
        int invoice_type = Integer.parseInt(invoice.get("date_type"));
        // Kept as text: only the exact value "0" marks tax as exclusive; null or any other value
        // is printed as inclusive.
        String tax_inclusive = invoice.get("tax_inclusive");
        // 目录不存在就创建
        File file = new File(outputDir);
        // mkdirs also creates missing parent folders. When it cannot create them, the failure
        // shows up later as a FileNotFoundException from FileOutputStream.
        if (!file.exists())
            file.mkdirs();
        // 删掉之前的文件
        pdfName = outputDir + "/" + fileName + ".pdf";
        file = new File(pdfName);
        if (file.exists())
            file.delete();
        //==== PDF 变量
        int colorInt = colors[invoiceOptions.getColor()];
        int red = (colorInt & 0xff0000) >> 16;
        int green = (colorInt & 0xff00) >> 8;
        int blue = (colorInt & 0xff);

        BaseColor color = new BaseColor(red, green, blue);
        // normal is the dark gray 12-point body font; the fonts below vary only weight, gray tone
        // or size from it.
        Font normal = new Font(baseFont);
        normal.setColor(new BaseColor(64, 64, 64));
        normal.setSize(12);

        Font normal_bold = new Font(baseFont);
        normal_bold.setColor(new BaseColor(64, 64, 64));
        normal_bold.setStyle(Font.BOLD);
        normal_bold.setSize(12);

        // light is the gray used for item descriptions, subtitles and discount lines.
        Font light = new Font(baseFont);
        light.setColor(new BaseColor(128, 128, 128));
        light.setSize(12);


        // normal_largeFont is the 16-point font for block titles such as payment instructions,
        // comments and terms.
        Font normal_largeFont = new Font(baseFont);
        normal_largeFont.setColor(new BaseColor(64, 64, 64));
        normal_largeFont.setSize(16);

        // Despite its name, whiteFont is white only for color options 2, 3, 4 and 6 and dark gray
        // for every other option; it is used for the labels on the colored item header.
        Font whiteFont = new Font(baseFont);
        if (invoiceOptions.getColor() == 2 || invoiceOptions.getColor() == 3 || invoiceOptions.getColor() == 4 || invoiceOptions.getColor() == 6)
            whiteFont.setColor(255, 255, 255);
        else
            whiteFont.setColor(64, 64, 64);

        whiteFont.setSize(12);
        //==========
        Rectangle pageSize = PageSize.A4;
        // A4 is 595 by 842 points; 12-point margins on all four sides leave 571 points of width
        // for the tables set to 100%.
        Document document = new Document(pageSize, 12, 12, 12, 12);
        // Binds a writer to the document and opens the output stream now, so a bad path fails
        // here. document.open must come before the first add.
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
        // First row: the left cell stacks logo, title and optional company name in table_logo; the
        // right cell lists the company contact lines.
        table1.setWidthPercentage(100);
        PdfPCell cellHolder;


        // One-column table that stacks the logo, the title and the company name top to bottom.
        PdfPTable table_logo = TextAndExportUtils.newTable(1, 100);
        cellHolder = new PdfPCell();
        // The logo needs the option not hidden and a non-empty logo id; loadPhoto can still return
        // null, and then the title simply opens the column.
        boolean hasLogo = !invoiceOptions.isHideLogo() && !TextUtils.isEmpty(invoiceOptions.getLogoId());
        if (hasLogo) {
            Bitmap bitmap = loadPhoto(invoiceOptions.getLogoId());
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image imageLogo = TextAndExportUtils.compressToImage(bitmap, Bitmap.CompressFormat.PNG, 80, stream);
                cellHolder.setBorder(Rectangle.NO_BORDER);
                // The fixed 75-point height bounds the logo row; the cell has no border and is
                // left-aligned like the title below it.
                cellHolder.setFixedHeight(75);
                cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellHolder.setImage(imageLogo);
                table_logo.addCell(cellHolder);
            }
        }


        // header is the 32-point title font; title2Font is the 16-point line for the company name
        // under it.
        Font header = new Font(baseFont);
        header.setColor(new BaseColor(64, 64, 64));
        header.setSize(32);
        Font title2Font = new Font(baseFont);
        title2Font.setColor(new BaseColor(64, 64, 64));
        title2Font.setSize(16);
        // Both branches build the same borderless left-aligned title cell and differ only in which
        // label they upper-case: invoice for kind 0, estimate otherwise.
        if (invoice_type == 0) {
            type = customLabels.invoice;
            type = type.toUpperCase();

            Phrase p = new Phrase(type, header);
            cellHolder = new PdfPCell(p);
            cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder.setBorder(Rectangle.NO_BORDER);
            table_logo.addCell(cellHolder);
        } else {
            type = customLabels.estimate;
            type = type.toUpperCase();

            Phrase p = new Phrase(type, header);
            cellHolder = new PdfPCell(p);
            cellHolder.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder.setBorder(Rectangle.NO_BORDER);
            table_logo.addCell(cellHolder);
        }

        // The company name under the title needs the show-company option; the company block in the
        // right column needs only a non-null company.
        if (invoiceOptions.isShowCompany() && company != null) {
            type = company.getName();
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
        // Wrapping table_logo in a borderless cell lets the nested table fill the left column of
        // table1.
        cell.setBorder(Rectangle.NO_BORDER);
        cell.addElement(table_logo);
        table1.addCell(cell);

        table2 = new PdfPTable(1);
        table2.setWidthPercentage(100);
        // Every company field starts as an empty string, so a null company leaves them blank and
        // skips the right column entirely.
        String name = "";
        String address = "";
        String email = "";
        String phone = "";
        String mobile = "";
        String fax = "";
        String website = "";
        String tax = "";
        String tax_id = "";

        // Without a company, table1 receives only the left cell here; completeRow below adds the
        // missing cell so the row still renders.
        if (company != null) {
            name = company.getName();
            address = company.getAddress0();
            email = company.getEmail();
            phone = company.getPhone();
            // mobile is read from getAddress1, tax from getTaxId and tax_id from getTaxName, so
            // the printed tax line reads "<tax name>: <tax id>".
            mobile = company.getAddress1();
            fax = company.getFax();
            website = company.getWebsite();
            tax = company.getTaxId();
            tax_id = company.getTaxName();
            // An empty tax name falls back to the tax_id resource string, so the tax line never
            // starts with a bare ": ".
            if (TextUtils.isEmpty(tax_id)) {
                tax_id = context.getResources().getString(R.string.tax_id);
            }

            // One right-aligned, borderless template cell serves every company line; each
            // non-empty value becomes its own row of table2, and empty values leave no blank row.
            cellHolder = new PdfPCell();
            cellHolder.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellHolder.setBorderWidth(0f);
            if (!TextUtils.isEmpty(name))
                TextAndExportUtils.setPhraseAndAdd(name, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(address))
                TextAndExportUtils.setPhraseAndAdd(address, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(email))
                TextAndExportUtils.setPhraseAndAdd(email, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(phone))
                TextAndExportUtils.setPhraseAndAdd(phone, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(mobile))
                TextAndExportUtils.setPhraseAndAdd(mobile, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(fax))
                TextAndExportUtils.setPhraseAndAdd(fax, normal, cellHolder, table2, cellHolder);
            if (!TextUtils.isEmpty(website))
                TextAndExportUtils.setPhraseAndAdd(website, normal, cellHolder, table2, cellHolder);
            // The tax line needs both a non-empty tax id and the show-tax-id option.
            if (!TextUtils.isEmpty(tax) && invoiceOptions.isShowTaxId())
                TextAndExportUtils.setPhraseAndAdd(TextHelper.concatThree(tax_id, ": ", tax), normal, cellHolder, table2, cellHolder);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.addElement(table2);
            table1.addCell(cell);
        }

        // Pads table1's row with borderless cells when the company column is missing; without it
        // an incomplete row would not be drawn.
        completeRow(table1);
        document.add(table1);

        /*
         Summary Section 数据简述
         */
        table3 = new PdfPTable(2);
        // Second block: client on the left and document number and dates on the right, each
        // wrapped in a cell with a colored left bar; the 24 points below separate it from the
        // header row.
        table3.setWidthPercentage(100);
        // 上边距
        table3.setSpacingBefore(24);

        String client_name = "";
        String client_address = "";
        String client_city = "";
        String client_state = "";
        String client_country = "";
        // client is dereferenced without a check, so every call needs a ClientInfo, estimates
        // included.
        client_name = client.getName();
        if (!TextUtils.isEmpty(client.getPhone()))
            client_address = client.getPhone();
        if (!TextUtils.isEmpty(client.getAddress0()))
            client_city = client.getAddress0();
        if (!TextUtils.isEmpty(client.getAddress1()))
            client_state = client.getAddress1();
        if (!TextUtils.isEmpty(client.getAddress2()))
            client_country = client.getAddress2();

        // Bill to client
        // 左边面板. 显示客户信息
        PdfPTable table3_left = new PdfPTable(new float[]{1, 3});
        // Two columns weighted 1:3: the bill-to label takes the narrow column and each later line
        // puts an empty cell there, so all values line up in the wide column.
        table3_left.setWidthPercentage(100);
        {
            Phrase p = new Phrase(customLabels.billTo, normal_bold);
            cell = new PdfPCell(p);
            cell.setBorder(Rectangle.NO_BORDER);
            table3_left.addCell(cell);

            // One cell object is reused for every client value; addCell copies the cell, so
            // changing its phrase afterwards does not alter rows already added.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPhrase(new Phrase(client_name, normal));
            table3_left.addCell(cell);

            // Each optional line adds exactly two cells, a blank label and the value, keeping
            // every row of the two-column table complete.
            if (!TextUtils.isEmpty(client_address)) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_address, normal));
                table3_left.addCell(cell);
            }
            if (!TextUtils.isEmpty(client_city)) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_city, normal));
                table3_left.addCell(cell);
            }
            if (!TextUtils.isEmpty(client_state)) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_state, normal));
                table3_left.addCell(cell);
            }
            if (!TextUtils.isEmpty(client_country)) {
                cell.setPhrase(new Phrase(""));
                table3_left.addCell(cell);
                cell.setPhrase(new Phrase(client_country, normal));
                table3_left.addCell(cell);
            }
        }
        // NO_BORDER clears all four sides first; the 7-point left width and the theme color then
        // draw only the bar on the left edge.
        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.NO_BORDER);
        cell1.setBorderWidthLeft(7);
        cell1.setBorderColorLeft(color);
        // The 12-point left padding keeps the client text clear of the 7-point bar.
        cell1.setPaddingLeft(12f);
        cell1.addElement(table3_left);
        table3.addCell(cell1);


        // 账单信息
        PdfPTable table3_right = new PdfPTable(2);
        // Right panel: label/value pairs in two equal columns, starting with the document kind and
        // its number.
        table3_right.setWidthPercentage(100);
        {
            // cellHolder_extra is a left-aligned, borderless template copied into every label and
            // value cell of this panel.
            PdfPCell cellHolder_extra = new PdfPCell();
            cellHolder_extra.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellHolder_extra.setBorder(Rectangle.NO_BORDER);
            if (invoice_type == 0)
                cellHolder_extra.setPhrase(new Phrase(customLabels.invoice, normal_bold));
            else
                cellHolder_extra.setPhrase(new Phrase(customLabels.estimate, normal_bold));
            table3_right.addCell(cellHolder_extra);


            // The prefix key depends on the kind: in_prefix for invoices and es_prefix for
            // estimates. Prefix "INV-" with number "0042" prints "#INV-0042"; an empty prefix
            // prints "#0042".
            String invoicePrefix;
            if (invoice_type == 0)
                invoicePrefix = invoice.get("in_prefix");
            else
                invoicePrefix = invoice.get("es_prefix");
            if (TextUtils.isEmpty(invoicePrefix)) {
                TextAndExportUtils.setPhraseAndAdd("#" + invoice.get("invoiceNum"), normal, cellHolder_extra, table3_right, cellHolder_extra);
            } else {
                TextAndExportUtils.setPhraseAndAdd("#" + invoicePrefix + invoice.get("invoiceNum"), normal, cellHolder_extra, table3_right, cellHolder_extra);
            }

            // The date label follows the kind: invoiceDate for invoices and estimateDate for
            // estimates.
            if (invoice_type == 0)
                type = customLabels.invoiceDate;
            else
                type = customLabels.estimateDate;
            TextAndExportUtils.setPhraseAndAdd(type, normal_bold, cellHolder_extra, table3_right, cellHolder_extra);
            String invoicedate = invoice.get("invoiceDate");
            // A missing date still adds an empty value cell, so the label/value pairs stay in
            // step.
            if (!TextUtils.isEmpty(invoicedate))
                cellHolder_extra.setPhrase(new Phrase(invoicedate, normal));
            else
                TextAndExportUtils.setPhrase("", cellHolder_extra);
            table3_right.addCell(cellHolder_extra);
            // Terms and due-date rows exist only for invoices, each behind its own option;
            // estimates end the panel after the date.
            if (invoice_type == 0) {
                if (invoiceOptions.isShowPayment()) {
                    type = customLabels.terms;
                    cellHolder_extra.setPhrase(new Phrase(type, normal_bold));
                    table3_right.addCell(cellHolder_extra);
                    // Terms print as "NET " plus the stored text, e.g. "30" gives "NET 30"; an
                    // empty value adds an empty cell so the pair stays complete.
                    String term = invoice.get("termDay");
                    if (!TextUtils.isEmpty(invoice.get("termDay")))
                        cellHolder_extra.setPhrase(new Phrase("NET " + term, normal));
                    else
                        TextAndExportUtils.setPhrase("", cellHolder_extra);
                    table3_right.addCell(cellHolder_extra);
                }
                if (invoiceOptions.isShowDueDate()) {
                    type = customLabels.dueDate;
                    cellHolder_extra.setPhrase(new Phrase(type, normal_bold));
                    table3_right.addCell(cellHolder_extra);
                    // The due date prints as stored; when empty, an empty value cell keeps the
                    // two-column layout.
                    String date = invoice.get("dueDate");
                    if (!TextUtils.isEmpty(invoice.get("dueDate")))
                        cellHolder_extra.setPhrase(new Phrase(date, normal));
                    else
                        TextAndExportUtils.setPhrase("", cellHolder_extra);
                    table3_right.addCell(cellHolder_extra);
                }
            }

        }

        // The right panel gets the same colored left bar and padding as the client panel, so the
        // two halves match.
        cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.NO_BORDER);
        cell1.setBorderWidthLeft(7);
        cell1.setBorderColorLeft(color);
        cell1.setPaddingLeft(12f);
        cell1.addElement(table3_right);
        table3.addCell(cell1);


        // table3 has exactly two cells here, so its row is complete without completeRow.
        document.add(table3);

        /**
         * SUMMARY OF INVOICE
         */
        // 构造表头
        ArrayList<Float> relativeColWidth = new ArrayList<>();

        // Relative column widths: the description always weighs 3, each optional column 1, and the
        // amount column is always last, so the table has between 2 and 6 columns.
        if (invoiceOptions.isShowItemCode()) {
            relativeColWidth.add((float) 1);
        }
        relativeColWidth.add((float) 3);
        // Every optional column weighs 1, so the order in which they are listed does not change
        // the widths.
        if (invoiceOptions.isShowTax()) {
            relativeColWidth.add((float) 1);
        }
        if (invoiceOptions.isShowQuantity()) {
            relativeColWidth.add((float) 1);
        }
        if (invoiceOptions.isShowPrice()) {
            relativeColWidth.add((float) 1);
        }
        // With every option on, the list is {1, 3, 1, 1, 1, 1}, and the description gets 3/8 of
        // the width.
        relativeColWidth.add((float) 1);
        String tax_header = "";

        // PdfPTable takes a primitive float array, so the boxed list is copied element by element.
        float w[] = new float[relativeColWidth.size()];
        for (int i = 0; i < relativeColWidth.size(); i++) {
            w[i] = relativeColWidth.get(i);
        }


        PdfPTable table = new PdfPTable(w);
        table.setWidthPercentage(100);
        // 16 points of space separate the item table from the details block above.
        table.setSpacingBefore(16);
        // Row 1 is a header row, so iText repeats it at the top of each page when the item list
        // breaks across pages.
        table.setHeaderRows(1);

        // One header cell is set up once and then copied into the table for each visible column;
        // addCell copies it, so later changes do not reach cells already added.
        PdfPHeaderCell cellNew = new PdfPHeaderCell();
        // Fixed height 32 with middle vertical alignment centers the labels in the colored band.
        cellNew.setFixedHeight(32);
        cellNew.setBackgroundColor(color);
        cellNew.setBorderWidth(0f);
        cellNew.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // The header adds columns in the order code, description, price, quantity, tax, amount,
        // and every item row below must add its cells in this same order.
        if (invoiceOptions.isShowItemCode()) {
            cellNew.setHorizontalAlignment(Element.ALIGN_CENTER);
            type = customLabels.itemCode;
            cellNew.setPhrase(new Phrase(type, whiteFont));
            table.addCell(cellNew);
        }

        // Left alignment and 6-point left padding stay on the template; the center alignment that
        // follows resets only alignment, so later labels keep the padding.
        cellNew.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellNew.setPaddingLeft(6);
        type = customLabels.description;
        cellNew.setPhrase(new Phrase(type, whiteFont));
        table.addCell(cellNew);

        cellNew.setHorizontalAlignment(Element.ALIGN_CENTER);
        if (invoiceOptions.isShowPrice()) {
            type = customLabels.unitPrice;
            cellNew.setPhrase(new Phrase(type, whiteFont));
            table.addCell(cellNew);
        }

        if (invoiceOptions.isShowQuantity()) {
            type = customLabels.quantity;
            cellNew.setPhrase(new Phrase(type, whiteFont));
            table.addCell(cellNew);
        }

        // Exactly "0" labels the column as exclusive, e.g. "Tax(Excl.)"; null or any other value
        // gives "Tax(Incl.)".
        if (invoiceOptions.isShowTax()) {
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
        // Each item map adds one cell per visible column in header order, so every row is
        // complete. Keys read are name, amount, discount, description, itemCode, unit_price, qty
        // and tax.
        for (Map<String, String> item : itemList) {
            String item_name = item.get("name");
            String item_amount = item.get("amount");
            String item_discount = item.get("discount");
            String item_desc = item.get("description");

            // Add paddings
            cells = new PdfPCell();
            // Item cells draw only a 1-point light gray bottom rule; useAscender measures the
            // 16-point top padding from the font ascent, so text sits evenly under it.
            cells.setPaddingTop(16f);
            cells.setPaddingBottom(16f);
            cells.setPaddingLeft(6f);
            cells.setPaddingRight(6f);
            cells.setBorder(Rectangle.NO_BORDER);
            cells.setBorderWidthBottom(1f);
            cells.setUseAscender(true);
            cells.setVerticalAlignment(Element.ALIGN_TOP);
            cells.setBorderColorBottom(new BaseColor(211, 211, 211));

            if (invoiceOptions.isShowItemCode()) {
                String itemNumber = item.get("itemCode");
                // A blank code, or one reading "null", prints as a single space so the cell still
                // has content.
                if (TextUtils.isEmpty(itemNumber) || "null".equals(itemNumber))
                    itemNumber = " ";
                cells.setHorizontalAlignment(Element.ALIGN_CENTER);
                cells.setPhrase(new Phrase(itemNumber, normal));
                table.addCell(cells);
            }

            // A fresh cell holds the name and description because they are added with addElement;
            // in that composite mode each paragraph's alignment applies instead of the cell's.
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
            // An empty description, or one reading "null", becomes a single space, so the name
            // always has a second line under it.
            if (TextUtils.isEmpty(item_desc) || "null".equals(item_desc)) {
                descText = " ";
            } else {
                descText = item_desc;
            }

            // Zero extra spacing and top padding keep the gray description close under the name.
            Paragraph paragraph = new Paragraph(descText, light);
            paragraph.setExtraParagraphSpace(0);
            paragraph.setPaddingTop(0f);
            cells.addElement(paragraph);
            table.addCell(cells);

            // The description cell becomes the template for price, quantity and tax: addCell
            // already copied it, and setPhrase switches the template back to plain text, where the
            // center alignment applies.
            cells.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.isShowPrice()) {
                String unitPrice = item.get("unit_price");
                // The price is the stored unit_price text behind the symbol, not reformatted:
                // "12.5" with "$" prints "$12.5".
                String unitPriceIsoText = currencySymbol + unitPrice;

                cells.setPhrase(new Phrase(unitPriceIsoText, normal));
                table.addCell(cells);
            }
            if (invoiceOptions.isShowQuantity()) {
                String qty = item.get("qty");
                TextAndExportUtils.setPhraseAndAdd(qty, normal, cells, table, cells);
            }

            if (invoiceOptions.isShowTax()) {
                String item_tax;
                // A rate above 0 prints as the stored text plus "%", e.g. "8" gives "8%"; zero,
                // negative, unparsable or missing rates print the no_tax resource string.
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
                TextAndExportUtils.setPhraseAndAdd(item_tax, normal, cells, table, cells);
            }

            // The amount cell is built fresh because it stacks the amount and an optional discount
            // line as centered paragraphs.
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
            // The amount prints as stored text behind the symbol; no arithmetic is done on it
            // here.
            itemTotal = currencySymbol + item_amount;

            paragraph = new Paragraph(itemTotal, normal);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            paragraph.setPaddingTop(0f);
            cells.addElement(paragraph);
            // A non-zero discount adds a gray line: "-5" prints "(-$5.0)" via Math.abs on the
            // parsed double, while "5" prints "($5)" from the stored text. Zero or unparsable
            // values add nothing.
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
        // The whole item table goes in at once; with a header row it can split over several pages.
        document.add(table);

        /**
         * TOTAL SUMMARY 总账目
         */
        // 总表头
        table3 = new PdfPTable(2);
        // Summary row: payment instructions on the left for set-up invoices, totals on the right.
        table3.setWidthPercentage(100);
        table3.setSpacingBefore(24);


        // ---- column 1
        PdfPCell heading = new PdfPCell();
        // heading is the left cell; it is always added to table3, so the totals always land in the
        // right column.
        heading.setBorder(Rectangle.NO_BORDER);
        heading.setPaddingRight(8f);
        // amount_paid holds the "balance" entry, the amount still owed; it is printed in the
        // balance band and parsed into owe_d.
        String amount_paid = invoice.get("balance");
        double owe_d;
        // A missing or unparsable balance counts as 0, which leaves the PayPal button unlinked and
        // shows the paid stamp.
        try {
            owe_d = Double.parseDouble(amount_paid);
        } catch (Exception e) {
            e.printStackTrace();
            owe_d = 0.0;
        }

        String terms;
        // Payment details need an invoice and a PaymentInfo whose setup flag is true; otherwise
        // heading stays an empty borderless cell.
        if (invoice_type == 0) {
            if (paypal.setup) {
                // table is reassigned to a new two-column table; the item table it held was
                // already added and is not touched again.
                table = TextAndExportUtils.newTable(2, 100);
                // cell is the full-width template (colspan 2) for titles and notes; cells, below,
                // is the template for label/value pairs.
                cell = new PdfPCell();
                // add banks table
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setColspan(2);
                cell.setPaddingTop(4);
                cell.setPaddingBottom(4);
                cell.setPaddingRight(12);
                cell.setPaddingLeft(12);
                // The colored bar and right padding go on heading only when payment details are
                // shown.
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
                // Bank rows: a title and gray subtitle across both columns, then bank, payee and
                // account number as label/value pairs; the order of these pairs differs between
                // the designs.
                if (paypal.isBankAccept()) {
                    type = customLabels.instruction;
                    cell.setPhrase(new Phrase(type, normal_largeFont));
                    table.addCell(cell);
                    type = context.getResources().getString(R.string.bank_transfer);
                    cell.setPhrase(new Phrase(type, light));
                    table.addCell(cell);

                    type = customLabels.bank;
                    type = type + ":";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getBankName();
                    // A blank value or one reading "null" prints as a space, keeping each pair
                    // complete.
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = customLabels.payee;
                    type = type + ":";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    // The payee's value comes from getPayServiceName.
                    type = paypal.getPayServiceName();
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = customLabels.accountNumber;
                    type = type + ":";
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getBankNumber();
                    if (TextUtils.isEmpty(type) || "null".equals(type)) type = " ";
                    TextAndExportUtils.setPhraseAndAdd(type, normal, cells, table, cells);
                }
                // The URL is built before the PayPal check; a null result means the app currency
                // is not listed, and the whole PayPal part is left out even when PayPal is
                // accepted.
                String paypal_link = buildPayPalUrl(invoice);
                if (paypal.isPaypalAccept() && paypal_link != null) {
                    // Title line built from the pay_by resource string followed by " PayPal".
                    type = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");
                    cell.setPhrase(new Phrase(type, light));
                    table.addCell(cell);

                    type = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                    cells.setPhrase(new Phrase(type, normal));
                    table.addCell(cells);

                    type = paypal.getPaypalAccount();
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
                    // A fixed 42-point height bounds the button row.
                    cell.setFixedHeight(42);

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // The bundled button is decoded, re-encoded as PNG at quality 100 into memory
                    // and loaded by iText; scalePercent(75) draws it at three quarters size.
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal).compress(Bitmap.CompressFormat.PNG, 100, os);
                    Image img = Image.getInstance(os.toByteArray());
                    img.scalePercent(75f);
                    // The button only links to PayPal while something is still owed
                    Chunk image = new Chunk(img, 0f, 0f, true);
                    if (owe_d > 0)
                        image.setAnchor(paypal_link);
                    cell.addElement(image);
                    table.addCell(cell);

                    // 8-point gray font for the one-line slogan under the button.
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


                // The free-text payment note comes last, left-aligned with 8 points of top
                // padding; blank or "null" notes are skipped.
                terms = paypal.getOtherInstruction();
                if (!TextUtils.isEmpty(terms) && !"null".equals(terms)) {
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingTop(8f);
                    cell.setPhrase(new Phrase(terms, normal));
                    table.addCell(cell);
                }
                // The nested payment table becomes heading's only content.
                heading.addElement(table);
            }
        }
        table3.addCell(heading);


        //  Table for total amount. column 2
        PdfPCell cell2 = new PdfPCell();
        // Right column: a 1:2 table for subtotal, discount or markup, tax, total and, for
        // invoices, paid and a colored balance band.
        cell2.setPaddingLeft(8f);
        cell2.setBorder(Rectangle.NO_BORDER);

        PdfPTable table4 = new PdfPTable(new float[]{1, 2});
        table4.setWidthPercentage(100);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(8f);
        cell.setPaddingBottom(8f);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        // Right alignment applies to both labels and values because one template serves both
        // columns of table4.
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        type = customLabels.subtotal;
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        type = currencySymbol + invoice.get("subtotal");
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        // The sign picks the label: a negative amount prints the discount_from_subtotal string, a
        // positive one markup_to_subtotal, and the value is Math.abs of the parsed double, so
        // "-12.5" prints "$12.5". Zero or unparsable values add no row.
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

        // The totals tax label follows the same rule as the item header: "0" gives "(Excl.)",
        // anything else "(Incl.)".
        type = customLabels.tax;
        if ("0".equals(tax_inclusive)) {
            type = CommonUtils.concat(type, "(Excl.)");
        } else {
            type = CommonUtils.concat(type, "(Incl.)");
        }
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        // subtotal, tax, total and paid are printed as stored, without parsing or rounding.
        type = currencySymbol + invoice.get("tax");
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        type = customLabels.total;
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        type = currencySymbol + invoice.get("total");
        cell.setPhrase(new Phrase(type, normal));
        table4.addCell(cell);

        // Only invoices carry paid and balance rows; estimates end with the total.
        if (invoice_type == 0) {
            // The 12-point bottom padding is set on the template before the paid row is copied, so
            // both paid cells get it.
            cell.setPaddingBottom(12f);
            type = customLabels.paid;
            cell.setPhrase(new Phrase(type, normal));
            table4.addCell(cell);

            type = currencySymbol + invoice.get("paid");
            cell.setPhrase(new Phrase(type, normal));
            table4.addCell(cell);

            cell2.addElement(table4);
            // 18-point bold font for the balance band.
            Font bold_big = new Font(baseFont);
            bold_big.setSize(18);
            bold_big.setStyle(Font.FontStyle.BOLD.getValue());
            // The band text is white only for options 3, 4 and 6; option 2, white in the item
            // header, stays dark gray here.
            if (invoiceOptions.getColor() == 3 || invoiceOptions.getColor() == 4 || invoiceOptions.getColor() == 6)
                bold_big.setColor(255, 255, 255);
            else
                bold_big.setColor(64, 64, 64);

            // A two-column band in the theme color, fixed at 52 points, with the balance label
            // left and the amount right.
            PdfPTable bal_table = TextAndExportUtils.newTable(2, 100);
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

            // Only alignment changes for the amount cell; the fill, height and padding carry over
            // from the label cell.
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The balance prints as stored text, while its parsed value owe_d decides the stamp
            // and the link.
            type = currencySymbol + amount_paid;
            cell1.setPhrase(new Phrase(type, bold_big));
            bal_table.addCell(cell1);

            // When nothing is owed (0 or less, or unparsable), a cell event draws the paid stamp
            // behind cell2 once iText lays it out.
            if (owe_d <= 0) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Image image = TextAndExportUtils.compressToImage(BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid), Bitmap.CompressFormat.PNG, 100, os);
                ImageCellEvent event = new ImageCellEvent(image);
                cell2.setCellEvent(event);
            }

            // The band goes under table4 inside the same cell, so the stamp anchored at the cell's
            // bottom left sits by the band.
            cell2.addElement(bal_table);
        } else {
            // Estimates get only the totals table, with no band and no stamp.
            cell2.addElement(table4);
        }
        table3.addCell(cell2);

        document.add(table3);

        /*
          产品备注
         */
        PdfPTable table2A = new PdfPTable(1);
        // Notes block: comments and terms, each a 16-point title row followed by its text, 48
        // points below the totals.
        table2A.setWidthPercentage(100);
        table2A.setSpacingBefore(48);

        // cellx gets the same 7-point colored left bar as the details panels, so every note row is
        // marked.
        PdfPCell cellx = new PdfPCell();
        cellx.setBorder(Rectangle.NO_BORDER);
        cellx.setBorderColorLeft(color);
        cellx.setBorderWidthLeft(7);
        cellx.setPaddingLeft(12f);
        cellx.setPaddingTop(4f);
        cellx.setPaddingBottom(4f);
        cellx.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellx.setVerticalAlignment(Element.ALIGN_MIDDLE);

        terms = invoice.get("comment");
        // Comments appear only for a non-empty comment entry; the text row keeps 6 points of extra
        // paragraph space.
        if (!TextUtils.isEmpty(terms)) {
            type = customLabels.comments;
            cellx.setPhrase(new Phrase(type, normal_largeFont));
            table2A.addCell(cellx);
            cellx.setPhrase(new Phrase(terms, normal));
            cellx.setExtraParagraphSpace(6f);
            table2A.addCell(cellx);
        }
        // Terms need both the terms option and non-empty text; the title gets 24 points of top
        // padding to stand apart from comments, and padding returns to 4 for the text.
        if (invoiceOptions.isTermsOn()) {
            terms = invoiceOptions.getTerms();
            if (!TextUtils.isEmpty(terms)) {
                cellx.setPaddingTop(24f);
                type = customLabels.termsConditions;
                cellx.setPhrase(new Phrase(type, normal_largeFont));
                table2A.addCell(cellx);
                cellx.setPaddingTop(4f);
                Paragraph paragraph = new Paragraph(terms, normal);
                paragraph.setExtraParagraphSpace(6f);
                cellx.addElement(paragraph);
                table2A.addCell(cellx);
            }
        }
        document.add(table2A);

        // Signature
        if (invoiceOptions.isAddSign()) {
            // The signature block needs the option and a loadable bitmap; a missing file skips it,
            // date included.
            Bitmap bitmap_signature = loadSignature(invoiceOptions.getSignId());
            if (bitmap_signature != null) {
                PdfPTable sign_table = new PdfPTable(1);
                sign_table.setSpacingBefore(48);
                sign_table.setWidthPercentage(100);
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                // The 70-point fixed height bounds the signature row.
                cell.setFixedHeight(70);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Image img_signature = TextAndExportUtils.compressToImage(bitmap_signature, Bitmap.CompressFormat.PNG, 80, os);
                int fixedHeight = 70;
                // Width of the signature once scaled to the fixed cell height
                float oy = fixedHeight / img_signature.getHeight() * img_signature.getWidth();
                // The chunk offset shifts the image toward the right edge: a 300x150 signature
                // gives oy = 70 / 150 * 300 = 140 and offx = 595 - 140 - 16 = 439.
                float offx = PageSize.A4.getWidth() - oy - 16;
                float offy = 0f;
                Chunk chunk_sign = new Chunk(img_signature, offx, offy, true);
                cell.addElement(chunk_sign);
                sign_table.addCell(cell);

                // A stored sign date of 0 means none was recorded, so the current time is printed
                // instead.
                long date = invoiceOptions.getSignDate();
                if (date == 0) {
                    date = System.currentTimeMillis();
                }
                // 16-point dark gray font for the date under the signature.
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

                // The signature table is added only when the bitmap loaded.
                document.add(sign_table);
            }
        }


        // Attachments
        if (invoice.containsKey("in_attachments")) {
            // in_attachments holds image names separated by newlines; each name becomes its own
            // page with <baseDir>/Image/crop/<name>.jpg.
            terms = invoice.get("in_attachments");
            if (!TextUtils.isEmpty(terms)) {
                String[] attachment_names = terms.split("\\n");

                int padding = 24;
                // The usable box is the page minus 24 points in each direction: 571 by 818 on A4.
                float pageMaxWidth = document.getPageSize().getWidth() - padding;
                float pageMaxHeight = document.getPageSize().getHeight() - padding;

                for (int index = 0; index < attachment_names.length; index++) {
                    // Each attachment is wrapped on its own, so a missing or unreadable image is
                    // printed and skipped while the others still render.
                    try {
                        document.newPage();
                        document.setMargins(12, 12, 12, 12);
                        String filePart = attachment_names[index] + ".jpg";
                        String imagePath = baseDir + "/Image/crop/" + filePart;
                        Image image = Image.getInstance(imagePath);
                        image.scaleToFit(document.getPageSize().getWidth() - padding, document.getPageSize().getHeight() - padding);
                        // scale repeats scaleToFit's factor from the unscaled getWidth and
                        // getHeight to compute the position; a 1000x2000 image gives min(0.571,
                        // 0.409) = 0.409, about 409 by 818 points.
                        float scale = Math.min(pageMaxWidth / image.getWidth(), pageMaxHeight / image.getHeight());
                        float actualWidth = image.getWidth() * scale;
                        float actualHeight = image.getHeight() * scale;
                        // Centers horizontally and puts the top 12 points below the page edge:
                        // (595 - 409) / 2 = 93 and 842 - 12 - 818 = 12 in that example.
                        float posX = (document.getPageSize().getWidth() - actualWidth) / 2;
                        float posY = document.getPageSize().getHeight() - 12f - actualHeight;
                        // An absolute position places the image directly on the page, outside the
                        // flow of tables.
                        image.setAbsolutePosition(posX, posY);
                        document.add(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // close finishes the PDF; the file is complete only after this call.
        document.close();
        // The returned path is the file written; callers use it to open or share the PDF.
        return pdfName;
    }

    // Draws the "paid" stamp over the balance cell
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            // The image is scaled and positioned in place at layout time, so an instance should
            // not be shared between cells.
            this.image = image;
        }

        /**
         * Called by iText once the cell's position is known; rect is the cell box in page
         * coordinates.
         */
        @Override
        public final void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
            try {
                // Draw on the background canvas
                PdfContentByte cb = canvas[PdfPTable.BACKGROUNDCANVAS];
                // Fixed 90x90 whatever the bitmap's shape; the lower-left corner goes 6 points
                // left of the cell's left edge at its bottom, and the background canvas is drawn
                // before the cell text, so the stamp appears behind it.
                image.scaleAbsolute(90f, 90f);
                image.setAbsolutePosition(rect.getLeft() - 6, rect.getBottom());
                cb.addImage(image);
            } catch (Exception e) {
                // A drawing failure is printed and the page is written without the stamp.
                e.printStackTrace();
            }
        }
    }

    public List<String> attachments;

    // Second design: a full-width header with a black box of company details on the left and a
    // theme-colored box with logo, title and company name on the right, then bill-to and details,
    // items, payment and totals, notes, signature and attachments. Items and data are raw types,
    // so every value is cast to String, and a value of another type throws ClassCastException.
    public final String writeInvoicePdf(String invoiceNum,
                                        InvoiceOptions invoiceOptions,
                                        CustomLabels labels,
                                        CompanyInfo companyInfo,
                                        PaymentInfo payment,
                                        ClientInfo clientInfo,
                                        ArrayList items,
                                        Map data) throws DocumentException, IOException {
        // Same kind rule as the other builders: 0 is an invoice, any other whole number an
        // estimate; a missing value throws before any file is touched.
        int docType = Integer.parseInt((String) data.get("date_type"));
        String taxInc = (String) data.get("tax_inclusive");
        File dir = new File(outputDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // invoiceNum names the file here; the variable is overwritten further down with the
        // printed "#" number after the path is fixed.
        String pdfPath = StringAndPrefsUtils.appendFour(new StringBuilder(), outputDir, "/", invoiceNum, ".pdf");
        File file = new File(pdfPath);
        if (file.exists()) {
            file.delete();
        }
        float pageMargin = 12;
        // Zero left, right and top margins let the header boxes reach the page edges; later blocks
        // use 96% width for side space, and the bottom margin stays 12.
        Document document = new Document(PageSize.A4, 0, 0, 0, pageMargin);
        PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
        document.open();

        int tplIndex = invoiceOptions.getColor();
        int headerColor = colors[tplIndex];
        // Color.red, green and blue extract the same channels as the mask-and-shift used in the
        // other builders.
        BaseColor colorTheme = new BaseColor(Color.red(headerColor), Color.green(headerColor), Color.blue(headerColor));

        Font fontInvoiceTitle = new Font(baseFont);
        // fontInvoiceTitle is the dark gray 12-point font for body text, labels and values.
        fontInvoiceTitle.setColor(new BaseColor(0x40, 0x40, 0x40));
        fontInvoiceTitle.setSize(12);

        Font fontWhiteNormal = new Font(baseFont);
        // fontWhiteNormal is always white, since it is only used inside the black company box.
        fontWhiteNormal.setColor(new BaseColor(0xff, 0xFF, 0xFF));
        fontWhiteNormal.setSize(12);

        Font fontGray = new Font(baseFont);
        fontGray.setColor(new BaseColor(128, 128, 128));
        fontGray.setSize(12);

        Font fontTitleColor = new Font(baseFont);
        // fontTitleColor is the 16-point theme-colored font for block titles such as payment
        // instructions, comments and terms.
        fontTitleColor.setColor(colorTheme);
        fontTitleColor.setSize(16);

        Font fontGrayColor = new Font(baseFont);
        // fontGrayColor is white for options 2, 3, 4 and 6 and dark gray otherwise; it labels the
        // colored item header.
        if (tplIndex == 2 || tplIndex == 3 || tplIndex == 4 || tplIndex == 6) {
            fontGrayColor.setColor(255, 255, 255);
        } else
            fontGrayColor.setColor(64, 64, 64);

        fontGrayColor.setSize(12);


        // Header weighted 3:2, with the company box in the wider left column.
        PdfPTable headerTable = new PdfPTable(new float[]{3, 2});
        headerTable.setWidthPercentage(100);

        // Two inner columns for the company lines inside the black box.
        PdfPTable infoTable = new PdfPTable(2);
        infoTable.setWidthPercentage(100);

        // left is a template cell here and is reassigned several times below for different wrapper
        // cells.
        PdfPCell left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setPaddingRight(4);

        // Without a company, headerTable receives only the title box; completeRow below adds the
        // missing cell.
        if (companyInfo != null) {
            String compAddr0 = companyInfo.getAddress0();
            String compAddr1 = companyInfo.getAddress1();
            // address2 is read from the field directly; the other values use getters.
            String compAddr2 = companyInfo.address2;
            String compPhone = companyInfo.getPhone();
            String compFax = companyInfo.getFax();
            String compEmail = companyInfo.getEmail();

            String compWebsite = companyInfo.getWebsite();
            String taxValue = companyInfo.getTaxId();
            String taxName = companyInfo.getTaxName();
            // An empty tax name falls back to the tax_id resource string.
            if(TextUtils.isEmpty(taxName)){
                taxName = context.getResources().getString(R.string.tax_id);
            }
            // right is a one-column table for the first group of lines; the name is reused for
            // several tables in this method.
            PdfPTable right = new PdfPTable(1);
            if (!TextUtils.isEmpty(compAddr0)) {
                TextAndExportUtils.setPhraseAndAdd(compAddr0, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compAddr1)) {
                TextAndExportUtils.setPhraseAndAdd(compAddr1, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compAddr2)) {
                TextAndExportUtils.setPhraseAndAdd(compAddr2, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compPhone)) {
                TextAndExportUtils.setPhraseAndAdd(compPhone, fontWhiteNormal, left, right, left);
            }


            // The company fields are split across two inner columns. The address lines and the
            // phone go on the left; email, fax, website and the tax line go on the right.
            PdfPCell rr = new PdfPCell();
            // rr wraps the first group and fills the left column of infoTable.
            rr.setBorder(Rectangle.NO_BORDER);
            rr.addElement(right);
            infoTable.addCell(rr);

            // A fresh table and cell start the second group, so the first group's rows stay as
            // they were.
            right = new PdfPTable(1);
            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);

            if (!TextUtils.isEmpty(compEmail)) {
                TextAndExportUtils.setPhraseAndAdd(compEmail, fontWhiteNormal, left, right, left);
            }
            if (!TextUtils.isEmpty(compFax)) {
                TextAndExportUtils.setPhraseAndAdd(compFax, fontWhiteNormal, left, right, left);
            }

            if (!TextUtils.isEmpty(compWebsite)) {
                TextAndExportUtils.setPhraseAndAdd(compWebsite, fontWhiteNormal, left, right, left);
            }

            // The tax line needs a non-empty tax id and the show-tax-id option, and reads "<tax
            // name>: <tax id>".
            if (!TextUtils.isEmpty(taxValue) && invoiceOptions.isShowTaxId()) {
                String taxStr = TextHelper.concatThree(taxName, ": ", taxValue);
                TextAndExportUtils.setPhraseAndAdd(taxStr, fontWhiteNormal, left, right, left);
            }

            // The second group fills the right column, completing infoTable's single row.
            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            left.addElement(right);
            infoTable.addCell(left);

            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            // The company box is black with 12-point padding and a fixed 150-point height, and
            // centers its content vertically.
            left.setBackgroundColor(new BaseColor(0, 0, 0));
            left.setPadding(pageMargin);
            left.setFixedHeight(150f);
            left.setVerticalAlignment(Element.ALIGN_MIDDLE);
            left.addElement(infoTable);

            // The black cell is wrapped in a full-width one-column table and then in another cell,
            // so padding can be set around the box.
            right = new PdfPTable(1);
            right.setWidthPercentage(100);
            right.addCell(left);

            left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            // setPadding(-2) sets all four sides, and the following 20-point bottom padding
            // overrides that side only.
            left.setPadding(-2);
            left.setPaddingBottom(20);
            left.addElement(right);
            headerTable.addCell(left);
        }

        // Right header column: an optional centered logo, the title and, with the show-company
        // option, the company name, all inside a theme-colored 150-point cell.
        PdfPTable right = TextAndExportUtils.newTable(1, 100);
        if (!invoiceOptions.isHideLogo() && !TextUtils.isEmpty(invoiceOptions.getLogoId())) {
            Bitmap bitmap = loadPhoto(invoiceOptions.getLogoId());
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image image = TextAndExportUtils.compressToImage(bitmap,
                        Bitmap.CompressFormat.PNG, 80, baos);
                left = new PdfPCell();
                left.setBorder(Rectangle.NO_BORDER);
                // The logo row is capped at 75 points inside the 150-point box.
                left.setFixedHeight(75);
                left.setHorizontalAlignment(Element.ALIGN_CENTER);
                left.setImage(image);
                right.addCell(left);
            }
        }

        BaseColor textColor;
        // textColor follows the 2, 3, 4, 6 rule so the title stays readable on the theme color.
        if (tplIndex == 2 || tplIndex == 3 || tplIndex == 4 || tplIndex == 6) {
            textColor = new BaseColor(255, 255, 255);
        } else
            textColor = new BaseColor(0x40, 0x40, 0x40);

        Font f_invoice_type = new Font(baseFont);
        f_invoice_type.setColor(textColor);
        // 32-point bold title; f_invoice_num, below, is the 16-point line for the company name.
        f_invoice_type.setSize(32);
        f_invoice_type.setStyle(Font.BOLD);

        Font f_invoice_num = new Font(baseFont);
        f_invoice_num.setColor(textColor);
        f_invoice_num.setSize(16);


        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The title cell is centered and shows the upper-cased invoice or estimate label.
        if (docType == 0) {
            String invoiceType = labels.invoice.toUpperCase();
            left.setPhrase(new Phrase(invoiceType, f_invoice_type));
        } else {
            String invoiceType = labels.estimate.toUpperCase();
            left.setPhrase(new Phrase(invoiceType, f_invoice_type));
        }
        right.addCell(left);


        // left still holds the title cell, so the company name reuses its centered, borderless
        // settings with the smaller font.
        if (invoiceOptions.isShowCompany() && companyInfo != null) {
            TextAndExportUtils.setPhraseAndAdd(companyInfo.getName(), f_invoice_num, left, right, left);
        }


        // The theme-colored box has the same fixed 150-point height as the black box, so both
        // halves of the header match.
        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setBackgroundColor(colorTheme);
        left.setFixedHeight(150);
        left.addElement(right);
        left.setVerticalAlignment(Element.ALIGN_MIDDLE);

        headerTable.addCell(left);
        // Pads the header row when the company box was skipped.
        completeRow(headerTable);
        document.add(headerTable);


        // infoTable is reused for the bill-to and details row: 96% wide with 32 points of space
        // above.
        infoTable = new PdfPTable(2);
        infoTable.setWidthPercentage(96);
        infoTable.setSpacingBefore(32);

        PdfPTable headercTable = new PdfPTable(1);
        headercTable.setWidthPercentage(100);

        Font f_topic = new Font(baseFont);
        // f_topic is the theme-colored 12-point font for the bill-to title.
        f_topic.setColor(colorTheme);
        f_topic.setSize(12);

        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);

        String to = labels.billTo;
        left.setPhrase(new Phrase(to, f_topic));
        // The 24-point fixed height gives a constant gap between the bill-to title and the client
        // name.
        left.setFixedHeight(24);
        headercTable.addCell(left);

        Font fontTitle = new Font(baseFont);
        fontTitle.setColor(new BaseColor(64, 64, 64));
        fontTitle.setSize(14);

        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        // clientInfo must not be null; the name prints in 14 point and the optional lines in 12
        // point, one row each.
        String clientName = clientInfo.getName();
        left.setPhrase(new Phrase(clientName, fontTitle));
        headercTable.addCell(left);


        if (!TextUtils.isEmpty(clientInfo.getPhone())) {
            String clientPhone = clientInfo.getPhone();
            left.setPhrase(new Phrase(clientPhone, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        if (!TextUtils.isEmpty(clientInfo.getAddress0())) {
            String clientAddress = clientInfo.getAddress0();
            left.setPhrase(new Phrase(clientAddress, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        if (!TextUtils.isEmpty(clientInfo.getAddress1())) {
            String clientAddr1 = clientInfo.getAddress1();
            left.setPhrase(new Phrase(clientAddr1, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        if (!TextUtils.isEmpty(clientInfo.getAddress2())) {
            String clientAddr2 = clientInfo.getAddress2();
            left.setPhrase(new Phrase(clientAddr2, fontInvoiceTitle));
            headercTable.addCell(left);
        }

        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.addElement(headercTable);
        infoTable.addCell(left);


        // Details use a two-column label/value table, with one font for both labels and values.
        PdfPTable rightInfoTable = new PdfPTable(2);
        rightInfoTable.setWidthPercentage(100);

        PdfPCell leftInfoCell = new PdfPCell();
        leftInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        leftInfoCell.setBorder(Rectangle.NO_BORDER);
        // The first pair is the kind label and the printed number.
        if (docType == 0) {
            String invoiceLabel = labels.invoice;
            leftInfoCell.setPhrase(new Phrase(invoiceLabel, fontInvoiceTitle));
        } else {
            String invoiceEstimateLabel = labels.estimate;
            leftInfoCell.setPhrase(new Phrase(invoiceEstimateLabel, fontInvoiceTitle));
        }
        rightInfoTable.addCell(leftInfoCell);

        String invoicePrefix;
        if (docType == 0) {
            // The raw map returns Object, so the prefix is cast to String; a prefix stored as
            // another type throws ClassCastException.
            invoicePrefix = (String) data.get("in_prefix");
        } else {
            invoicePrefix = (String) data.get("es_prefix");
        }
        if (!TextUtils.isEmpty(invoicePrefix)) {
            // invoiceNum is overwritten with the printed number, e.g. prefix "INV-" and number "7"
            // give "#INV-7"; the file path was fixed before this.
            invoiceNum = StringAndPrefsUtils.builderOf("#", invoicePrefix).append((String) data.get("invoiceNum")).toString();
        } else {
            invoiceNum = StringAndPrefsUtils.builderOf("#").append((String) data.get("invoiceNum")).toString();
        }
        TextAndExportUtils.setPhraseAndAdd(invoiceNum, fontInvoiceTitle, leftInfoCell, rightInfoTable, leftInfoCell);

        String dateLabel;
        if (docType == 0) {
            dateLabel = labels.invoiceDate;
        } else {
            dateLabel = labels.estimateDate;
        }

        TextAndExportUtils.setPhraseAndAdd(dateLabel, fontInvoiceTitle, leftInfoCell, rightInfoTable, leftInfoCell);

        // An empty date still adds a value cell, keeping the pairs aligned.
        String date = (String) data.get("invoiceDate");
        if (!TextUtils.isEmpty(date)) {
            leftInfoCell.setPhrase(new Phrase(date, fontInvoiceTitle));
        } else {
            TextAndExportUtils.setPhrase("", leftInfoCell);
        }

        rightInfoTable.addCell(leftInfoCell);

        // Terms and due date appear only for invoices, each behind its own option.
        if (docType == 0) {
            if (invoiceOptions.isShowPayment()) {
                String termDescLabel = labels.terms;

                leftInfoCell.setPhrase(new Phrase(termDescLabel, fontInvoiceTitle));
                rightInfoTable.addCell(leftInfoCell);

                String termDay = (String) data.get("termDay");
                if (!TextUtils.isEmpty(termDay)) {
                    // Terms print as "NET " plus the stored day count.
                    String termStr = StringAndPrefsUtils.builderOf("NET ").append(termDay).toString();
                    leftInfoCell.setPhrase(new Phrase(termStr, fontInvoiceTitle));
                } else {
                    TextAndExportUtils.setPhrase("", leftInfoCell);
                }
                rightInfoTable.addCell(leftInfoCell);
            }


            if (invoiceOptions.isShowDueDate()) {
                String dueDateLabel = labels.dueDate;
                leftInfoCell.setPhrase(new Phrase(dueDateLabel, fontInvoiceTitle));
                rightInfoTable.addCell(leftInfoCell);

                String dueDate = (String) data.get("dueDate");

                if (!TextUtils.isEmpty(dueDate)) {
                    leftInfoCell.setPhrase(new Phrase(dueDate, fontInvoiceTitle));
                } else {
                    TextAndExportUtils.setPhrase("", leftInfoCell);
                }
                rightInfoTable.addCell(leftInfoCell);
            }
        }


        // The details table is wrapped in a cell with 24 points of top padding.
        left = new PdfPCell();
        left.setBorder(Rectangle.NO_BORDER);
        left.setPaddingTop(24);
        left.addElement(rightInfoTable);
        infoTable.addCell(left);

        document.add(infoTable);

        // Logs a fixed marker at error level; no invoice data is written to the log.
        Log.e("draw table", ">>>>>>>>>>>>>>>>>");

        // Same column rule as the other designs: description 3, each optional column 1, amount
        // always last.
        ArrayList<Float> widthList = new ArrayList<>();

        if (invoiceOptions.isShowItemCode()) {
            widthList.add(1f);
        }
        widthList.add(3f);

        if (invoiceOptions.isShowTax()) {
            widthList.add(1f);
        }


        if (invoiceOptions.isShowQuantity()) {
            widthList.add(1f);
        }
        if (invoiceOptions.isShowPrice()) {
            widthList.add(1f);
        }
        widthList.add(1f);

        float widths[] = new float[widthList.size()];
        for (int i = 0; i < widthList.size(); i++) {
            widths[i] = widthList.get(i);
        }
        PdfPTable table = new PdfPTable(widths);

        // 96% width keeps the item table in line with the 96%-wide blocks above.
        table.setWidthPercentage(96);
        table.setSpacingBefore(16);
        table.setHeaderRows(1);

        // Header band in the theme color; fontGrayColor switches between white and dark gray with
        // the color option.
        PdfPHeaderCell cell = new PdfPHeaderCell();
        cell.setFixedHeight(32);
        cell.setBackgroundColor(colorTheme);
        cell.setBorderWidth(0);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);


        if (invoiceOptions.isShowItemCode()) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            String itemCodeLabel = labels.itemCode;
            cell.setPhrase(new Phrase(itemCodeLabel, fontGrayColor));
            table.addCell(cell);
        }

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The 6-point left padding set here stays on the template for every later label.
        cell.setPaddingLeft(6);
        String descLabel = labels.description;
        cell.setPhrase(new Phrase(descLabel, fontGrayColor));
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        if (invoiceOptions.isShowPrice()) {
            String unitLabel = labels.unitPrice;
            cell.setPhrase(new Phrase(unitLabel, fontGrayColor));
            table.addCell(cell);
        }

        if (invoiceOptions.isShowQuantity()) {
            String qtyLabel = labels.quantity;
            cell.setPhrase(new Phrase(qtyLabel, fontGrayColor));
            table.addCell(cell);
        }

        // "0" gives "(Excl.)", any other value "(Incl.)".
        if (invoiceOptions.isShowTax()) {
            String tax = labels.tax;
            if ("0".equals(taxInc)) {
                tax = TextAndExportUtils.appendBoth(new StringBuilder(), tax, "(Excl.)");
                cell.setPhrase(new Phrase(tax, fontGrayColor));
            } else {
                tax = TextAndExportUtils.appendBoth(new StringBuilder(), tax, "(Incl.)");
                cell.setPhrase(new Phrase(tax, fontGrayColor));
            }
            table.addCell(cell);
        }


        String priceLabel = labels.amount;
        cell.setPhrase(new Phrase(priceLabel, fontGrayColor));
        table.addCell(cell);

        // Items come from a raw list cast to maps; the loop variable is named invoice but holds
        // one item map.
        for (Map invoice : (ArrayList<Map>) items) {
            PdfPCell c = new PdfPCell();
            c.setPaddingTop(16);
            c.setPaddingBottom(16);
            c.setPaddingLeft(6);
            c.setPaddingRight(6);
            c.setUseAscender(true);
            c.setVerticalAlignment(Element.ALIGN_TOP);
            // No NO_BORDER is set, so these cells keep the default box border and this only colors
            // it light gray: each item cell here is boxed.
            c.setBorderColor(new BaseColor(211, 211, 211));

            String itemName = (String) invoice.get("name");
            String amount = (String) invoice.get("amount");
            String discount = (String) invoice.get("discount");
            String description = (String) invoice.get("description");

            if (invoiceOptions.isShowItemCode()) {
                String itemCode = (String) invoice.get("itemCode");
                // A blank code or one reading "null" prints as a space.
                if (TextUtils.isEmpty(itemCode) || "null".equals(itemCode)) {
                    itemCode = " ";
                }
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setPhrase(new Phrase(itemCode, fontInvoiceTitle));
                table.addCell(c);
            }

            // The name and description cell is built fresh because it uses addElement, where
            // paragraph alignment applies instead of the cell's.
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
            // A blank or "null" description becomes a single space.
            if (TextUtils.isEmpty(description) || "null".equals(description)) {
                description = " ";
            }
            p = new Paragraph(description, fontGray);
            p.setPaddingTop(0);
            c.addElement(p);
            table.addCell(c);

            // The description cell is reused as the template for price, quantity and tax;
            // setPhrase returns it to plain text so the center alignment takes effect.
            c.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.isShowPrice()) {
                String unitPrice = (String) invoice.get("unit_price");
                // The price is the stored unit_price text behind the symbol.
                unitPrice = TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, unitPrice);
                c.setPhrase(new Phrase(unitPrice, fontInvoiceTitle));
                table.addCell(c);
            }

            if (invoiceOptions.isShowQuantity()) {
                String qty = (String) invoice.get("qty");
                TextAndExportUtils.setPhraseAndAdd(qty, fontInvoiceTitle, c, table, c);
            }

            if (invoiceOptions.isShowTax()) {
                String tax;
                double itemTax = 0;

                // Rates above 0 print with "%", others and missing ones print the no_tax string;
                // an unparsable rate stays 0.
                if (invoice.get("tax") != null) {
                    try {
                        itemTax = Double.parseDouble((String) invoice.get("tax"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    if (itemTax > 0) {
                        tax = TextAndExportUtils.appendBoth(new StringBuilder(), (String) invoice.get("tax"), "%");
                    } else {
                        tax = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    tax = context.getResources().getString(R.string.no_tax);
                }

                TextAndExportUtils.setPhraseAndAdd(tax, fontInvoiceTitle, c, table, c);
            }

            // The amount cell is built fresh for its stacked amount and discount paragraphs.
            c = new PdfPCell();
            c.setPaddingTop(16);
            c.setPaddingBottom(16);
            c.setPaddingLeft(6);
            c.setPaddingRight(6);
            c.setUseAscender(true);
            c.setVerticalAlignment(Element.ALIGN_TOP);
            c.setBorderColor(new BaseColor(211, 211, 211));

            String itemAmount = TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, amount);
            Paragraph para = new Paragraph(itemAmount, fontInvoiceTitle);
            para.setAlignment(Paragraph.ALIGN_CENTER);
            c.addElement(para);

            // Non-zero discounts add a gray line: negative ones as "(-$" plus the absolute value,
            // positive ones as stored, e.g. "(-$5.0)" or "($5)".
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

        // table is reused for the two-column footer: payment on the left, totals on the right.
        table = new PdfPTable(2);
        table.setWidthPercentage(96);
        table.setSpacingBefore(24);

        PdfPCell cls = new PdfPCell();
        cls.setBorder(PdfPCell.NO_BORDER);

        // balStr is printed in the band later; its parsed value decides the link and the stamp,
        // with 0 on a failed parse.
        String balStr = (String) data.get("balance");
        double balance = 0;
        try {
            balance = Double.parseDouble(balStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Payment details need an invoice and a set-up PaymentInfo; otherwise cls is added empty
        // to hold the left column.
        if (docType == 0 && payment.setup) {
            cls.setPaddingRight(12);

            PdfPTable tb = new PdfPTable(2);
            tb.setWidthPercentage(100);

            // l is the full-width template for titles and notes; cx, below, is the label/value
            // template.
            PdfPCell l = new PdfPCell();
            l.setBorder(PdfPCell.NO_BORDER);
            l.setHorizontalAlignment(Element.ALIGN_LEFT);
            l.setColspan(2);
            l.setPaddingTop(4);
            l.setPaddingBottom(4);
            l.setPaddingRight(12);

            PdfPCell cx = new PdfPCell();
            cx.setPaddingBottom(4);
            cx.setPaddingTop(4);
            cx.setPaddingRight(12);
            cx.setBorder(PdfPCell.NO_BORDER);
            cx.setHorizontalAlignment(Element.ALIGN_LEFT);

            // This design lists payee first, then bank and account number.
            if (payment.isBankAccept()) {
                String bankDetails = labels.instruction;

                l.setPhrase(new Phrase(bankDetails, fontTitleColor));
                tb.addCell(l);

                // Gray subtitle from the bank_transfer resource string under the title.
                String transferInfo = context.getResources().getString(R.string.bank_transfer);
                l.setPhrase(new Phrase(transferInfo, fontGray));
                tb.addCell(l);

                String bankLabel = TextAndExportUtils.appendBoth(new StringBuilder(), labels.payee, ":");
                cx.setPhrase(new Phrase(bankLabel, fontInvoiceTitle));
                tb.addCell(cx);

                String bankName = payment.getPayServiceName();
                // A blank or "null" value prints as a space, so every label has its partner cell.
                if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                    bankName = " ";
                }
                cx.setPhrase(new Phrase(bankName, fontInvoiceTitle));
                tb.addCell(cx);


                bankLabel = TextAndExportUtils.appendBoth(new StringBuilder(), labels.bank, ":");
                cx.setPhrase(new Phrase(bankLabel, fontInvoiceTitle));
                tb.addCell(cx);

                bankName = payment.getBankName();
                if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                    bankName = " ";
                }
                cx.setPhrase(new Phrase(bankName, fontInvoiceTitle));
                tb.addCell(cx);

                bankLabel = TextAndExportUtils.appendBoth(new StringBuilder(), labels.accountNumber, ":");
                cx.setPhrase(new Phrase(bankLabel, fontInvoiceTitle));
                tb.addCell(cx);

                bankName = payment.getBankNumber();
                if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                    bankName = " ";
                }
                TextAndExportUtils.setPhraseAndAdd(bankName, fontInvoiceTitle, cx, tb, cx);

            }

            // A null URL (currency not listed) hides the whole PayPal part.
            String paypal_url = buildPayPalUrl(data);
            if (payment.isPaypalAccept() && paypal_url != null) {

                StringBuilder ss = new StringBuilder();
                String bankDetails = CommonUtils.appendResourceString(context, R.string.pay_by, ss, " PayPal");

                l.setPhrase(new Phrase(bankDetails, fontGray));
                tb.addCell(l);

                StringBuilder sb = new StringBuilder();
                bankDetails = CommonUtils.appendResourceString(context, R.string.receiving_account, sb, ":");
                cx.setPhrase(new Phrase(bankDetails, fontInvoiceTitle));
                tb.addCell(cx);

                bankDetails = payment.getPaypalAccount();
                if (TextUtils.isEmpty(bankDetails) || "null".equals(bankDetails)) {
                    bankDetails = " ";
                }
                cx.setPhrase(new Phrase(bankDetails, fontInvoiceTitle));
                tb.addCell(cx);

                // PayPal button, linked to the payment URL while a balance is due
                PdfPCell paypal = new PdfPCell();
                // The button cell spans both columns and is fixed at 42 points.
                paypal.setColspan(2);
                paypal.setBorder(PdfPCell.NO_BORDER);
                paypal.setPaddingRight(12);
                paypal.setHorizontalAlignment(Element.ALIGN_CENTER);
                paypal.setFixedHeight(42);


                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal)
                        .compress(Bitmap.CompressFormat.PNG, 100, stream);

                // The button is re-encoded as PNG at quality 100, loaded by iText and drawn at
                // 75%.
                Image pp = Image.getInstance(stream.toByteArray());
                pp.scalePercent(75);

                Chunk payByPaypalChunk = new Chunk(pp, 0, 0, true);
                // Only a positive balance makes the button a link; a paid or unparsable balance
                // leaves it plain.
                if (balance > 0) {
                    payByPaypalChunk.setAnchor(paypal_url);
                }

                paypal.addElement(payByPaypalChunk);

                tb.addCell(paypal);

                Font f_small = new Font(baseFont);
                f_small.setSize(8);
                f_small.setColor(new BaseColor(88, 88, 88));
                // l is replaced by the slogan cell, so the payment note below reuses it when
                // PayPal is shown.
                l = new PdfPCell();
                l.setColspan(2);
                l.setBorder(PdfPCell.NO_BORDER);
                l.setPaddingRight(12);
                l.setVerticalAlignment(Element.ALIGN_TOP);
                l.setHorizontalAlignment(Element.ALIGN_CENTER);
                l.setPhrase(new Phrase("The safer, easier way to pay", f_small));
                tb.addCell(l);
            }

            // Blank or "null" notes are skipped; others go left-aligned with 8 points above.
            String paymentDetail = payment.getOtherInstruction();
            if (!TextUtils.isEmpty(paymentDetail) && !"null".equals(paymentDetail)) {
                l.setHorizontalAlignment(Element.ALIGN_LEFT);
                l.setPaddingTop(8);
                l.setPhrase(new Phrase(paymentDetail, fontInvoiceTitle));
                tb.addCell(l);
            }

            // The payment table becomes cls's content only inside this branch.
            cls.addElement(tb);
        }

        table.addCell(cls);

        // Totals column: labels left and values right in two equal columns, 12 points from the
        // payment column.
        cls = new PdfPCell();
        cls.setBorder(PdfPCell.NO_BORDER);
        cls.setPaddingLeft(12);
        PdfPTable ntb = TextAndExportUtils.newTable(2, 100);

        PdfPCell ncl = new PdfPCell();
        ncl.setBorder(PdfPCell.NO_BORDER);
        ncl.setPaddingTop(8);
        ncl.setPaddingBottom(8);
        ncl.setVerticalAlignment(Element.ALIGN_MIDDLE);
        ncl.setPaddingRight(12);
        ncl.setPaddingLeft(12);
        ncl.setHorizontalAlignment(Element.ALIGN_LEFT);


        String subTotalStr = labels.subtotal;
        ncl.setPhrase(new Phrase(subTotalStr, fontInvoiceTitle));
        ntb.addCell(ncl);

        // Alignment is switched before every add because one template serves both the label and
        // the value column.
        ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
        String subtotal = (String) data.get("subtotal");
        subtotal = currencySymbol + subtotal;
        ncl.setPhrase(new Phrase(subtotal, fontInvoiceTitle));
        ntb.addCell(ncl);

        String discountAmountValue = (String) data.get("discount_amount");
        try {
            double d = Double.parseDouble(discountAmountValue);

            // A non-zero amount adds a discount or markup row; the sign picks the label and
            // Math.abs the printed value, so "-3" prints "$3.0".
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

        // Same "(Excl.)"/"(Incl.)" rule as the item header.
        String taxLabel = labels.tax;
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
        // Tax, total and paid print as stored text behind the symbol.
        taxValue = (String) data.get("tax");
        taxValue = currencySymbol + taxValue;
        ncl.setPhrase(new Phrase(taxValue, fontInvoiceTitle));
        ntb.addCell(ncl);

        String totalLabel = labels.total;
        ncl.setHorizontalAlignment(Element.ALIGN_LEFT);
        ncl.setPhrase(new Phrase(totalLabel, fontInvoiceTitle));
        ntb.addCell(ncl);

        String totalValue = (String) data.get("total");
        totalValue = currencySymbol + totalValue;
        ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
        ncl.setPhrase(new Phrase(totalValue, fontInvoiceTitle));
        ntb.addCell(ncl);


        // Paid and balance rows appear only for invoices.
        if (docType == 0) {
            ncl.setPaddingBottom(12);
            String paidLabel = labels.paid;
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

            // The balance text is white only for options 3, 4 and 6.
            if (tplIndex == 3 || tplIndex == 4 || tplIndex == 6) {
                f_balance.setColor(255, 255, 255);
            } else
                f_balance.setColor(0x40, 0x40, 0x40);

            // A new cell is used for the band so its fill and fixed 52-point height do not spread
            // to the rows above.
            ncl = new PdfPCell();
            ncl.setBorder(PdfPCell.NO_BORDER);
            ncl.setBackgroundColor(colorTheme);
            ncl.setFixedHeight(52);
            ncl.setPaddingRight(12);
            ncl.setPaddingLeft(12);
            ncl.setVerticalAlignment(Element.ALIGN_MIDDLE);
            ncl.setHorizontalAlignment(Element.ALIGN_LEFT);

            String balanceLabel = labels.balanceDue;

            ncl.setPhrase(new Phrase(balanceLabel, f_balance));
            ntb.addCell(ncl);

            ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The balance value prints as stored; balance (the parsed value) is used only for
            // decisions.
            String balanceValue = (String) data.get("balance");
            balanceValue = currencySymbol + balanceValue;
            ncl.setPhrase(new Phrase(balanceValue, f_balance));
            ntb.addCell(ncl);

            // A balance of 0 or less, or unparsable, attaches the paid stamp to the totals cell.
            if (balance <= 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image paid = TextAndExportUtils.compressToImage(BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid), Bitmap.CompressFormat.PNG, 100, baos);
                cls.setCellEvent(new ImageCellEvent(paid));
            }
        }

        cls.addElement(ntb);
        table.addCell(cls);


        document.add(table);

        // Notes table at 96% width with 48 points above; unlike the first design it has no colored
        // bar.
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

        // Comments need non-empty text; the title uses the theme color.
        if (!TextUtils.isEmpty(comment)) {
            String commentsLabel = labels.comments;
            ncl.setPhrase(new Phrase(commentsLabel, fontTitleColor));
            table.addCell(ncl);

            ncl.setPhrase(new Phrase(comment, fontInvoiceTitle));
            ncl.setExtraParagraphSpace(6);
            table.addCell(ncl);
        }

        // Terms need the option and non-empty text; the title gets 24 points above, then padding
        // returns to 4.
        if (invoiceOptions.isTermsOn() && !TextUtils.isEmpty(invoiceOptions.getTerms())) {
            ncl.setPaddingTop(24);
            String termsLabel = labels.termsConditions;
            ncl.setPhrase(new Phrase(termsLabel, fontTitleColor));
            table.addCell(ncl);

            ncl.setPaddingTop(4);
            String termsText = invoiceOptions.getTerms();
            Paragraph paragraph = new Paragraph(termsText, fontInvoiceTitle);
            paragraph.setExtraParagraphSpace(6);
            ncl.addElement(paragraph);
            table.addCell(ncl);

        }

        document.add(table);

        // The signature block needs the option and a loadable bitmap.
        if (invoiceOptions.isAddSign()) {
            Bitmap signature = loadSignature(invoiceOptions.getSignId());
            if (signature != null) {
                table = new PdfPTable(1);
                table.setSpacingBefore(48);
                table.setWidthPercentage(96);

                ncl = new PdfPCell();
                ncl.setBorder(PdfPCell.NO_BORDER);
                ncl.setHorizontalAlignment(Element.ALIGN_RIGHT);
                ncl.setFixedHeight(70);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image sign = TextAndExportUtils.compressToImage(signature, Bitmap.CompressFormat.PNG, 80, baos);

                float f = sign.getWidth();
                // ix is the signature width at 70 points of height; for a 200x100 bitmap, 70 / 100
                // * 200 = 140, and the x offset is 595 - 140 - 16 = 439.
                float ix = (70f / sign.getHeight()) * f;

                Chunk signChunk = new Chunk(sign, PageSize.A4.getWidth() - ix - 16, 0, true);
                ncl.addElement(signChunk);
                table.addCell(ncl);

                long signDate = invoiceOptions.getSignDate();
                // A sign date of 0 prints the current time.
                if (signDate == 0) {
                    signDate = System.currentTimeMillis();
                }

                Font f_invoice_title = new Font(baseFont);
                f_invoice_title.setColor(new BaseColor(64, 64, 64));
                f_invoice_title.setSize(16);

                PdfPCell dateCell = new PdfPCell();
                dateCell.setBorder(PdfPCell.NO_BORDER);
                dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

                // date, the String variable from the details block, is reused for the formatted
                // sign date.
                date = AppUtils.formatDottedDate(signDate);
                dateCell.setPhrase(new Phrase(date, f_invoice_title));
                dateCell.setPaddingTop(16);
                table.addCell(dateCell);

                document.add(table);
            }
        }

        // Attachments follow the same rules as in createPdf: one page per newline-separated name,
        // top edge 12 points (pageMargin) below the page top.
        if (data.containsKey("in_attachments")) {
            String inv_attachments = (String) data.get("in_attachments");
            if (!TextUtils.isEmpty(inv_attachments)) {
                String[] img = inv_attachments.split("\\n");
                // The fitting box is the page minus 24 points: 571 by 818 on A4.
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

                        float widthRatio = maxWidth / largeImage.getWidth();
                        float heightRatio = maxHeight / largeImage.getHeight();
                        // The smaller of the two ratios keeps the whole image on the page; a wide
                        // 2000x500 image gives min(0.2855, 1.636) = 0.2855, about 571 by 143
                        // points.
                        float scaleRatio = Math.min(widthRatio, heightRatio);
                        newWidth = largeImage.getWidth() * scaleRatio;
                        newHeight = largeImage.getHeight() * scaleRatio;
                        float x = (document.getPageSize().getWidth() - newWidth) / 2;
                        float y = document.getPageSize().getHeight() - pageMargin - newHeight;
                        largeImage.setAbsolutePosition(x, y);
                        // Failures are printed per image, so one bad file does not stop the rest.
                        document.add(largeImage);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // close completes the file before its path is returned.
        document.close();
        return pdfPath;
    }

    /**
     * Builds the invoice (or estimate) PDF and returns the path of the written file.
     */
    public final String createPdf2(String pdfName, InvoiceOptions options, CustomLabels labels,
                                   CompanyInfo company, PaymentInfo paymentInfo, ClientInfo clientInfo,
                                   ArrayList details, Map data) throws DocumentException, IOException {

        // Third design: a header split by a colored rule, a three-column row of company, client
        // and document details, an item table framed by colored rules, payment and totals, notes,
        // signature and attachments. date_type must parse as an int, 0 meaning invoice.
        int type = Integer.parseInt((String) data.get("date_type"));
        String taxIn = (String) data.get("tax_inclusive");

        TextPaint textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        File file = new File(outputDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The path is outputDir/pdfName.pdf; an earlier file with that name is deleted below.
        String filePath = StringAndPrefsUtils.appendFour(new StringBuilder(), outputDir, "/", pdfName, ".pdf");
        File pdfFile = new File(filePath);
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        Rectangle pagesize = PageSize.A4;
        float defaultMarge = 12;
        // 12-point margins on all sides, so the 100% tables span 571 points.
        Document document = new Document(pagesize, defaultMarge, defaultMarge, defaultMarge, defaultMarge);
        PdfWriter.getInstance(document, new FileOutputStream(filePath));
        document.open();

        // Theme color from the color option, split into channels by mask and shift.
        int colorId = colors[options.getColor()];
        BaseColor customColor = new BaseColor((colorId & 0xff0000) >> 16, (colorId & 0xff00) >> 8, colorId & 0xff);

        Font contentFont, grayTitleFont, blueBorderFont, defaultFont, itemTitleFont, subTitleFont, commentTitleFont;

        contentFont = new Font(this.baseFont);
        // contentFont is the dark gray 12-point body font.
        contentFont.setColor(new BaseColor(64, 64, 64));
        contentFont.setSize(12);

        grayTitleFont = new Font(this.baseFont);
        grayTitleFont.setColor(new BaseColor(128, 128, 128));
        grayTitleFont.setSize(12);

        // blueBorderFont is bold 12 point in the theme color, whatever that color is; it marks
        // labels.
        blueBorderFont = new Font(this.baseFont);
        blueBorderFont.setColor(customColor);
        blueBorderFont.setSize(12);
        blueBorderFont.setStyle(Font.BOLD);

        commentTitleFont = new Font(this.baseFont);
        // commentTitleFont is the 16-point theme-colored font for block titles.
        commentTitleFont.setColor(customColor);
        commentTitleFont.setSize(16);

        itemTitleFont = new Font(this.baseFont);
        // itemTitleFont is 12 point in the theme color, for the item header labels.
        itemTitleFont.setColor(customColor);
        itemTitleFont.setSize(12);

        // defaultFont is the 32-point title font and subTitleFont, below, the 16-point company
        // line.
        defaultFont = new Font(this.baseFont);
        defaultFont.setColor(new BaseColor(64, 64, 64));
        defaultFont.setSize(32);

        subTitleFont = new Font(this.baseFont);
        subTitleFont.setColor(new BaseColor(64, 64, 64));
        subTitleFont.setSize(16);

        /**
         * header section
         */
        PdfPTable topTable = app.outline.TextAndExportUtils.newTable(2, 100);
        // The header is two equal columns; both cells carry a 4-point bottom rule in the theme
        // color, forming one line across the page.
        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(Rectangle.NO_BORDER);

        /**
         * nested table for company's logo & text
         */
        PdfPTable companyLogoArea = new PdfPTable(1);
        // Nested one-column table for the title and optional company name.
        companyLogoArea.setWidthPercentage(100);

        PdfPCell nestedCell = new PdfPCell();
        nestedCell.setBorder(Rectangle.NO_BORDER);
        // Kind 0 prints the upper-cased invoice label, any other kind the estimate label.
        if (type == 0) {
            String invoice_title_in = labels.invoice.toUpperCase();
            nestedCell.setPhrase(new Phrase(invoice_title_in, defaultFont));
        } else {
            String invoice_title_es = labels.estimate.toUpperCase();
            nestedCell.setPhrase(new Phrase(invoice_title_es, defaultFont));
        }
        companyLogoArea.addCell(nestedCell);

        // The company name needs the show-company option and a company.
        if (options.isShowCompany() && company != null) {
            app.outline.TextAndExportUtils.setPhraseAndAdd(company.getName(), subTitleFont, nestedCell, companyLogoArea, nestedCell);
        }

        PdfPCell leftCell = new PdfPCell();
        // The left header cell is fixed at 130 points and centers the title block vertically.
        leftCell.setBorder(Rectangle.NO_BORDER);
        leftCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        leftCell.addElement(companyLogoArea);
        leftCell.setBorderWidthBottom(4);
        leftCell.setBorderColorBottom(customColor);
        leftCell.setFixedHeight(130);
        topTable.addCell(leftCell);

        /**
         * print logo
         */
        PdfPCell rightCell = new PdfPCell();
        // rightCell first holds the logo inside logoTable and is then replaced by the wrapper that
        // draws the rule.
        rightCell.setBorder(Rectangle.NO_BORDER);
        rightCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        PdfPTable logoTable = new PdfPTable(1);
        logoTable.setWidthPercentage(100);
        if (!options.isHideLogo() && !TextUtils.isEmpty(options.getLogoId())) {
            Bitmap logoBt = loadPhoto(options.getLogoId());
            // Logs the bitmap's toString, or "null", at error level.
            Log.e("logo bt", logoBt + "  ");
            if (logoBt != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Image logo = app.outline.TextAndExportUtils.compressToImage(logoBt, Bitmap.CompressFormat.PNG,
                        80, baos);

                // The logo row is fixed at 90 points inside the header.
                rightCell.setFixedHeight(90);
                rightCell.setImage(logo);

                logoTable.addCell(rightCell);
            }
        }

        // Without a logo, logoTable has no rows, but the wrapper is still added and still draws
        // the bottom rule.
        rightCell = new PdfPCell();
        rightCell.setBorder(Rectangle.NO_BORDER);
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
        // Three equal columns: company, client, document details; completeRow below covers a
        // missing company column.
        invoiceTopDetail.setWidthPercentage(100);
        invoiceTopDetail.setSpacingBefore(16);
        /**
         * top left column, print company details
         */
        PdfPTable companyDetail = new PdfPTable(1);
        // One-column table of company lines; it is added only when a company exists.
        companyDetail.setWidthPercentage(100);
        if (company != null) {

            String companyName = company.getName();
            String companyAddr1 = company.getAddress0();
            String companyAddr2 = company.getAddress1();
            String companyCity = company.address2;
            String companyRegion = company.getPhone();
            String companyPostalCode = company.getFax();
            String companyCountry = company.getEmail();
            String companyTaxStr = company.getTaxId();
            String companyVat = company.getTaxName();

            // An empty tax name falls back to the tax_id resource string.
            if (TextUtils.isEmpty(companyVat)) {
                companyVat = context.getResources().getString(R.string.tax_id);
            }

            nestedCell = new PdfPCell();
            // A border width of 0 hides the template's borders.
            nestedCell.setBorderWidth(0);

            if (!TextUtils.isEmpty(companyName)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyName, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyAddr1)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyAddr1, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyAddr2)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyAddr2, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyCity)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyCity, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyRegion)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyRegion, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyPostalCode)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyPostalCode, contentFont, nestedCell, companyDetail, nestedCell);
            }
            if (!TextUtils.isEmpty(companyCountry)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyCountry, contentFont, nestedCell, companyDetail, nestedCell);
            }
            // The tax line needs a non-empty tax id and the show-tax-id option.
            if (!TextUtils.isEmpty(companyTaxStr) && options.isShowTaxId()) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(TextHelper.concatThree(companyVat, ": ", companyTaxStr), contentFont,
                        nestedCell, companyDetail, nestedCell);
            }

            PdfPCell companyDetailWrapper = new PdfPCell();
            companyDetailWrapper.setBorder(Rectangle.NO_BORDER);
            companyDetailWrapper.addElement(companyDetail);
            invoiceTopDetail.addCell(companyDetailWrapper);
        }
        // top middle column: print client details
        PdfPTable clientDetail = new PdfPTable(new float[]{1f, 3f});
        // Client table weighted 1:3: label column and value column.
        clientDetail.setWidthPercentage(100);

        //1. client name
        PdfPCell lblCell = new PdfPCell();
        // Only the first row has the colored bold label; later rows put an empty phrase in the
        // label column.
        String titleStrVal = labels.billTo;
        lblCell.setPhrase(new Phrase(titleStrVal, blueBorderFont));
        lblCell.setBorder(Rectangle.NO_BORDER);
        clientDetail.addCell(lblCell);

        String accountNameVal = clientInfo.getName();
        lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
        clientDetail.addCell(lblCell);

        //2. phone
        if (!TextUtils.isEmpty(clientInfo.getPhone())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getPhone();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        //3. address
        if (!TextUtils.isEmpty(clientInfo.getAddress0())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getAddress0();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        //4. address line 2
        if (!TextUtils.isEmpty(clientInfo.getAddress1())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getAddress1();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        //5. address line 3
        if (!TextUtils.isEmpty(clientInfo.getAddress2())) {
            lblCell.setPhrase(new Phrase(""));
            clientDetail.addCell(lblCell);
            accountNameVal = clientInfo.getAddress2();
            lblCell.setPhrase(new Phrase(accountNameVal, contentFont));
            clientDetail.addCell(lblCell);
        }
        PdfPCell clientDetailWrapper = new PdfPCell();
        clientDetailWrapper.setBorder(Rectangle.NO_BORDER);
        clientDetailWrapper.addElement(clientDetail);
        invoiceTopDetail.addCell(clientDetailWrapper);

        /**
         * top right: print invoice data
         */
        PdfPTable invoiceDetailsCol = new PdfPTable(2);
        // Details table: label/value pairs in two equal columns.
        invoiceDetailsCol.setWidthPercentage(100);

        PdfPCell nestCell = new PdfPCell();
        // nestCell is one left-aligned template for all pairs; labels use the colored bold font
        // and values the body font.
        nestCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        nestCell.setBorder(Rectangle.NO_BORDER);

        /**
         * 1. first row : invoice No:
         */
        String invoicePrefix;
        // The first pair is the kind label and the number.
        if (type == 0) {
            String invoice_number = labels.invoice;
            nestCell.setPhrase(new Phrase(invoice_number, blueBorderFont));
        } else {
            String mChineseInvoiceNr = labels.estimate;
            nestCell.setPhrase(new Phrase(mChineseInvoiceNr, blueBorderFont));
        }
        invoiceDetailsCol.addCell(nestCell);

        /**
         * 2 second row : invoice no
         */
        if (type == 0) {
            // in_prefix for invoices, es_prefix for estimates; an empty prefix prints "#" plus the
            // number only.
            invoicePrefix = (String) data.get("in_prefix");
        } else {
            invoicePrefix = (String) data.get("es_prefix");
        }

        String invoiceNoVal;
        if (!TextUtils.isEmpty(invoicePrefix)) {
            invoiceNoVal = StringAndPrefsUtils.builderOf("#", invoicePrefix).append((String) data.get("invoiceNum")).toString();
        } else {
            invoiceNoVal = StringAndPrefsUtils.builderOf("#").append((String) data.get("invoiceNum")).toString();
        }
        app.outline.TextAndExportUtils.setPhraseAndAdd(invoiceNoVal, contentFont, nestCell, invoiceDetailsCol, nestCell);

        /**
         * 3. third row : invoice date
         */
        String dateStrVal = type == 0 ? labels.invoiceDate : labels.estimateDate;
        // The ternary picks invoiceDate for kind 0 and estimateDate otherwise.
        app.outline.TextAndExportUtils.setPhraseAndAdd(dateStrVal, blueBorderFont, nestCell, invoiceDetailsCol, nestCell);

        String invoiceDate = (String) data.get("invoiceDate");

        // An empty date adds an empty value cell to keep the pairs aligned.
        if (!TextUtils.isEmpty(invoiceDate)) {

            nestCell.setPhrase(new Phrase(invoiceDate, contentFont));

        } else {
            app.outline.TextAndExportUtils.setPhrase("", nestCell);
        }
        invoiceDetailsCol.addCell(nestCell);

        if (type == 0) {
            if (options.isShowPayment()) {
                /**
                 * Print payment term NOT by default, it depends user's settings
                 */
                String payment_terms = labels.terms;
                // Terms print as "NET " plus termDay, or an empty cell when termDay is empty.
                nestCell.setPhrase(new Phrase(payment_terms, blueBorderFont));
                invoiceDetailsCol.addCell(nestCell);
                // The raw map returns Object, so the value is cast to CharSequence for
                // TextUtils.isEmpty.
                if (!TextUtils.isEmpty((CharSequence) data.get("termDay"))) {

                    String valueTerm = StringAndPrefsUtils.builderOf("NET ").append((String) data.get("termDay")).toString();
                    nestCell.setPhrase(new Phrase(valueTerm, contentFont));

                } else {
                    app.outline.TextAndExportUtils.setPhrase("", nestCell);
                }
                invoiceDetailsCol.addCell(nestCell);
            }

            if (options.isShowDueDate()) {
                /**
                 * Print due date NOT by default, it depends user's settings
                 */

                String mDue_dates = labels.dueDate;
                // The due date prints as stored, or as an empty cell.
                nestCell.setPhrase(new Phrase(mDue_dates, blueBorderFont));
                invoiceDetailsCol.addCell(nestCell);

                if (!TextUtils.isEmpty((CharSequence) data.get("dueDate"))) {
                    String mClosingSumVal = (String) data.get("dueDate");
                    nestCell.setPhrase(new Phrase(mClosingSumVal, contentFont));
                } else {
                    app.outline.TextAndExportUtils.setPhrase("", nestCell);
                }
                invoiceDetailsCol.addCell(nestCell);
            }
        }

        PdfPCell invoiceDetailsWrapper = new PdfPCell();
        invoiceDetailsWrapper.setBorder(Rectangle.NO_BORDER);
        invoiceDetailsWrapper.addElement(invoiceDetailsCol);
        invoiceTopDetail.addCell(invoiceDetailsWrapper);

        // Pads the row when the company column was skipped, giving three cells.
        completeRow(invoiceTopDetail);
        document.add(invoiceTopDetail);

        //================ print invoice details ============

        ArrayList<Float> list = new ArrayList<>();
        // Same width rule as the other designs: description 3, optional columns 1, amount last.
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
        if (options.isShowPrice()) {
            list.add(1f);
        }
        // last cell
        list.add(1f);

        // Copied into a primitive array for PdfPTable.
        float[] widths = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            widths[i] = list.get(i);
        }

        PdfPTable itemDetail = new PdfPTable(widths);

        // Full width with 16 points above; the header row repeats on each page.
        itemDetail.setWidthPercentage(100);
        itemDetail.setSpacingBefore(16);
        itemDetail.setHeaderRows(1);

        PdfPHeaderCell hCell = new PdfPHeaderCell();
        // The header row is 42 points high with no fill.
        hCell.setFixedHeight(42f);
        // Border width 0 clears all sides first; the top and bottom widths then redraw only those
        // two 4-point theme-colored rules.
        hCell.setBorderWidth(0);
        hCell.setBorderColorTop(customColor);
        hCell.setBorderWidthTop(4);
        hCell.setBorderColorBottom(customColor);
        hCell.setBorderWidthBottom(4);
        hCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if (options.isShowItemCode()) {
            // print item code
            hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Item code header, centered, only when the option is on.
            String code = labels.itemCode;
            hCell.setPhrase(new Phrase(code, itemTitleFont));
            itemDetail.addCell(hCell);
        }

        // 2.print description
        hCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The 6-point left padding stays on the template for later labels.
        hCell.setPaddingLeft(6);
        String descriptionHeaderText = labels.description;
        hCell.setPhrase(new Phrase(descriptionHeaderText, itemTitleFont));
        itemDetail.addCell(hCell);

        hCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // 3. print unit_price
        if (options.isShowPrice()) {
            // Price, quantity and tax headers follow in that order, matching the order of the item
            // cells.
            String unitHeaderText = labels.unitPrice;
            hCell.setPhrase(new Phrase(unitHeaderText, itemTitleFont));
            itemDetail.addCell(hCell);
        }

        // 4. print quantity
        if (options.isShowQuantity()) {
            String quantityHeaderText = labels.quantity;
            hCell.setPhrase(new Phrase(quantityHeaderText, itemTitleFont));
            itemDetail.addCell(hCell);
        }

        // 5. print tax
        if (options.isShowTax()) {
            // "0" gives "(Excl.)", any other value "(Incl.)".
            if ("0".equals(taxIn)) {
                String text = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.tax, "(Excl.)");
                hCell.setPhrase(new Phrase(text, itemTitleFont));
            } else {
                String text = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.tax, "(Incl.)");
                hCell.setPhrase(new Phrase(text, itemTitleFont));
            }

            itemDetail.addCell(hCell);
        }

        // 6. print total amount
        String totalHeaderText = labels.amount;
        // The amount header is always present and always last.
        hCell.setPhrase(new Phrase(totalHeaderText, itemTitleFont));
        itemDetail.addCell(hCell);

        // The raw list is cast to maps; each map adds one cell per visible column.
        for (Map item : (ArrayList<Map>) details) {

            // Item cells draw only a 1-point light gray bottom rule; useAscender makes the
            // 16-point top padding count from the text ascent.
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(16);
            cell.setPaddingBottom(16);
            cell.setPaddingLeft(6);
            cell.setPaddingRight(6);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setBorderWidthBottom(1);
            cell.setUseAscender(true);
            cell.setBorderColorBottom(new BaseColor(211, 211, 211));
            cell.setVerticalAlignment(Element.ALIGN_TOP);

            String name = (String) item.get("name");
            String amount = (String) item.get("amount");
            String discount = (String) item.get("discount");
            String description = (String) item.get("description");

            // 1. print item_code
            if (options.isShowItemCode()) {
                String itemCode = (String) item.get("itemCode");
                // A blank code or "null" prints as a space.
                if (TextUtils.isEmpty(itemCode) || "null".equals(itemCode)) {
                    itemCode = " ";
                }

                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPhrase(new Phrase(itemCode, contentFont));
                itemDetail.addCell(cell);
            }

            // The name and description cell is fresh because it is built with addElement.
            cell = new PdfPCell();
            cell.setPaddingTop(16);
            cell.setPaddingBottom(16);
            cell.setPaddingLeft(6);
            cell.setPaddingRight(6);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setBorderWidthBottom(1);
            cell.setUseAscender(true);
            cell.setBorderColorBottom(new BaseColor(211, 211, 211));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);

            // 2. print item description

            // 2.1 Print item name
            Paragraph p1 = new Paragraph(name, contentFont);
            // Zero top padding keeps the name and description close together.
            p1.setPaddingTop(0);
            cell.addElement(p1);

            // 2.2 Print item description
            String detailDescription = description;
            // A blank or "null" description becomes a space.
            if (TextUtils.isEmpty(detailDescription) || "null".equals(detailDescription)) {
                detailDescription = " ";
            }
            Paragraph p2 = new Paragraph(detailDescription, grayTitleFont);
            p2.setPaddingTop(0);
            cell.addElement(p2);
            itemDetail.addCell(cell);

            // The description cell turns into the template for price, quantity and tax; setPhrase
            // returns it to plain text so center alignment applies.
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);

            // 3. print item unit
            if (options.isShowPrice()) {
                // The price is the stored text behind the symbol.
                String unit_price = (String) item.get("unit_price");
                String unitPriceVal = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, unit_price);
                cell.setPhrase(new Phrase(unitPriceVal, contentFont));
                itemDetail.addCell(cell);
            }

            // 4. print item quantity
            if (options.isShowQuantity()) {
                app.outline.TextAndExportUtils.setPhraseAndAdd((String) item.get("qty"), contentFont, cell, itemDetail, cell);
            }

            // 5. print tax
            if (options.isShowTax()) {
                String taxVal;
                // Rates above 0 print with "%", others print the no_tax string; a parse failure
                // leaves the rate at 0.
                if (item.get("tax") != null) {
                    double itemTaxValue = 0;
                    try {
                        itemTaxValue = Double.parseDouble((String) item.get("tax"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (itemTaxValue > 0) {
                        taxVal = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), (String) item.get("tax"), "%");
                    } else {
                        taxVal = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    taxVal = context.getResources().getString(R.string.no_tax);
                }

                app.outline.TextAndExportUtils.setPhraseAndAdd(taxVal, contentFont, cell, itemDetail, cell);
            }

            // Fresh amount cell for the stacked amount and discount paragraphs.
            cell = new PdfPCell();
            cell.setPaddingTop(16);
            cell.setPaddingBottom(16);
            cell.setPaddingLeft(6);
            cell.setPaddingRight(6);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setBorderWidthBottom(1);
            cell.setUseAscender(true);
            cell.setBorderColorBottom(new BaseColor(211, 211, 211));
            cell.setVerticalAlignment(Element.ALIGN_TOP);

            // 6. print total
            String totalVal = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, amount);
            Paragraph total = new Paragraph(totalVal, contentFont);

            total.setAlignment(Element.ALIGN_CENTER);
            cell.addElement(total);

            // Non-zero discounts add a gray line: negative as "(-$" plus the absolute value,
            // positive as stored.
            if (!TextUtils.isEmpty(discount)) {
                double discount_num = 0;
                try {
                    discount_num = Double.parseDouble(discount);
                    if (discount_num != 0) {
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
        // The item table is added in one call and can break across pages.
        document.add(itemDetail);

        // Two columns: payment on the left, totals on the right, 24 points below the items.
        PdfPTable invoiceSummary = new PdfPTable(2);
        invoiceSummary.setWidthPercentage(100);
        invoiceSummary.setSpacingBefore(24);

        PdfPCell cell2 = new PdfPCell();
        cell2.setBorder(Rectangle.NO_BORDER);

        // balanceCents holds the balance as stored text; "12.50" parses to 12.5, and a failure
        // leaves 0.
        String balanceCents = (String) data.get("balance");
        double balanceNum = 0d;
        try {
            balanceNum = Double.parseDouble(balanceCents);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            // Payment details need an invoice and a set-up PaymentInfo; otherwise cell2 stays
            // empty.
            if (paymentInfo.setup) {
                cell2.setPaddingRight(12);
                PdfPTable paypalDetail = new PdfPTable(2);
                paypalDetail.setWidthPercentage(100);

                // cell3 is the full-width template for titles and notes, nestedCell2 the
                // label/value template.
                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(Rectangle.NO_BORDER);
                cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell3.setColspan(2);
                cell3.setPaddingTop(4);
                cell3.setPaddingBottom(4);
                cell3.setPaddingRight(12);

                PdfPCell nestedCell2 = new PdfPCell();
                nestedCell2.setPaddingBottom(4);
                nestedCell2.setPaddingTop(4);
                nestedCell2.setPaddingRight(12);

                // 1.2 set default alignment for mid
                nestedCell2.setBorder(Rectangle.NO_BORDER);
                nestedCell2.setHorizontalAlignment(Element.ALIGN_LEFT);

                // Bank rows in order bank, payee, account number, each with a blank or "null"
                // value printed as a space.
                if (paymentInfo.isBankAccept()) {
                    String bankTitle = labels.instruction;
                    // The instructions title uses the 16-point theme-colored font.
                    cell3.setPhrase(new Phrase(bankTitle, commentTitleFont));
                    paypalDetail.addCell(cell3);

                    String bankTranster = context.getResources().getString(R.string.bank_transfer);
                    cell3.setPhrase(new Phrase(bankTranster, grayTitleFont));
                    paypalDetail.addCell(cell3);


                    String bankNameTitle = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.bank, ":");
                    nestedCell2.setPhrase(new Phrase(bankNameTitle, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String bankName = paymentInfo.getBankName();
                    if (TextUtils.isEmpty(bankName) || "null".equals(bankName)) {
                        bankName = " ";
                    }
                    nestedCell2.setPhrase(new Phrase(bankName, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String accountHolderTitle = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.payee, ":");
                    nestedCell2.setPhrase(new Phrase(accountHolderTitle, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String accountHolderName = paymentInfo.getPayServiceName();
                    if (TextUtils.isEmpty(accountHolderName) || "null".equals(accountHolderName)) {
                        accountHolderName = " ";
                    }
                    nestedCell2.setPhrase(new Phrase(accountHolderName, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String iBanTitle = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.accountNumber, ":");
                    nestedCell2.setPhrase(new Phrase(iBanTitle, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String iBanValue = paymentInfo.getBankNumber();
                    if (TextUtils.isEmpty(iBanValue) || "null".equals(iBanValue)) {
                        iBanValue = " ";
                    }

                    app.outline.TextAndExportUtils.setPhraseAndAdd(iBanValue, contentFont, nestedCell2, paypalDetail, nestedCell2);

                }

                // A null URL (currency not in the list) hides the PayPal part.
                String paypal_url = buildPayPalUrl(data);
                if (paymentInfo.isPaypalAccept() && paypal_url != null) {

                    String payby = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");
                    cell3.setPhrase(new Phrase(payby, grayTitleFont));
                    paypalDetail.addCell(cell3);

                    String receivingAcct = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                    nestedCell2.setPhrase(new Phrase(receivingAcct, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    String paypalAcct = paymentInfo.getPaypalAccount();

                    if (TextUtils.isEmpty(paypalAcct) || "null".equals(paypalAcct)) {
                        paypalAcct = " ";
                    }
                    nestedCell2.setPhrase(new Phrase(paypalAcct, contentFont));
                    paypalDetail.addCell(nestedCell2);

                    PdfPCell paypalImg = new PdfPCell();
                    // The button cell spans both columns at a fixed 42 points.
                    paypalImg.setColspan(2);
                    paypalImg.setBorder(Rectangle.NO_BORDER);
                    paypalImg.setPaddingRight(12);
                    paypalImg.setHorizontalAlignment(Element.ALIGN_CENTER);
                    paypalImg.setFixedHeight(42);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bundled bitmap is PNG-encoded at quality 100 and drawn at 75%.
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    Image pImg = Image.getInstance(baos.toByteArray());
                    pImg.scalePercent(75);
                    Chunk mChunk = new Chunk(pImg, 0, 0, true);
                    // Only a positive balance turns the button into a link.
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
                    cell3.setBorder(Rectangle.NO_BORDER);
                    cell3.setPaddingRight(12);
                    cell3.setVerticalAlignment(Element.ALIGN_TOP);
                    cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell3.setPhrase(new Phrase("The safer, easier way to pay", smallFont));
                    paypalDetail.addCell(cell3);

                }

                // A blank or "null" note is skipped.
                String mPayment_note = paymentInfo.getOtherInstruction();
                if (!TextUtils.isEmpty(mPayment_note) && !"null".equals(mPayment_note)) {
                    cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell3.setPaddingTop(8);
                    cell3.setPhrase(new Phrase(mPayment_note, contentFont));
                    paypalDetail.addCell(cell3);
                }


                cell2.addElement(paypalDetail);
            }
        }

        // cell2 is always added, empty or not, so the totals always take the right column.
        invoiceSummary.addCell(cell2);

        cell2 = new PdfPCell();
        // The totals column sits 12 points from the payment column.
        cell2.setBorder(Rectangle.NO_BORDER);
        cell2.setPaddingLeft(12);

        PdfPTable accInfoDetail = app.outline.TextAndExportUtils.newTable(2, 100);

        // cell4 is the template for every totals cell, switching alignment between the label and
        // value columns.
        PdfPCell cell4 = new PdfPCell();
        cell4.setBorder(Rectangle.NO_BORDER);
        cell4.setPaddingTop(8);
        cell4.setPaddingBottom(8);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);

        String mSubtotal = labels.subtotal;

        cell4.setPhrase(new Phrase(mSubtotal, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The subtotal prints as stored.
        String subtotalVal = currencySymbol + (String) data.get("subtotal");
        cell4.setPhrase(new Phrase(subtotalVal, contentFont));
        accInfoDetail.addCell(cell4);

        String discount_amount = (String) data.get("discount_amount");
        try {
            cell4.setHorizontalAlignment(Element.ALIGN_LEFT);

            // A non-zero amount adds a discount (negative) or markup (positive) row with the
            // absolute value; a parse failure is printed and no row is added.
            double val = Double.parseDouble(discount_amount);
            if (val != 0) {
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

        String txt1 = labels.tax;

        // "0" gives "(Excl.)", any other value "(Incl.)".
        String s = "0".equals(taxIn) ? CommonUtils.concat(txt1, "(Excl.)") : CommonUtils.concat(txt1, "(Incl.)");

        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setPhrase(new Phrase(s, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Tax and total print as stored text.
        String taxVal = currencySymbol + (String) data.get("tax");
        cell4.setPhrase(new Phrase(taxVal, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        String tTotal = labels.total;
        cell4.setPhrase(new Phrase(tTotal, contentFont));
        accInfoDetail.addCell(cell4);

        cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);

        String totalVal = currencySymbol + (String) data.get("total");
        cell4.setPhrase(new Phrase(totalVal, contentFont));
        accInfoDetail.addCell(cell4);

        // Paid and balance rows appear only for invoices.
        if (type == 0) {
            // The 12-point bottom padding is set before the paid cells are copied, so both get it.
            cell4.setPaddingBottom(12);
            cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
            String paid_title = labels.paid;
            cell4.setPhrase(new Phrase(paid_title, contentFont));
            accInfoDetail.addCell(cell4);

            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);

            String mPaid_total = currencySymbol + (String) data.get("paid");
            cell4.setPhrase(new Phrase(mPaid_total, contentFont));
            accInfoDetail.addCell(cell4);

            // The balance font is always dark gray here, since its row has no fill.
            Font myFont2 = new Font(this.baseFont);
            myFont2.setSize(18);
            myFont2.setStyle(Font.FontStyle.BOLD.getValue());
            myFont2.setColor(64, 64, 64);

            // The balance row has no fill; a 6-point theme-colored top rule sets it apart, and its
            // fixed height is 52 points.
            PdfPCell balanceCent = new PdfPCell();
            balanceCent.setBorder(Rectangle.NO_BORDER);
            balanceCent.setBorderColorTop(customColor);
            balanceCent.setBorderWidthTop(6);
            balanceCent.setFixedHeight(52f);
            balanceCent.setVerticalAlignment(Element.ALIGN_MIDDLE);

            balanceCent.setHorizontalAlignment(Element.ALIGN_LEFT);
            String balanceTitle = labels.balanceDue;

            balanceCent.setPhrase(new Phrase(balanceTitle, myFont2));
            accInfoDetail.addCell(balanceCent);

            balanceCent.setHorizontalAlignment(Element.ALIGN_RIGHT);

            String balanceAmount = currencySymbol + (String) data.get("balance");
            balanceCent.setPhrase(new Phrase(balanceAmount, myFont2));
            accInfoDetail.addCell(balanceCent);

            // A balance of 0 or less, or unparsable, adds the paid stamp to the totals cell.
            if (balanceNum <= 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                Image paidImg = app.outline.TextAndExportUtils.compressToImage(bitmap, Bitmap.CompressFormat.PNG, 100, baos);

                PdfPCellEvent cellEvent = new ImageCellEvent(paidImg);
                cell2.setCellEvent(cellEvent);
            }
        }
        cell2.addElement(accInfoDetail);
        invoiceSummary.addCell(cell2);
        document.add(invoiceSummary);

        // Notes table: comments, then terms, 48 points below the totals.
        PdfPTable invoiceFooter = new PdfPTable(1);
        invoiceFooter.setWidthPercentage(100);
        invoiceFooter.setSpacingBefore(48);

        PdfPCell cell5 = new PdfPCell();
        cell5.setBorder(Rectangle.NO_BORDER);
        cell5.setPaddingTop(4);
        cell5.setPaddingBottom(4);
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String comment = (String) data.get("comment");
        // Comments need non-empty text.
        if (!TextUtils.isEmpty(comment)) {
            String commentText = labels.comments;
            cell5.setPhrase(new Phrase(commentText, commentTitleFont));
            invoiceFooter.addCell(cell5);
            cell5.setPhrase(new Phrase(comment, contentFont));
            cell5.setExtraParagraphSpace(6);
            invoiceFooter.addCell(cell5);
        }


        // print notes
        if (options.isTermsOn() && !TextUtils.isEmpty(options.getTerms())) {
            // Terms need the option and non-empty text; the title gets 24 points above it.
            cell5.setPaddingTop(24);
            String noteStr = labels.termsConditions;
            cell5.setPhrase(new Phrase(noteStr, commentTitleFont));
            invoiceFooter.addCell(cell5);
            cell5.setPaddingTop(4);
            String notesVal = options.getTerms();
            Paragraph p2 = new Paragraph(notesVal, contentFont);
            p2.setExtraParagraphSpace(6);
            cell5.addElement(p2);
            invoiceFooter.addCell(cell5);
        }

        document.add(invoiceFooter);

        // The signature block needs the option and a loadable bitmap.
        if (options.isAddSign()) {
            String signaturePath = options.getSignId();
            Bitmap signatureBmp = loadSignature(signaturePath);
            if (signatureBmp != null) {
                PdfPTable signatureTable = new PdfPTable(1);
                signatureTable.setSpacingBefore(48);
                signatureTable.setWidthPercentage(100);
                PdfPCell signatureCell = new PdfPCell();
                signatureCell.setBorder(Rectangle.NO_BORDER);
                signatureCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                signatureCell.setFixedHeight(70);

                // Render signature
                ByteArrayOutputStream bsignature = new ByteArrayOutputStream();
                Image myImg = app.outline.TextAndExportUtils.compressToImage(signatureBmp, Bitmap.CompressFormat.PNG,
                        80, bsignature);

                float width = myImg.getWidth();
                // Float division, since getHeight returns a float: a 200x100 bitmap gives 70 / 100
                // * 200 = 140, and the chunk's x offset is 595 - 140 - 16 = 439.
                float width1 = 70 / myImg.getHeight() * width;
                signatureCell.addElement(new Chunk(myImg, PageSize.A4.getWidth() - width1 - 16, 0, true));
                signatureTable.addCell(signatureCell);

                // render date
                long signDate = options.getSignDate();
                // A sign date of 0 prints the current time.
                if (signDate == 0) {
                    signDate = System.currentTimeMillis();
                }
                Font signatureFont = new Font(this.baseFont);
                signatureFont.setColor(new BaseColor(64, 64, 64));
                signatureFont.setSize(16);

                PdfPCell dateCell = new PdfPCell();
                dateCell.setBorder(Rectangle.NO_BORDER);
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
            // Attachments: one page per newline-separated name, read from
            // <baseDir>/Image/crop/<name>.jpg.
            String attachmentInStr = (String) data.get("in_attachments");
            if (!TextUtils.isEmpty(attachmentInStr)) {
                String[] array = attachmentInStr.split("\\n");

                float maxWidth = document.getPageSize().getWidth() - 24;
                float maxHeight = document.getPageSize().getHeight() - 24;
                // image is reassigned for every attachment; nothing is kept from one iteration to
                // the next.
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
                        // The smaller ratio fits the image into the 571 by 818 box; defaultMarge
                        // (12) sets the gap from the top edge.
                        float scaleH = maxHeight / image.getHeight();
                        float scaleFactor = Math.min(scaleW, scaleH);

                        float documentWidth = image.getWidth() * scaleFactor; //document_width is the required width
                        float documentHeight = image.getHeight() * scaleFactor; //document_height is the required height
                        image.setAbsolutePosition((document.getPageSize().getWidth() - documentWidth) / 2, document.getPageSize().getHeight() - documentHeight - defaultMarge);

                        // Each failure is printed and that image skipped.
                        document.add(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // close completes the file before the path is returned.
        document.close();
        return filePath;

    }

    // Fourth design: one theme-colored header box holding an optional logo column, title and two
    // columns of company lines, then client and details, an item table with colored rules, payment
    // and totals, notes, signature and attachments. Its palette index comes from getStyle, not
    // getColor.
    public final String createInvoicePdf(String invoiceId, InvoiceOptions options, CustomLabels labels, CompanyInfo companyInfo,
                                         PaymentInfo paymentInfo, ClientInfo clientInfo, ArrayList items, Map invoiceData) throws DocumentException, IOException {

        // 0 is an invoice, any other whole number an estimate; a missing value throws
        // NumberFormatException.
        int dateType = Integer.parseInt((String) invoiceData.get("date_type"));
        String inclusiveTax = (String) invoiceData.get("tax_inclusive");

        File localDirFile = new File(outputDir);
        if (!localDirFile.exists()) {
            localDirFile.mkdirs();
        }

        // The path is outputDir/invoiceId.pdf; an earlier file there is deleted.
        String temp = outputDir + "/" + invoiceId + ".pdf";
        File outputDirFile = new File(temp);
        if (outputDirFile.exists()) {
            outputDirFile.delete();
        }

        // space is the base spacing unit; the layout uses it and its multiples: 24 as space * 2,
        // 48 as space * 4, 8 as space - 4 and 16 as space + 4.
        int space = 12;

        // 每个PDF文档都始于创建一个 Document对象
        Document document = new Document(PageSize.A4, 0, 0, 0, space);

        // 创建一个 PdfWriter 实例,并将它绑定到该Document上 pdfWriter
        PdfWriter.getInstance(document, new FileOutputStream(temp));

        // open must come before the first add.
        document.open();

        // getStyle picks the palette entry in this design, unlike the designs that read getColor.
        int templateId = options.getStyle();

        final int colorId = colors[templateId];
        int red = (colorId & 0xff0000) >> 16;
        int green = (colorId & 0xff00) >> 8;
        int blue = (colorId & 0xff);
        // The masks split the packed color into channels; the alpha byte is dropped.
        final BaseColor backgroundColor = new BaseColor(red, green, blue);

        Font fontSmall = new Font(baseFont);
        fontSmall.setColor(new BaseColor(64, 64, 64));
        fontSmall.setSize(12);
        Font fontSmallBold = new Font(baseFont);
        fontSmallBold.setColor(new BaseColor(64, 64, 64));
        fontSmallBold.setSize(12);
        fontSmallBold.setStyle(Font.BOLD);
        // fontSmallGrey is the gray 12-point font for descriptions and subtitles.
        Font fontSmallGrey = new Font(baseFont);
        fontSmallGrey.setColor(new BaseColor(128, 128, 128));
        fontSmallGrey.setSize(12);
        Font fontSmaller = new Font(baseFont);
        fontSmaller.setColor(new BaseColor(64, 64, 64));
        fontSmaller.setSize(16);
        Font fontMain = new Font(baseFont);
        // fontMain is the theme-colored 12-point font for the item header labels.
        fontMain.setColor(backgroundColor);
        fontMain.setSize(12);

        BaseColor fontWhite = null;
        // Header text is dark gray only for style indexes 0, 5 and 7, and white for every other
        // index.
        if(templateId == 0 || templateId == 5 || templateId == 7) {
            fontWhite = new BaseColor(64, 64, 64);
        } else {
            fontWhite = new BaseColor(255, 255, 255);
        }

        Font fontLarge = new Font(baseFont);
        fontLarge.setColor(fontWhite);
        // 28-point title in the header text color.
        fontLarge.setSize(28);

        Font fontHeaderSmall = new Font(baseFont);
        fontHeaderSmall.setColor(fontWhite);
        fontHeaderSmall.setSize(12);
        Font fontHeaderSmaller = new Font(baseFont);
        fontHeaderSmaller.setColor(fontWhite);
        fontHeaderSmaller.setSize(16);

        Image img = null;
        // The logo needs the option not hidden and a logo id; a null bitmap leaves img null.
        if (!options.isHideLogo() && !TextUtils.isEmpty(options.getLogoId())) {
            final Bitmap bmp = loadPhoto(options.getLogoId());
            Log.e("logo bt", bmp + "  ");
            if (bmp != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                img = app.outline.TextAndExportUtils.compressToImage(bmp, Bitmap.CompressFormat.PNG, 80, stream);
            }
        }

        PdfPTable headerTable = null;

        // With a logo, the header has four columns weighted 1:2:2:2, the first holding the logo;
        // without one it has three equal columns. The title and the two company columns follow
        // either way.
        if (img != null) {
            // 左右 头部左边是图片，右边是公发票说明与公司信息
            float[] widthsSummaryTable = {1f, 2f, 2f, 2f};
            headerTable = new PdfPTable(widthsSummaryTable);
            headerTable.setWidthPercentage(100f);
            PdfPCell cellLogo = new PdfPCell();
            cellLogo.setBorder(Rectangle.NO_BORDER);
            cellLogo.setImage(img);
            cellLogo.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellLogo.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerTable.addCell(cellLogo);
        } else {
            headerTable = app.outline.TextAndExportUtils.newTable(3, 100);
        }

        // 将基本数据 放在一个单独的表格中然后添加到header里
        PdfPTable basicTable = app.outline.TextAndExportUtils.newTable(1, 100);
        // The title cell is reused for the company name, sharing its borderless settings.
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        String headerText = "";
        if (dateType == 0) {
            headerText = labels.invoice.toUpperCase();
            cell.setPhrase(new Phrase(headerText, fontLarge));
        } else {
            headerText = labels.estimate.toUpperCase();
            cell.setPhrase(new Phrase(headerText, fontLarge));
        }
        basicTable.addCell(cell);

        // The company name under the title needs both the show-company option and a company; the
        // nested ifs act as one combined check.
        if (options.isShowCompany()) {
            if (companyInfo != null) {
                headerText = companyInfo.getName();
                app.outline.TextAndExportUtils.setPhraseAndAdd(headerText, fontHeaderSmaller, cell, basicTable, cell);
            }
        }

        // The title block sits in a theme-colored, vertically centered cell.
        PdfPCell cellLeft = new PdfPCell();
        cellLeft.setBorder(Rectangle.NO_BORDER);
        cellLeft.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellLeft.setBackgroundColor(backgroundColor);

        cellLeft.addElement(basicTable);

        headerTable.addCell(cellLeft);

        if (companyInfo != null) {
            String strCompanyName = companyInfo.getName();// 公司名称
            String strAddress1 = companyInfo.getAddress0();
            String strAddress2 = companyInfo.getAddress1();
            String strPhone = companyInfo.getPhone();
            String strFax = companyInfo.getFax();
            String strEmail = companyInfo.getEmail();
            String strWeb = companyInfo.getWebsite();

            String strTaxId1 = companyInfo.getTaxId();
            String strTaxId2 = companyInfo.getTaxName();
            // An empty tax name falls back to the tax_id resource string.
            if (TextUtils.isEmpty(strTaxId2)) {
                strTaxId2 = context.getResources().getString(R.string.tax_id);
            }

            // 第一个嵌套表格
            PdfPTable basicTable1 = app.outline.TextAndExportUtils.newTable(1, 100);
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorderWidth(0);
            // Right alignment with 4 points of right padding keeps the lines off the column edge.
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setPaddingRight(4);
            if (!TextUtils.isEmpty(strCompanyName)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strCompanyName, fontHeaderSmall, cell1, basicTable1, cell1);
            }
            if (!TextUtils.isEmpty(strAddress1)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strAddress1, fontHeaderSmall, cell1, basicTable1, cell1);
            }
            if (!TextUtils.isEmpty(strAddress2)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strAddress2, fontHeaderSmall, cell1, basicTable1, cell1);
            }

            // 第一个单元格 里面添加表格
            PdfPCell cellRight = new PdfPCell();
            cellRight.setBorder(Rectangle.NO_BORDER);
            cellRight.addElement(basicTable1);

            headerTable.addCell(cellRight);

            // 第二个嵌套嵌套表格
            PdfPTable basicTable2 = new PdfPTable(1);
            basicTable2.setWidthPercentage(100f);
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT); // 水平右对齐
            cell2.setBorder(Rectangle.NO_BORDER);
            if (!TextUtils.isEmpty(strPhone)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strPhone, fontHeaderSmall, cell2, basicTable2, cell2);
            }
            if (!TextUtils.isEmpty(strFax)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strFax, fontHeaderSmall, cell2, basicTable2, cell2);
            }

            if (!TextUtils.isEmpty(strEmail)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strEmail, fontHeaderSmall, cell2, basicTable2, cell2);
            }
            if (!TextUtils.isEmpty(strWeb)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(strWeb, fontHeaderSmall, cell2, basicTable2, cell2);
            }
            // The tax line needs a non-empty tax id and the show-tax-id option.
            if (!TextUtils.isEmpty(strTaxId1) && options.isShowTaxId()) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(TextHelper.concatThree(strTaxId2, ": ", strTaxId1), fontHeaderSmall, cell2, basicTable2, cell2);

            }

            PdfPCell cellRight1 = new PdfPCell();
            cellRight1.setBorder(Rectangle.NO_BORDER);
            cellRight1.addElement(basicTable2);

            headerTable.addCell(cellRight1);
        }

        // Without a company the row is short: one of three cells without a logo, two of four with
        // one; completeRow adds the rest.
        completeRow(headerTable);
        // 将 header 添加到 PdfPCell 上
        PdfPCell cellHeader = new PdfPCell();
        // The whole header table sits in one padded, theme-filled cell, so the color runs behind
        // the logo and company columns too.
        cellHeader.setPadding(space);
        cellHeader.setBackgroundColor(backgroundColor);
        cellHeader.setBorder(Rectangle.NO_BORDER);
        cellHeader.addElement(headerTable);

        // 将 header单元格 添加到新的表格里
        PdfPTable tableHeader = new PdfPTable(1);
        // A full-width single-cell table carries the header box into the document.
        tableHeader.setWidthPercentage(100f);
        tableHeader.addCell(cellHeader);
        document.add(tableHeader);

        /* 第二部分 */

        // 2列 左边是clientInfo 右边是发票相关信息
        PdfPTable nestedTable = new PdfPTable(2); // 内部表格
        // Client and details side by side at 96% width.
        nestedTable.setWidthPercentage(96);

        // 添加 client info 表格 左
        float[] widthsSummaryTable = {1f, 3f};
        // Client table weighted 1:3, label then value.
        PdfPTable basicSummary1 = new PdfPTable(widthsSummaryTable); // 内部表格
        basicSummary1.setWidthPercentage(100);
        PdfPCell cellClient = new PdfPCell();
        // The bold bill-to label heads the narrow column; later rows use empty labels.
        cellClient.setPhrase(new Phrase(labels.billTo, fontSmallBold));
        cellClient.setBorder(Rectangle.NO_BORDER);
        basicSummary1.addCell(cellClient);

        cellClient.setPhrase(new Phrase(clientInfo.getName(), fontSmall));
        basicSummary1.addCell(cellClient);

        // Optional client lines in this design: address 0, address 1, phone and email, each with
        // an empty label cell.
        if (!TextUtils.isEmpty(clientInfo.getAddress0())) {
            cellClient.setPhrase(new Phrase(""));
            basicSummary1.addCell(cellClient);
            cellClient.setPhrase(new Phrase(clientInfo.getAddress0(), fontSmall));
            basicSummary1.addCell(cellClient);
        }

        if (!TextUtils.isEmpty(clientInfo.getAddress1())) {
            cellClient.setPhrase(new Phrase(""));
            basicSummary1.addCell(cellClient);
            cellClient.setPhrase(new Phrase(clientInfo.getAddress1(), fontSmall));
            basicSummary1.addCell(cellClient);
        }
        if (!TextUtils.isEmpty(clientInfo.getPhone())) {
            cellClient.setPhrase(new Phrase(""));
            basicSummary1.addCell(cellClient);
            cellClient.setPhrase(new Phrase(clientInfo.getPhone(), fontSmall));
            basicSummary1.addCell(cellClient);
        }
        if (!TextUtils.isEmpty(clientInfo.getEmail())) {
            cellClient.setPhrase(new Phrase(""));
            basicSummary1.addCell(cellClient);
            cellClient.setPhrase(new Phrase(clientInfo.getEmail(), fontSmall));
            basicSummary1.addCell(cellClient);
        }

        PdfPCell cellClientInfo = new PdfPCell();
        cellClientInfo.setBorder(Rectangle.NO_BORDER);
        cellClientInfo.addElement(basicSummary1);

        nestedTable.addCell(cellClientInfo);

        // 添加发票相关信息 右
        PdfPTable basicSummary2 = new PdfPTable(2); // 内部表格
        // Details table of label/value pairs in two equal columns.
        basicSummary2.setWidthPercentage(100);

        PdfPCell cellSummary = new PdfPCell();
        // Labels and values here are right-aligned.
        cellSummary.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cellSummary.setBorder(Rectangle.NO_BORDER);

        // invoice
        if (dateType == 0) {
            cellSummary.setPhrase(new Phrase(labels.invoice, fontSmallBold));
        } else {
            cellSummary.setPhrase(new Phrase(labels.estimate, fontSmallBold));
        }
        basicSummary2.addCell(cellSummary);

        String strPrefix = "";
        if (dateType == 0) {
            // in_prefix for invoices, es_prefix for estimates.
            strPrefix = (String) invoiceData.get("in_prefix");
        } else {
            strPrefix = (String) invoiceData.get("es_prefix");
        }

        // A non-empty prefix goes between "#" and the number, e.g. "#INV-7".
        if (!TextUtils.isEmpty(strPrefix)) {
            app.outline.TextAndExportUtils.setPhraseAndAdd("#" + strPrefix + (String) invoiceData.get("invoiceNum"), fontSmall, cellSummary, basicSummary2, cellSummary);
        } else {
            app.outline.TextAndExportUtils.setPhraseAndAdd("#" + (String) invoiceData.get("invoiceNum"), fontSmall, cellSummary, basicSummary2, cellSummary);
        }

        if (dateType == 0) {
            app.outline.TextAndExportUtils.setPhraseAndAdd(labels.invoiceDate, fontSmallBold, cellSummary, basicSummary2, cellSummary);
        } else {
            app.outline.TextAndExportUtils.setPhraseAndAdd(labels.estimateDate, fontSmallBold, cellSummary, basicSummary2, cellSummary);
        }

        String fieldText = (String) invoiceData.get("invoiceDate");
        // An empty date adds an empty value cell.
        if (!TextUtils.isEmpty(fieldText)) {
            cellSummary.setPhrase(new Phrase(fieldText, fontSmall));
        } else {
            app.outline.TextAndExportUtils.setPhrase("", cellSummary);
        }
        basicSummary2.addCell(cellSummary);

        // Terms and due date only for invoices, each behind its option.
        if (dateType == 0) {
            if (options.isShowPayment()) {
                cellSummary.setPhrase(new Phrase(labels.terms, fontSmallBold));
                basicSummary2.addCell(cellSummary);

                if (!TextUtils.isEmpty((CharSequence) invoiceData.get("termDay"))) {
                    // Terms print as "NET " plus the stored day count.
                    fieldText = "NET " + (String) invoiceData.get("termDay");
                    cellSummary.setPhrase(new Phrase(fieldText, fontSmall));
                } else {
                    app.outline.TextAndExportUtils.setPhrase("", cellSummary);
                }
                basicSummary2.addCell(cellSummary);
            }

            if (options.isShowDueDate()) {
                cellSummary.setPhrase(new Phrase(labels.dueDate, fontSmallBold));
                basicSummary2.addCell(cellSummary);

                if (!TextUtils.isEmpty((CharSequence) invoiceData.get("dueDate"))) {
                    fieldText = (String) invoiceData.get("dueDate");
                    cellSummary.setPhrase(new Phrase(fieldText, fontSmall));
                } else {
                    app.outline.TextAndExportUtils.setPhrase("", cellSummary);
                }
                basicSummary2.addCell(cellSummary);
            }
        }

        PdfPCell cellClientInfo2 = new PdfPCell();
        cellClientInfo2.setBorder(Rectangle.NO_BORDER);
        cellClientInfo2.addElement(basicSummary2);

        nestedTable.addCell(cellClientInfo2);

        // 将 2部分 基本信息 添加到PDF
        document.add(nestedTable);

        /* 第三部分 invoice list */

        // 按显示的列确定列宽
        List<Float> valueList = new ArrayList<Float>();
        // Same width rule: description 3, optional columns 1, amount last.
        if (options.isShowItemCode()) {
            valueList.add(1f);
        }
        valueList.add(3f);
        if (options.isShowTax()) {
            valueList.add(1f);
        }
        if (options.isShowQuantity()) {
            valueList.add(1f);
        }
        if (options.isShowPrice()) {
            valueList.add(1f);
        }
        valueList.add(1f);

        // Copied into a primitive array for PdfPTable.
        float[] valueListAr = new float[valueList.size()];
        for (int i = 0; i < valueList.size(); i++) {
            valueListAr[i] = valueList.get(i);
        }

        PdfPTable itemTable = new PdfPTable(valueListAr); // 内部表格

        // 96% width, 16 points above, header row repeated on each page.
        itemTable.setWidthPercentage(96);
        itemTable.setSpacingBefore(16);
        itemTable.setHeaderRows(1);
        PdfPHeaderCell itemCell = new PdfPHeaderCell();
        // The header row is 36 points high and has no fill.
        itemCell.setFixedHeight(36);

        // All borders are cleared, then 2-point top and bottom rules in the theme color are set,
        // framing the header.
        itemCell.setBorderWidth(0);
        itemCell.setBorderWidthBottom(2);
        itemCell.setBorderColorBottom(backgroundColor);
        itemCell.setBorderWidthTop(2);
        itemCell.setBorderColorTop(backgroundColor);
        itemCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if (options.isShowItemCode()) {
            itemCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            itemCell.setPhrase(new Phrase(labels.itemCode, fontMain));
            itemTable.addCell(itemCell);
        }

        // The 6-point left padding stays on the template for later labels.
        itemCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        itemCell.setPaddingLeft(6);
        itemCell.setPhrase(new Phrase(labels.description, fontMain));
        itemTable.addCell(itemCell);

        itemCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        if (options.isShowPrice()) {
            itemCell.setPhrase(new Phrase(labels.unitPrice, fontMain));
            itemTable.addCell(itemCell);
        }
        if (options.isShowQuantity()) {
            itemCell.setPhrase(new Phrase(labels.quantity, fontMain));
            itemTable.addCell(itemCell);
        }
        if (options.isShowTax()) {
            // "0" gives "(Excl.)", any other value "(Incl.)".
            if ("0".equals(inclusiveTax)) {
                itemCell.setPhrase(new Phrase(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.tax, "(Excl.)"), fontMain));
            } else {
                itemCell.setPhrase(new Phrase(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.tax, "(Incl.)"), fontMain));
            }

            itemTable.addCell(itemCell);
        }

        // amount列
        itemCell.setPhrase(new Phrase(labels.amount, fontMain));
        // The amount header is always last.
        itemTable.addCell(itemCell);

        // Each map adds one cell per visible column; the keys match the other designs.
        for (Map perItem : (ArrayList<Map>) items) {
            PdfPCell itemCell1 = new PdfPCell();
            // 16-point vertical padding and a 1-point light gray bottom rule per item cell.
            itemCell1.setPaddingTop(16);
            itemCell1.setPaddingBottom(16);
            itemCell1.setPaddingLeft(6);
            itemCell1.setPaddingRight(6);
            itemCell1.setBorder(Rectangle.NO_BORDER);
            itemCell1.setBorderWidthBottom(1);
            itemCell1.setUseAscender(true);
            itemCell1.setBorderColorBottom(new BaseColor(0xd3, 0xd3, 0xd3));

            itemCell1.setVerticalAlignment(Element.ALIGN_TOP);

            String nameStr = (String) perItem.get("name");
            String amountStr = (String) perItem.get("amount");
            String discountStr = (String) perItem.get("discount");
            String descStr = (String) perItem.get("description");

            // 设置item code
            if (options.isShowItemCode()) {
                String itemCodeStr = (String) perItem.get("itemCode");
                // A blank or "null" code prints as a space.
                if (TextUtils.isEmpty(itemCodeStr) || "null".equals(itemCodeStr)) {
                    itemCodeStr = " ";
                }

                itemCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                itemCell1.setPhrase(new Phrase(itemCodeStr, fontSmall));
                itemTable.addCell(itemCell1);
            }

            // Fresh cell for the name and description paragraphs.
            PdfPCell itemCell2 = new PdfPCell();
            itemCell2.setPaddingTop(16);
            itemCell2.setPaddingBottom(16);
            itemCell2.setPaddingLeft(6);
            itemCell2.setPaddingRight(6);
            itemCell2.setBorder(Rectangle.NO_BORDER);
            itemCell2.setBorderWidthBottom(1);
            itemCell2.setUseAscender(true);
            itemCell2.setBorderColorBottom(new BaseColor(0xd3, 0xd3, 0xd3));
            itemCell2.setVerticalAlignment(Element.ALIGN_TOP);

            itemCell2.setHorizontalAlignment(Element.ALIGN_LEFT);

            Paragraph p = new Paragraph(nameStr, fontSmall);
            p.setPaddingTop(0);
            itemCell2.addElement(p);

            // A blank or "null" description becomes a space.
            if (TextUtils.isEmpty(descStr) || "null".equals(descStr)) {
                descStr = " ";
            }

            Paragraph p2 = new Paragraph(descStr, fontSmallGrey);
            p2.setPaddingTop(0);
            itemCell2.addElement(p2);

            // After this add, itemCell2 becomes the template for price, quantity and tax.
            itemTable.addCell(itemCell2);

            // 设置单价
            itemCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The price is the stored text behind the symbol.
            if (options.isShowPrice()) {
                String unitPrice = (String) perItem.get("unit_price");
                itemCell2.setPhrase(new Phrase(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, unitPrice), fontSmall));
                itemTable.addCell(itemCell2);
            }
            if (options.isShowQuantity()) {
                app.outline.TextAndExportUtils.setPhraseAndAdd((String) perItem.get("qty"), fontSmall, itemCell2, itemTable, itemCell2);
            }

            if (options.isShowTax()) {
                String tp = null;
                // Rates above 0 print with "%", others and missing ones print the no_tax string.
                if (perItem.get("tax") != null) {
                    double tax = 0.0;
                    try {
                        tax = Double.parseDouble((String) perItem.get("tax"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tax > 0) {
                        tp = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), (String) perItem.get("tax"), "%");
                    } else {
                        tp = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    tp = context.getResources().getString(R.string.no_tax);
                }
                app.outline.TextAndExportUtils.setPhraseAndAdd(tp, fontSmall, itemCell2, itemTable, itemCell2);
            }

            // Fresh amount cell for the stacked amount and discount.
            PdfPCell itemCell3 = new PdfPCell();
            itemCell3.setPaddingTop(16);
            itemCell3.setPaddingBottom(16);
            itemCell3.setPaddingLeft(6);
            itemCell3.setPaddingRight(6);
            itemCell3.setBorder(Rectangle.NO_BORDER);
            itemCell3.setBorderWidthBottom(1);
            itemCell3.setUseAscender(true);
            itemCell3.setBorderColorBottom(new BaseColor(0xd3, 0xd3, 0xd3));

            itemCell3.setVerticalAlignment(Element.ALIGN_TOP);

            String strAmount = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, amountStr);
            Paragraph p3 = new Paragraph(strAmount, fontSmall);
            p3.setAlignment(Element.ALIGN_CENTER);
            itemCell3.addElement(p3);

            // Non-zero discounts add a gray line: negative ones with the absolute value, positive
            // ones as stored.
            if (!TextUtils.isEmpty(discountStr)) {
                try {
                    double discountValue = Double.parseDouble(discountStr);
                    if (discountValue != 0) {
                        String discountMessage;
                        if (discountValue < 0) {
                            discountMessage = "(-" + currencySymbol + Math.abs(discountValue) + ")";
                        } else {
                            discountMessage = "(" + currencySymbol + discountStr + ")";
                        }
                        Paragraph p4 = new Paragraph(discountMessage, fontSmallGrey);

                        p4.setAlignment(Element.ALIGN_CENTER);
                        itemCell3.addElement(p4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            itemTable.addCell(itemCell3);
        }

        // The item table can break across pages, repeating its header.
        document.add(itemTable);

        /* 第四部分 balance */

        PdfPTable balanceTable = new PdfPTable(2);
        // 96% width, 24 points (space * 2) below the items.
        balanceTable.setWidthPercentage(96);
        balanceTable.setSpacingBefore(space * 2);

        PdfPCell cellPaymentLeft = new PdfPCell();
        cellPaymentLeft.setBorder(Rectangle.NO_BORDER);
        // strBalance is printed in the balance row; dBalance, its parsed value, drives the link
        // and the stamp.
        String strBalance = (String) invoiceData.get("balance");

        double dBalance = 0.0;

        try {
            // A failed parse leaves dBalance at 0.
            dBalance = Double.parseDouble(strBalance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 付款信息只针对发票显示
        if (dateType == 0) {
            // Payment details need a set-up PaymentInfo; otherwise the left cell stays empty.
            if (paymentInfo.setup) {

                cellPaymentLeft.setPaddingRight(space);

                PdfPTable areaTable = new PdfPTable(2);
                areaTable.setWidthPercentage(100);

                // cellPayment is the full-width template for titles and notes, cellPaymentItem the
                // label/value template.
                PdfPCell cellPayment = new PdfPCell();
                cellPayment.setBorder(Rectangle.NO_BORDER);
                cellPayment.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellPayment.setColspan(2);
                cellPayment.setPaddingTop(4);
                cellPayment.setPaddingBottom(4);
                cellPayment.setPaddingRight(space);

                PdfPCell cellPaymentItem = new PdfPCell();
                cellPaymentItem.setPaddingBottom(4);
                cellPaymentItem.setPaddingTop(4);
                cellPaymentItem.setPaddingRight(space);

                cellPaymentItem.setBorder(Rectangle.NO_BORDER);
                cellPaymentItem.setHorizontalAlignment(Element.ALIGN_LEFT);

                String text = "";
                // Bank rows in order bank, payee, account number; blank or "null" values print as
                // a space.
                if (paymentInfo.isBankAccept()) {
                    // The title uses the 16-point font.
                    cellPayment.setPhrase(new Phrase(labels.instruction, fontSmaller));
                    areaTable.addCell(cellPayment);

                    text = context.getResources().getString(R.string.bank_transfer);
                    cellPayment.setPhrase(new Phrase(text, fontSmallGrey));
                    areaTable.addCell(cellPayment);

                    text = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.bank, ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getBankName();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.payee, ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getPayServiceName();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), labels.accountNumber, ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getBankNumber();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    app.outline.TextAndExportUtils.setPhraseAndAdd(text, fontSmall, cellPaymentItem, areaTable, cellPaymentItem);
                }

                // A null URL means the app currency is not listed.
                String payPalUrl = buildPayPalUrl(invoiceData);

                // 如果 URL 为 null 则 不显示paypal
                if (paymentInfo.isPaypalAccept() && payPalUrl != null) {
                    // Title line from the pay_by resource string plus " PayPal".
                    text = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");

                    cellPayment.setPhrase(new Phrase(text, fontSmallGrey));
                    areaTable.addCell(cellPayment);

                    text = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getPaypalAccount();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    PdfPCell cellPayment2 = new PdfPCell();
                    cellPayment2.setColspan(2);
                    cellPayment2.setBorder(Rectangle.NO_BORDER);
                    cellPayment2.setPaddingRight(space);

                    cellPayment2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // The button row is fixed at 42 points.
                    cellPayment2.setFixedHeight(42);

                    final ByteArrayOutputStream logoScaledStream = new ByteArrayOutputStream();
                    final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal);
                    // The bundled button is PNG-encoded at quality 100 and drawn at 75%.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, logoScaledStream);
                    final Image imgPaypal = Image.getInstance(logoScaledStream.toByteArray());
                    imgPaypal.scalePercent(75f);

                    Chunk chunk = new Chunk(imgPaypal, 0, 0, true);

                    // Only a positive balance links the button.
                    if (dBalance > 0) {
                        chunk.setAnchor(payPalUrl);
                    }

                    cellPayment2.addElement(chunk);
                    areaTable.addCell(cellPayment2);

                    Font fontSuperSmall = new Font(baseFont);
                    fontSuperSmall.setSize(8);
                    fontSuperSmall.setColor(new BaseColor(88, 88, 88));

                    // cellPayment is replaced by the slogan cell, which the note below then
                    // reuses.
                    cellPayment = new PdfPCell();
                    cellPayment.setColspan(2);
                    cellPayment.setBorder(Rectangle.NO_BORDER);
                    cellPayment.setPaddingRight(space);

                    cellPayment.setVerticalAlignment(Element.ALIGN_TOP);
                    cellPayment.setHorizontalAlignment(Element.ALIGN_CENTER);

                    cellPayment.setPhrase(new Phrase("The safer, easier way to pay", fontSuperSmall));
                    areaTable.addCell(cellPayment);
                }

                // A blank or "null" note is skipped; otherwise it gets 8 points (space - 4) above.
                text = paymentInfo.getOtherInstruction();
                if (!TextUtils.isEmpty(text) && !"null".equals(text)) {
                    cellPayment.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cellPayment.setPaddingTop(space - 4);
                    cellPayment.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPayment);
                }

                cellPaymentLeft.addElement(areaTable);
            }
        }
        // The left cell is always added so the totals stay in the right column.
        balanceTable.addCell(cellPaymentLeft);

        PdfPCell cellBalance1Right = new PdfPCell();
        cellBalance1Right.setBorder(Rectangle.NO_BORDER);
        // 12 points (space) separate the totals from the payment column.
        cellBalance1Right.setPaddingLeft(space);

        PdfPTable basicTable4 = app.outline.TextAndExportUtils.newTable(2, 100);

        // cell5 is the totals template: 8 points top and bottom, 12 at the sides.
        PdfPCell cell5 = new PdfPCell();
        cell5.setBorder(Rectangle.NO_BORDER);
        cell5.setPaddingTop(space - 4);
        cell5.setPaddingBottom(space - 4);
        cell5.setPaddingRight(space);
        cell5.setPaddingLeft(space);

        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setPhrase(new Phrase(labels.subtotal, fontSmall));
        basicTable4.addCell(cell5);

        cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The subtotal prints as stored.
        cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("subtotal"), fontSmall));
        basicTable4.addCell(cell5);

        String strDiscount = (String) invoiceData.get("discount_amount");
        try {
            // A non-zero amount adds a discount (negative) or markup (positive) row with the
            // absolute value.
            double discountPrice = Double.parseDouble(strDiscount);
            if (discountPrice != 0) {
                cell5.setHorizontalAlignment(Element.ALIGN_LEFT);

                if (discountPrice < 0) {
                    cell5.setPhrase(new Phrase(context.getResources().getString(R.string.discount_from_subtotal), fontSmall));
                    basicTable4.addCell(cell5);
                } else {
                    cell5.setPhrase(new Phrase(context.getResources().getString(R.string.markup_to_subtotal), fontSmall));
                    basicTable4.addCell(cell5);
                }

                cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell5.setPhrase(new Phrase(currencySymbol + Math.abs(discountPrice), fontSmall));
                basicTable4.addCell(cell5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String strTax = "";

        String strInclusive = labels.tax;
        // "0" gives "(Excl.)", any other value "(Incl.)".
        if ("0".equals(inclusiveTax)) {
            strTax = CommonUtils.concat(strInclusive, "(Excl.)");
        } else {
            strTax = CommonUtils.concat(strInclusive, "(Incl.)");
        }

        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setPhrase(new Phrase(strTax, fontSmall));
        basicTable4.addCell(cell5);

        cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("tax"), fontSmall));
        basicTable4.addCell(cell5);

        // total
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setPhrase(new Phrase(labels.total, fontSmall));
        basicTable4.addCell(cell5);

        cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("total"), fontSmall));
        basicTable4.addCell(cell5);

        // Paid and balance appear only for invoices.
        if (dateType == 0) {
            // The bottom padding is set before the paid cells are copied.
            cell5.setPaddingBottom(space);
            // paid
            cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell5.setPhrase(new Phrase(labels.paid, fontSmall));
            basicTable4.addCell(cell5);

            cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("paid"), fontSmall));
            basicTable4.addCell(cell5);

            // The balance font is always dark gray in this design.
            Font fontPaidBalance = new Font(baseFont);
            fontPaidBalance.setSize(18);
            fontPaidBalance.setStyle(Font.FontStyle.BOLD.getValue());
            fontPaidBalance.setColor(64, 64, 64);

            // The balance row has no fill: a 2-point top rule and a 4-point bottom rule in the
            // theme color frame it.
            PdfPCell cellTotalBalance = new PdfPCell();
            cellTotalBalance.setBorder(Rectangle.NO_BORDER);
            cellTotalBalance.setBorderWidthTop(2);
            cellTotalBalance.setBorderColorTop(backgroundColor);
            cellTotalBalance.setBorderColorBottom(backgroundColor);
            cellTotalBalance.setBorderWidthBottom(4);
            cellTotalBalance.setFixedHeight(52);
            cellTotalBalance.setPaddingRight(space);
            cellTotalBalance.setPaddingLeft(space);
            cellTotalBalance.setVerticalAlignment(Element.ALIGN_MIDDLE);

            cellTotalBalance.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellTotalBalance.setPhrase(new Phrase(labels.balanceDue, fontPaidBalance));
            basicTable4.addCell(cellTotalBalance);

            cellTotalBalance.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The balance prints as stored text.
            cellTotalBalance.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("balance"), fontPaidBalance));
            basicTable4.addCell(cellTotalBalance);
            // 显示paid印章

            if (dBalance <= 0) {
                // A balance of 0 or less, or unparsable, adds the paid stamp to the totals cell.
                final ByteArrayOutputStream logoScaledStream = new ByteArrayOutputStream();
                final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                final Image imgPaid = app.outline.TextAndExportUtils.compressToImage(bm, Bitmap.CompressFormat.PNG, 100, logoScaledStream);
                cellBalance1Right.setCellEvent(new ImageCellEvent(imgPaid));
            }

        }

        // The totals table is the right cell's only content.
        cellBalance1Right.addElement(basicTable4);

        balanceTable.addCell(cellBalance1Right);

        document.add(balanceTable);

        /* 第五部分 */

        PdfPTable bottomTable = new PdfPTable(1);
        // Full width with 48 points (space * 4) above.
        bottomTable.setWidthPercentage(100);
        bottomTable.setSpacingBefore(space * 4);

        PdfPCell cell8 = new PdfPCell();
        // 16 points (space + 4) of side padding indent the notes.
        cell8.setPaddingLeft(space + 4);
        cell8.setPaddingRight(space + 4);
        cell8.setBorder(Rectangle.NO_BORDER);
        cell8.setPaddingTop(4);
        cell8.setPaddingBottom(4);
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // 评论
        fieldText = (String) invoiceData.get("comment");
        // Comments need non-empty text; the title uses the 16-point font.
        if (!TextUtils.isEmpty(fieldText)) {
            cell8.setPhrase(new Phrase(labels.comments, fontSmaller));
            bottomTable.addCell(cell8);

            cell8.setPhrase(new Phrase(fieldText, fontSmall));
            cell8.setExtraParagraphSpace(6);
            bottomTable.addCell(cell8);
        }

        // Terms and Condition
        if (options.isTermsOn()) {
            // Terms need the option and non-empty text; the title gets 24 points (space * 2)
            // above.
            if (!TextUtils.isEmpty(options.getTerms())) {
                cell8.setPaddingTop(space * 2);
                cell8.setPhrase(new Phrase(labels.termsConditions, fontSmaller));
                bottomTable.addCell(cell8);

                cell8.setPaddingTop(4);
                Paragraph ph = new Paragraph(options.getTerms(), fontSmall);
                ph.setExtraParagraphSpace(6);
                cell8.addElement(ph);
                bottomTable.addCell(cell8);
            }
        }

        document.add(bottomTable);

        // 显示签名
        if (options.isAddSign()) {
            // 获得相应的bitmap
            final Bitmap bmpSign = loadSignature(options.getSignId());
            // The signature block is added only when the bitmap loaded.
            if (bmpSign != null) {
                PdfPTable tableSignDate = new PdfPTable(1);
                tableSignDate.setSpacingBefore(space * 4);
                // 96% width, 48 points above.
                tableSignDate.setWidthPercentage(96);

                PdfPCell cellSign = new PdfPCell();
                cellSign.setBorder(Rectangle.NO_BORDER);
                cellSign.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellSign.setFixedHeight(70);

                final ByteArrayOutputStream signStream = new ByteArrayOutputStream();
                final Image imgSign = app.outline.TextAndExportUtils.compressToImage(bmpSign, Bitmap.CompressFormat.PNG, 80, signStream);
                float w = imgSign.getWidth();
                float h = imgSign.getHeight();

                float fixedHeight = 70;

                // The x offset is 595 - (70 / h * w) - 16; a 300x150 signature gives 595 - 140 -
                // 16 = 439.
                Chunk chunk = new Chunk(imgSign, PageSize.A4.getWidth() - fixedHeight / h * w - 16, 0, true);
                cellSign.addElement(chunk);
                tableSignDate.addCell(cellSign);

                // A stored date of 0 prints the current time.
                long downTime = (options.getSignDate() == 0 ? System.currentTimeMillis() : options.getSignDate());

                Font fontSmallBottom2 = new Font(baseFont);
                fontSmallBottom2.setColor(new BaseColor(64, 64, 64));
                fontSmallBottom2.setSize(16);

                PdfPCell cellDate = new PdfPCell();
                cellDate.setBorder(Rectangle.NO_BORDER);
                cellDate.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellDate.setPhrase(new Phrase(AppUtils.formatDottedDate(downTime), fontSmallBottom2));
                cellDate.setPaddingTop(16);
                tableSignDate.addCell(cellDate);

                document.add(tableSignDate);
            }
        }

        // 第五部分 - 附件
        if (invoiceData.containsKey("in_attachments")) {
            // Attachments: newline-separated names, one page each, read from
            // <baseDir>/Image/crop/<name>.jpg.
            fieldText = (String) invoiceData.get("in_attachments");
            if (!TextUtils.isEmpty(fieldText)) {
                String[] attachmentList = fieldText.split("\\n");


                float availableWidth = document.getPageSize().getWidth() - space * 2; // 可用宽度为页面宽度减去左右边距
                float availableHeight = document.getPageSize().getHeight() - space * 2; // 可用高度为页面高度减去上下边距

                // Each image sits in its own try, so a missing file is printed and skipped.
                for (int i = 0; i < attachmentList.length; i++) {
                    try {
                        document.newPage(); // 每张图片单独占一页
                        Image local = Image.getInstance(baseDir + "/Image/crop/" + attachmentList[i] + ".jpg");
                        local.scaleToFit(document.getPageSize().getWidth() - space * 2, document.getPageSize().getHeight() - space * 2); // 图片按比例自适应

                        // 计算缩放比例以适应可用空间
                        float scaleFactor = Math.min(availableWidth / local.getWidth(), availableHeight / local.getHeight());

                        // 计算调整后的宽高
                        float adjustedWidth = local.getWidth() * scaleFactor;
                        // For a 1000x2000 image: the factor is min(571/1000, 818/2000) = 0.409,
                        // giving about 409 by 818 points.
                        float adjustedHeight = local.getHeight() * scaleFactor;

                        // 设置图片的绝对位置（水平居中，垂直顶部对齐）
                        float x = (document.getPageSize().getWidth() - adjustedWidth) / 2; // 水平居中
                        // The top edge lands 12 points below the page top: 842 - 818 - 12 = 12 in
                        // that example.
                        float y = document.getPageSize().getHeight() - adjustedHeight - space; // 放置在页面顶部

                        local.setAbsolutePosition(x, y);
                        document.add(local);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        // 关闭document

        document.close();

        // Returns the path of the finished file.
        return temp;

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

        // Fifth design: a centered logo above a three-column header (title, company address lines,
        // company contacts), a full-width 16-point accent bar, client and details, a striped item
        // table, a filled payment block beside the totals, notes, signature and attachments. 0 in
        // date_type means invoice.
        int invoiceTypeIndex = Integer.parseInt((String) data_map.get("date_type"));

        // Only "0" marks tax as exclusive.
        String tinclStatus = (String) data_map.get("tax_inclusive");

        File mediaDir = new File(outputDir);
        if (!mediaDir.exists()) mediaDir.mkdirs();

        // The path is outputDir/title.pdf; an earlier file there is deleted.
        String PATH = outputDir + "/" + title + ".pdf";
        File file = new File(PATH);
        if (file.exists()) file.delete();

        // ======================== Start building PDf =========================
        Document document = new Document(PageSize.A4, 0, 0, 12, 12);
        // The margins are 0 on the left and right and 12 at top and bottom, so the header and
        // separator run edge to edge.
        PdfWriter.getInstance(document, new FileOutputStream(PATH));
        document.open();

        // --------------------------- Common ---------------------------

        // Colors
        int bColor = accentColors[invoiceOptions.getColor()];
        // bodyBaseColor is read from accentColors and accentBaseColor from colors, both at the
        // color option index.
        BaseColor bodyBaseColor = new BaseColor(((bColor & 0x00ff0000) >> 16), ((bColor & 0x0000ff00) >> 8), ((bColor & 0x000000ff)));
        int acColor = colors[invoiceOptions.getColor()];
        BaseColor accentBaseColor = new BaseColor(((acColor & 0x00ff0000) >> 16), ((acColor & 0x0000ff00) >> 8), ((acColor & 0x000000ff)));

        // Fonts
        Font lightTextFont = new Font(baseFont);
        // lightTextFont is the gray 12-point font for descriptions and subtitles.
        lightTextFont.setColor(new BaseColor(128, 128, 128));
        lightTextFont.setSize(12);
        Font invoiceFont = new Font(baseFont);
        invoiceFont.setColor(new BaseColor(64, 64, 64));
        // 28-point dark gray title font.
        invoiceFont.setSize(28);
        Font secondHeaderFont = new Font(baseFont);
        secondHeaderFont.setColor(new BaseColor(64, 64, 64));
        secondHeaderFont.setSize(16);
        Font accentFont = new Font(baseFont);
        // accentFont and accentFontSmall use the palette color at 16 and 12 points for titles.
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
        PdfPTable header = app.outline.TextAndExportUtils.newTable(1, 100);

        //# Company
        if (!invoiceOptions.isHideLogo() && !TextUtils.isEmpty(invoiceOptions.getLogoId())) {
            // The logo needs the option not hidden and a logo id; it becomes a centered first row
            // of the header, fixed at 75 points.
            Bitmap bitmap = loadPhoto(invoiceOptions.getLogoId());
            // Logs the bitmap's toString, or "null", at error level.
            Log.e("logo bt", bitmap + "  ");
            if (bitmap != null) {

                // Save company logo
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image img = app.outline.TextAndExportUtils.compressToImage(bitmap, Bitmap.CompressFormat.PNG, 80, stream);
                PdfPCell cell = new PdfPCell();
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setFixedHeight(75);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setImage(img);
                header.addCell(cell);

            }
        }
        // Three equal columns: title, company address lines, company contacts.
        PdfPTable tab = app.outline.TextAndExportUtils.newTable(3, 100);
        {
            // t1 stacks the upper-cased title and, with the show-company option, the company name.
            PdfPTable t1 = app.outline.TextAndExportUtils.newTable(1, 100);
            {
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(PdfPCell.NO_BORDER);
                String invoiceTitle;
                if (invoiceTypeIndex == 0) {
                    invoiceTitle = customLabels.invoice;
                    invoiceTitle = invoiceTitle.toUpperCase();
                    cell1.setPhrase(new Phrase(invoiceTitle, invoiceFont));
                } else {
                    invoiceTitle = customLabels.estimate;
                    invoiceTitle = invoiceTitle.toUpperCase();
                    cell1.setPhrase(new Phrase(invoiceTitle, invoiceFont));
                }
                t1.addCell(cell1);
                if (invoiceOptions.isShowCompany()) {
                    if (co != null) {
                        app.outline.TextAndExportUtils.setPhraseAndAdd(co.getName(), secondHeaderFont, cell1, t1, cell1);
                    }
                }
            }
            PdfPCell cell = new PdfPCell();
            {
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.addElement(t1);
            }
            // The title cell is centered vertically in its column.
            tab.addCell(cell);

            //# Second cell/ Company address
            if (co != null) {
                String co_na = co.getName();
                String co_ad1 = co.getAddress0();
                String co_ad2 = co.getAddress1();
                String co_phone = co.getPhone();
                String co_email = co.getEmail();
                String co_web = co.getWebsite();
                // vatNumber holds the fax value and prints without a label, before the tax line.
                String vatNumber = co.getFax();
                String taxId = co.getTaxId();
                String taxRegistration = co.getTaxName();
                // An empty tax name falls back to the tax_id resource string.
                if (TextUtils.isEmpty(taxRegistration)) {
                    taxRegistration = context.getResources().getString(R.string.tax_id);
                }
                //
                PdfPTable innerTable = app.outline.TextAndExportUtils.newTable(1, 100);

                // Right-aligned template with 4 points of right padding for the address lines.
                PdfPCell cellx = new PdfPCell();
                cellx.setBorderWidth(0);
                cellx.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellx.setPaddingRight(4);

                if (!TextUtils.isEmpty(co_na))
                    app.outline.TextAndExportUtils.setPhraseAndAdd(co_na, secondTextFont, cellx, innerTable, cellx);
                if (!TextUtils.isEmpty(co_ad1))
                    app.outline.TextAndExportUtils.setPhraseAndAdd(co_ad1, secondTextFont, cellx, innerTable, cellx);
                if (!TextUtils.isEmpty(co_ad2))
                    app.outline.TextAndExportUtils.setPhraseAndAdd(co_ad2, secondTextFont, cellx, innerTable, cellx);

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
                    app.outline.TextAndExportUtils.setPhraseAndAdd(co_phone, secondTextFont, cella, inTab, cella);
                if (!TextUtils.isEmpty(co_email))
                    app.outline.TextAndExportUtils.setPhraseAndAdd(co_email, secondTextFont, cella, inTab, cella);
                if (!TextUtils.isEmpty(co_web))
                    app.outline.TextAndExportUtils.setPhraseAndAdd(co_web, secondTextFont, cella, inTab, cella);

                if (!TextUtils.isEmpty(vatNumber)) app.outline.TextAndExportUtils.setPhraseAndAdd(vatNumber, secondTextFont, cella, inTab, cella);
                // The tax line needs a non-empty tax id and the show-tax-id option.
                if (!TextUtils.isEmpty(taxId) && invoiceOptions.isShowTaxId())
                    app.outline.TextAndExportUtils.setPhraseAndAdd(TextHelper.concatThree(taxRegistration, ": ", taxId), secondTextFont, cella, inTab, cella);

                PdfPCell cx = new PdfPCell();
                {
                    cx.setBorder(PdfPCell.NO_BORDER);
                    cx.addElement(inTab);
                }
                tab.addCell(cx);

            }
        }

        // Pads the row when the company columns are missing.
        completeRow(tab);
        // 12 points of side padding keep the header off the page edges, since the page has no side
        // margins.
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
        // Client and details side by side at 96% width, 16 points below the bar.
        infoBlock.setWidthPercentage(96);
        infoBlock.setSpacingBefore(16);

        // Client lines in a single column: label, name in 14 point, then address 0, address 1,
        // phone and email.
        PdfPTable clientTab = app.outline.TextAndExportUtils.newTable(1, 100);
        {
            PdfPCell cell1 = new PdfPCell();
            {
                cell1.setBorder(PdfPCell.NO_BORDER);
                // 6 points of left padding and 4 below each line.
                cell1.setPaddingLeft(6);
                cell1.setPaddingBottom(4);

                String billT = customLabels.billTo;
                Phrase billTo = new Phrase(billT, accentFontSmall);
                cell1.setPhrase(billTo);
                clientTab.addCell(cell1);

                String client_name = c.getName();
                Phrase p2 = new Phrase(client_name, secondTextFontBig);
                cell1.setPhrase(p2);
                clientTab.addCell(cell1);

                if (!TextUtils.isEmpty(c.getAddress0())) {
                    String ad1x = c.getAddress0();
                    Phrase padx = new Phrase(ad1x, secondTextFont);
                    cell1.setPhrase(padx);
                    clientTab.addCell(cell1);
                }

                if (!TextUtils.isEmpty(c.getAddress1())) {
                    String adx2 = c.getAddress1();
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
        // Details table of label/value pairs in two equal columns.
        dateTab.setWidthPercentage(100);
        PdfPCell cellez = new PdfPCell();
        {
            // One borderless template with 4 points below serves every pair.
            cellez.setBorder(PdfPCell.NO_BORDER);
            cellez.setPaddingBottom(4);

            if (invoiceTypeIndex == 0) {

                String invoiceLabel = customLabels.invoice;
                cellez.setPhrase(new Phrase(invoiceLabel, secondTextFont));

            } else {
                String refTitle = customLabels.estimate;
                cellez.setPhrase(new Phrase(refTitle, secondTextFont));
            }
            dateTab.addCell(cellez);

        //# Number
            String number;
            String prefix;

            // in_prefix for invoices, es_prefix for estimates.
            if (invoiceTypeIndex == 0) {
                prefix = (String) data_map.get("in_prefix");
            } else {
                prefix = (String) data_map.get("es_prefix");
            }

            // A non-empty prefix goes between "#" and the number, e.g. "#INV-7".
            if (!TextUtils.isEmpty(prefix)) {
                number = "#" + prefix
                        + (String) data_map.get("invoiceNum");
            } else {
                number = "#" + (String) data_map.get("invoiceNum");
            }

            app.outline.TextAndExportUtils.setPhraseAndAdd(number, secondTextFont, cellez, dateTab, cellez);

            //#  Date title
            String invoiceDateTitle;

            if (invoiceTypeIndex == 0) {
                invoiceDateTitle = customLabels.invoiceDate;
            } else {
                invoiceDateTitle = customLabels.estimateDate;
            }
            app.outline.TextAndExportUtils.setPhraseAndAdd(invoiceDateTitle, secondTextFont, cellez, dateTab, cellez);

            //# Date value
            String date = (String) data_map.get("invoiceDate");
            // An empty date adds an empty value cell.
            if (!TextUtils.isEmpty(date)) {
                cellez.setPhrase(new Phrase(date, secondTextFont));
            } else {
                app.outline.TextAndExportUtils.setPhrase("", cellez);
            }
            dateTab.addCell(cellez);

            // Terms and due date only for invoices, each behind its option.
            if (invoiceTypeIndex == 0) {

                //# Terms
                if (invoiceOptions.isShowPayment()) {

                    String term_title;
                    term_title = customLabels.terms;

                    cellez.setPhrase(new Phrase(term_title, secondTextFont));
                    dateTab.addCell(cellez);
                    String term_day = (String) data_map.get("termDay");
                    if (!TextUtils.isEmpty(term_day)) {
                        // Terms print as "NET " plus the stored day count.
                        String gg = "NET " + (String) data_map.get("termDay");
                        cellez.setPhrase(new Phrase(gg, secondTextFont));
                    } else {
                        app.outline.TextAndExportUtils.setPhrase("", cellez);
                    }
                    dateTab.addCell(cellez);
                }

                //# Due date title
                if (invoiceOptions.isShowDueDate()) {
                    String invoiceDueDateTitle;
                    invoiceDueDateTitle = customLabels.dueDate;

                    cellez.setPhrase(new Phrase(invoiceDueDateTitle, secondTextFont));
                    dateTab.addCell(cellez);

                    //# Due date value
                    if (!TextUtils.isEmpty((String) data_map.get("dueDate"))) {
                        String ger = (String) data_map.get("dueDate");
                        cellez.setPhrase(new Phrase(ger, secondTextFont));
                    } else {
                        app.outline.TextAndExportUtils.setPhrase("", cellez);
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

        // Same width rule: description 3, optional columns 1, amount last.
        if (invoiceOptions.isShowItemCode())
            cellWidthList.add(1f);

        cellWidthList.add(3f); // Name

        if (invoiceOptions.isShowTax())
            cellWidthList.add(1f);

        if (invoiceOptions.isShowQuantity())
            cellWidthList.add(1f);

        if (invoiceOptions.isShowPrice())
            cellWidthList.add(1f);

        cellWidthList.add(1f);

        float[] cellWidths = new float[cellWidthList.size()];
        for (int m = 0; m < cellWidthList.size(); m++)
            cellWidths[m] = cellWidthList.get(m);

        // 96% width, 16 points above, header row repeated on each page.
        PdfPTable itm = new PdfPTable(cellWidths);
        itm.setWidthPercentage(96);
        itm.setSpacingBefore(16);
        itm.setHeaderRows(1);

        PdfPHeaderCell headerC = new PdfPHeaderCell();
        headerC.setFixedHeight(32);
        // The header row is filled with bodyBaseColor and uses the dark body font.
        headerC.setBackgroundColor(bodyBaseColor);
        headerC.setBorderWidth(0);
        headerC.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if (invoiceOptions.isShowItemCode()) {
            headerC.setHorizontalAlignment(Element.ALIGN_CENTER);
            String code = customLabels.itemCode;
            headerC.setPhrase(new Phrase(code, secondTextFont));
            itm.addCell(headerC);
        }

        //> Description
        headerC.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The 6-point left padding stays on the template.
        headerC.setPaddingLeft(6);
        String description = customLabels.description;
        Phrase itemsTable = new Phrase(description, secondTextFont);
        headerC.setPhrase(itemsTable);
        itm.addCell(headerC);

        //> Unit price title
        headerC.setHorizontalAlignment(Element.ALIGN_CENTER);
        if (invoiceOptions.isShowPrice()) {
            String unitPriceTitle = customLabels.unitPrice;
            headerC.setPhrase(new Phrase(unitPriceTitle, secondTextFont));
            itm.addCell(headerC);
        }

        //> Quantity title
        if (invoiceOptions.isShowQuantity()) {
            String quantityTitle = customLabels.quantity;
            headerC.setPhrase(new Phrase(quantityTitle, secondTextFont));
            itm.addCell(headerC);
        }

        //> Tax value
        if (invoiceOptions.isShowTax()) {
            // "0" gives "(Excl.)", any other value "(Incl.)".
            if ("0".equals(tinclStatus)) {
                String vatExc = customLabels.tax;
                vatExc = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), vatExc, "(Excl.)");
                headerC.setPhrase(new Phrase(vatExc, secondTextFont));
            } else {
                String vatIn = customLabels.tax;
                vatIn = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), vatIn, "(Incl.)");
                headerC.setPhrase(new Phrase(vatIn, secondTextFont));
            }
            itm.addCell(headerC);
        }

        //> Amount title
        String amount = customLabels.amount;
        headerC.setPhrase(new Phrase(amount, secondTextFont));
        itm.addCell(headerC);

        //> Table Item data
        for (int n = 0; n < item_data_arr.size(); n++) {
            // The raw list element is cast to Map; its keys match the other designs.
            Map obl = (Map) item_data_arr.get(n);

            PdfPCell cellq = new PdfPCell();

            cellq.setPaddingTop(16);
            cellq.setPaddingBottom(16);
            cellq.setPaddingLeft(6);
            cellq.setPaddingRight(6);

            cellq.setBorder(PdfPCell.NO_BORDER);
            cellq.setUseAscender(true);
            cellq.setVerticalAlignment(Element.ALIGN_TOP);

            // Rows alternate: even indexes (0, 2, ...) have no fill, odd ones use bodyBaseColor.
            // The test is repeated for each new cell, and the reused cells inherit it, so the
            // whole row shares the fill.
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
            if (invoiceOptions.isShowItemCode()) {
                String itCode = (String) obl.get("itemCode");
                // A blank or "null" code prints as a space.
                if (TextUtils.isEmpty(itCode) || "null".equals(itCode)) itCode = " ";

                cellq.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellq.setPhrase(new Phrase(itCode, secondTextFont));
                itm.addCell(cellq);
            }

            //// Name & description
            PdfPCell cell2 = new PdfPCell();

            // The name and description cell is fresh because it uses addElement.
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
            // A blank or "null" description becomes a space.
            if (TextUtils.isEmpty(descCol) || "null".equals(descCol)) descCol = " ";
            Paragraph paragrapaDescription = new Paragraph(descCol, lightTextFont);
            paragrapaDescription.setPaddingTop(0);
            cell2.addElement(paragrapaDescription);
            itm.addCell(cell2);

            //// Unit price
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.isShowPrice()) {
                String unit_price = (String) obl.get("unit_price");
                unit_price = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, unit_price);
                cell2.setPhrase(new Phrase(unit_price, secondTextFont));
                itm.addCell(cell2);
            }

            //// Quantity
            if (invoiceOptions.isShowQuantity()) {
                String quantityColumn = (String) obl.get("qty");
                app.outline.TextAndExportUtils.setPhraseAndAdd(quantityColumn, secondTextFont, cell2, itm, cell2);
            }

            //// Tax value
            if (invoiceOptions.isShowTax()) {
                // Rates above 0 print with "%"; zero, negative, missing or unparsable rates print
                // the no_tax string.
                if (obl.get("tax") != null) {
                    double rct = 0;

                    try {
                        rct = Double.parseDouble((String) obl.get("tax"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (rct > 0) {
                        String tx = (String) obl.get("tax");
                        tx = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), tx, "%");
                        app.outline.TextAndExportUtils.setPhraseAndAdd(tx, secondTextFont, cell2, itm, cell2);
                    } else {
                        String nt = context.getResources().getString(R.string.no_tax);
                        app.outline.TextAndExportUtils.setPhraseAndAdd(nt, secondTextFont, cell2, itm, cell2);
                    }
                } else {
                    String nt = context.getResources().getString(R.string.no_tax);
                    app.outline.TextAndExportUtils.setPhraseAndAdd(nt, secondTextFont, cell2, itm, cell2);
                }
            }

            //// Total title
            PdfPCell tcell = new PdfPCell();

            // Fresh amount cell, with the same alternating fill.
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

            totalCol = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, totalCol);
            Paragraph pS = new Paragraph(totalCol, secondTextFont);
            pS.setAlignment(Element.ALIGN_CENTER);
            tcell.addElement(pS);

            // Non-zero discounts add a gray line: negative ones with the absolute value, positive
            // ones as stored.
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
        // Two columns at 96% width, 24 points below the items.
        subTabs.setWidthPercentage(96);
        subTabs.setSpacingBefore(24);

        PdfPCell ceEll = new PdfPCell();
        ceEll.setBorder(PdfPCell.NO_BORDER);

        //#################### Payment information ####################
        String due = (String) data_map.get("balance");

        // balance is the parsed "balance" entry, 0 when it is missing or unparsable.
        double balance = 0;
        try {
            balance = Double.parseDouble(due);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (invoiceTypeIndex == 0) {
            // Payment details need an invoice and a set-up PaymentInfo.
            if (pa.setup) {

                ceEll.setPaddingRight(12);

                PdfPTable payinfoTable = new PdfPTable(2);
                payinfoTable.setWidthPercentage(100);

                // border is the full-width template for titles and notes, cellv the label/value
                // template.
                PdfPCell border = new PdfPCell();

                border.setBorder(PdfPCell.NO_BORDER);
                border.setHorizontalAlignment(Element.ALIGN_LEFT);
                border.setColspan(2);
                border.setPaddingTop(4);
                border.setPaddingBottom(4);
                border.setPaddingRight(12);
                border.setPaddingLeft(12);

                // blue1 is dark gray 16 point, used for the instructions title.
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
                if (pa.isBankAccept()) {
                    // Bank rows in order bank, account number, payee; blank or "null" values print
                    // as a space.
                    String pInformation = customLabels.instruction;
                    border.setPhrase(new Phrase(pInformation, blue1));
                    payinfoTable.addCell(border);

                    String localTransfer = context.getResources().getString(R.string.bank_transfer);
                    border.setPhrase(new Phrase(localTransfer, lightTextFont));
                    payinfoTable.addCell(border);

                    String bank_name = customLabels.bank;

                    String name = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), bank_name, ":");
                    Phrase bName = new Phrase(name, secondTextFont);
                    cellv.setPhrase(bName);

                    payinfoTable.addCell(cellv);

                    String bnl = pa.getBankName();
                    if (TextUtils.isEmpty(bnl) || "null".equals(bnl)) bnl = " ";

                    Phrase bankName = new Phrase(bnl, secondTextFont);
                    cellv.setPhrase(bankName);
                    payinfoTable.addCell(cellv);

                    String account = customLabels.accountNumber;

                    String accountN = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), account, ":");
                    Phrase aName = new Phrase(accountN, secondTextFont);
                    cellv.setPhrase(aName);
                    payinfoTable.addCell(cellv);

                    String acc = pa.getBankNumber();

                    if (TextUtils.isEmpty(acc) || "null".equals(acc)) acc = " ";
                    Phrase accountNumber = new Phrase(acc, secondTextFont);
                    cellv.setPhrase(accountNumber);
                    payinfoTable.addCell(cellv);

                    String bicS = customLabels.payee;

                    String BIC = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), bicS, ":");
                    Phrase bName2 = new Phrase(BIC, secondTextFont);
                    cellv.setPhrase(bName2);
                    payinfoTable.addCell(cellv);

                    String bcde = pa.getPayServiceName();

                    if (TextUtils.isEmpty(bcde) || "null".equals(bcde)) bcde = " ";
                    app.outline.TextAndExportUtils.setPhraseAndAdd(bcde, secondTextFont, cellv, payinfoTable, cellv);
                }
                // A null URL (currency not listed) hides the PayPal part.
                String payURL = buildPayPalUrl(data_map);
                if (pa.isPaypalAccept() && payURL != null) {
                    StringBuilder paymentST = new StringBuilder();
                    String payByPaypal = CommonUtils.appendResourceString(context, R.string.pay_by, paymentST, " PayPal");
                    border.setPhrase(new Phrase(payByPaypal, lightTextFont));
                    payinfoTable.addCell(border);

                    StringBuilder emailST = new StringBuilder();
                    String emailPaypalAdress = CommonUtils.appendResourceString(context, R.string.receiving_account, emailST, ":");
                    cellv.setPhrase(new Phrase(emailPaypalAdress, secondTextFont));
                    payinfoTable.addCell(cellv);

                    String emailWeb = pa.getPaypalAccount();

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
                    // The button row is fixed at 42 points.
                    pay.setFixedHeight(42);

                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    Bitmap paypal = BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal);
                    // The bundled button is PNG-encoded at quality 100 and drawn at 75%.
                    paypal.compress(Bitmap.CompressFormat.PNG, 100, stream2);
                    Image paypalImage = Image.getInstance(stream2.toByteArray());
                    paypalImage.scalePercent(75);
                    Chunk ck = new Chunk(paypalImage, 0, 0, true);
                    // Only a positive balance links the button.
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
                String notes = pa.getOtherInstruction();

                // A blank or "null" note is skipped; otherwise it goes left-aligned with 8 points
                // above and below.
                if (!TextUtils.isEmpty(notes) && !"null".equals(notes)) {
                    border.setHorizontalAlignment(Element.ALIGN_LEFT);
                    border.setPaddingTop(8);
                    border.setPaddingBottom(8);
                    app.outline.TextAndExportUtils.setPhraseAndAdd(notes, secondTextFont, border, payinfoTable, border);
                }

                // The payment cell is filled when bank or PayPal is accepted, even if the PayPal
                // part was left out for lack of a URL; a note alone keeps it unfilled.
                if (pa.isBankAccept() || pa.isPaypalAccept()) {
                    ceEll.setBackgroundColor(bodyBaseColor);
                }

                ceEll.addElement(payinfoTable);
            }
        }

        // ceEll is always added so the totals stay in the right column.
        subTabs.addCell(ceEll);

        PdfPCell cem = new PdfPCell();
        cem.setBorder(PdfPCell.NO_BORDER);
        // 12 points separate the totals from the payment column.
        cem.setPaddingLeft(12);

        //# Subtotals
        PdfPTable tbsbo = app.outline.TextAndExportUtils.newTable(2, 100);

        // celsle is right-aligned for both labels and values in this design.
        PdfPCell celsle = new PdfPCell();

        celsle.setBorder(PdfPCell.NO_BORDER);
        celsle.setPaddingTop(8);
        celsle.setPaddingBottom(8);
        celsle.setVerticalAlignment(Element.ALIGN_MIDDLE);
        celsle.setHorizontalAlignment(Element.ALIGN_RIGHT);

        //> Subtotal
        String sublabel = customLabels.subtotal;
        Phrase subTota = new Phrase(sublabel, secondTextFont);
        celsle.setPhrase(subTota);
        tbsbo.addCell(celsle);

        // The subtotal prints as stored.
        String subTotal = (String) data_map.get("subtotal");
        subTotal = currencySymbol + subTotal;
        Phrase subtot = new Phrase(subTotal, secondTextFont);
        celsle.setPhrase(subtot);
        tbsbo.addCell(celsle);

        //> Discount
        String discJobm = (String) data_map.get("discount_amount");
        // A non-zero amount adds a discount (negative) or markup (positive) row with the absolute
        // value; a failure adds no row.
        try {
            double rty = Double.parseDouble(discJobm);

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
        String vat = customLabels.tax;
        // "0" gives "(Excl.)", any other value "(Incl.)".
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
        // Tax and total print as stored text.
        String tax = (String) data_map.get("tax");
        tax = currencySymbol + tax;
        Phrase tv = new Phrase(tax, secondTextFont);
        celsle.setPhrase(tv);
        tbsbo.addCell(celsle);

        //> Total
        String totalS = customLabels.total;
        Phrase total = new Phrase(totalS, secondTextFont);
        celsle.setPhrase(total);
        tbsbo.addCell(celsle);

        String totals = (String) data_map.get("total");
        totals = currencySymbol + totals;
        Phrase tx = new Phrase(totals, secondTextFont);
        celsle.setPhrase(tx);
        tbsbo.addCell(celsle);

        // Paid and balance only for invoices.
        if (invoiceTypeIndex == 0) {

            // The bottom padding is set before the paid cells are copied.
            celsle.setPaddingBottom(12);

            //> Paid
            String paidLabel = customLabels.paid;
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

            // The balance text is white only for options 3, 4 and 6.
            if (invoiceOptions.getColor() == 3 || invoiceOptions.getColor() == 4 || invoiceOptions.getColor() == 6)
                whiteL.setColor(255, 255, 255);
            else
                whiteL.setColor(64, 64, 64);

            PdfPCell balanceCell = new PdfPCell();
            {
                balanceCell.setBorder(PdfPCell.NO_BORDER);
                // The balance band uses accentBaseColor, the same fill as the separator bar.
                balanceCell.setBackgroundColor(accentBaseColor);
                balanceCell.setFixedHeight(52);
                balanceCell.setPaddingRight(12);
                balanceCell.setPaddingLeft(12);
                balanceCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                balanceCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            }
            String bponsdx = customLabels.balanceDue;
            balanceCell.setPhrase(new Phrase(bponsdx, whiteL));
            tbsbo.addCell(balanceCell);
            balanceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            //> Balance
            String balance_due;
            // The balance prints as stored text.
            balance_due = currencySymbol + (String) data_map.get("balance");

            Phrase subTl = new Phrase(balance_due, whiteL);
            balanceCell.setPhrase(subTl);
            tbsbo.addCell(balanceCell);

            // A balance of 0 or less adds the paid stamp to the totals cell.
            if (balance <= 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap paid = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                Image Img = app.outline.TextAndExportUtils.compressToImage(paid, Bitmap.CompressFormat.PNG, 100, stream);
                cem.setCellEvent(new ImageCellEvent(Img));
            }
        }
        cem.addElement(tbsbo);
        subTabs.addCell(cem);

        // Add subtotal block to document
        document.add(subTabs);

        // --------------------------- Sub-comments ---------------------------

        PdfPTable subTab = new PdfPTable(1);
        // Notes at 96% width, 48 points below the totals.
        subTab.setWidthPercentage(96);
        subTab.setSpacingBefore(48);
        PdfPCell celle = new PdfPCell();
        celle.setBorder(PdfPCell.NO_BORDER);
        // 12 points of left padding indent the notes.
        celle.setPaddingLeft(12);
        celle.setPaddingTop(4);
        celle.setPaddingBottom(4);
        celle.setHorizontalAlignment(Element.ALIGN_LEFT);
        celle.setVerticalAlignment(Element.ALIGN_MIDDLE);

        //# Info
        String info = (String) data_map.get("comment");
        // Comments need non-empty text; the title uses accentFont.
        if (!TextUtils.isEmpty(info)) {
            String infoTitle = customLabels.comments;
            Phrase iT = new Phrase(infoTitle, accentFont);
            celle.setPhrase(iT);
            subTab.addCell(celle);
            Phrase ti = new Phrase(info, secondTextFont);
            celle.setPhrase(ti);
            celle.setExtraParagraphSpace(6);
            subTab.addCell(celle);
        }

        //# Note
        if (invoiceOptions.isTermsOn()) {
            // Terms need the option and non-empty text; the title gets 24 points above.
            if (!TextUtils.isEmpty(invoiceOptions.getTerms())) {
                celle.setPaddingTop(24);
                String rs = customLabels.termsConditions;
                Phrase it = new Phrase(rs, accentFont);
                celle.setPhrase(it);
                subTab.addCell(celle);
                celle.setPaddingTop(4);

                Paragraph iz = new Paragraph(invoiceOptions.getTerms(), secondTextFont);
                iz.setExtraParagraphSpace(6);
                celle.addElement(iz);
                subTab.addCell(celle);
            }
        }
        // Add to document
        document.add(subTab);

        //# Signature
        if (invoiceOptions.isAddSign()) {
            // The signature block needs the option and a loadable bitmap.
            Bitmap bitsignature = loadSignature(invoiceOptions.getSignId());
            if (bitsignature != null) {

                PdfPTable signature = new PdfPTable(1);
                signature.setSpacingBefore(48);
                signature.setWidthPercentage(96);

                PdfPCell celleX = new PdfPCell();

                celleX.setBorder(PdfPCell.NO_BORDER);
                celleX.setHorizontalAlignment(Element.ALIGN_RIGHT);
                celleX.setFixedHeight(70);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image signatureImg = app.outline.TextAndExportUtils.compressToImage(bitsignature, Bitmap.CompressFormat.PNG, 80, stream);

                float widSig = signatureImg.getWidth();
                // 70 / height * width is the signature width at 70 points; the x offset 595 -
                // width - 16 moves it toward the right edge.
                float widSigFix = 70 / signatureImg.getHeight() * widSig;
                celleX.addElement(new Chunk(signatureImg, PageSize.A4.getWidth() - widSigFix - 16, 0, true));
                signature.addCell(celleX);

                //
                long dy = invoiceOptions.getSignDate();
                // A stored date of 0 prints the current time.
                if (dy == 0) {
                    dy = System.currentTimeMillis();
                }

                Font signDate = new Font(baseFont);
                signDate.setColor(new BaseColor(64, 64, 64));
                signDate.setSize(16);

                PdfPCell signDateCell = new PdfPCell();

                signDateCell.setBorder(PdfPCell.NO_BORDER);
                signDateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                // This design prints the sign date with AppUtils.formatTime, whereas the other
                // designs use formatDottedDate.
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
            // Attachments: newline-separated names, one page each.
            String attachmentIds = (String) data_map.get("in_attachments");
            if (!TextUtils.isEmpty(attachmentIds)) {
                String[] ods = attachmentIds.split("\\n");
                // get page size
                Rectangle mediaBox = document.getPageSize();

                // The page size is read once; the fitting box is 24 points smaller in each
                // direction.
                float pgWi = mediaBox.getWidth();
                float pgHt = mediaBox.getHeight();

                float finalPgHeight = pgHt - 24;
                float finalPgWidth = pgWi - 24;

                for (int i = 0; i < ods.length; i++) {
                    try {
                        document.newPage();

                        String scaledImg = ods[i] + ".jpg";

                        Image img = Image.getInstance(baseDir + "/Image/crop/" + scaledImg);
                        img.scaleToFit(document.getPageSize().getWidth() - 24, document.getPageSize().getHeight() - 24);

                        float scaleFactor;
                        float widProc = finalPgWidth / img.getWidth();
                        float htProc = finalPgHeight / img.getHeight();

                        // The smaller ratio keeps the whole image on the page.
                        scaleFactor = Math.min(widProc, htProc);

                        float finalWid = img.getWidth() * scaleFactor;
                        float finalHt = img.getHeight() * scaleFactor;
                        float x = (document.getPageSize().getWidth() - finalWid) / 2;
                        // The top edge lands 12 points below the page top.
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

        // Returns the path of the finished file.
        return PATH;
    }

    // Sixth design: a 3:2 header whose left side stacks title, company lines and a details table
    // with the bill-to rows, and whose right side holds the logo and, for invoices, a colored
    // balance box; then items, payment and totals, notes, signature and attachments.
    public final String createInvoicePdf3(String invoiceNum, InvoiceOptions invoiceOptions,
                                    CustomLabels customLabels, CompanyInfo companyInfo, PaymentInfo paymentInfo,
                                    ClientInfo clientInfo, ArrayList<Map<String, String>> items, Map<String, String> displayInfo) throws DocumentException, IOException {

        // 0 is an invoice, any other whole number an estimate; a missing value throws
        // NumberFormatException.
        int invoiceFlag = Integer.parseInt(displayInfo.get("date_type"));
        String taxInclusive = displayInfo.get("tax_inclusive");

        File dir = new File(outputDir);
        if(!dir.exists()) dir.mkdirs();

        // The path is outputDir/invoiceNum.pdf; an earlier file there is deleted.
        final String filename = outputDir + "/" + invoiceNum + ".pdf";

        File file = new File(filename);
        if(file.exists()) file.delete();

        Document document = new Document(
                PageSize.A4, 12, 12, 12, 12);

        PdfWriter.getInstance(document, new FileOutputStream(filename));

        document.open();

        // Primary color of the selected design
        int clrOption = invoiceOptions.getColor();
        // The color option picks the theme color, split into channels below.
        int primaryColor = colors[clrOption];
        BaseColor primaryClr = new BaseColor((primaryColor & 0x00ff0000) >> 16,
                (primaryColor & 0x0000ff00) >> 8, (primaryColor & 0x000000ff));

        Font valueFont = new Font(baseFont);
        valueFont.setColor(new BaseColor(64, 64, 64));
        valueFont.setSize(12);

        // labelFont is bold dark gray 12 point for labels; valueFont is the same size and
        // weight-free.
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

        // Item header text is white for options 2, 3, 4 and 6, dark gray otherwise.
        Font headerFont = new Font(baseFont);
        if(invoiceOptions.getColor() == 2
                || invoiceOptions.getColor() == 3
                || invoiceOptions.getColor() == 4
                || invoiceOptions.getColor() == 6) {
            headerFont.setColor(new BaseColor(255, 255, 255));
        } else {
            headerFont.setColor(new BaseColor(64, 64, 64));
        }
        headerFont.setSize(12);

        Font titleFont = new Font(baseFont);
        titleFont.setColor(new BaseColor(64, 64, 64));
        titleFont.setSize(32);

        // Header weighted 3:2: text on the left, logo and balance on the right.
        PdfPTable indivContainer = new PdfPTable(new float[] { 3.0f, 2.0f });
        indivContainer.setWidthPercentage(100);

        // content3 stacks the title row and the company/details row in the left header column.
        PdfPTable content3 = new PdfPTable(1);
        content3.setWidthPercentage(100);

        // Set the title
        PdfPCell mainCell = new PdfPCell();
        mainCell.setBorder(Rectangle.NO_BORDER);
        if(invoiceFlag == 0) {
            String title = customLabels.invoice.toUpperCase();
            mainCell.setPhrase(new Phrase(title, titleFont));
        } else {
            String title = customLabels.estimate.toUpperCase();
            mainCell.setPhrase(new Phrase(title, titleFont));
        }
        content3.addCell(mainCell);

        // Inner row weighted 2:3: company lines on the left, details and bill-to on the right.
        PdfPTable internalTab2 = new PdfPTable(new float[] { 2.0f, 3.0f });
        internalTab2.setWidthPercentage(100);

        PdfPTable subTableLeft = new PdfPTable(1);
        subTableLeft.setWidthPercentage(100);

        // Company details - left column
        if(invoiceOptions.isShowCompany() && companyInfo != null) {
            // With the show-company option the name appears bold here and again among the detail
            // lines below when non-empty.
            mainCell = new PdfPCell();
            mainCell.setBorder(Rectangle.NO_BORDER);

            app.outline.TextAndExportUtils.setPhraseAndAdd(companyInfo.getName(), labelFont,
                    mainCell, subTableLeft, mainCell);
        }

        if(companyInfo != null) {
            String companyName = companyInfo.getName();
            String address1 = companyInfo.getAddress0();
            String address2 = companyInfo.getAddress1();
            // city, state and postcode hold address2, fax and email; taxLabel holds getTaxId and
            // taxId holds getTaxName, so the printed line reads "<tax name>: <tax id>".
            String city = companyInfo.address2;
            String state = companyInfo.getFax();
            String postcode = companyInfo.getEmail();
            String phone = companyInfo.getPhone();
            String taxLabel = companyInfo.getTaxId();
            String taxId = companyInfo.getTaxName();

            // An empty tax name falls back to the tax_id resource string.
            if(TextUtils.isEmpty(taxId)) {
                taxId = context.getResources().getString(R.string.tax_id);
            }

            mainCell = new PdfPCell();
            mainCell.setBorder(Rectangle.NO_BORDER);
            mainCell.setPaddingRight(4f);

            if(!TextUtils.isEmpty(companyName)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(companyName, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(address1)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(address1, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(address2)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(address2, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(city)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(city, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(state)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(state, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(postcode)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(postcode, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            if(!TextUtils.isEmpty(phone)) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(phone, valueFont, mainCell,
                        subTableLeft, mainCell);
            }

            // The tax line needs a non-empty tax id and the show-tax-id option.
            if(!TextUtils.isEmpty(taxLabel)) {
                if(invoiceOptions.isShowTaxId()) {
                    app.outline.TextAndExportUtils.setPhraseAndAdd(TextHelper.concatThree(taxId,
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
        // Details table of label/value pairs in two equal columns.
        subTableRight.setWidthPercentage(100);

        PdfPCell subCellRight = new PdfPCell();
        subCellRight.setBorder(Rectangle.NO_BORDER);

        if(invoiceFlag == 0) {
            String label = customLabels.invoice;
            subCellRight.setPhrase(new Phrase(label, labelFont));
        } else {
            String label = customLabels.estimate;
            subCellRight.setPhrase(new Phrase(label, labelFont));
        }
        subTableRight.addCell(subCellRight);

        String prefix;
        if(invoiceFlag == 0) {
            // in_prefix for invoices, es_prefix for estimates.
            prefix = displayInfo.get("in_prefix");
        } else {
            prefix = displayInfo.get("es_prefix");
        }

        String invoiceNumText;
        // A non-empty prefix goes between "#" and the number, e.g. "#INV-7".
        if(!TextUtils.isEmpty(prefix)) {
            invoiceNumText = "#" + prefix + displayInfo.get("invoiceNum");
        } else {
            invoiceNumText = "#" + displayInfo.get("invoiceNum");
        }

        app.outline.TextAndExportUtils.setPhraseAndAdd(invoiceNumText, valueFont, subCellRight,
                subTableRight, subCellRight);

        String cellText = invoiceFlag == 0 ? customLabels.invoiceDate : customLabels.estimateDate;
        app.outline.TextAndExportUtils.setPhraseAndAdd(cellText, labelFont, subCellRight,
                subTableRight, subCellRight);

        // invoiceNum, the file-name parameter, is reused for the date after the path is fixed.
        invoiceNum = displayInfo.get("invoiceDate");
        if(!TextUtils.isEmpty(invoiceNum)) {
            subCellRight.setPhrase(new Phrase(invoiceNum, valueFont));
        } else {
            app.outline.TextAndExportUtils.setPhrase("", subCellRight);
        }
        subTableRight.addCell(subCellRight);

        // To get selected term day only for Invoices
        if(invoiceFlag == 0) {

            // Term
            if(invoiceOptions.isShowPayment()) {
                // Terms print as "NET " plus the day count, or an empty cell.
                cellText = customLabels.terms;
                subCellRight.setPhrase(new Phrase(cellText, labelFont));
                subTableRight.addCell(subCellRight);
                if(!TextUtils.isEmpty(displayInfo.get("termDay"))) {
                    String val = "NET ";
                    val = val + displayInfo.get("termDay");
                    subCellRight.setPhrase(new Phrase(val, valueFont));
                } else {
                    app.outline.TextAndExportUtils.setPhrase("", subCellRight);
                }
                subTableRight.addCell(subCellRight);
            }

            // Due Date
            if(invoiceOptions.isShowDueDate()) {
                // The due date prints as stored, or an empty cell.
                cellText = customLabels.dueDate;
                subCellRight.setPhrase(new Phrase(cellText, labelFont));
                subTableRight.addCell(subCellRight);

                if(!TextUtils.isEmpty(displayInfo.get("dueDate"))) {
                    String val;
                    val = displayInfo.get("dueDate");
                    subCellRight.setPhrase(new Phrase(val, valueFont));
                } else {
                    app.outline.TextAndExportUtils.setPhrase("", subCellRight);
                }
                subTableRight.addCell(subCellRight);
            }
        }

        // Bill to
        cellText = customLabels.billTo;
        // Bill-to rows join the same two-column table as the details; each later client line
        // (address 0, 1, 2, then phone) gets an empty label cell first.
        subCellRight.setPhrase(new Phrase(cellText, labelFont));
        subTableRight.addCell(subCellRight);

        String clientName = clientInfo.getName();
        subCellRight.setPhrase(new Phrase(clientName, valueFont));
        subTableRight.addCell(subCellRight);

        // Client address
        if(!TextUtils.isEmpty(clientInfo.getAddress0())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddress0();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        if(!TextUtils.isEmpty(clientInfo.getAddress1())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddress1();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        if(!TextUtils.isEmpty(clientInfo.getAddress2())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getAddress2();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        if(!TextUtils.isEmpty(clientInfo.getPhone())) {
            subCellRight.setPhrase(new Phrase(""));
            subTableRight.addCell(subCellRight);

            clientName = clientInfo.getPhone();
            subCellRight.setPhrase(new Phrase(clientName, valueFont));
            subTableRight.addCell(subCellRight);
        }

        // The finished details table fills the wider right column of internalTab2.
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

        // innerTab stacks the logo and the balance box in the right header column.
        PdfPTable innerTab = app.outline.TextAndExportUtils.newTable(1, 100);

        // Display Logo
        if (!invoiceOptions.isHideLogo() && !TextUtils.isEmpty(invoiceOptions.getLogoId())) {
            // The logo row is fixed at 90 points, right-aligned, with 12 points of top and right
            // padding.
            Bitmap logo = loadPhoto(invoiceOptions.getLogoId());
            if(logo != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image image = app.outline.TextAndExportUtils.compressToImage(logo,
                        Bitmap.CompressFormat.PNG, 80, stream);

                subCellRight = new PdfPCell();
                subCellRight.setBorder(Rectangle.NO_BORDER);
                subCellRight.setFixedHeight(90f);
                subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
                subCellRight.setVerticalAlignment(Element.ALIGN_MIDDLE);
                subCellRight.setImage(image);
                subCellRight.setPaddingRight(12f);
                subCellRight.setPaddingTop(12f);

                innerTab.addCell(subCellRight);
            }
        }

        // tot is the balance text; total is its parsed value and drives the header box, the link
        // and the stamp.
        final String tot = displayInfo.get("balance");
        double total = 0;
        try {
              // A failed parse leaves total at 0.
              total = Double.parseDouble(tot);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Balance due, invoices only
        if(invoiceFlag == 0) {
            // The balance box text is dark gray for options 0, 1, 5 and 7 and white for every
            // other option.
            BaseColor fontClr;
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

            // The balance box is a one-column table 36 points below the logo.
            final PdfPTable internalTab3 = new PdfPTable(1);
            internalTab3.setWidthPercentage(100);
            internalTab3.setSpacingBefore(36);

            subCellRight = new PdfPCell();
            // The label row is filled with the theme color and padded 8 points at the top and
            // left.
            subCellRight.setBackgroundColor(primaryClr);
            subCellRight.setBorder(Rectangle.NO_BORDER);
            subCellRight.setPaddingTop(8f);
            subCellRight.setPaddingLeft(8f);
            cellText = customLabels.balanceDue;
            subCellRight.setPhrase(new Phrase(cellText, balanceFont));
            internalTab3.addCell(subCellRight);

            // A larger 24-point bold font for the amount row.
            balanceFont = new Font(baseFont);
            balanceFont.setColor(fontClr);
            balanceFont.setSize(24);
            balanceFont.setStyle(Font.BOLD);

            // Alignment and bottom padding are changed after the label was copied, so they shape
            // only the amount row.
            subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
            subCellRight.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // The amount is built from the parsed value total, not from the stored string, so an
            // unparsable balance appears as 0.
            cellText = CommonUtils.appendDouble(new StringBuilder(), currencySymbol, total);
            subCellRight.setPhrase(new Phrase(cellText, balanceFont));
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
        // The right header cell aligns its content to the bottom.
        subCellRight.setVerticalAlignment(Element.ALIGN_BOTTOM);
        indivContainer.addCell(subCellRight);

        document.add(indivContainer);

        // Same width rule: description 3, optional columns 1, amount last.
        ArrayList<Float> widthList = new ArrayList<Float>();

        if(invoiceOptions.isShowItemCode()) {
            widthList.add(1f);
        }

        // Description is always included
        widthList.add(3f);

        if(invoiceOptions.isShowTax()) {
            widthList.add(1f);
        }

        if(invoiceOptions.isShowQuantity()) {
            widthList.add(1f);
        }

        if(invoiceOptions.isShowPrice()) {
            widthList.add(1f);
        }

        widthList.add(1f);

        // Main Table
        float[] widths = new float[widthList.size()];
        for(int i = 0; i < widthList.size(); i++) {
            widths[i] = widthList.get(i);
        }

        // Full width with 16 points above; the header row repeats on each page.
        PdfPTable mainTable = new PdfPTable(widths);
        mainTable.setWidthPercentage(100);
        mainTable.setSpacingBefore(16f);
        mainTable.setHeaderRows(1);

        // Table header
        PdfPHeaderCell header = new PdfPHeaderCell();
        header.setFixedHeight(32);
        // The header band is filled with the theme color and fixed at 32 points.
        header.setBackgroundColor(primaryClr);
        header.setBorderWidth(0);
        header.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if(invoiceOptions.isShowItemCode()) {
            header.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellText = customLabels.itemCode;
            header.setPhrase(new Phrase(cellText, headerFont));
            mainTable.addCell(header);
        }

        header.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The 6-point left padding stays on the template.
        header.setPaddingLeft(6);

        cellText = customLabels.description;
        header.setPhrase(new Phrase(cellText, headerFont));
        mainTable.addCell(header);

        header.setHorizontalAlignment(Element.ALIGN_CENTER);

        if(invoiceOptions.isShowPrice()) {
            cellText = customLabels.unitPrice;
            header.setPhrase(new Phrase(cellText, headerFont));
            mainTable.addCell(header);
        }

        if(invoiceOptions.isShowQuantity()) {
            cellText = customLabels.quantity;
            header.setPhrase(new Phrase(cellText, headerFont));
            mainTable.addCell(header);
        }

        if(invoiceOptions.isShowTax()) {
            // "0" gives "(Excl.)", any other value "(Incl.)".
            if("0".equals(taxInclusive)) {
                cellText = new StringBuilder().append(customLabels.tax).append("(Excl.)")
                        .toString();
                header.setPhrase(new Phrase(cellText, headerFont));
            } else {
                cellText = new StringBuilder().append(customLabels.tax).append("(Incl.)")
                        .toString();
                header.setPhrase(new Phrase(cellText, headerFont));
            }
            mainTable.addCell(header);
        }

        cellText = customLabels.amount;
        header.setPhrase(new Phrase(cellText, headerFont));
        mainTable.addCell(header);

        // Each map adds one cell per visible column in header order.
        for(Map<String, String> map : items) {
            // 16 points of vertical padding and a 1-point light gray bottom rule per item cell.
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
            String detailText = map.get("description");

            if(invoiceOptions.isShowItemCode()) {
                String itemCode = map.get("itemCode");

                // A blank or "null" code prints as a space.
                if(TextUtils.isEmpty(itemCode)
                        || "null".equals(itemCode)) {
                    itemCode = " ";
                }

                mainCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                mainCell.setPhrase(new Phrase(itemCode, valueFont));
                mainTable.addCell(mainCell);
            }

            // Fresh cell for the name and description paragraphs.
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
            if(TextUtils.isEmpty(detailText) || "null".equals(detailText)) {
                // A blank or "null" description becomes a space.
                detailText = " ";
            }
            parag = new Paragraph(detailText, paleFont);
            parag.setPaddingTop(0f);
            mainCell.addElement(parag);
            mainTable.addCell(mainCell);

            // item qty, unit_price and tax
            mainCell.setHorizontalAlignment(Element.ALIGN_CENTER);

            // mainCell now serves as the template for price, quantity and tax.
            if(invoiceOptions.isShowPrice()) {
                cellText = map.get("unit_price");
                cellText = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol,
                        cellText);
                mainCell.setPhrase(new Phrase(cellText, valueFont));
                mainTable.addCell(mainCell);
            }

            if(invoiceOptions.isShowQuantity()) {
                app.outline.TextAndExportUtils.setPhraseAndAdd(map.get("qty"), valueFont, mainCell,
                        mainTable, mainCell);
            }

            if(invoiceOptions.isShowTax()) {
                String toSet;

                // Rates above 0 print with "%", others print the no_tax string.
                if(map.get("tax") != null) {
                    double taxAmt = 0;

                    try {
                        taxAmt = Double.parseDouble(map.get("tax"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if(taxAmt > 0) {
                        toSet = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), map.get("tax"), "%");
                    } else {
                        toSet = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    toSet = context.getResources().getString(R.string.no_tax);
                }

                app.outline.TextAndExportUtils.setPhraseAndAdd(toSet, valueFont, mainCell, mainTable, mainCell);
            }

            // Fresh amount cell for the stacked amount and discount.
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

            String amountText = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol,
                    itemTotal);
            parag = new Paragraph(amountText, valueFont);
            parag.setAlignment(Element.ALIGN_CENTER);
            mainCell.addElement(parag);

            // Add discount if necessary
            if(!TextUtils.isEmpty(itemDis)) {
                try {
                    double discount = Double.parseDouble(itemDis);

                    // Non-zero discounts add a gray line: a negative value becomes its absolute
                    // value after "(-" and the symbol, a positive one prints as stored.
                    if(discount != 0) {
                        if(discount < 0) {
                            discount = Math.abs(discount);
                            detailText = "(-" + currencySymbol + discount + ")";
                        } else {
                            detailText = "(" + currencySymbol + itemDis + ")";
                        }

                        parag = new Paragraph(detailText, paleFont);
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

        // Two columns, 24 points below the items: payment left, totals right.
        final PdfPTable cpaTab = new PdfPTable(2);
        cpaTab.setWidthPercentage(100);
        cpaTab.setSpacingBefore(24f);

        PdfPCell cpaCell = new PdfPCell();
        cpaCell.setBorder(Rectangle.NO_BORDER);

        // Display payment details only for invoices, not estimates
        if(invoiceFlag == 0) {
            // Payment details need an invoice and a set-up PaymentInfo.
            if(paymentInfo.setup) {
                cpaCell.setPaddingRight(12f);

                final PdfPTable paymentTab = new PdfPTable(2);
                paymentTab.setWidthPercentage(100);

                // paymentCell is the full-width template for titles and notes, cpaTabCell the
                // label/value template.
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
                if(paymentInfo.isBankAccept()) {
                    // Bank rows in order bank, account number, payee; blank or "null" values print
                    // as a space.
                    cellText = customLabels.instruction;

                    paymentCell.setPhrase(new Phrase(cellText, headingFont));
                    paymentTab.addCell(paymentCell);

                    cellText = context.getResources().getString(
                            R.string.bank_transfer);
                    paymentCell.setPhrase(new Phrase(cellText, paleFont));
                    paymentTab.addCell(paymentCell);

                    cellText = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(),
                            customLabels.bank, ":");
                    cpaTabCell.setPhrase(new Phrase(cellText, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    String bank_name = paymentInfo.getBankName();
                    if(TextUtils.isEmpty(bank_name)
                            || "null".equals(bank_name)) {
                        bank_name = " ";
                    }

                    cpaTabCell.setPhrase(new Phrase(bank_name, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    cellText = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(),
                            customLabels.accountNumber, ":");
                    cpaTabCell.setPhrase(new Phrase(cellText, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    String bank_account = paymentInfo.getBankNumber();
                    if(TextUtils.isEmpty(bank_account)
                            || "null".equals(bank_account)) {
                        bank_account = " ";
                    }

                    cpaTabCell.setPhrase(new Phrase(bank_account,
                            valueFont));
                    paymentTab.addCell(cpaTabCell);

                    cellText = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(),
                            customLabels.payee, ":");
                    cpaTabCell.setPhrase(new Phrase(cellText, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    String routing = paymentInfo.getPayServiceName();
                    if(TextUtils.isEmpty(routing) || "null".equals(routing)) {
                        routing = " ";
                    }

                    app.outline.TextAndExportUtils.setPhraseAndAdd(routing, valueFont, cpaTabCell,
                            paymentTab, cpaTabCell);
                }

                /*
                   *[2] To populate PayPal details
                   */
                String paypalUrl = buildPayPalUrl(displayInfo);

                // A null URL hides the PayPal part.
                if(paymentInfo.isPaypalAccept() && paypalUrl != null) {
                    StringBuilder builder = new StringBuilder();
                    cellText = CommonUtils.appendResourceString(context, R.string.pay_by, builder, " PayPal");
                    paymentCell.setPhrase(new Phrase(cellText, paleFont));
                    paymentTab.addCell(paymentCell);

                    builder = new StringBuilder();
                    cellText = CommonUtils.appendResourceString(context, R.string.receiving_account, builder, ":");
                    cpaTabCell.setPhrase(new Phrase(cellText, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    cellText = paymentInfo.getPaypalAccount();
                    if (TextUtils.isEmpty(cellText) || "null".equals(cellText)) {
                        cellText = " ";
                    }

                    cpaTabCell.setPhrase(new Phrase(cellText, valueFont));
                    paymentTab.addCell(cpaTabCell);

                    PdfPCell mCell1 = new PdfPCell();
                    mCell1.setColspan(2);
                    mCell1.setBorder(Rectangle.NO_BORDER);
                    mCell1.setPaddingRight(12f);
                    mCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // The button row is fixed at 42 points.
                    mCell1.setFixedHeight(42f);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    Bitmap bitm = BitmapFactory.decodeResource(
                            context.getResources(), R.mipmap.button_paypal);
                    // The bundled button is PNG-encoded at quality 100 and drawn at 75%.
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

                    // paymentCell is replaced by the slogan cell, which the note below reuses.
                    paymentCell = new PdfPCell();
                    paymentCell.setColspan(2);
                    paymentCell.setBorder(Rectangle.NO_BORDER);
                    paymentCell.setPaddingRight(12f);
                    paymentCell.setVerticalAlignment(Element.ALIGN_TOP);
                    paymentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    paymentCell.setPhrase(new Phrase("The safer, easier way to pay", smallerFont));
                    paymentTab.addCell(paymentCell);
                }

                // A blank or "null" note is skipped.
                cellText = paymentInfo.getOtherInstruction();
                if(!TextUtils.isEmpty(cellText) && !"null".equals(cellText)) {
                    paymentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    paymentCell.setPaddingTop(8f);
                    paymentCell.setPhrase(new Phrase(cellText, valueFont));
                    paymentTab.addCell(paymentCell);
                }

                cpaCell.addElement(paymentTab);
            }
        }

        // cpaCell is always added so the totals stay in the right column.
        cpaTab.addCell(cpaCell);

        // [3] Totals - right column
        cpaCell = new PdfPCell();
        // 36 points of left padding push the totals well away from the payment column.
        cpaCell.setBorder(Rectangle.NO_BORDER);
        cpaCell.setPaddingLeft(36f);

        final PdfPTable tabTotal = app.outline.TextAndExportUtils.newTable(2, 100);

        // subCellRight is the totals template: a 1-point gray bottom rule under each row and 8
        // points of vertical padding.
        subCellRight = new PdfPCell();
        subCellRight.setBorder(Rectangle.NO_BORDER);
        subCellRight.setBorderWidthBottom(1);
        subCellRight.setBorderColorBottom(new BaseColor(211, 211, 211));
        subCellRight.setPaddingTop(8f);
        subCellRight.setPaddingBottom(8f);
        subCellRight.setVerticalAlignment(Element.ALIGN_MIDDLE);
        subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Sub-total
        cellText = customLabels.subtotal;
        subCellRight.setPhrase(new Phrase(cellText,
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

        try {
            // A non-zero amount adds a discount (negative) or markup (positive) row with the
            // absolute value.
            double amount = Double.parseDouble(discountAmt);

            if(amount != 0) {
                // Discount
                subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
                if(amount < 0) {
                    cellText = context.getResources().getString(R.string.discount_from_subtotal);
                    subCellRight.setPhrase(new Phrase(cellText, valueFont));
                    tabTotal.addCell(subCellRight);
                } else { // Markup
                    cellText = context.getResources().getString(R.string.markup_to_subtotal);

                    subCellRight.setPhrase(new Phrase(cellText, valueFont));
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
        cellText = customLabels.tax;

        // "0" gives "(Excl.)", any other value "(Incl.)".
        if("0".equals(taxInclusive)) {
            cellText = new StringBuilder().append(cellText).append("(Excl.)").toString();
        } else {
            cellText = new StringBuilder().append(cellText).append("(Incl.)").toString();
        }

        subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
        subCellRight.setPhrase(new Phrase(cellText, valueFont));
        tabTotal.addCell(subCellRight);
        subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Tax and total print as stored text.
        fullAmount = new StringBuilder().append(currencySymbol)
                .append(displayInfo.get("tax")).toString();
        subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
        tabTotal.addCell(subCellRight);

        // Total
        subCellRight.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellText = customLabels.total;
        subCellRight.setPhrase(new Phrase(cellText, valueFont));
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
            cellText = customLabels.paid;
            subCellRight.setPhrase(new Phrase(cellText, valueFont));
            tabTotal.addCell(subCellRight);

            subCellRight.setHorizontalAlignment(Element.ALIGN_RIGHT);
            fullAmount = new StringBuilder().append(currencySymbol)
                    .append(displayInfo.get("paid")).toString();
            subCellRight.setPhrase(new Phrase(fullAmount, valueFont));
            tabTotal.addCell(subCellRight);

            Font font16 = new Font(baseFont);
            font16.setSize(18);
            font16.setStyle(Font.FontStyle.BOLD.getValue());

            if(invoiceOptions.getColor() == 3
                    || invoiceOptions.getColor() == 4
                    || invoiceOptions.getColor() == 6) {
                font16.setColor(new BaseColor(255, 255, 255));
            } else {
                font16.setColor(new BaseColor(64, 64, 64));
            }

            // Add paid logo
            /**
             * If there is no balance, display "paid" logo
             */
            if(total <= 0) {
                // When nothing is owed, the paid stamp is attached to the totals cell cpaCell.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap paidLogo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                Image image = app.outline.TextAndExportUtils.compressToImage(paidLogo, Bitmap.CompressFormat.PNG, 100, stream);

                cpaCell.setCellEvent(new ImageCellEvent(image));
            }
        }

        cpaCell.addElement(tabTotal);
        cpaTab.addCell(cpaCell);
        document.add(cpaTab);

        // comments & terms
        PdfPTable commentTab = new PdfPTable(1);
        // Full width, 48 points below the totals.
        commentTab.setWidthPercentage(100);
        commentTab.setSpacingBefore(48);

        PdfPCell commentCell = new PdfPCell();
        commentCell.setBorder(Rectangle.NO_BORDER);
        commentCell.setPaddingTop(4f);
        commentCell.setPaddingBottom(4f);
        commentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        commentCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String commentStr = displayInfo.get("comment");
        // Comments need non-empty text; the title uses the 16-point font.
        if(!TextUtils.isEmpty(commentStr)) {
            cellText = customLabels.comments;

            commentCell.setPhrase(new Phrase(cellText, headingFont));
            commentTab.addCell(commentCell);

            commentCell.setPhrase(new Phrase(commentStr, valueFont));
            // Only the comment text row gets a 1-point gray bottom rule and 12 points below it;
            // the terms block resets the border and padding before reusing the cell.
            commentCell.setBorderWidthBottom(1);
            commentCell.setBorderColorBottom(new BaseColor(211, 211, 211));
            commentCell.setPaddingBottom(12f);
            commentCell.setExtraParagraphSpace(6f);
            commentTab.addCell(commentCell);
        }

        // Terms
        if(invoiceOptions.isTermsOn()) {
            // Terms need the option and non-empty text; the title gets 24 points above.
            String terms = invoiceOptions.getTerms();
            if(terms != null && !TextUtils.isEmpty(terms)) {
                commentCell.setBorder(Rectangle.NO_BORDER);
                commentCell.setPaddingTop(24f);
                commentCell.setPaddingBottom(0f);

                cellText = customLabels.termsConditions;

                commentCell.setPhrase(new Phrase(cellText, headingFont));
                commentTab.addCell(commentCell);
                commentCell.setPaddingTop(4f);

                Paragraph paragraph = new Paragraph(terms, valueFont);
                paragraph.setExtraParagraphSpace(6f);
                commentCell.addElement(paragraph);
                commentTab.addCell(commentCell);
            }
        }

        document.add(commentTab);

        // Add electronic signature if applicable
        if(invoiceOptions.isAddSign()) {
            // The signature block needs the option and a loadable bitmap.
            Bitmap sig = loadSignature(invoiceOptions.getSignId());

            if(sig != null) {
                PdfPTable sigTab = new PdfPTable(1);
                sigTab.setSpacingBefore(48);
                sigTab.setWidthPercentage(100);

                PdfPCell sigCell = new PdfPCell();
                sigCell.setBorder(Rectangle.NO_BORDER);
                sigCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                sigCell.setFixedHeight(70);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Image image = app.outline.TextAndExportUtils.compressToImage(sig, Bitmap.CompressFormat.PNG, 80, stream);

                float width = image.getWidth();
                float height = image.getHeight();
                // flexibleWidth is the signature width at 70 points; a 300x150 bitmap gives 140
                // and an x offset of 595 - 140 - 16 = 439.
                float flexibleWidth = 70f / height * width;

                Chunk chunk = new Chunk(image,
                        PageSize.A4.getWidth() - flexibleWidth - 16f, 0, true);
                sigCell.addElement(chunk);
                sigTab.addCell(sigCell);

                // Add the date that signature is added
                long sigDate = invoiceOptions.getSignDate();
                // A stored date of 0 prints the current time.
                if(sigDate == 0) {
                    sigDate = System.currentTimeMillis();
                }

                Font dateFont = new Font(baseFont);
                dateFont.setColor(new BaseColor(64, 64, 64));
                dateFont.setSize(16);

                sigCell = new PdfPCell();
                sigCell.setBorder(Rectangle.NO_BORDER);
                sigCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellText = AppUtils.formatDottedDate(sigDate);
                sigCell.setPhrase(new Phrase(cellText, dateFont));
                sigCell.setPaddingTop(16f);
                sigTab.addCell(sigCell);

                document.add(sigTab);
            }
        }

        // Add the attachments, one per page
        if(displayInfo.containsKey("in_attachments")) {
            // Attachments: newline-separated names, one page each.
            String strAttachments = displayInfo.get("in_attachments");

            if (!TextUtils.isEmpty(strAttachments)) {
                String[] attachments = strAttachments.split("\\n");

                float desiredWidth = document.getPageSize().getWidth() - 24;
                float desiredHeight = document.getPageSize().getHeight() - 24;

                for (int i = 0; i < attachments.length; i++) {
                    try {
                        document.newPage();
                        strAttachments = attachments[i] + ".jpg";
                        Image jpg = Image.getInstance(baseDir + "/Image/crop/" + strAttachments);
                        jpg.scaleToFit(document.getPageSize().getWidth() - 24,
                                document.getPageSize().getHeight() - 24);

                        // The smaller ratio keeps the whole image inside the 571 by 818 box.
                        float scaleRatio = Math.min(desiredWidth / jpg.getWidth(),
                                desiredHeight / jpg.getHeight());

                        float scaledWidth = jpg.getWidth() * scaleRatio;
                        float scaledHeight = jpg.getHeight() * scaleRatio;

                        float centeredX = (document.getPageSize().getWidth() - scaledWidth) / 2;

                        // Centered horizontally, top edge 12 points below the page top.
                        jpg.setAbsolutePosition(centeredX, document.getPageSize().getHeight() - scaledHeight - 12);
                        document.add(jpg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        document.close();

        // Returns the path of the finished file.
        return filename;
    }

    /**
     * Writes <outputDir>/<num>.pdf and returns its path. Page order is header, bill-to, item
     * table, payment and totals footer, notes and terms, signature, then one page per attached
     * image. Money values from singleInvoice are printed as stored, after currencySymbol.
     */
    public final String createInvoicePdf4(String num, InvoiceOptions invoiceOptions, CustomLabels lb, CompanyInfo companyInfo,
                                    PaymentInfo paymentInfo, ClientInfo clientInfo, ArrayList<Map<String, String>> it_data,
                                    Map<String, String> singleInvoice)
            throws DocumentException, IOException {
        // document is declared first and created once the file path is prepared.
        Document document;

        // 0 is an invoice, any other whole number an estimate; a missing value throws
        // NumberFormatException.
        int date_type = Integer.parseInt(singleInvoice.get("date_type"));

        // theme comes from getStyle and picks the entry in both palettes.
        int theme = invoiceOptions.getStyle();

        String isTaxInclusive = singleInvoice.get("tax_inclusive");

        File invoice = new File(outputDir);
        if (!invoice.exists())
            invoice.mkdirs();

        // The path is outputDir/num.pdf; an earlier file there is deleted.
        String pdf_file_path = outputDir + "/" + num + ".pdf";
        File f1 = new File(pdf_file_path);
        if (f1.exists())
            f1.delete();

        // Margins of 0 on the left, right and top let the colored header reach the page edges; the
        // bottom margin is 12.
        document = new Document(PageSize.A4, 0, 0, 0, 12);
        PdfWriter.getInstance(document, new FileOutputStream(pdf_file_path));
        document.open();

        //######################### Basic preparation #########################
        int bColor = colors[theme];
        // theme indexes both accentColors and colors, so it must be a valid index into both
        // arrays.
        int tbColor = accentColors[theme];
        // tbBgColor, from accentColors, fills the even item rows; tColor, from colors, fills the
        // header.
        BaseColor tbBgColor = new BaseColor((tbColor & 0xff0000) >> 16, (tbColor & 0xff00) >> 8, (tbColor & 0xff));
        BaseColor tColor = new BaseColor((bColor & 0xff0000) >> 16, (bColor & 0xff00) >> 8, (bColor & 0xff));
        BaseColor headFontColor;
        // Header text is dark gray for themes 0, 5 and 7 and white for every other theme.
        if (theme == 0 || theme == 5 || theme == 7) {
            headFontColor = new BaseColor(64, 64, 64);
        } else {
            headFontColor = new BaseColor(255, 255, 255);
        }

        Font blackFont = new Font(baseFont);
        blackFont.setColor(new BaseColor(64, 64, 64));
        blackFont.setSize(12f);

        Font blackBoldFont = new Font(baseFont);
        blackBoldFont.setColor(new BaseColor(64, 64, 64));
        blackBoldFont.setSize(12f);
        blackBoldFont.setStyle(Font.BOLD);

        // whiteFont takes headFontColor, so it is dark gray for themes 0, 5 and 7.
        Font whiteFont = new Font(baseFont);
        whiteFont.setColor(headFontColor);
        whiteFont.setSize(12f);

        Font greyFont = new Font(baseFont);
        greyFont.setColor(new BaseColor(128, 128, 128));
        greyFont.setSize(12f);

        Font logoFont = new Font(baseFont);
        // logoFont is the 16-point theme-colored font for block titles, and tHeadFont, below, is
        // its 12-point form for the item header.
        logoFont.setColor(tColor);
        logoFont.setSize(16f);

        Font tHeadFont = new Font(baseFont);
        tHeadFont.setColor(tColor);
        tHeadFont.setSize(12f);

        //######################### Header #########################

        float[] columnWidthsHead = {3f, 2f};
        // Header weighted 3:2; both halves are filled with tColor.
        PdfPTable headTable = new PdfPTable(columnWidthsHead);
        headTable.setWidthPercentage(100);

        // ############Left Table############
        PdfPTable leftTable = new PdfPTable(1);
        // The left half stacks the logo, the company name and the company lines.
        leftTable.setWidthPercentage(100);

        if (!invoiceOptions.isHideLogo() && !TextUtils.isEmpty(invoiceOptions.getLogoId())) {
            Bitmap logo = loadPhoto(invoiceOptions.getLogoId());
            if (logo != null) {
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                Image imageLogo = TextAndExportUtils.compressToImage(logo, Bitmap.CompressFormat.PNG, 80, stream1);
                PdfPCell imageCell = new PdfPCell();
                imageCell.setBorder(Rectangle.NO_BORDER);
                // The logo row is fixed at 90 points.
                imageCell.setFixedHeight(90);
                imageCell.setImage(imageLogo);
                leftTable.addCell(imageCell);
            }
        }
        // The company name prints in 18 point in the header text color, behind the show-company
        // option.
        if (invoiceOptions.isShowCompany()) {
            if (companyInfo != null) {
                Font logoName = new Font(baseFont);
                logoName.setSize(18);
                logoName.setColor(headFontColor);
                String companyName = companyInfo.getName();
                Phrase compName = new Phrase(companyName, logoName);
                PdfPCell logoNameCell = new PdfPCell(compName);
                logoNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                logoNameCell.setBorderWidth(0);
                leftTable.addCell(logoNameCell);
            }
        }

        // Two columns of company lines, 6 points below the name.
        PdfPTable companyTable = new PdfPTable(2);
        companyTable.setWidthPercentage(100);
        companyTable.setSpacingBefore(6);
        whiteFont.setSize(12);

        if (companyInfo != null) {

            PdfPTable company_left = TextAndExportUtils.newTable(1, 100);
            PdfPCell companyInfoCell = new PdfPCell();
            // no border
            companyInfoCell.setBorderWidth(0);

            String compName = companyInfo.getName();
            String compAddr1 = companyInfo.getAddress0();
            String compAddr2 = companyInfo.getAddress1();
            String compCity = companyInfo.address2;
            // compMobile holds the fax value; the right column prints it first, then the phone,
            // the email and the tax line.
            String compMobile = companyInfo.getFax();
            String compPhone = companyInfo.getPhone();
            String compEmail = companyInfo.getEmail();
            String compTaxnumber = companyInfo.getTaxId();
            String compTaxname = companyInfo.getTaxName();
            // An empty tax name falls back to the tax_id resource string.
            if (TextUtils.isEmpty(compTaxname))
                compTaxname = context.getResources().getString(R.string.tax_id);

            if (!TextUtils.isEmpty(compName)) {
                TextAndExportUtils.setPhraseAndAdd(compName, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            if (!TextUtils.isEmpty(compAddr1)) {
                TextAndExportUtils.setPhraseAndAdd(compAddr1, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            if (!TextUtils.isEmpty(compAddr2)) {
                TextAndExportUtils.setPhraseAndAdd(compAddr2, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            if (!TextUtils.isEmpty(compCity)) {
                TextAndExportUtils.setPhraseAndAdd(compCity, whiteFont, companyInfoCell, company_left, companyInfoCell);
            }
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorderWidth(0);
            cell1.addElement(company_left);

            companyTable.addCell(cell1);

            PdfPTable company_right = TextAndExportUtils.newTable(1, 100);
            if (!TextUtils.isEmpty(compMobile)) {
                TextAndExportUtils.setPhraseAndAdd(compMobile, whiteFont, cell1, company_right, cell1);
            }
            if (!TextUtils.isEmpty(compPhone)) {
                TextAndExportUtils.setPhraseAndAdd(compPhone, whiteFont, cell1, company_right, cell1);
            }
            if (!TextUtils.isEmpty(compEmail)) {
                TextAndExportUtils.setPhraseAndAdd(compEmail, whiteFont, cell1, company_right, cell1);
            }
            // The tax line needs a non-empty tax id and the show-tax-id option.
            if (!TextUtils.isEmpty(compTaxnumber) && invoiceOptions.isShowTaxId()) {
                String tax = TextHelper.concatThree(compTaxname, ": ", compTaxnumber);
                TextAndExportUtils.setPhraseAndAdd(tax, whiteFont, cell1, company_right, cell1);
            }

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.NO_BORDER);
            cell2.addElement(company_right);

            companyTable.addCell(cell2);
        }

        PdfPCell headInforCell = new PdfPCell();
        headInforCell.setBorder(Rectangle.NO_BORDER);
        headInforCell.addElement(companyTable);
        leftTable.addCell(headInforCell);

        PdfPCell leftTableCell = new PdfPCell();
        leftTableCell.setBorder(Rectangle.NO_BORDER);
        leftTableCell.setBackgroundColor(tColor);
        // 12 points of padding on all sides except 4 on the right, toward the other half.
        leftTableCell.setPadding(12);
        leftTableCell.setPaddingRight(4);
        leftTableCell.addElement(leftTable);
        headTable.addCell(leftTableCell);

        // ############Right Table############

        PdfPTable rightTable = new PdfPTable(1);
        rightTable.setWidthPercentage(100);

        // The title joins the upper-cased kind label, " #", the prefix and the number, e.g.
        // "INVOICE #INV-7".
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

        Font titleFont = new Font(baseFont);
        titleFont.setSize(18);
        titleFont.setColor(headFontColor);
        PdfPCell titleCell = new PdfPCell();
        titleCell.setBorder(Rectangle.NO_BORDER);
        titleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        titleCell.setPhrase(new Phrase(title, titleFont));
        rightTable.addCell(titleCell);

        // Date, terms and due date as right-aligned label/value pairs in the header.
        PdfPTable rightInforTable = TextAndExportUtils.newTable(2, 100);
        PdfPCell rightInforCell = new PdfPCell();
        rightInforCell.setBorder(Rectangle.NO_BORDER);
        rightInforCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        whiteFont.setSize(12);

        // Invoice/estimate Date
        String labelDate = date_type == 0 ? lb.invoiceDate : lb.estimateDate;
        // The ternary picks invoiceDate for kind 0 and estimateDate otherwise.
        TextAndExportUtils.setPhraseAndAdd(labelDate, whiteFont, rightInforCell, rightInforTable, rightInforCell);

        String invoiceDate = singleInvoice.get("invoiceDate");
        // An empty date adds an empty value cell.
        if (!TextUtils.isEmpty(invoiceDate)) {
            rightInforCell.setPhrase(new Phrase(invoiceDate, whiteFont));
        } else {
            TextAndExportUtils.setPhrase("", rightInforCell);
        }
        rightInforTable.addCell(rightInforCell);

        // Terms, only for invoice
        if (date_type == 0) {
            // Terms and due date only for invoices, each behind its option.
            if (invoiceOptions.isShowPayment()) {
                String labelTerm = lb.terms;
                rightInforCell.setPhrase(new Phrase(labelTerm, whiteFont));
                rightInforTable.addCell(rightInforCell);

                if (!TextUtils.isEmpty(singleInvoice.get("termDay"))) {
                    // Terms print as "NET " plus the stored day count.
                    String term = "NET " + singleInvoice.get("termDay");
                    rightInforCell.setPhrase(new Phrase(term, whiteFont));
                } else {
                    TextAndExportUtils.setPhrase("", rightInforCell);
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
                    TextAndExportUtils.setPhrase("", rightInforCell);
                }
                rightInforTable.addCell(rightInforCell);
            }
        }

        PdfPCell inforCell = new PdfPCell();
        inforCell.setBorder(Rectangle.NO_BORDER);
        inforCell.addElement(rightInforTable);
        rightTable.addCell(inforCell);

        double balance = 0;
        String balanceStr = singleInvoice.get("balance");
        try {
            // A failed parse leaves balance at 0.
            balance = Double.parseDouble(balanceStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only invoices show the amount due in the header.
        if (date_type == 0) {
            // Due amount
            PdfPCell dueCell = new PdfPCell();
            dueCell.setBorder(Rectangle.NO_BORDER);
            // 92 points of top padding push the amount down toward the bottom of the header.
            dueCell.setPaddingTop(92);
            dueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            Font dueFont = new Font(baseFont);
            dueFont.setSize(24);
            dueFont.setColor(headFontColor);

            // The amount is built from the parsed balance, not the stored text, so an unparsable
            // value appears as 0.
            String dueAmountStr = CommonUtils.appendDouble(new StringBuilder(), currencySymbol, balance);
            dueCell.setPhrase(new Phrase(dueAmountStr, dueFont));
            rightTable.addCell(dueCell);

            // The label row reuses dueCell with 2 points of top padding, so the label sits right
            // under the amount.
            dueCell.setPaddingTop(2);
            String labelDue = lb.balanceDue;
            dueCell.setPhrase(new Phrase(labelDue, whiteFont));
            rightTable.addCell(dueCell);
        }

        PdfPCell rightTableCell = new PdfPCell();
        rightTableCell.setBorder(Rectangle.NO_BORDER);
        rightTableCell.setBackgroundColor(tColor);
        // Padding is 12 except 4 on the left, toward the other half.
        rightTableCell.setPadding(12);
        rightTableCell.setPaddingLeft(4);
        rightTableCell.addElement(rightTable);
        headTable.addCell(rightTableCell);

        document.add(headTable);

        // ############Bill to############
        float[] bt = {1, 8};
        // Bill-to table weighted 1:8 at 96% width, 24 points below the header.
        PdfPTable billTo = new PdfPTable(bt);
        billTo.setWidthPercentage(96);
        billTo.setSpacingBefore(24);

        PdfPCell billToCell = new PdfPCell();
        billToCell.setBorder(Rectangle.NO_BORDER);

        String labelBill = lb.billTo;
        billToCell.setPhrase(new Phrase(labelBill, blackBoldFont));
        billTo.addCell(billToCell);

        String client_name = clientInfo.getName();
        billToCell.setPhrase(new Phrase(client_name, blackFont));
        billTo.addCell(billToCell);

        // The phone gets its own row after an empty label cell.
        if (!TextUtils.isEmpty(clientInfo.getPhone())) {
            billToCell.setPhrase(new Phrase(""));
            billTo.addCell(billToCell);

            String client_contact = clientInfo.getPhone();
            billToCell.setPhrase(new Phrase(client_contact, blackFont));
            billTo.addCell(billToCell);
        }

        // The address lines join into one string with spaces, e.g. "12 Main St", "Apt 4" and
        // "Springfield" give "12 Main St Apt 4 Springfield"; trim checks whether anything but
        // spaces was collected.
        String client_address = "";
        if (!TextUtils.isEmpty(clientInfo.getAddress0()))
            client_address += clientInfo.getAddress0() + " ";
        if (!TextUtils.isEmpty(clientInfo.getAddress1()))
            client_address += clientInfo.getAddress1() + " ";
        if (!TextUtils.isEmpty(clientInfo.getAddress2()))
            client_address += clientInfo.getAddress2();

        if (!TextUtils.isEmpty(client_address.trim())) {
            billToCell.setPhrase(new Phrase(""));
            billTo.addCell(billToCell);
            TextAndExportUtils.setPhraseAndAdd(client_address, blackFont, billToCell, billTo, billToCell);
        }

        document.add(billTo);

        //######################### Table #########################
        ArrayList<Float> columnWidthsList = new ArrayList<>();

        // Same width rule: description 3, optional columns 1, amount last.
        if (invoiceOptions.isShowItemCode()) {
            columnWidthsList.add(1.0f);
        }

        columnWidthsList.add(3.0f);

        if (invoiceOptions.isShowTax()) {
            columnWidthsList.add(1.0f);
        }

        if (invoiceOptions.isShowQuantity()) {
            columnWidthsList.add(1.0f);
        }

        if (invoiceOptions.isShowPrice()) {
            columnWidthsList.add(1.0f);
        }

        columnWidthsList.add(1.0f);

        // 设置表头
        float[] columnWidths = new float[columnWidthsList.size()];

        for (int i = 0; i < columnWidthsList.size(); i++) {
            columnWidths[i] = columnWidthsList.get(i);
        }

        // 96% width, 24 points above, header row repeated on each page.
        PdfPTable table = new PdfPTable(columnWidths);
        table.setWidthPercentage(96);
        table.setSpacingBefore(24);
        table.setHeaderRows(1);

        // Header cells have no fill and no border, are 56 points high, and use the theme-colored
        // 12-point font.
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

        cells.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 12 points of left padding on the description label and the later labels.
        cells.setPaddingLeft(12);
        String labelDesc = lb.description;
        cells.setPhrase(new Phrase(labelDesc, tHeadFont));
        table.addCell(cells);

        cells.setHorizontalAlignment(Element.ALIGN_CENTER);

        if (invoiceOptions.isShowPrice()) {
            String labelPrice = lb.unitPrice;
            cells.setPhrase(new Phrase(labelPrice, tHeadFont));
            table.addCell(cells);
        }

        if (invoiceOptions.isShowQuantity()) {
            String labelQty = lb.quantity;
            cells.setPhrase(new Phrase(labelQty, tHeadFont));
            table.addCell(cells);
        }

        if (invoiceOptions.isShowTax()) {
            // "0" gives "(Excl.)", any other value "(Incl.)".
            if ("0".equals(isTaxInclusive)) {
                String labelTax = TextAndExportUtils.appendBoth(new StringBuilder(), lb.tax, "(Excl.)");
                cells.setPhrase(new Phrase(labelTax, tHeadFont));
            } else {
                String labelTax = TextAndExportUtils.appendBoth(new StringBuilder(), lb.tax, "(Incl.)");
                cells.setPhrase(new Phrase(labelTax, tHeadFont));
            }
            table.addCell(cells);
        }

        String labelAmount = lb.amount;
        cells.setPhrase(new Phrase(labelAmount, tHeadFont));
        table.addCell(cells);

        // 添加数据
        for (int rowIndex = 0; rowIndex < it_data.size(); rowIndex++) {
            // Each row map adds one cell per visible column in header order.
            Map<String, String> row = it_data.get(rowIndex);

            int LoopCounter = rowIndex;

            PdfPCell it_cell = new PdfPCell();
            it_cell.setPaddingTop(16);
            it_cell.setPaddingBottom(16);
            it_cell.setPaddingLeft(6);
            it_cell.setPaddingRight(6);
            it_cell.setBorder(Rectangle.NO_BORDER);
            it_cell.setUseAscender(true);
            it_cell.setVerticalAlignment(Element.ALIGN_TOP);

            // Even rows (0, 2, ...) are filled with tbBgColor and odd rows are left clear; each
            // new cell repeats the test so the whole row matches.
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
                // A blank or "null" code prints as a space.
                if (TextUtils.isEmpty(itemCode) || "null".equals(itemCode))
                    itemCode = " ";

                it_cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                it_cell.setPhrase(new Phrase(itemCode, blackFont));
                table.addCell(it_cell);
            }

            // Fresh cell for the name and description paragraphs.
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(16);
            cell2.setPaddingBottom(16);
            cell2.setPaddingLeft(6);
            cell2.setPaddingRight(6);
            cell2.setBorder(Rectangle.NO_BORDER);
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

            // A blank or "null" description becomes a space.
            if (TextUtils.isEmpty(itemDesc) || "null".equals(itemDesc))
                itemDesc = " ";

            Paragraph pg2 = new Paragraph(itemDesc, greyFont);
            pg2.setPaddingTop(0);
            // Padding belongs to the cell, so this 12-point left padding applies to the whole cell
            // and to its copies used for price, quantity and tax.
            cell2.setPaddingLeft(12);
            cell2.addElement(pg2);

            table.addCell(cell2);

            // cell2 becomes the template for the remaining cells of the row.
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);

            if (invoiceOptions.isShowPrice()) {
                String itemRate = row.get("unit_price");
                itemRate = TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, itemRate);
                cell2.setPhrase(new Phrase(itemRate, blackFont));
                table.addCell(cell2);
            }

            if (invoiceOptions.isShowQuantity()) {
                String itemQty = row.get("qty");
                TextAndExportUtils.setPhraseAndAdd(itemQty, blackFont, cell2, table, cell2);
            }

            if (invoiceOptions.isShowTax()) {
                String itemTaxe = row.get("tax");
                String tax;

                // Rates above 0 print with "%"; zero, negative, missing or unparsable rates print
                // the no_tax string.
                if (itemTaxe != null) {
                    double Dtax = 0;
                    try {
                        Dtax = Double.parseDouble(itemTaxe);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (Dtax > 0)
                        tax = TextAndExportUtils.appendBoth(new StringBuilder(), row.get("tax"), "%");
                    else
                        tax = context.getResources().getString(R.string.no_tax);
                } else {
                    tax = context.getResources().getString(R.string.no_tax);
                }

                TextAndExportUtils.setPhraseAndAdd(tax, blackFont, cell2, table, cell2);
            }

            //Item Amount
            PdfPCell it_cell_end = new PdfPCell();
            // Fresh amount cell with the same alternating fill.
            it_cell_end.setPaddingTop(16);
            it_cell_end.setPaddingBottom(16);
            it_cell_end.setPaddingLeft(6);
            it_cell_end.setPaddingRight(6);
            it_cell_end.setBorder(Rectangle.NO_BORDER);
            it_cell_end.setUseAscender(true);

            it_cell_end.setVerticalAlignment(Element.ALIGN_TOP);
            if (LoopCounter % 2 == 0)
                it_cell_end.setBackgroundColor(tbBgColor);
            else
                it_cell_end.setBackgroundColor(null);

            String itemAmountCur = TextAndExportUtils.appendBoth(new StringBuilder(), currencySymbol, itemAmount);

            Paragraph pg3 = new Paragraph(itemAmountCur, blackFont);
            pg3.setAlignment(Element.ALIGN_CENTER);

            it_cell_end.addElement(pg3);

            // Non-zero discounts add a gray line: negative ones with the absolute value, positive
            // ones as stored.
            if (!TextUtils.isEmpty(itemDiscount)) {
                try {
                    double itemDiscD = Double.parseDouble(itemDiscount);
                    if (itemDiscD != 0) {
                        String discountStr;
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
        // Footer at 96% width, 24 points below the items: payment left, totals right.
        footer.setWidthPercentage(96);
        footer.setSpacingBefore(24);

        PdfPCell payCell = new PdfPCell();
        payCell.setBorder(Rectangle.NO_BORDER);

        // Payment details need an invoice and a set-up PaymentInfo.
        if (date_type == 0 && paymentInfo.setup) {
            payCell.setPaddingRight(12);

            PdfPTable payTable = new PdfPTable(2);
            payTable.setWidthPercentage(100);

            PdfPCell payTCell = new PdfPCell();
            payTCell.setBorder(Rectangle.NO_BORDER);
            payTCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            payTCell.setColspan(2);
            payTCell.setPaddingTop(4);
            payTCell.setPaddingBottom(4);
            payTCell.setPaddingRight(12);

            PdfPCell payCel = new PdfPCell();
            payCel.setPaddingBottom(4);
            payCel.setPaddingTop(4);
            payCel.setPaddingRight(12);
            payCel.setBorder(Rectangle.NO_BORDER);
            payCel.setHorizontalAlignment(Element.ALIGN_LEFT);

            // sortCode holds the bank name; the three values are read before the bank check and
            // printed only inside it.
            String recipientPayee = paymentInfo.getPayServiceName();
            String sortCode = paymentInfo.getBankName();
            String accountNumber = paymentInfo.getBankNumber();

            // Bank Transfer
            if (paymentInfo.isBankAccept()) {
                // Bank rows in order payee, bank, account number; blank or "null" values print as
                // a space.
                String pay_by = lb.instruction;
                payTCell.setPhrase(new Phrase(pay_by, logoFont));
                payTable.addCell(payTCell);

                String bank_transfer = context.getResources().getString(R.string.bank_transfer);
                payTCell.setPhrase(new Phrase(bank_transfer, greyFont));
                payTable.addCell(payTCell);

                String bank_account_name = TextAndExportUtils.appendBoth(new StringBuilder(), lb.payee, ":");
                payCel.setPhrase(new Phrase(bank_account_name, blackFont));
                payTable.addCell(payCel);

                if (TextUtils.isEmpty(recipientPayee) || "null".equals(recipientPayee))
                    recipientPayee = " ";

                payCel.setPhrase(new Phrase(recipientPayee, blackFont));
                payTable.addCell(payCel);

                String bank_sort_code = TextAndExportUtils.appendBoth(new StringBuilder(), lb.bank, ":");
                payCel.setPhrase(new Phrase(bank_sort_code, blackFont));
                payTable.addCell(payCel);

                if (TextUtils.isEmpty(sortCode) || "null".equals(sortCode))
                    sortCode = " ";

                payCel.setPhrase(new Phrase(sortCode, blackFont));
                payTable.addCell(payCel);

                String bank_account_number = TextAndExportUtils.appendBoth(new StringBuilder(), lb.accountNumber, ":");
                payCel.setPhrase(new Phrase(bank_account_number, blackFont));
                payTable.addCell(payCel);

                if (TextUtils.isEmpty(accountNumber) || "null".equals(accountNumber))
                    accountNumber = " ";

                TextAndExportUtils.setPhraseAndAdd(accountNumber, blackFont, payCel, payTable, payCel);
            }

            // Paypal
            String payPalUrl = buildPayPalUrl(singleInvoice);
            // A null URL hides the PayPal part.
            if (paymentInfo.isPaypalAccept() && payPalUrl != null) {
                String pay_by = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");
                payTCell.setPhrase(new Phrase(pay_by, greyFont));
                payTable.addCell(payTCell);

                String billAccount = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                payCel.setPhrase(new Phrase(billAccount, blackFont));
                payTable.addCell(payCel);

                String paypalAccount = paymentInfo.getPaypalAccount();
                if (TextUtils.isEmpty(paypalAccount) || "null".equals(paypalAccount))
                    paypalAccount = " ";

                payCel.setPhrase(new Phrase(paypalAccount, blackFont));
                payTable.addCell(payCel);

                PdfPCell paypalCell = new PdfPCell();
                paypalCell.setColspan(2);
                paypalCell.setBorder(Rectangle.NO_BORDER);
                paypalCell.setPaddingRight(12);
                paypalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                // The button row is fixed at 42 points.
                paypalCell.setFixedHeight(42);

                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                // The bundled button is PNG-encoded at quality 100 and drawn at 75%.
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal).compress(Bitmap.CompressFormat.PNG, 100, stream1);
                Image img = Image.getInstance(stream1.toByteArray());
                img.scalePercent(75);
                Chunk c = new Chunk(img, 0, 0, true);
                // Only a positive balance links the button.
                if (balance > 0) {
                    c.setAnchor(payPalUrl);
                }
                paypalCell.addElement(c);
                payTable.addCell(paypalCell);

                Font pLogo = new Font(baseFont);
                pLogo.setSize(8);
                pLogo.setColor(new BaseColor(88, 88, 88));
                // payTCell is replaced by the slogan cell, which the note below reuses.
                payTCell = new PdfPCell();
                payTCell.setColspan(2);
                payTCell.setBorder(Rectangle.NO_BORDER);
                payTCell.setPaddingRight(12);
                payTCell.setVerticalAlignment(Element.ALIGN_TOP);
                payTCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                payTCell.setPhrase(new Phrase("The safer, easier way to pay", pLogo));
                payTable.addCell(payTCell);
            }

            // payment note
            String paymentNote = paymentInfo.getOtherInstruction();
            // A blank or "null" note is skipped.
            if (!TextUtils.isEmpty(paymentNote) && !"null".equals(paymentNote)) {
                payTCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                payTCell.setPaddingTop(8);
                payTCell.setPhrase(new Phrase(paymentNote, blackFont));
                payTable.addCell(payTCell);
            }

            payCell.addElement(payTable);

        }
        // payCell is always added so the totals stay in the right column.
        footer.addCell(payCell);

        // ############total############

        PdfPCell totalCell = new PdfPCell();
        totalCell.setBorder(Rectangle.NO_BORDER);
        // 12 points separate the totals from the payment column.
        totalCell.setPaddingLeft(12);
        PdfPTable totalTable = TextAndExportUtils.newTable(2, 100);
        // cell55 is the totals template, switching alignment between labels and values.
        PdfPCell cell55 = new PdfPCell();
        cell55.setBorder(Rectangle.NO_BORDER);
        cell55.setPaddingTop(8);
        cell55.setPaddingBottom(8);
        cell55.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
        String labelSubtotal = lb.subtotal;
        cell55.setPhrase(new Phrase(labelSubtotal, blackFont));
        totalTable.addCell(cell55);

        cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);

        // The subtotal prints as stored.
        String subTotal = currencySymbol + singleInvoice.get("subtotal");

        cell55.setPhrase(new Phrase(subTotal, blackFont));
        totalTable.addCell(cell55);

        String discount_amount = singleInvoice.get("discount_amount");
        try {
            // A non-zero amount adds a discount (negative) or markup (positive) row with the
            // absolute value.
            double discountAmount = Double.parseDouble(discount_amount);

            if (discountAmount != 0) {
                String discountText;
                cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
                if (discountAmount < 0) {
                    discountText = context.getResources().getString(R.string.discount_from_subtotal);
                    cell55.setPhrase(new Phrase(discountText, blackFont));
                    totalTable.addCell(cell55);
                } else {
                    discountText = context.getResources().getString(R.string.markup_to_subtotal);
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
        // "0" gives "(Excl.)", any other value "(Incl.)".
        if ("0".equals(isTaxInclusive)) {
            labelTax = CommonUtils.concat(labelTax, "(Excl.)");
        } else {
            labelTax = CommonUtils.concat(labelTax, "(Incl.)");
        }
        cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell55.setPhrase(new Phrase(labelTax, blackFont));
        totalTable.addCell(cell55);

        cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Tax and total print as stored text.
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

        // Only invoices get the paid row; the amount due sits in the header.
        if (date_type == 0) {
            // The bottom padding is set before the paid cells are copied.
            cell55.setPaddingBottom(12);
            cell55.setHorizontalAlignment(Element.ALIGN_LEFT);
            String labelPaid = lb.paid;
            cell55.setPhrase(new Phrase(labelPaid, blackFont));
            totalTable.addCell(cell55);

            cell55.setHorizontalAlignment(Element.ALIGN_RIGHT);
            String paidAmount = currencySymbol + singleInvoice.get("paid");
            cell55.setPhrase(new Phrase(paidAmount, blackFont));
            totalTable.addCell(cell55);

            // A balance of 0 or less adds the paid stamp to the totals cell.
            if (balance <= 0) {
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                Image imageLogo = TextAndExportUtils.compressToImage(BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid), Bitmap.CompressFormat.PNG, 100, stream1);
                ImageCellEvent imageCellEvent = new ImageCellEvent(imageLogo);
                totalCell.setCellEvent(imageCellEvent);
            }
        }

        totalCell.addElement(totalTable);
        footer.addCell(totalCell);

        document.add(footer);

        // ############Note############
        PdfPTable note = new PdfPTable(1);
        // Notes at 96% width, 48 points below the totals.
        note.setWidthPercentage(96);
        note.setSpacingBefore(48);

        PdfPCell ntCell = new PdfPCell();
        ntCell.setBorder(Rectangle.NO_BORDER);
        ntCell.setPaddingTop(4);
        ntCell.setPaddingBottom(4);
        ntCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        ntCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        String noteStr = singleInvoice.get("comment");
        // Comments need non-empty text; the title uses the theme-colored 16-point font.
        if (!TextUtils.isEmpty(noteStr)) {
            String note_bank = lb.comments;
            ntCell.setPhrase(new Phrase(note_bank, logoFont));
            note.addCell(ntCell);

            ntCell.setPhrase(new Phrase(noteStr, blackFont));
            ntCell.setExtraParagraphSpace(6);
            note.addCell(ntCell);
        }

//        Terms
        if (invoiceOptions.isTermsOn() && !TextUtils.isEmpty(invoiceOptions.getTerms())) {
            // Terms get 24 points above the title, then padding returns to 4 for the text.
            ntCell.setPaddingTop(24);
            String terms = lb.termsConditions;
            ntCell.setPhrase(new Phrase(terms, logoFont));

            note.addCell(ntCell);
            ntCell.setPaddingTop(4);
            String term_con = invoiceOptions.getTerms();
            Paragraph pParagraph = new Paragraph(term_con, blackFont);

            pParagraph.setExtraParagraphSpace(6);
            ntCell.addElement(pParagraph);
            note.addCell(ntCell);

        }
        document.add(note);

        if (invoiceOptions.isAddSign()) {
            // Signature
            Bitmap signature = loadSignature(invoiceOptions.getSignId());
            // The signature block needs the option and a loadable bitmap.
            if (signature != null) {
                PdfPTable signTable = new PdfPTable(1);
                signTable.setSpacingBefore(48);
                signTable.setWidthPercentage(96);

                PdfPCell signCell = new PdfPCell();
                signCell.setBorder(Rectangle.NO_BORDER);
                signCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                signCell.setFixedHeight(70);

                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                Image imageLogo = TextAndExportUtils.compressToImage(signature, Bitmap.CompressFormat.PNG, 80, stream1);

                float w = imageLogo.getWidth();
                float h = 70;
                // rw is the signature width at 70 points; a 300x150 bitmap gives 140 and an x
                // offset of 595 - 140 - 16 = 439.
                float rw = h / imageLogo.getHeight() * w;

                Chunk c = new Chunk(imageLogo, PageSize.A4.getWidth() - rw - 16, 0, true);
                signCell.addElement(c);
                signTable.addCell(signCell);

                long signDate = invoiceOptions.getSignDate();
                // A stored date of 0 prints the current time.
                if (signDate == 0)
                    signDate = System.currentTimeMillis();

                Font signDateFont = new Font(baseFont);
                signDateFont.setColor(new BaseColor(64, 64, 64));
                signDateFont.setSize(16f);
                PdfPCell signDateCell = new PdfPCell();
                signDateCell.setBorder(Rectangle.NO_BORDER);
                signDateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                String date = AppUtils.formatDottedDate(signDate);
                signDateCell.setPhrase(new Phrase(date, signDateFont));
                signDateCell.setPaddingTop(16);

                signTable.addCell(signDateCell);

                PdfPCell insideCell = new PdfPCell();
                insideCell.setPaddingLeft(12);
                insideCell.setPaddingRight(12);
                insideCell.setBorder(Rectangle.NO_BORDER);
                insideCell.addElement(signTable);

                // signTable is added to the document directly.
                document.add(signTable);
            }
        }


        // Add inner pictures
        if (singleInvoice.containsKey("in_attachments")) {
            // Attachments: newline-separated names, one page each.
            String att = singleInvoice.get("in_attachments");
            if (!TextUtils.isEmpty(att)) {
                // Each line of the attachment list names one image, read from
                // <baseDir>/Image/crop/<name>.jpg and placed on its own new page. A missing or
                // unreadable image is printed and skipped, and the rest still render.
                String[] attArray = att.split("\\n");
                // The page width and height are read once; marginw is the combined 24 points of
                // both margins.
                float width = document.getPageSize().getWidth();
                float height = document.getPageSize().getHeight();
                float marginw = 12 * 2;

                float w1 = width - marginw;
                float h1 = height - marginw;

                for (int i = 0; i < attArray.length; i++) {
                    try {
                        document.newPage();

                        String name = attArray[i] + ".jpg";
                        Image image = Image.getInstance(baseDir + "/Image/crop/" + name);

                        float w3 = document.getPageSize().getWidth() - marginw;
                        float h3 = document.getPageSize().getHeight() - marginw;
                        image.scaleToFit(w3, h3);

                        float w2 = image.getWidth();
                        float h2 = image.getHeight();
                        float ws = w1 / w2;
                        float hs = h1 / h2;
                        // The smaller ratio keeps the whole image inside the 571 by 818 box.
                        float ratio = Math.min(ws, hs);
                        float realWidth = w2 * ratio;
                        float realHeight = h2 * ratio;
                        float wx = (width - realWidth) / 2;
                        // The top edge lands 12 points below the page top: 842 - realHeight - 12.
                        float hy = height - realHeight - 12;
                        image.setAbsolutePosition(wx, hy);
                        document.add(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // close finishes the file.
        document.close();

        // Returns the path written above.
        return pdf_file_path;
    }

    /**
     * Loads <baseDir>/Image/photos/<f_name>.png. Returns null for a blank name or a missing file.
     * BitmapFactory also returns null for a file it cannot decode, so callers must check the
     * result.
     */
    public final Bitmap loadPhoto(String f_name) {
        // A null or empty name returns null before any file access.
        if (TextUtils.isEmpty(f_name))
            return null;

        // The folder is baseDir + "/Image/photos"; ".png" is appended, so "logo1" reads
        // <baseDir>/Image/photos/logo1.png.
        File photo_folder = new File(TextAndExportUtils.appendBoth(new StringBuilder(), baseDir, "/Image/photos"));
        f_name = CommonUtils.concat(f_name, ".png");
        File f1 = new File(photo_folder, f_name);
        // decodeFile loads the full bitmap; the builders then compress it to PNG for iText.
        if (f1.exists())
            return BitmapFactory.decodeFile(f1.getPath());
        return null;
    }

    /**
     * Without a company a header row lacks cells, and an incomplete row is not drawn: empty
     * borderless cells complete it.
     */
    private static void completeRow(PdfPTable table) {
        // completeRow fills the gap with copies of the default cell, so the default cell is made
        // borderless first; otherwise the filler cells would draw the default box border.
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        // Adds as many default cells as the unfinished last row needs, e.g. one cell for a
        // two-column row that holds one cell.
        table.completeRow();
    }

    /**
     * Builds the PayPal checkout link for the invoice balance. currency and currencyCodes are
     * parallel: the position of MyApplication.currencyName in one picks the code in the other. Returns
     * null when the app currency is not listed.
     */
    public final String buildPayPalUrl(Map<String, String> row_inf) {
        // Only currencies listed in currencyNames get a link; any other app currency returns null,
        // and the callers then leave out the PayPal part.
        if (currencyNames.contains(MyApplication.currencyName)) {
            // The name's position picks the code from the parallel currencyCodes array.
            int indexCurrency = currencyNames.indexOf(MyApplication.currencyName);
            String curCode = currencyCodes[indexCurrency];

            // The amount sent is the balance, not the total.
            String total = row_inf.get("balance");
            String totalStr = "";

            if (!TextUtils.isEmpty(total)) {
                // These currencies are sent without decimals
                if (indexCurrency == 8 || indexCurrency == 10 || indexCurrency == 13) {
                    // intValue drops the fraction without rounding: "99.9" sends 99, and text that
                    // BigDecimal cannot parse sends 0.
                    try {
                        totalStr = totalStr + new BigDecimal(total).intValue();
                    } catch (Exception e) {
                        totalStr = "0";
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Other currencies round half up to two places and then pass through
                        // float, so "12.345" sends 12.35 and "12.5" sends 12.5, not 12.50.
                        totalStr = totalStr + new BigDecimal(total).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                    } catch (Exception e) {
                        totalStr = "0";
                        e.printStackTrace();
                    }
                }
            } else
                totalStr = "0";

            String url = "https://payments.example/checkout?";
            // The query carries the user email, encoded by Uri.encode, then the amount and the
            // currency code as they are.
            return url + "email=" + Uri.encode(MyApplication.userEmail) + "&total=" + totalStr + "&currency=" + curCode;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as loadPhoto, but reads from <baseDir>/Image/signature.
     */
    public final Bitmap loadSignature(String f_name) {
        // A null or empty name returns null before any file access.
        if (TextUtils.isEmpty(f_name))
            return null;

        // The folder is baseDir + "/Image/signature"; ".png" is appended, so "sig1" reads
        // <baseDir>/Image/signature/sig1.png.
        File signature_folder = new File(TextAndExportUtils.appendBoth(new StringBuilder(), baseDir, "/Image/signature"));
        f_name = CommonUtils.concat(f_name, ".png");
        File f1 = new File(signature_folder, f_name);
        // A missing file returns null, and the builders then leave out the signature block and its
        // date.
        if (f1.exists()) {
            return BitmapFactory.decodeFile(f1.getPath());
        }
        return null;
    }
}
