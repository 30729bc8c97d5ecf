package app.invoice.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;
import app.invoice.draw.CommonUtils;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Lays out and writes invoice and estimate PDFs.
public final class InvoicePdfBuilder {

    /**
     * The symbol is prefixed to every amount with no space, so "$" and "12.50" show "$12.50".
     */
    public String currencySymbol = "$";

    public Context context;

    public String outputDir;

    public List<String> attachments;

    public String baseDir;

    public BaseFont baseFont;

    public int[] colors;

    public int[] accentColors;

    // 在单元格背景上绘制 paid 印章
    public final class ImageCellEvent implements PdfPCellEvent {
        public Image image;

        public ImageCellEvent(Image image) {
            this.image = image;
        }

        @Override
        public final void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
            try {
                PdfContentByte cb = canvas[PdfPTable.BACKGROUNDCANVAS];
                image.scaleAbsolute(90, 90);
                image.setAbsolutePosition(rect.getLeft() - 6, rect.getBottom());
                cb.addImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes outputDir/invoiceId.pdf, replacing any file of that name, and returns its path. Every
     * value read from invoiceData and from each item map is cast to String. clientInfo is
     * dereferenced without a check. companyInfo may be null, and paymentInfo is read only when
     * rendering an invoice.
     */
    public final String createInvoicePdf(String invoiceId, InvoiceOptions options, CustomLabels labels, CompanyInfo companyInfo,
                                         PaymentInfo paymentInfo, ClientInfo clientInfo, ArrayList items, Map invoiceData) throws DocumentException, IOException {

        // date_type must be numeric text. 0 renders an invoice and any other number an estimate. A
        // missing or non-numeric value throws NumberFormatException before the directory or file
        // is touched.
        int dateType = Integer.parseInt((String) invoiceData.get("date_type"));
        String inclusiveTax = (String) invoiceData.get("tax_inclusive");

        File localDirFile = new File(outputDir);
        if (!localDirFile.exists()) {
            localDirFile.mkdirs();
        }

        String temp = outputDir + "/" + invoiceId + ".pdf";
        File outputDirFile = new File(temp);
        if (outputDirFile.exists()) {
            outputDirFile.delete();
        }

        // space (12 pt) is the shared unit for padding and the gaps between sections. The Document
        // below uses 0 for the left, right and top margins so the header band reaches the page
        // edges. Only the bottom margin keeps 12 pt.
        int space = 12;

        // 每个PDF文档都始于创建一个 Document对象
        Document document = new Document(PageSize.A4, 0, 0, 0, space);

        // 创建一个 PdfWriter 实例,并将它绑定到该Document上 pdfWriter
        PdfWriter.getInstance(document, new FileOutputStream(temp));

        // Content can only be added between open and close. The file is complete only after close.
        document.open();

        int templateId = options.getTemplate();

        // colors holds one packed 0xRRGGBB value per template, so the template id must be a valid
        // index into it. For example, 0x3366CC gives red 51, green 102 and blue 204. Any alpha
        // byte is dropped.
        final int colorId = colors[templateId];
        int red = (colorId & 0xff0000) >> 16;
        int green = (colorId & 0xff00) >> 8;
        int blue = (colorId & 0xff);
        final BaseColor backgroundColor = new BaseColor(red, green, blue);

        Font fontSmall = new Font(baseFont);
        fontSmall.setColor(new BaseColor(64, 64, 64));
        fontSmall.setSize(12);
        Font fontSmallBold = new Font(baseFont);
        fontSmallBold.setColor(new BaseColor(64, 64, 64));
        fontSmallBold.setSize(12);
        fontSmallBold.setStyle(Font.BOLD);
        Font fontSmallGrey = new Font(baseFont);
        fontSmallGrey.setColor(new BaseColor(128, 128, 128));
        fontSmallGrey.setSize(12);
        Font fontSmaller = new Font(baseFont);
        fontSmaller.setColor(new BaseColor(64, 64, 64));
        // Despite its name, fontSmaller is 16 pt, larger than fontSmall. It is used for section
        // headings.
        fontSmaller.setSize(16);
        Font fontMain = new Font(baseFont);
        fontMain.setColor(backgroundColor);
        fontMain.setSize(12);

        BaseColor fontWhite = null;
        // Templates 0, 5 and 7 get dark grey header text and all others white. The header fonts
        // are drawn on cells filled with the template's backgroundColor.
        if(templateId == 0 || templateId == 5 || templateId == 7) {
            fontWhite = new BaseColor(64, 64, 64);
        } else {
            fontWhite = new BaseColor(255, 255, 255);
        }

        Font fontLarge = new Font(baseFont);
        fontLarge.setColor(fontWhite);
        fontLarge.setSize(28);

        Font fontHeaderSmall = new Font(baseFont);
        fontHeaderSmall.setColor(fontWhite);
        fontHeaderSmall.setSize(12);
        Font fontHeaderSmaller = new Font(baseFont);
        fontHeaderSmaller.setColor(fontWhite);
        fontHeaderSmaller.setSize(16);

        Image img = null;
        if (!options.isLogoHidden() && !TextUtils.isEmpty(options.getLogoName())) {
            final Bitmap bmp = loadPhoto(options.getLogoName());
            Log.e("logo bt", bmp + "  ");
            // A logo that is hidden, unnamed or fails to load leaves img null. The header then
            // gets no logo cell.
            if (bmp != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                img = org.bouncycastle.jce.provider.a_2.e(bmp, Bitmap.CompressFormat.PNG, 80, stream);
            }
        }

        PdfPTable headerTable = null;

        // With a logo the header has four columns. The logo takes 1/7 of the width, then come the
        // title, address and contact columns at 2/7 each.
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
            headerTable = org.bouncycastle.jce.provider.a_2.f(3, 100);
        }

        // 将基本数据 放在一个单独的表格中然后添加到header里
        PdfPTable basicTable = org.bouncycastle.jce.provider.a_2.f(1, 100);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        String string = "";
        if (dateType == 0) {
            string = labels.invoiceLabel.toUpperCase();
            cell.setPhrase(new Phrase(string, fontLarge));
        } else {
            string = labels.estimateLabel.toUpperCase();
            cell.setPhrase(new Phrase(string, fontLarge));
        }
        basicTable.addCell(cell);

        if (options.isHeaderTextShown()) {
            if (companyInfo != null) {
                string = companyInfo.getHeaderText();
                org.bouncycastle.jce.provider.a_2.t(string, fontHeaderSmaller, cell, basicTable, cell);
            }
        }

        PdfPCell cellLeft = new PdfPCell();
        cellLeft.setBorder(Rectangle.NO_BORDER);
        cellLeft.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellLeft.setBackgroundColor(backgroundColor);

        cellLeft.addElement(basicTable);

        headerTable.addCell(cellLeft);

        // Without companyInfo only the title cell, and the logo if any, go into the header row.
        if (companyInfo != null) {
            String strCompanyName = companyInfo.getName();// 公司名称
            String strAddress1 = companyInfo.getAddress1();
            String strAddress2 = companyInfo.getAddress2();
            String strPhone = companyInfo.getPhone();
            String strFax = companyInfo.getFax();
            String strEmail = companyInfo.getEmail();
            String strWeb = companyInfo.getWebsite();

            String strTaxId1 = companyInfo.getTaxId();
            String strTaxId2 = companyInfo.getTaxIdLabel();
            // An empty tax-id label falls back to the tax_id resource. The line prints as
            // "<label>: <id>" only when the id is set and isTaxIdShown.
            if (TextUtils.isEmpty(strTaxId2)) {
                strTaxId2 = context.getResources().getString(R.string.tax_id);
            }

            // 第一个嵌套表格
            PdfPTable basicTable1 = org.bouncycastle.jce.provider.a_2.f(1, 100);
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorderWidth(0);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setPaddingRight(4);
            if (!TextUtils.isEmpty(strCompanyName)) {
                org.bouncycastle.jce.provider.a_2.t(strCompanyName, fontHeaderSmall, cell1, basicTable1, cell1);
            }
            if (!TextUtils.isEmpty(strAddress1)) {
                org.bouncycastle.jce.provider.a_2.t(strAddress1, fontHeaderSmall, cell1, basicTable1, cell1);
            }
            if (!TextUtils.isEmpty(strAddress2)) {
                org.bouncycastle.jce.provider.a_2.t(strAddress2, fontHeaderSmall, cell1, basicTable1, cell1);
            }

            // 第一个单元格 里面添加表格
            PdfPCell cellRight = new PdfPCell();
            cellRight.setBorder(0);
            cellRight.addElement(basicTable1);

            headerTable.addCell(cellRight);

            // 第二个嵌套嵌套表格
            PdfPTable basicTable2 = new PdfPTable(1);
            basicTable2.setWidthPercentage(100f);
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT); // 水平右对齐
            cell2.setBorder(0);
            if (!TextUtils.isEmpty(strPhone)) {
                org.bouncycastle.jce.provider.a_2.t(strPhone, fontHeaderSmall, cell2, basicTable2, cell2);
            }
            if (!TextUtils.isEmpty(strFax)) {
                org.bouncycastle.jce.provider.a_2.t(strFax, fontHeaderSmall, cell2, basicTable2, cell2);
            }

            if (!TextUtils.isEmpty(strEmail)) {
                org.bouncycastle.jce.provider.a_2.t(strEmail, fontHeaderSmall, cell2, basicTable2, cell2);
            }
            if (!TextUtils.isEmpty(strWeb)) {
                org.bouncycastle.jce.provider.a_2.t(strWeb, fontHeaderSmall, cell2, basicTable2, cell2);
            }
            if (!TextUtils.isEmpty(strTaxId1) && options.isTaxIdShown()) {
                org.bouncycastle.jce.provider.a_2.t(TextHelper.concatThree(strTaxId2, ": ", strTaxId1), fontHeaderSmall, cell2, basicTable2, cell2);

            }

            PdfPCell cellRight1 = new PdfPCell();
            cellRight1.setBorder(0);
            cellRight1.addElement(basicTable2);

            headerTable.addCell(cellRight1);
        }

