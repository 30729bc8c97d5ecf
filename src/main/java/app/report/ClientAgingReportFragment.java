/*
 * Shows a client aging report: one row per client with a total, a current amount and four overdue
 * buckets, then a totals row, and exports the same rows as a PDF view, a printed PDF or a shared
 * Excel sheet. onCreate sets up a single-thread executor, the DAO and an empty agingRows list.
 * onCreateView builds the toolbar and the three table containers, then queues ClientAgingTask on
 * the executor with this fragment. The handler does the UI work: message 0 clears and redraws the
 * table from agingRows, and message 1 prints the file at pdfPath or shows a toast. Every row is a
 * map whose values for name, clientID, subTotal, due_today, due_30, due_60, due_90 and due_over_90
 * are read by turning them into text.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.report.ReportPdfExportActivity;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import app.adapter.InvoicePrintAdapter;
import app.invoice.preview.LeftColumnCell;
import app.invoice.preview.TableCell;
import app.invoice.preview.TopColumnCell;
import app.list.NoClickFragment;
import model.CompanyInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import android.view.Gravity;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Element;

public final class ClientAgingReportFragment extends NoClickFragment {
    /**
     * Passed to startActivityForResult when the Excel share chooser is opened.
     */
    private static final int REQUEST_CODE_SHARE = 700;
    /**
     * Read by the on-screen table, the print task, the Excel export and the PDF activity. The
     * handler sorts this list in place, so an export made after a redraw sees the rows in
     * descending subTotal order.
     */
    public ArrayList<Map<String, Object>> agingRows;
    /**
     * Used only by the handler's sort, which puts the largest subTotal first.
     */
    public SubTotalComparator comparator = new SubTotalComparator();
    /**
     * Set in onAttach; onCreate and every later method rely on it, so it is non-null only after
     * attachment.
     */
    public Context context;
    /**
     * Used by the print task to look up the main company name for the PDF header.
     */
    public InvoiceDao dataHelper;
    /**
     * Holds one inflated line per client plus the totals line; assigned in onCreateView, which
     * must run before message 0 is handled.
     */
    public LinearLayout dataContent;
    /**
     * A single worker thread, so the loading task and any print tasks run one after another in
     * submit order; it is shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Holds one clickable client-name cell per data row, in the same order as the lines in
     * dataContent.
     */
    public LinearLayout leftColumn;
    /**
     * Pixel width shared by every header and data cell; recomputed on each redraw.
     */
    public int columnWidth = 0;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment. The print task posts to it from the worker thread so that printing and toasts
     * run there rather than on the executor.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0 rebuilds the table; 1 starts printing. Any other value is ignored.
            switch (msg.what) {
                case 0:
                    // Rebuild the aging table from the loaded rows
                    double due_over_90;
                    int i;
                    View rowView;
                    ViewGroup rowLL;
                    TableCell tableCell;
                    // All three containers are emptied first so that a repeated message 0 redraws
                    // the table instead of appending a second copy.
                    leftColumn.removeAllViews();
                    dataContent.removeAllViews();
                    topColumn.removeAllViews();
                    ArrayList<String> titles = new ArrayList();
                    titles.add(getResources().getString(R.string.total));
                    titles.add(getResources().getString(R.string.current_due));
                    titles.add(getResources().getString(R.string.overdue_1_30));
                    titles.add(getResources().getString(R.string.overdue_31_60));
                    titles.add(getResources().getString(R.string.overdue_61_00));
                    titles.add(getResources().getString(R.string.overdue_90));
                    // Six titles, so COLUMN_COUNT is 6, and it drives both the header cells and
                    // the inner cell loop below.
                    int COLUMN_COUNT = titles.size();
                    // With six columns and maxVisibleColumns 5 the first branch is taken: the
                    // width left after subtracting 84 dp is split five ways. Example: a 1080 px
                    // screen at density 3 loses 252 px, and (1080 - 252) / 5 gives 166 px per
                    // column, so five columns fill that space and the sixth extends beyond it.
                    if (COLUMN_COUNT > maxVisibleColumns) {
                        columnWidth = (screenWidth - AppUtils.dpToPx(context, 84.0f)) / maxVisibleColumns;
                    } else {
                        columnWidth = (screenWidth - AppUtils.dpToPx(context, 84.0f)) / COLUMN_COUNT;
                    }
                    for (String columnName : titles) {
                        TopColumnCell topColumnCell = new TopColumnCell(context);
                        // -2 is WRAP_CONTENT, so only the width is fixed and the height follows
                        // the text.
                        topColumnCell.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, -2));
                        topColumnCell.setData(columnName);
                        topColumn.addView(topColumnCell);
                    }
                    // One params object is shared by every data and totals cell, so all cells get
                    // the header width.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(columnWidth, -2);
                    // Column totals, each rounded to two places after every addition.
                    double sdue_today = 0.00d;
                    double sdue_30 = 0.00d;
                    double sdue_60 = 0.00d;
                    double sdue_90 = 0.00d;
                    double sdue_over_90 = 0.00d;
                    double ssub_Total = 0.00d;
                    // Sorting happens before the rows are drawn, so the left column and the data
                    // lines stay in the same order.
                    Collections.sort(agingRows, comparator);
                    for (final Map<String, Object> map : agingRows) {
                        // Appending to "" turns any value into text; a missing key becomes the
                        // text "null".
                        StringBuilder nameBuilder = new StringBuilder();
                        nameBuilder.append("");
                        nameBuilder.append(map.get("name"));
                        final String clientName = nameBuilder.toString();
                        // Each amount is parsed from its text form, so a missing or non-numeric
                        // value throws NumberFormatException here and the redraw stops part way.
                        double due_today = Double.parseDouble(new StringBuilder().append("").append(map.get("due_today")).toString());
                        double due_30 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_30")).toString());
                        double due_60 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_60")).toString());
                        double due_90 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_90")).toString());
                        due_over_90 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_over_90")).toString());
                        final double sub_Total = Double.parseDouble(new StringBuilder().append("").append(map.get("subTotal")).toString());
                        // Rounds through the decimal string of the double with HALF_UP. Example:
                        // 12.345 gives the text "12.345", so BigDecimal holds it exactly and
                        // rounds it to 12.35.
                        due_today = new BigDecimal(due_today + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        due_30 = new BigDecimal(due_30 + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        due_60 = new BigDecimal(due_60 + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        due_90 = new BigDecimal(due_90 + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        due_over_90 = new BigDecimal(due_over_90 + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        final double subTotal = new BigDecimal(sub_Total + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Rounding the running sum after each step keeps float noise out of the
                        // totals. Example: 0.1 + 0.2 is 0.30000000000000004 as a double and is
                        // stored as 0.3.
                        sdue_today = new BigDecimal((sdue_today + due_today) + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sdue_30 = new BigDecimal((sdue_30 + due_30) + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sdue_60 = new BigDecimal((sdue_60 + due_60) + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sdue_90 = new BigDecimal((sdue_90 + due_90) + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sdue_over_90 = new BigDecimal((sdue_over_90 + due_over_90) + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        ssub_Total = new BigDecimal((ssub_Total + subTotal) + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // One name cell per row, added in the same iteration as its data line, so
                        // the two stay aligned.
                        LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                        leftColumnCell.setData(clientName);
                        // A tap opens the per-client aging detail for this row's client.
                        leftColumnCell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment fragment = new ClientAgingFragment();
                                Bundle bundle = new Bundle();
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("");
                                // clientID is passed as text, so a missing value arrives as
                                // "null".
                                stringBuilder.append(map.get("clientID"));
                                bundle.putString("clientID", stringBuilder.toString());
                                bundle.putString("clientName", clientName);
                                fragment.setArguments(bundle);
                                // getFragmentManager returns null when the fragment is not
                                // attached; requireNonNull then throws instead of failing later.
                                FragmentManager fragmentManager = ClientAgingReportFragment.this.getFragmentManager();
                                Objects.requireNonNull(fragmentManager);
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                // The detail is added on top of this fragment under the tag
                                // "detail" in detail_frame, so the report stays beneath it.
                                transaction.add(R.id.detail_frame, fragment, "detail");
                                transaction.show(fragment);
                                transaction.commit();
                            }
                        });
                        leftColumn.addView(leftColumnCell);
                        View lineView = LayoutInflater.from(context).inflate(R.layout.layout_table_line, null);
                        rowLL = (LinearLayout) lineView.findViewById(R.id.line_ll);
                        // The column index follows the title order: 0 total, 1 current, then the
                        // 1-30, 31-60, 61-90 and over-90 buckets.
                        i = 0;
                        while (i < COLUMN_COUNT) {
                            tableCell = new TableCell(context);
                            tableCell.setLayoutParams(layoutParams);
                            if (i == 0) {
                                // The amount is appended with Double's own text form, so 1234.50
                                // shows as "1234.5", and 10000000.0 or more shows in E notation,
                                // such as "1.0E7".
                                tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(subTotal).toString());
                            } else if (i == 1) {
                                tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(due_today).toString());
                            } else if (i == 2) {
                                tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(due_30).toString());
                            } else if (i == 3) {
                                tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(due_60).toString());
                            } else if (i == 4) {
                                tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(due_90).toString());
                            } else if (i == 5) {
                                tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(due_over_90).toString());
                            }
                            rowLL.addView(tableCell);
                            i++;
                        }
                        dataContent.addView(lineView);
                    }
                    // Totals row
                    rowView = LayoutInflater.from(context).inflate(R.layout.layout_table_line, null);
                    rowLL = (LinearLayout) rowView.findViewById(R.id.line_ll);
                    tableCell = new TableCell(context);
                    tableCell.setLayoutParams(layoutParams);
                    tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(ssub_Total).toString());
                    rowLL.addView(tableCell);
                    tableCell = new TableCell(context);
                    tableCell.setLayoutParams(layoutParams);
                    tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_today).toString());
                    rowLL.addView(tableCell);
                    tableCell = new TableCell(context);
                    tableCell.setLayoutParams(layoutParams);
                    tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_30).toString());
                    rowLL.addView(tableCell);
                    tableCell = new TableCell(context);
                    tableCell.setLayoutParams(layoutParams);
                    tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_60).toString());
                    rowLL.addView(tableCell);
                    tableCell = new TableCell(context);
                    tableCell.setLayoutParams(layoutParams);
                    tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_90).toString());
                    rowLL.addView(tableCell);
                    tableCell = new TableCell(context);
                    tableCell.setLayoutParams(layoutParams);
                    tableCell.setData(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_over_90).toString());
                    rowLL.addView(tableCell);
                    dataContent.addView(rowView);
                    break;
                case 1:
                    // Print the generated PDF
                    if (pdfPath != null) {
                        PrintAttributes.Builder attrBuilder = new PrintAttributes.Builder();
                        // A4 matches the page size the print task writes.
                        attrBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                        PrintAttributes printAttributes = attrBuilder.build();
                        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                        // The adapter gets the page count read back from the finished file.
                        printManager.print("Invoice print", new InvoicePrintAdapter(pdfPath, pageCount), printAttributes);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

    };
    public LinearLayout topColumn;
    public int maxVisibleColumns = 5;
    public int pageCount = 0;
    public String pdfPath = null;
    public int screenWidth = 0;
    public String storagePath;
    public WritableCellFormat titleFormat = null;
    public WritableFont titleFont = null;
    public WritableCellFormat headerFormat = null;
    public WritableFont headerFont = null;
    public WritableCellFormat bodyFormat = null;
    public WritableFont bodyFont = null;
    public ArrayList<String> titles;

    /**
     * Writes the report as a new invoice_excel.xls under storagePath/Files and returns its path,
     * replacing any earlier file of that name. It runs on the calling thread; the menu calls it
     * from the excel item and passes the path to shareFile. Sheet layout: row 0 is a merged title,
     * row 1 the seven headers, then one row per client and a totals row.
     */
    public final String exportExcel() throws IOException, WriteException {
        try {
            // Three formats: title, header and body. If building them throws WriteException it is
            // only logged, and the later cells use whatever formats were assigned.
            this.titleFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            this.titleFont.setColour(Colour.LIGHT_BLUE);
            this.titleFormat = new WritableCellFormat(this.titleFont);
            this.titleFormat.setAlignment(Alignment.CENTRE);
            this.titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            this.titleFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
            this.headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            this.headerFormat = new WritableCellFormat(this.headerFont);
            this.headerFormat.setAlignment(Alignment.CENTRE);
            this.headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            this.headerFormat.setBackground(Colour.GRAY_25);
            this.bodyFont = new WritableFont(WritableFont.ARIAL, 10);
            this.bodyFormat = new WritableCellFormat(this.bodyFont);
            this.bodyFormat.setAlignment(Alignment.CENTRE);
            this.bodyFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        } catch (WriteException e) {
            e.printStackTrace();
        }
        // This local list hides the titles field and adds a Client column, giving seven columns
        // here against six on screen.
        ArrayList<String> titles = new ArrayList();
        File excelFileCacheFolder = new File(this.storagePath + "/Files");
        if (!excelFileCacheFolder.exists()) {
            excelFileCacheFolder.mkdirs();
        }
        // The fixed name means each export overwrites the previous one.
        File fileName = new File(excelFileCacheFolder, "invoice_excel.xls");
        if (fileName.exists()) {
            fileName.delete();
        }
        fileName.createNewFile();
        WritableWorkbook writeBook = Workbook.createWorkbook(fileName);
        // The finally block closes the workbook even when adding a cell fails.
        try {
        titles.add(getResources().getString(R.string.client));
        titles.add(getResources().getString(R.string.total));
        titles.add(getResources().getString(R.string.current_due));
        titles.add(getResources().getString(R.string.overdue_1_30));
        titles.add(getResources().getString(R.string.overdue_31_60));
        titles.add(getResources().getString(R.string.overdue_61_00));
        titles.add(getResources().getString(R.string.overdue_90));
        WritableSheet sheet = writeBook.createSheet(getResources().getString(R.string.client_aging), 0);
        // The title cell spans columns 0 to 6, one per title.
        sheet.mergeCells(0, 0, titles.size() - 1, 0);
        sheet.addCell(new Label(0, 0, getResources().getString(R.string.client_aging), this.titleFormat));
        sheet.setRowView(0, 450);
        for (int col = 0; col < titles.size(); col++) {
            sheet.addCell(new Label(col, 1, titles.get(col), this.headerFormat));
            // Width is title length plus 10 characters; "Total" with 5 characters gives 15.
            sheet.setColumnView(col, titles.get(col).length() + 10);
        }
        double sdue_today = 0.00d;
        double sdue_30 = 0.00d;
        double sdue_60 = 0.00d;
        double sdue_90 = 0.00d;
        double sdue_over_90 = 0.00d;
        double ssub_Total = 0.00d;
        // i counts data rows, and row i + 2 sits below the title and header. After the loop i
        // equals the row count, so three clients fill rows 2 to 4 and the totals go in row 5.
        int i = 0;
        for (Map<String, Object> map : this.agingRows) {
            String clientName = new StringBuilder().append("").append(map.get("name")).toString();
            double due_today = Double.parseDouble(new StringBuilder().append("").append(map.get("due_today")).toString());
            double due_30 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_30")).toString());
            double due_60 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_60")).toString());
            double due_90 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_90")).toString());
            double due_over_90 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_over_90")).toString());
            double sub_Total = Double.parseDouble(new StringBuilder().append("").append(map.get("subTotal")).toString());
            // Plain double additions, without the two-place rounding of the on-screen table.
            sdue_today += due_today;
            sdue_30 += due_30;
            sdue_60 += due_60;
            sdue_90 += due_90;
            sdue_over_90 += due_over_90;
            ssub_Total += sub_Total;
            // Every cell is a text Label, so amounts carry the currency symbol and are text, not
            // numbers, in the sheet.
            sheet.addCell(new Label(0, i + 2, clientName, this.bodyFormat));
            sheet.addCell(new Label(1, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(sub_Total).toString(), this.bodyFormat));
            sheet.addCell(new Label(2, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(due_today).toString(), this.bodyFormat));
            sheet.addCell(new Label(3, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(due_30).toString(), this.bodyFormat));
            sheet.addCell(new Label(4, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(due_60).toString(), this.bodyFormat));
            sheet.addCell(new Label(5, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(due_90).toString(), this.bodyFormat));
            sheet.addCell(new Label(6, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(due_over_90).toString(), this.bodyFormat));
            i++;
        }
        sheet.addCell(new Label(0, i + 2, getResources().getString(R.string.total), this.bodyFormat));
        sheet.addCell(new Label(1, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(ssub_Total).toString(), this.bodyFormat));
        sheet.addCell(new Label(2, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(sdue_today).toString(), this.bodyFormat));
        sheet.addCell(new Label(3, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(sdue_30).toString(), this.bodyFormat));
        sheet.addCell(new Label(4, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(sdue_60).toString(), this.bodyFormat));
        sheet.addCell(new Label(5, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(sdue_90).toString(), this.bodyFormat));
        sheet.addCell(new Label(6, i + 2, new StringBuilder().append(MyApplication.currencySymbol).append(sdue_over_90).toString(), this.bodyFormat));
        // write must come before the close in the finally block, or nothing reaches the file.
        writeBook.write();
        } finally {
            writeBook.close();
        }
        return fileName.getPath();
    }

    /**
     * Turns a path into a shareable URI and opens a send chooser for it. From API 24 it uses a
     * FileProvider URI with the authority package name + ".fileprovider"; below that it uses a
     * plain file URI. If the path does not exist the URI stays null and nothing is shown.
     */
    public final void shareFile(String excelPath) {
        Uri uri = null;
        File file = new File(excelPath);
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {
                if (file.isDirectory()) {
                    // For a directory each listed file overwrites uri, so only the last one listed
                    // is shared.
                    for (File f : file.listFiles()) {
                        uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", f);
                    }
                } else {
                    uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", file);
                }
            } else if (file.isDirectory()) {
                for (File f2 : file.listFiles()) {
                    uri = Uri.fromFile(f2);
                }
            } else if (file.isFile()) {
                uri = Uri.fromFile(file);
            }
        }
        if (uri != null) {
            // From API 24 the read grant lets the receiving app open the content URI; the older
            // branch sends a file URI without a grant.
            if (Build.VERSION.SDK_INT >= 24) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("application/vnd.ms-excel");
                intent.putExtra("android.intent.extra.STREAM", uri);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.send)), REQUEST_CODE_SHARE);
                return;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.setType("application/vnd.ms-excel");
            sendIntent.putExtra("android.intent.extra.STREAM", uri);
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.send)), REQUEST_CODE_SHARE);
        }
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.storagePath = AppUtils.getStorageDirPath(this.context);
        this.executor = Executors.newSingleThreadExecutor();
        this.dataHelper = new InvoiceDao(this.context);
        this.agingRows = new ArrayList();
        this.titles = new ArrayList();
        this.screenWidth = AppUtils.getScreenWidth(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.executor.shutdown();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_table_page, container, false);
        ((AppBarLayout) view.findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.client_aging);
        toolbar.inflateMenu(R.menu.menu_pop);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        // Center the toolbar title
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                // Only the TextView whose text equals the title gets centred. A width of -1 is
                // MATCH_PARENT, so the text spans the bar.
                if (this.context.getResources().getString(R.string.client_aging).equals(textView.getText())) {
                    textView.setGravity(Gravity.CENTER);
                    Toolbar.LayoutParams titleParams = new Toolbar.LayoutParams(-1);
                    titleParams.gravity = Gravity.CENTER;
                    textView.setLayoutParams(titleParams);
                }
            }
        }
        // Show icons in the overflow menu
        Menu menu = toolbar.getMenu();
        // The menu type is matched by simple class name and reached through reflection. If
        // setOptionalIconsVisible cannot be found or called, the exception is logged and the menu
        // still works without icons.
        if (menu != null && menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, new Object[]{Boolean.valueOf(true)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.leftColumn = (LinearLayout) view.findViewById(R.id.left_column_ll);
        this.topColumn = (LinearLayout) view.findViewById(R.id.top_column_ll);
        this.dataContent = (LinearLayout) view.findViewById(R.id.data_content_ll);
        ((TextView) view.findViewById(R.id.date_title)).setText(getResources().getString(R.string.client));
        // The task gets this fragment and runs on the worker thread, behind anything already
        // queued.
        this.executor.execute(new ClientAgingTask(this));
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pdf:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The row list is passed as a Serializable, so every map and value in it must be
                // serializable for the Intent to be sent.
                bundle.putSerializable("invoiceData", this.agingRows);
                bundle.putString("title", getResources().getString(R.string.client_aging));
                bundle.putInt("dataType", 5);
                intent.putExtra("data", bundle);
                intent.setClass(this.context, ReportPdfExportActivity.class);
                startActivity(intent);
                break;
            case R.id.print:
                // The PDF is built on the worker thread, behind any loading task still queued, and
                // the result is handed back through handler message 1.
                this.executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // With no main company the header shows an empty name.
                        CompanyInfo company = dataHelper.getMainCompany(MyApplication.userId);
                        String companyName = company != null ? company.name : "";
                        File pdfFileCacheFolder = new File(storagePath + "/Files");
                        if (!pdfFileCacheFolder.exists()) {
                            pdfFileCacheFolder.mkdirs();
                        }
                        // A fixed file name, deleted first, so each print replaces the previous
                        // PDF.
                        File fileName = new File(pdfFileCacheFolder, "invoice_print.pdf");
                        if (fileName.exists()) {
                            fileName.delete();
                        }
                        FileOutputStream pdfOut = null;
                        try {
                            // A4 with margins of 2 pt left and right and 16 pt top and bottom.
                            Document document = new Document(PageSize.A4, 2.0f, 2.0f, 16.0f, 16.0f);
                            pdfOut = new FileOutputStream(fileName);
                            PdfWriter.getInstance(document, pdfOut);
                            document.open();
                            Font titleFont = new Font();
                            titleFont.setStyle(Font.BOLD);
                            titleFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
                            titleFont.setSize(32.0f);
                            // A one-column, borderless table centres the title across the page.
                            PdfPTable titleTable = new PdfPTable(1);
                            PdfPCell cell = new PdfPCell();
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setPhrase(new Phrase(getResources().getString(R.string.client_aging), titleFont));
                            titleTable.addCell(cell);
                            document.add(titleTable);
                            Font headerFont = new Font();
                            headerFont.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
                            headerFont.setSize(12.0f);
                            Font textFont = new Font();
                            textFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
                            headerFont.setSize(12.0f);
                            // Two columns: the generation date on the left and the company name on
                            // the right. The same cell object is reused because addCell stores a
                            // copy, so changing its alignment and phrase affects only the next
                            // cell.
                            PdfPTable dateTable = new PdfPTable(2);
                            dateTable.setSpacingBefore(8.0f);
                            long date = System.currentTimeMillis();
                            PdfPCell cell2 = new PdfPCell();
                            cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell2.setBorder(Rectangle.NO_BORDER);
                            cell2.setPhrase(new Phrase(new StringBuilder().append(getResources().getString(R.string.generate_date)).append(AppUtils.formatMediumDateAlt(date)).toString(), headerFont));
                            dateTable.addCell(cell2);
                            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            cell2.setPhrase(new Phrase(companyName, headerFont));
                            dateTable.addCell(cell2);
                            document.add(dateTable);
                            PdfPCell headerCell = new PdfPCell();
                            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            headerCell.setPaddingTop(4.0f);
                            headerCell.setPaddingBottom(4.0f);
                            headerCell.setBorderWidth(1.0f);
                            headerCell.setBorderColor(new BaseColor(getResources().getColor(R.color.line_color)));
                            headerCell.setBackgroundColor(new BaseColor(getResources().getColor(R.color.ripple_color)));
                            // Seven columns: cells fill left to right and wrap every seven addCell
                            // calls. The header, each client row and the totals row therefore each
                            // take exactly seven cells.
                            PdfPTable headerTable = new PdfPTable(7);
                            headerTable.setSpacingBefore(16.0f);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.client), headerFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.total), headerFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.current_due), headerFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_1_30), headerFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_31_60), headerFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_61_00), headerFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_90), headerFont));
                            headerTable.addCell(headerCell);
                            // Only the header row gets the shaded background; the data and totals
                            // rows follow without it.
                            headerCell.setBackgroundColor(null);
                            double sdue_today = 0.00d;
                            double sdue_30 = 0.00d;
                            double sdue_60 = 0.00d;
                            double sdue_90 = 0.00d;
                            double sdue_over_90 = 0.00d;
                            double ssub_Total = 0.00d;
                            // The sums here are plain double additions, without the two-place
                            // rounding used on screen.
                            Iterator it = agingRows.iterator();
                            while (it.hasNext()) {
                                double sub_Total;
                                Map<String, Object> map = (Map) it.next();
                                String clientName = new StringBuilder().append("").append(map.get("name")).toString();
                                double due_today = Double.parseDouble(new StringBuilder().append("").append(map.get("due_today")).toString());
                                double due_30 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_30")).toString());
                                double due_60 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_60")).toString());
                                double due_90 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_90")).toString());
                                double due_over_90 = Double.parseDouble(new StringBuilder().append("").append(map.get("due_over_90")).toString());
                                sub_Total = Double.parseDouble(new StringBuilder().append("").append(map.get("subTotal")).toString());
                                sdue_30 += due_30;
                                sdue_60 += due_60;
                                sdue_90 += due_90;
                                sdue_over_90 += due_over_90;
                                ssub_Total += sub_Total;
                                headerCell.setPhrase(new Phrase(clientName, headerFont));
                                headerTable.addCell(headerCell);
                                sdue_today = sdue_today + due_today;
                                headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(sub_Total).toString(), headerFont));
                                headerTable.addCell(headerCell);
                                headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(due_today).toString(), headerFont));
                                headerTable.addCell(headerCell);
                                headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(due_30).toString(), headerFont));
                                headerTable.addCell(headerCell);
                                headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(due_60).toString(), headerFont));
                                headerTable.addCell(headerCell);
                                headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(due_90).toString(), headerFont));
                                headerTable.addCell(headerCell);
                                headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(due_over_90).toString(), headerFont));
                                headerTable.addCell(headerCell);
                            }
                            // The totals row is drawn with textFont to set it apart from the
                            // headerFont rows above.
                            headerCell.setPhrase(new Phrase(getResources().getString(R.string.total), textFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(ssub_Total).toString(), textFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_today).toString(), textFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_30).toString(), textFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_60).toString(), textFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_90).toString(), textFont));
                            headerTable.addCell(headerCell);
                            headerCell.setPhrase(new Phrase(new StringBuilder().append(MyApplication.currencySymbol).append(sdue_over_90).toString(), textFont));
                            headerTable.addCell(headerCell);
                            document.add(headerTable);
                            // Closing finishes the file, which must happen before PdfReader opens
                            // it to count pages.
                            document.close();
                            // The count is read back from the finished file for the print adapter.
                            pageCount = new PdfReader(fileName.getPath()).getNumberOfPages();
                            pdfPath = fileName.getPath();
                            // pdfPath and pageCount are set on the worker thread before the
                            // message is sent, so the handler sees the new file.
                            handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (pdfOut != null) {
                                try {
                                    pdfOut.close();
                                } catch (IOException ignored) {
                                }
                            }
                            pdfPath = null;
                            handler.sendEmptyMessage(1);
                        }
                    }
                });
                break;
            case R.id.excel:
                // Export and share run on the calling thread; any exception from either gives the
                // no-file toast.
                try {
                    shareFile(exportExcel());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this.context, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
