/*
 * Static helpers that each do one step of showing text, building iText PDF tables and cells, or
 * writing jxl sheets. Several of them take the caller's StringBuilder, append to it, and then
 * return or display the builder's whole content, so any prefix already in it is kept.
 */
package app.outline;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.invoice.preview.TableCell;
import app.util.AppUtils;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * The app's own static one-liners (text, PDF cells, Excel sheets).
 */
public final class TextAndExportUtils {

    /** Writes the last cell, then the whole workbook, and closes it. */
    public static void addCellAndClose(WritableSheet sheet, Label label, WritableWorkbook book)
            throws WriteException, IOException {
        // The order is fixed: the cell goes in before write, and close follows write. Cells added
        // after write are not in the file.
        sheet.addCell(label);
        book.write();
        book.close();
    }

    public static void addResString(Fragment fragment, int stringRes, ArrayList<String> list) {
        // The fragment must be attached for getResources to work.
        list.add(fragment.getResources().getString(stringRes));
    }

    public static void setCellAmount(StringBuilder sb, String currency, double value, TableCell cell) {
        sb.append(currency);
        // append(double) uses Double.toString, so 12.5 prints as "12.5" and ten million as
        // "1.0E7".
        sb.append(value);
        cell.setData(sb.toString());
    }

    /** Length of the text without leading and trailing blanks. */
    public static int trimmedLength(Editable text) {
        // trim drops characters up to U+0020 at both ends, so "  ab " counts 2.
        return text.toString().trim().length();
    }

    public static int trimmedTextLength(EditText editText) {
        return editText.getText().toString().trim().length();
    }

    /** Sets column col as wide as the title plus extra characters; returns the next index. */
    public static int setColumnWidth(String title, int extra, WritableSheet sheet, int col, int index, int step) {
        // jxl widths are in characters, so a 6-letter title with extra 10 gets 16. The return is
        // index plus step, so 3 and 1 give 4.
        sheet.setColumnView(col, title.length() + extra);
        return index + step;
    }

    public static Image compressToImage(Bitmap bitmap, Bitmap.CompressFormat format, int quality,
                          ByteArrayOutputStream stream) throws BadElementException, IOException {
        // toByteArray returns everything written to the stream, so bytes already in it stay in
        // front of the image data.
        bitmap.compress(format, quality, stream);
        return Image.getInstance(stream.toByteArray());
    }

    public static PdfPTable newTable(int columns, int widthPercent) {
        PdfPTable table = new PdfPTable(columns);
        // The percentage is of the page width inside the margins, so 100 spans margin to margin.
        table.setWidthPercentage(widthPercent);
        return table;
    }

    public static String appendTextString(TextView view, StringBuilder sb, String suffix) {
        sb.append(view.getText().toString());
        sb.append(suffix);
        // The returned text includes whatever sb held before, then the view's text and the suffix.
        return sb.toString();
    }

    public static String amountText(StringBuilder sb, String currency, double value) {
        sb.append(currency);
        sb.append(value);
        // This has the same Double.toString form as setCellAmount, with no rounding.
        return sb.toString();
    }

    public static String appendBoth(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuilder setParamsNewBuilder(TableCell cell, ViewGroup.LayoutParams params) {
        cell.setLayoutParams(params);
        // The returned builder is new and empty and has no link to the cell.
        return new StringBuilder();
    }

    /** A new sheet named after the title text, at the given index. */
    public static WritableSheet createSheet(TextView title, WritableWorkbook book, int index) {
        // The sheet is named after the title's current text.
        return book.createSheet(title.getText().toString(), index);
    }

    public static void appendText(TextView view, StringBuilder sb, String suffix) {
        sb.append(view.getText().toString());
        sb.append(suffix);
    }

    public static void setResText(Context context, int stringRes, TextView view) {
        view.setText(context.getResources().getString(stringRes));
    }

    public static void setPhraseAndAdd(String text, Font font, PdfPCell cell, PdfPTable table, PdfPCell added) {
        // The phrase goes onto cell, but the table receives added. Passing the same cell for both
        // adds it with the new text.
        cell.setPhrase(new Phrase(text, font));
        table.addCell(added);
    }

    public static void setPhrase(String text, PdfPCell cell) {
        // The phrase uses iText's default font.
        cell.setPhrase(new Phrase(text));
    }

    /** Money on screen: the prefix in sb, then the amount with two decimals. */
    public static void setMoneyText(StringBuilder sb, double amount, TextView view) {
        // The currency or other prefix must already be in sb.
        sb.append(AppUtils.formatDecimal(amount));
        view.setText(sb.toString());
    }

    public static void setIntText(StringBuilder sb, int value, TextView view) {
        sb.append(value);
        // append(int) writes plain decimal digits with no grouping.
        view.setText(sb.toString());
    }

    public static void putIntText(StringBuilder sb, int value, String suffix, HashMap map, String key) {
        sb.append(value);
        sb.append(suffix);
        // The map stores the builder's whole text, and an existing key is overwritten.
        map.put(key, sb.toString());
    }
}