        // 将 header 添加到 PdfPCell 上
        PdfPCell cellHeader = new PdfPCell();
        // The header table sits in one padded cell, so backgroundColor fills a full-width band
        // with a 12 pt inset.
        cellHeader.setPadding(space);
        cellHeader.setBackgroundColor(backgroundColor);
        cellHeader.setBorder(Rectangle.NO_BORDER);
        cellHeader.addElement(headerTable);

        // 将 header单元格 添加到新的表格里
        PdfPTable tableHeader = new PdfPTable(1);
        tableHeader.setWidthPercentage(100f);
        tableHeader.addCell(cellHeader);
        document.add(tableHeader);

        /* 第二部分 */

        // 2列 左边是clientInfo 右边是发票相关信息
        PdfPTable nestedTable = new PdfPTable(2); // 内部表格
        // Body tables use 96% of the width, centred, leaving 2% on each side since the page
        // margins are 0.
        nestedTable.setWidthPercentage(96);

        // 添加 client info 表格 左
        float[] widthsSummaryTable = {1f, 3f};
        PdfPTable basicSummary1 = new PdfPTable(widthsSummaryTable); // 内部表格
        basicSummary1.setWidthPercentage(100);
        PdfPCell cellClient = new PdfPCell();
        cellClient.setPhrase(new Phrase(labels.billToLabel, fontSmallBold));
        cellClient.setBorder(0);
        basicSummary1.addCell(cellClient);

        // cellClient is one object reused for every row, so its zero border carries through all of
        // them.
        cellClient.setPhrase(new Phrase(clientInfo.getName(), fontSmall));
        basicSummary1.addCell(cellClient);

        // Each extra client line first adds an empty cell in the label column, so the value lines
        // up under the name.
        if (!TextUtils.isEmpty(clientInfo.getAddress1())) {
            cellClient.setPhrase(new Phrase(""));
            basicSummary1.addCell(cellClient);
            cellClient.setPhrase(new Phrase(clientInfo.getAddress1(), fontSmall));
            basicSummary1.addCell(cellClient);
        }

        if (!TextUtils.isEmpty(clientInfo.getAddress2())) {
            cellClient.setPhrase(new Phrase(""));
            basicSummary1.addCell(cellClient);
            cellClient.setPhrase(new Phrase(clientInfo.getAddress2(), fontSmall));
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
        cellClientInfo.setBorder(0);
        cellClientInfo.addElement(basicSummary1);

        nestedTable.addCell(cellClientInfo);

        // 添加发票相关信息 右
        PdfPTable basicSummary2 = new PdfPTable(2); // 内部表格
        basicSummary2.setWidthPercentage(100);

        // cellSummary is reused for every label and value, so the right alignment set here applies
        // to all of them.
        PdfPCell cellSummary = new PdfPCell();
        cellSummary.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cellSummary.setBorder(0);

        // invoice
        if (dateType == 0) {
            cellSummary.setPhrase(new Phrase(labels.invoiceLabel, fontSmallBold));
        } else {
            cellSummary.setPhrase(new Phrase(labels.estimateLabel, fontSmallBold));
        }
        basicSummary2.addCell(cellSummary);

        String strPrefix = "";
        if (dateType == 0) {
            strPrefix = (String) invoiceData.get("in_prefix");
        } else {
            strPrefix = (String) invoiceData.get("es_prefix");
        }

        if (!TextUtils.isEmpty(strPrefix)) {
            org.bouncycastle.jce.provider.a_2.t("#" + strPrefix + (String) invoiceData.get("invoiceNum"), fontSmall, cellSummary, basicSummary2, cellSummary);
        } else {
            org.bouncycastle.jce.provider.a_2.t("#" + (String) invoiceData.get("invoiceNum"), fontSmall, cellSummary, basicSummary2, cellSummary);
        }

        if (dateType == 0) {
            org.bouncycastle.jce.provider.a_2.t(labels.invoiceDateLabel, fontSmallBold, cellSummary, basicSummary2, cellSummary);
        } else {
            org.bouncycastle.jce.provider.a_2.t(labels.estimateDateLabel, fontSmallBold, cellSummary, basicSummary2, cellSummary);
        }

        String str = (String) invoiceData.get("invoiceDate");
        if (!TextUtils.isEmpty(str)) {
            cellSummary.setPhrase(new Phrase(str, fontSmall));
        } else {
            org.bouncycastle.jce.provider.a_2.u("", cellSummary);
        }
        basicSummary2.addCell(cellSummary);

        if (dateType == 0) {
            if (options.isPaymentTermsShown()) {
                cellSummary.setPhrase(new Phrase(labels.termsLabel, fontSmallBold));
                basicSummary2.addCell(cellSummary);

                // termDay "30" prints as "NET 30". An empty value leaves the cell blank.
                if (!TextUtils.isEmpty((CharSequence) invoiceData.get("termDay"))) {
                    str = "NET " + (String) invoiceData.get("termDay");
                    cellSummary.setPhrase(new Phrase(str, fontSmall));
                } else {
                    org.bouncycastle.jce.provider.a_2.u("", cellSummary);
                }
                basicSummary2.addCell(cellSummary);
            }

            if (options.isDueDateShown()) {
                cellSummary.setPhrase(new Phrase(labels.dueDateLabel, fontSmallBold));
                basicSummary2.addCell(cellSummary);

                if (!TextUtils.isEmpty((CharSequence) invoiceData.get("dueDate"))) {
                    str = (String) invoiceData.get("dueDate");
                    cellSummary.setPhrase(new Phrase(str, fontSmall));
                } else {
                    org.bouncycastle.jce.provider.a_2.u("", cellSummary);
                }
                basicSummary2.addCell(cellSummary);
            }
        }

        PdfPCell cellClientInfo2 = new PdfPCell();
        cellClientInfo2.setBorder(0);
        cellClientInfo2.addElement(basicSummary2);

        nestedTable.addCell(cellClientInfo2);

        // 将 2部分 基本信息 添加到PDF
        document.add(nestedTable);

        /* 第三部分 invoice list */

        // 按显示的列确定列宽
        List<Float> valueList = new ArrayList<Float>();
        // Widths need exactly one entry per header cell added below, or cells shift into the wrong
        // columns. Every optional column is 1 wide, so the order here may differ from the header
        // order (item code, description, unit price, quantity, tax, amount). Giving one a
        // different width would need the header order. With all columns shown the widths are
        // {1,3,1,1,1,1}, so the description takes 3/8.
        if (options.isItemCodeShown()) {
            valueList.add(1f);
        }
        valueList.add(3f);
        if (options.isTaxShown()) {
            valueList.add(1f);
        }
        if (options.isQuantityShown()) {
            valueList.add(1f);
        }
        if (options.isUnitPriceShown()) {
            valueList.add(1f);
        }
        valueList.add(1f);

        float[] valueListAr = new float[valueList.size()];
        for (int i = 0; i < valueList.size(); i++) {
            valueListAr[i] = valueList.get(i);
        }

        PdfPTable itemTable = new PdfPTable(valueListAr); // 内部表格

        itemTable.setWidthPercentage(96);
        itemTable.setSpacingBefore(16);
        // The first row is the header and repeats on every page the item table spills onto.
        itemTable.setHeaderRows(1);
        PdfPHeaderCell itemCell = new PdfPHeaderCell();
        itemCell.setFixedHeight(36);

        itemCell.setBorderWidth(0);
        itemCell.setBorderWidthBottom(2);
        itemCell.setBorderColorBottom(backgroundColor);
        itemCell.setBorderWidthTop(2);
        itemCell.setBorderColorTop(backgroundColor);
        itemCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        if (options.isItemCodeShown()) {
            itemCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            itemCell.setPhrase(new Phrase(labels.itemCodeLabel, fontMain));
            itemTable.addCell(itemCell);
        }

        itemCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        itemCell.setPaddingLeft(6);
        itemCell.setPhrase(new Phrase(labels.descriptionLabel, fontMain));
        itemTable.addCell(itemCell);

        itemCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        if (options.isUnitPriceShown()) {
            itemCell.setPhrase(new Phrase(labels.unitPriceLabel, fontMain));
            itemTable.addCell(itemCell);
        }
        if (options.isQuantityShown()) {
            itemCell.setPhrase(new Phrase(labels.quantityLabel, fontMain));
            itemTable.addCell(itemCell);
        }
        if (options.isTaxShown()) {
            // tax_inclusive "0" means exclusive. Any other value, including a missing one, is
            // labelled inclusive. The totals section uses the same rule.
            if ("0".equals(inclusiveTax)) {
                itemCell.setPhrase(new Phrase(org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.taxLabel, "(Excl.)"), fontMain));
            } else {
                itemCell.setPhrase(new Phrase(org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.taxLabel, "(Incl.)"), fontMain));
            }

            itemTable.addCell(itemCell);
        }

        // amount列
        itemCell.setPhrase(new Phrase(labels.amountLabel, fontMain));
        itemTable.addCell(itemCell);

        // Each row must add its cells in the header's column order, using the same show flags. A
        // row that adds a different number of cells shifts every row after it.
        for (Map perItem : (ArrayList<Map>) items) {
            PdfPCell itemCell1 = new PdfPCell();
            itemCell1.setPaddingTop(16);
            itemCell1.setPaddingBottom(16);
            itemCell1.setPaddingLeft(6);
            itemCell1.setPaddingRight(6);
            itemCell1.setBorder(0);
            itemCell1.setBorderWidthBottom(1);
            itemCell1.setUseAscender(true);
            itemCell1.setBorderColorBottom(new BaseColor(0xd3, 0xd3, 0xd3));

            itemCell1.setVerticalAlignment(Element.ALIGN_TOP);

            String nameStr = (String) perItem.get("name");
            String amountStr = (String) perItem.get("amount");
            String discountStr = (String) perItem.get("discount");
            String descStr = (String) perItem.get("description");

            // 设置item code
            if (options.isItemCodeShown()) {
                String itemCodeStr = (String) perItem.get("itemCode");
                // An item code that is missing, empty or the text "null" becomes a single space,
                // so the cell still renders a line.
                if (TextUtils.isEmpty(itemCodeStr) || "null".equals(itemCodeStr)) {
                    itemCodeStr = " ";
                }

                itemCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                itemCell1.setPhrase(new Phrase(itemCodeStr, fontSmall));
                itemTable.addCell(itemCell1);
            }

            PdfPCell itemCell2 = new PdfPCell();
            itemCell2.setPaddingTop(16);
            itemCell2.setPaddingBottom(16);
            itemCell2.setPaddingLeft(6);
            itemCell2.setPaddingRight(6);
            itemCell2.setBorder(0);
            itemCell2.setBorderWidthBottom(1);
            itemCell2.setUseAscender(true);
            itemCell2.setBorderColorBottom(new BaseColor(0xd3, 0xd3, 0xd3));
            itemCell2.setVerticalAlignment(Element.ALIGN_TOP);

            itemCell2.setHorizontalAlignment(Element.ALIGN_LEFT);

            Paragraph p = new Paragraph(nameStr, fontSmall);
            p.setPaddingTop(0);
            itemCell2.addElement(p);

            // A description that is missing, empty or "null" becomes a space in the same way, so
            // the grey line under the name is kept.
            if (TextUtils.isEmpty(descStr) || "null".equals(descStr)) {
                descStr = " ";
            }

            Paragraph p2 = new Paragraph(descStr, fontSmallGrey);
            p2.setPaddingTop(0);
            itemCell2.addElement(p2);

            itemTable.addCell(itemCell2);

            // 设置单价
            itemCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (options.isUnitPriceShown()) {
                String unitPrice = (String) perItem.get("unit_price");
                itemCell2.setPhrase(new Phrase(org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol, unitPrice), fontSmall));
                itemTable.addCell(itemCell2);
            }
            if (options.isQuantityShown()) {
                org.bouncycastle.jce.provider.a_2.t((String) perItem.get("qty"), fontSmall, itemCell2, itemTable, itemCell2);
            }

            // A positive tax prints as the text with a percent sign, so "7.5" shows "7.5%". A
            // zero, negative, unparsable or missing tax shows the no_tax string.
            if (options.isTaxShown()) {
                String tp = null;
                if (perItem.get("tax") != null) {
                    double tax = 0.0;
                    try {
                        tax = Double.parseDouble((String) perItem.get("tax"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tax > 0) {
                        tp = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), (String) perItem.get("tax"), "%");
                    } else {
                        tp = context.getResources().getString(R.string.no_tax);
                    }
                } else {
                    tp = context.getResources().getString(R.string.no_tax);
                }
                org.bouncycastle.jce.provider.a_2.t(tp, fontSmall, itemCell2, itemTable, itemCell2);
            }

            PdfPCell itemCell3 = new PdfPCell();
            itemCell3.setPaddingTop(16);
            itemCell3.setPaddingBottom(16);
            itemCell3.setPaddingLeft(6);
            itemCell3.setPaddingRight(6);
            itemCell3.setBorder(0);
            itemCell3.setBorderWidthBottom(1);
            itemCell3.setUseAscender(true);
            itemCell3.setBorderColorBottom(new BaseColor(0xd3, 0xd3, 0xd3));

            itemCell3.setVerticalAlignment(Element.ALIGN_TOP);

            String strAmount = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), currencySymbol, amountStr);
            Paragraph p3 = new Paragraph(strAmount, fontSmall);
            p3.setAlignment(Element.ALIGN_CENTER);
            itemCell3.addElement(p3);

            // A negative discount such as "-5" prints "(-$5.0)", because Math.abs returns a
            // double. A positive one such as "5" uses the text as given, "($5)". Zero or
            // unparsable text prints nothing.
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

        document.add(itemTable);

        /* 第四部分 balance */

        PdfPTable balanceTable = new PdfPTable(2);
        balanceTable.setWidthPercentage(96);
        balanceTable.setSpacingBefore(space * 2);

        PdfPCell cellPaymentLeft = new PdfPCell();
        cellPaymentLeft.setBorder(0);
        // The balance drives two things on invoices. A positive balance makes the PayPal button a
        // link, and a balance of zero or below shows the paid stamp. A missing or unparsable
        // balance stays 0.0, so it counts as paid.
        String strBalance = (String) invoiceData.get("balance");

        double dBalance = 0.0;

        try {
            dBalance = Double.parseDouble(strBalance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 付款信息只针对发票显示
        if (dateType == 0) {
            // paymentInfo is dereferenced only inside this invoice branch, so estimates may pass
            // null.
            if (paymentInfo.isPaymentShown()) {

                cellPaymentLeft.setPaddingRight(space);

                PdfPTable areaTable = new PdfPTable(2);
                areaTable.setWidthPercentage(100);

                PdfPCell cellPayment = new PdfPCell();
                cellPayment.setBorder(0);
                cellPayment.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellPayment.setColspan(2);
                cellPayment.setPaddingTop(4);
                cellPayment.setPaddingBottom(4);
                cellPayment.setPaddingRight(space);

                PdfPCell cellPaymentItem = new PdfPCell();
                cellPaymentItem.setPaddingBottom(4);
                cellPaymentItem.setPaddingTop(4);
                cellPaymentItem.setPaddingRight(space);

                cellPaymentItem.setBorder(0);
                cellPaymentItem.setHorizontalAlignment(Element.ALIGN_LEFT);

                String text = "";
                if (paymentInfo.isBankTransferEnabled()) {
                    cellPayment.setPhrase(new Phrase(labels.paymentLabel, fontSmaller));
                    areaTable.addCell(cellPayment);

                    text = context.getResources().getString(R.string.bank_transfer);
                    cellPayment.setPhrase(new Phrase(text, fontSmallGrey));
                    areaTable.addCell(cellPayment);

                    text = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.bankNameLabel, ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getBankName();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.accountNameLabel, ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getAccountName();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), labels.accountNumberLabel, ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getAccountNumber();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    org.bouncycastle.jce.provider.a_2.t(text, fontSmall, cellPaymentItem, areaTable, cellPaymentItem);
                }

                String payPalUrl = buildPayPalUrl(invoiceData);

                // 如果 URL 为 null 则 不显示paypal
                if (paymentInfo.isPayPalEnabled() && payPalUrl != null) {
                    text = CommonUtils.appendResourceString(context, R.string.pay_by, new StringBuilder(), " PayPal");

                    cellPayment.setPhrase(new Phrase(text, fontSmallGrey));
                    areaTable.addCell(cellPayment);

                    text = CommonUtils.appendResourceString(context, R.string.receiving_account, new StringBuilder(), ":");
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    text = paymentInfo.getPayPalAccount();
                    if (TextUtils.isEmpty(text) || "null".equals(text)) {
                        text = " ";
                    }
                    cellPaymentItem.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPaymentItem);

                    PdfPCell cellPayment2 = new PdfPCell();
                    cellPayment2.setColspan(2);
                    cellPayment2.setBorder(0);
                    cellPayment2.setPaddingRight(space);

                    cellPayment2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cellPayment2.setFixedHeight(42);

                    final ByteArrayOutputStream logoScaledStream = new ByteArrayOutputStream();
                    final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.button_paypal);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, logoScaledStream);
                    final Image imgPaypal = Image.getInstance(logoScaledStream.toByteArray());
                    imgPaypal.scalePercent(75f);

                    Chunk chunk = new Chunk(imgPaypal, 0, 0, true);

                    // The PayPal button is always drawn when enabled, but it only links to the URL
                    // while money is still owed.
                    if (dBalance > 0) {
                        chunk.setAnchor(payPalUrl);
                    }

                    cellPayment2.addElement(chunk);
                    areaTable.addCell(cellPayment2);

                    Font fontSuperSmall = new Font(baseFont);
                    fontSuperSmall.setSize(8);
                    fontSuperSmall.setColor(new BaseColor(88, 88, 88));

                    // cellPayment is replaced here, so the note below uses this tagline cell
                    // instead of the heading cell. Both span two columns, so the note still takes
                    // a full row.
                    cellPayment = new PdfPCell();
                    cellPayment.setColspan(2);
                    cellPayment.setBorder(0);
                    cellPayment.setPaddingRight(space);

                    cellPayment.setVerticalAlignment(Element.ALIGN_TOP);
                    cellPayment.setHorizontalAlignment(Element.ALIGN_CENTER);

                    cellPayment.setPhrase(new Phrase("The safer, easier way to pay", fontSuperSmall));
                    areaTable.addCell(cellPayment);
                }

                text = paymentInfo.getNote();
                if (!TextUtils.isEmpty(text) && !"null".equals(text)) {
                    // The alignment is set again because cellPayment may be the centred tagline
                    // cell.
                    cellPayment.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cellPayment.setPaddingTop(space - 4);
                    cellPayment.setPhrase(new Phrase(text, fontSmall));
                    areaTable.addCell(cellPayment);
                }

                cellPaymentLeft.addElement(areaTable);
            }
        }
        // The left cell is added even when empty so the totals always stay in the right column.
        balanceTable.addCell(cellPaymentLeft);

        PdfPCell cellBalance1Right = new PdfPCell();
        cellBalance1Right.setBorder(0);
        cellBalance1Right.setPaddingLeft(space);

        PdfPTable basicTable4 = org.bouncycastle.jce.provider.a_2.f(2, 100);

        PdfPCell cell5 = new PdfPCell();
        cell5.setBorder(0);
        cell5.setPaddingTop(space - 4);
        cell5.setPaddingBottom(space - 4);
        cell5.setPaddingRight(space);
        cell5.setPaddingLeft(space);

        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setPhrase(new Phrase(labels.subtotalLabel, fontSmall));
        basicTable4.addCell(cell5);

        cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("subtotal"), fontSmall));
        basicTable4.addCell(cell5);

        String strDiscount = (String) invoiceData.get("discount_amount");
        try {
            // A negative amount is labelled as a discount from the subtotal and a positive one as
            // a markup. The value prints as an absolute double, so -12.5 shows "$12.5" and -10
            // shows "$10.0". A missing or unparsable amount throws inside the try and the row is
            // left out.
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

        String strInclusive = labels.taxLabel;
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
        cell5.setPhrase(new Phrase(labels.totalLabel, fontSmall));
        basicTable4.addCell(cell5);

        cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("total"), fontSmall));
        basicTable4.addCell(cell5);

        if (dateType == 0) {
            // The bottom padding rises from 8 to 12 pt for the paid row, which gives a gap above
            // the balance band.
            cell5.setPaddingBottom(space);
            // paid
            cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell5.setPhrase(new Phrase(labels.paidLabel, fontSmall));
            basicTable4.addCell(cell5);

            cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell5.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("paid"), fontSmall));
            basicTable4.addCell(cell5);

            Font fontPaidBalance = new Font(baseFont);
            fontPaidBalance.setSize(18);
            fontPaidBalance.setStyle(Font.FontStyle.BOLD.getValue());
            fontPaidBalance.setColor(64, 64, 64);

            PdfPCell cellTotalBalance = new PdfPCell();
            cellTotalBalance.setBorder(0);
            cellTotalBalance.setBorderWidthTop(2);
            cellTotalBalance.setBorderColorTop(backgroundColor);
            cellTotalBalance.setBorderColorBottom(backgroundColor);
            cellTotalBalance.setBorderWidthBottom(4);
            cellTotalBalance.setFixedHeight(52);
            cellTotalBalance.setPaddingRight(space);
            cellTotalBalance.setPaddingLeft(space);
            cellTotalBalance.setVerticalAlignment(Element.ALIGN_MIDDLE);

            cellTotalBalance.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellTotalBalance.setPhrase(new Phrase(labels.balanceLabel, fontPaidBalance));
            basicTable4.addCell(cellTotalBalance);

            cellTotalBalance.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTotalBalance.setPhrase(new Phrase(currencySymbol + (String) invoiceData.get("balance"), fontPaidBalance));
            basicTable4.addCell(cellTotalBalance);
            // 显示paid印章

            if (dBalance <= 0) {
                final ByteArrayOutputStream logoScaledStream = new ByteArrayOutputStream();
                final Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.paid);
                final Image imgPaid = org.bouncycastle.jce.provider.a_2.e(bm, Bitmap.CompressFormat.PNG, 100, logoScaledStream);
                cellBalance1Right.setCellEvent(new ImageCellEvent(imgPaid));
            }

        }

        cellBalance1Right.addElement(basicTable4);

        balanceTable.addCell(cellBalance1Right);

        document.add(balanceTable);

        /* 第五部分 */

        PdfPTable bottomTable = new PdfPTable(1);
        bottomTable.setWidthPercentage(100);
        bottomTable.setSpacingBefore(space * 4);

        PdfPCell cell8 = new PdfPCell();
        cell8.setPaddingLeft(space + 4);
        cell8.setPaddingRight(space + 4);
        cell8.setBorder(0);
        cell8.setPaddingTop(4);
        cell8.setPaddingBottom(4);
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // 评论
        str = (String) invoiceData.get("comment");
        if (!TextUtils.isEmpty(str)) {
            cell8.setPhrase(new Phrase(labels.commentsLabel, fontSmaller));
            bottomTable.addCell(cell8);

            cell8.setPhrase(new Phrase(str, fontSmall));
            // cell8 is reused, so this extra paragraph space also applies to the terms rows below.
            cell8.setExtraParagraphSpace(6);
            bottomTable.addCell(cell8);
        }

        // Terms and Condition
        if (options.isTermsShown()) {
            if (!TextUtils.isEmpty(options.getTerms())) {
                // The top padding of 24 pt separates the terms from the comments. It is reset to 4
                // for the body text.
                cell8.setPaddingTop(space * 2);
                cell8.setPhrase(new Phrase(labels.termsConditionsLabel, fontSmaller));
                bottomTable.addCell(cell8);

                cell8.setPaddingTop(4);
                Paragraph ph = new Paragraph(options.getTerms());
                ph.setFont(fontSmall);
                ph.setExtraParagraphSpace(6);
                cell8.addElement(ph);
                bottomTable.addCell(cell8);
            }
        }

        document.add(bottomTable);

        // 显示签名
        if (options.isSignatureShown()) {
            // 获得相应的bitmap
            final Bitmap bmpSign = loadSignature(options.getSignatureName());
            if (bmpSign != null) {
                PdfPTable tableSignDate = new PdfPTable(1);
                tableSignDate.setSpacingBefore(space * 4);
                tableSignDate.setWidthPercentage(96);

                PdfPCell cellSign = new PdfPCell();
                cellSign.setBorder(0);
                cellSign.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellSign.setFixedHeight(70);

                final ByteArrayOutputStream signStream = new ByteArrayOutputStream();
                final Image imgSign = org.bouncycastle.jce.provider.a_2.e(bmpSign, Bitmap.CompressFormat.PNG, 80, signStream);
                float w = imgSign.getWidth();
                float h = imgSign.getHeight();

                float fixedHeight = 70;

                // The x offset puts the signature's right edge 16 pt short of the page width,
                // assuming it is drawn 70 pt high. A 200 x 100 signature is 70 / 100 * 200 = 140
                // wide, so the offset is 595 - 140 - 16 = 439.
                Chunk chunk = new Chunk(imgSign, PageSize.A4.getWidth() - fixedHeight / h * w - 16, 0, true);
                cellSign.addElement(chunk);
                tableSignDate.addCell(cellSign);

                // A signature time of 0 means none was stored, so the current time is printed
                // instead.
                long downTime = (options.getSignatureTime() == 0 ? System.currentTimeMillis() : options.getSignatureTime());

                Font fontSmallBottom2 = new Font(baseFont);
                fontSmallBottom2.setColor(new BaseColor(64, 64, 64));
                fontSmallBottom2.setSize(16);

                PdfPCell cellDate = new PdfPCell();
                cellDate.setBorder(0);
                cellDate.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellDate.setPhrase(new Phrase(AppUtils.formatDottedDate(downTime), fontSmallBottom2));
                cellDate.setPaddingTop(16);
                tableSignDate.addCell(cellDate);

                document.add(tableSignDate);
            }
        }

        // 第五部分 - 附件
        if (invoiceData.containsKey("in_attachments")) {
            str = (String) invoiceData.get("in_attachments");
            if (!TextUtils.isEmpty(str)) {
                String[] attachmentList = str.split("\\n");


                float availableWidth = document.getPageSize().getWidth() - space * 2; // 可用宽度为页面宽度减去左右边距
                float availableHeight = document.getPageSize().getHeight() - space * 2; // 可用高度为页面高度减去上下边距

                // Each attachment name gets its own page from baseDir/Image/crop/<name>.jpg. A
                // file that fails to load is printed and skipped, and the remaining attachments
                // are still added. A blank line in in_attachments yields an empty name, whose path
                // fails the same way.
                for (int i = 0; i < attachmentList.length; i++) {
                    try {
                        document.newPage(); // 每张图片单独占一页
                        Image local = Image.getInstance(baseDir + "/Image/crop/" + attachmentList[i] + ".jpg");
                        local.scaleToFit(document.getPageSize().getWidth() - space * 2, document.getPageSize().getHeight() - space * 2); // 图片按比例自适应

                        // 计算缩放比例以适应可用空间
                        float scaleFactor = Math.min(availableWidth / local.getWidth(), availableHeight / local.getHeight());

                        // 计算调整后的宽高
                        float adjustedWidth = local.getWidth() * scaleFactor;
                        float adjustedHeight = local.getHeight() * scaleFactor;

                        // 设置图片的绝对位置（水平居中，垂直顶部对齐）
                        float x = (document.getPageSize().getWidth() - adjustedWidth) / 2; // 水平居中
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

        // temp is the path the PdfWriter wrote to. It is returned after the document is closed.
        return temp;

    }
}
