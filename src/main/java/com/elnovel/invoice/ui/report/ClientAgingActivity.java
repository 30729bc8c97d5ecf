/*
 * Shows a client aging report, with each client's outstanding amount as a total plus five due-date
 * buckets, sorted by total and followed by a totals row, and offers Excel sharing, PDF export and
 * printing of the same data. Loading runs as a ClientAgingTask on a single-thread executor, queued
 * in onCreate and again whenever a started activity returns RESULT_OK. dataList is the state
 * shared by the on-screen table, the Excel writer, the PDF export extras and the print job.
 * MessageHandler runs on the UI thread: message 0 rebuilds the three table layouts from dataList,
 * and message 1 opens the system print dialog for the PDF that the print job recorded in pdfPath.
 */
package com.elnovel.invoice.ui.report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import app.adapter.InvoicePrintAdapter;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.invoice.preview.LeftColumnCell;
import app.invoice.preview.TableCell;
import app.invoice.preview.TopColumnCell;
import model.CompanyInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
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
import jxl.write.biff.JxlWriteException;

/**
 * Report screen whose mutable state lives in public fields, so the handler, the background print
 * job and the menu actions can share it; views and data fields are usable only after onCreate has
 * assigned them.
 */
public class ClientAgingActivity extends BaseActivity {

    //定义字体样式
    public WritableFont titleFont = null;
    /**
     * The font and format pairs stay null until the first export, and each writeExcel call creates
     * them again; one format object is shared by every cell of that style in the sheet.
     */
    public WritableCellFormat titleFormat = null;
    public WritableFont headerFont = null;
    public WritableCellFormat headerFormat = null;
    public WritableFont bodyFont = null;
    public WritableCellFormat bodyFormat = null;

    /**
     * Storage root from AppUtils.getStorageDirPath; the Excel and PDF files both go into its Files
     * subfolder under fixed names, so each export replaces the previous file.
     */
    public String appDir;
    /**
     * Single worker thread, so the aging task and the print job run one at a time, in the order
     * they were submitted, never in parallel.
     */
    public ExecutorService executor;
    public InvoiceDao dbHelper;
    /**
     * One map per client with keys name, clientID, due_today, due_30, due_60, due_90, due_over_90
     * and subTotal, as read by the table, export and print code; message 0 sorts it in place, so
     * later exports also see the sorted order.
     */
    public ArrayList<Map<String,Object>> dataList;
    public ArrayList<String> nameList;

    /**
     * Three parts of the table: client names on the left, column titles on top and the amount
     * rows; message 0 clears and refills each of them.
     */
    public LinearLayout leftColumn;
    public LinearLayout topColumn;
    public LinearLayout dataContent;

    public int columnsThreshold = 5;//每屏最多显示列数
    /**
     * Set on message 0 from screenWidth; every title and amount cell gets this same width so the
     * top row lines up with the data rows.
     */
    public int columnWidth = 0;//每列宽度
    public int screenWidth = 0;//屏幕宽度

    /**
     * Written by the print job: the PDF path on success, or null when writing failed; message 1
     * prints the file or shows a toast.
     */
    public String pdfPath = null;
    /**
     * Page count read back from the finished PDF and passed with the path to InvoicePrintAdapter.
     */
    public int pageCount = 0;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and messages sent from the worker thread are handled on the UI thread.
     */
    public MessageHandler handler = new MessageHandler();
    /**
     * Orders client maps by subTotal, largest first.
     */
    public SubTotalComparator subTotalComparator = new SubTotalComparator();

    /**
     * Dispatches on msg.what: 0 rebuilds the on-screen table and 1 starts printing; other codes do
     * nothing.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //清除数据视图
                    leftColumn.removeAllViews();
                    // All three layouts are cleared first so a reload replaces the rows instead of
                    // appending to them.
                    dataContent.removeAllViews();
                    topColumn.removeAllViews();

                    // Only the six amount titles; the client column title is the date_title view
                    // set in onCreate, so it is not in this list.
                    ArrayList<String> columnData = new ArrayList<String>();
                    columnData.add(getResources().getString(R.string.total));
                    columnData.add(getResources().getString(R.string.current_due));
                    columnData.add(getResources().getString(R.string.overdue_1_30));
                    columnData.add(getResources().getString(R.string.overdue_31_60));
                    columnData.add(getResources().getString(R.string.overdue_61_00));
                    columnData.add(getResources().getString(R.string.overdue_90));
                    // The order of this list must match the cell order i == 0..5 in each row and
                    // the order of the totals row below.
                    int columnSize = columnData.size();//列表列总数
                    //计算每列宽度
                    if(columnData.size() > columnsThreshold) {//超过每屏最多列数时按最多列数计算
                        // Worked example: screenWidth 1080 px and 84 dp equal to 252 px at density
                        // 3 leave 828 px; with 6 columns, above the threshold of 5, each column
                        // gets 828 / 5 = 165 px, so five columns fill the width and the sixth lies
                        // beyond it.
                        columnWidth = (screenWidth - AppUtils.dpToPx(ClientAgingActivity.this,84.0F))/columnsThreshold;
                    }else {
                        // With at most five columns the width is shared evenly, e.g. 4 columns
                        // over 828 px give 207 px each; integer division drops any remainder.
                        columnWidth = (screenWidth - AppUtils.dpToPx(ClientAgingActivity.this,84.0F))/columnSize;
                    }

                        //创建列表顶部标题
                    for (String data : columnData) {
                        TopColumnCell cell = new TopColumnCell(ClientAgingActivity.this);
                        cell.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                        cell.setData(data);
                        topColumn.addView(cell);//添加到顶部布局
                    }

                    // One LayoutParams object is shared by every amount cell and the totals row,
                    // each columnWidth wide with wrapped height.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    //生成列表数据
                    Log.e("dataList size",dataList.size() + "  ");
                    // Sorts the shared list in place before the loop, so rows appear with the
                    // largest total first.
                    Collections.sort(dataList,subTotalComparator);//排序
                    // Column sums start at zero; with an empty list only the totals row of zeros
                    // is drawn.
                    double sumDueToday = 0;
                    double sumDue30 = 0;
                    double sumDue60 = 0;
                    double sumDue90 = 0;
                    double sumDueOver90 = 0;
                    double sumSubTotal = 0;
                    for (Map<String, Object> listMap : dataList) {
                        // Each amount is read from the map by key through
                        // CommonUtils.parseMapDouble; the keys match those used by the export and
                        // print code.
                        String name = CommonUtils.appendMapValue(listMap, "name", new StringBuilder(), "");
                        double dueToday = CommonUtils.parseMapDouble(listMap, "due_today", new StringBuilder(), "");
                        double due30 = CommonUtils.parseMapDouble(listMap, "due_30", new StringBuilder(), "");
                        double due60 = CommonUtils.parseMapDouble(listMap, "due_60", new StringBuilder(), "");
                        double due90 = CommonUtils.parseMapDouble(listMap, "due_90", new StringBuilder(), "");
                        double dueOver90 = CommonUtils.parseMapDouble(listMap, "due_over_90", new StringBuilder(), "");
                        double subTotal = CommonUtils.parseMapDouble(listMap, "subTotal", new StringBuilder(), "");

                        //保留2位小数
                        dueToday = new BigDecimal(app.invoice.AppUtils.concatDouble(dueToday, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Each amount is rounded to two decimals, half up, through a BigDecimal
                        // built from the string that concatDouble makes of it; a string of 12.345
                        // gives 12.35.
                        due30 = new BigDecimal(app.invoice.AppUtils.concatDouble(due30, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        due60 = new BigDecimal(app.invoice.AppUtils.concatDouble(due60, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        due90 = new BigDecimal(app.invoice.AppUtils.concatDouble(due90, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        dueOver90 = new BigDecimal(app.invoice.AppUtils.concatDouble(dueOver90, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        subTotal = new BigDecimal(app.invoice.AppUtils.concatDouble(subTotal, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                        // The rounded amounts are added, so the totals row is the sum of the
                        // values as displayed.
                        sumDueToday+=dueToday;
                        sumDue30+=due30;
                        sumDue60+=due60;
                        sumDue90+=due90;
                        sumDueOver90+=dueOver90;
                        sumSubTotal+=subTotal;
                        // Each running sum is rounded again after every addition so float error
                        // does not build up: 0.1 + 0.2 is 0.30000000000000004 as a double and
                        // rounds back to 0.3.
                        sumDueToday = new BigDecimal(app.invoice.AppUtils.concatDouble(sumDueToday, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sumDue30 = new BigDecimal(app.invoice.AppUtils.concatDouble(sumDue30, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sumDue60 = new BigDecimal(app.invoice.AppUtils.concatDouble(sumDue60, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sumDue90 = new BigDecimal(app.invoice.AppUtils.concatDouble(sumDue90, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sumDueOver90 = new BigDecimal(app.invoice.AppUtils.concatDouble(sumDueOver90, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        sumSubTotal = new BigDecimal(app.invoice.AppUtils.concatDouble(sumSubTotal, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                        final String clientName = name;//设置点击名称时客户名称
                        LeftColumnCell leftColumnCell = new LeftColumnCell(ClientAgingActivity.this);//左侧列
                        leftColumnCell.setData(name);
                        // listMap is the loop variable of the enhanced for, so each listener
                        // captures its own client's map; clientName is captured the same way.
                        leftColumnCell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // clientID is read from the map when the name is clicked, not when
                                // the row is built.
                                String clientID=CommonUtils.appendMapValue(listMap,"clientID",new StringBuilder(),"");
                                Intent intent = new Intent(ClientAgingActivity.this, ClientAgingDataActivity.class);
                                intent.putExtra("clientID", clientID);
                                intent.putExtra("clientName", clientName);
                                // Opens the per-client detail with request code 801; a RESULT_OK
                                // from it reaches onActivityResult and reloads the report.
                                startActivityForResult(intent, 801);
                            }
                        });
                        // Left cells are added in the same order as the data rows, so the nth name
                        // sits beside the nth row.
                        leftColumn.addView(leftColumnCell);

                        //创建行
                        View view = LayoutInflater.from(ClientAgingActivity.this).inflate(R.layout.layout_table_line, null);
                        // Each row is a fresh inflation of layout_table_line; the amount cells go
                        // into its line_ll, and the inflated root is what is added to dataContent.
                        LinearLayout lineLl = view.findViewById(R.id.line_ll);

                        // i runs over the six title columns: 0 is subTotal and 1 to 5 are the
                        // buckets from due today to over 90, the same order as columnData.
                        for(int i = 0;i < columnSize;i++) {
                            TableCell cell = new TableCell(ClientAgingActivity.this);
                            cell.setLayoutParams(layoutParams);
                            if(i == 0){
                                cell.setData(MyApplication.currencySymbol+subTotal);
                            }else if(i==1){
                                cell.setData(MyApplication.currencySymbol+dueToday);
                            }else if(i==2){
                                cell.setData(MyApplication.currencySymbol+due30);
                            }else if(i==3){
                                cell.setData(MyApplication.currencySymbol+due60);
                            }else if(i==4){
                                cell.setData(MyApplication.currencySymbol+due90);
                            }else if(i==5){
                                cell.setData(MyApplication.currencySymbol+dueOver90);
                            }
                            lineLl.addView(cell);
                        }
                        dataContent.addView(view);
                    }

                    //创建行
                    View view = LayoutInflater.from(ClientAgingActivity.this).inflate(R.layout.layout_table_line, null);
                    // Totals row, built after the loop from the rounded sums in the same column
                    // order; no name cell is added to leftColumn for it.
                    LinearLayout lineLl = view.findViewById(R.id.line_ll);

                    TableCell cellSum4 = new TableCell(ClientAgingActivity.this);
                    cellSum4.setLayoutParams(layoutParams);
                    cellSum4.setData(MyApplication.currencySymbol+sumSubTotal);
                    lineLl.addView(cellSum4);

                    TableCell cellSum1 = new TableCell(ClientAgingActivity.this);
                    cellSum1.setLayoutParams(layoutParams);
                    cellSum1.setData(MyApplication.currencySymbol+sumDueToday);
                    lineLl.addView(cellSum1);

                    TableCell cellSum2 = new TableCell(ClientAgingActivity.this);
                    cellSum2.setLayoutParams(layoutParams);
                    cellSum2.setData(MyApplication.currencySymbol+sumDue30);
                    lineLl.addView(cellSum2);

                    TableCell cellSum3 = new TableCell(ClientAgingActivity.this);
                    cellSum3.setLayoutParams(layoutParams);
                    cellSum3.setData(MyApplication.currencySymbol+sumDue60);
                    lineLl.addView(cellSum3);

                    TableCell cellSum5 = new TableCell(ClientAgingActivity.this);
                    cellSum5.setLayoutParams(layoutParams);
                    cellSum5.setData(MyApplication.currencySymbol+sumDue90);
                    lineLl.addView(cellSum5);

                    TableCell cellSum6 = new TableCell(ClientAgingActivity.this);
                    cellSum6.setLayoutParams(layoutParams);
                    cellSum6.setData(MyApplication.currencySymbol+sumDueOver90);
                    lineLl.addView(cellSum6);

                    dataContent.addView(view);

                    break;
                case 1:
                    // pdfPath is null when the print job failed, so only a successfully written
                    // file is handed to the print service.
                    if(pdfPath != null){
                        //系统print预览
                        PrintAttributes.Builder attrbuilder = new PrintAttributes.Builder();
                        //设置打印尺寸
                        attrbuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                        // Only the media size is preset: A4, matching the PageSize.A4 the document
                        // was written with.
                        PrintAttributes attributes = attrbuilder.build();
                        PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        // InvoicePrintAdapter gets the file path and the page count that the print
                        // job read back.
                        manager.print("Invoice print", new InvoicePrintAdapter(pdfPath, pageCount), attributes);
                    }else {
                        Toast.makeText(ClientAgingActivity.this, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
                    }

            }
        }
    }

    /**
     * 把数据写入到Excel表中
     */
    public final String writeExcel() throws IOException, WriteException {
        // Builds the report as a .xls file in appDir/Files and returns its path; IOException and
        // WriteException from file or sheet writing go to the caller, which logs them and skips
        // sharing.
        WritableWorkbook writableWorkbook;

        // Only the format setup is guarded here; if one of these calls throws, the trace is
        // printed and the sheet is written with whatever formats were already set.
        try {
            //新建字体样式(字体名、字体大小、颜色,粗体)
            titleFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            titleFont.setColour(Colour.LIGHT_BLUE);
            titleFormat = new WritableCellFormat(titleFont);
            titleFormat.setAlignment(Alignment.CENTRE);//水平居中显示
            titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            titleFormat.setBackground(Colour.VERY_LIGHT_YELLOW);

            headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);

            headerFormat = new WritableCellFormat(headerFont);
            headerFormat.setAlignment(Alignment.CENTRE);
            headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            headerFormat.setBackground(Colour.GRAY_25);

            bodyFont = new WritableFont(WritableFont.ARIAL, 10);
            //单元格内容左右居中显示
            bodyFormat = new WritableCellFormat(bodyFont);
            bodyFormat.setAlignment(Alignment.CENTRE);
            bodyFormat.setBorder(Border.ALL, BorderLineStyle.THIN);

        } catch (WriteException e) {
            e.printStackTrace();
        }

        // Seven headings here, one more than on screen, because the client name is a sheet column
        // rather than a separate left column.
        ArrayList<String> columnData = new ArrayList<>();

        // mkdirs creates the Files folder and any missing parents; its result is not checked, so a
        // failure shows up when the file is created.
        File sdcardDir = new File(appDir + "/Files");
        if (!sdcardDir.exists()) {
            sdcardDir.mkdirs();
        }

        File excelFile = new File(sdcardDir, "invoice_excel.xls");// 生成新的EXCEL文件

        if (excelFile.exists()) {//如果之前文件存在，则删除之前文件
            excelFile.delete();
        }
        // 创建xls文件
        excelFile.createNewFile();

        // createWorkbook only prepares the workbook; nothing reaches the file until write() below.
        writableWorkbook = Workbook.createWorkbook(excelFile);
        columnData.add(getResources().getString(R.string.client));
        columnData.add(getResources().getString(R.string.total));
        columnData.add(getResources().getString(R.string.current_due));
        columnData.add(getResources().getString(R.string.overdue_1_30));
        columnData.add(getResources().getString(R.string.overdue_31_60));
        columnData.add(getResources().getString(R.string.overdue_61_00));
        columnData.add(getResources().getString(R.string.overdue_90));
            // 创建一个可写入的工作表  第一个参数为sheet名，第二个参数为在文本中是第几页。
        WritableSheet sheet = writableWorkbook.createSheet(getResources().getString(R.string.client_aging), 0);
        // The title merges row 0 across columns 0 to 6, that is columnData.size() - 1 with seven
        // headings.
        sheet.mergeCells(0, 0, columnData.size() - 1, 0);
        sheet.addCell(new Label(0, 0, getResources().getString(R.string.client_aging), titleFormat));
        // Only the title row gets an explicit height; other rows keep the default.
        sheet.setRowView(0, 450);
        for (int i = 0; i < columnData.size(); i++) {
            sheet.addCell(new Label(i, 1, columnData.get(i), headerFormat));
            // Width is the heading's byte length plus 10: "Total" has 5 bytes and gives 15, and a
            // heading with multi-byte characters gets wider because getBytes counts encoded bytes.
            sheet.setColumnView(i, columnData.get(i).getBytes().length + 10);
        }
        // Unlike the screen table, amounts and sums here are not rounded before summing;
        // formatting is left to CommonUtils.appendDouble.
        double sumDueToday = 0;
        double sumDue30 = 0;
        double sumDue60 = 0;
        double sumDue90 = 0;
        double sumDueOver90 = 0;
        double sumSubTotal = 0;
        int row = 2;//数据从第3行开始
        // dataList is in whatever order it was last left in; after message 0 that is largest
        // subTotal first.
        for (Map<String, Object> listMap : dataList) {
            String name = CommonUtils.appendMapValue(listMap, "name", new StringBuilder(), "");
            double dueToday = CommonUtils.parseMapDouble(listMap, "due_today", new StringBuilder(), "");
            double due30 = CommonUtils.parseMapDouble(listMap, "due_30", new StringBuilder(), "");
            double due60 = CommonUtils.parseMapDouble(listMap, "due_60", new StringBuilder(), "");
            double due90 = CommonUtils.parseMapDouble(listMap, "due_90", new StringBuilder(), "");
            double dueOver90 = CommonUtils.parseMapDouble(listMap, "due_over_90", new StringBuilder(), "");
            double subTotal = CommonUtils.parseMapDouble(listMap, "subTotal", new StringBuilder(), "");



            sumDueToday+=dueToday;
            sumDue30+=due30;
            sumDue60+=due60;
            sumDue90+=due90;
            sumDueOver90+=dueOver90;
            sumSubTotal+=subTotal;



            // Column 0 holds the name and columns 1 to 6 the amounts, in the same order as the
            // headings.
            sheet.addCell(new Label(0, row, name, bodyFormat));
            sheet.addCell(new Label(1, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, subTotal), bodyFormat));
            sheet.addCell(new Label(2, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, dueToday), bodyFormat));
            sheet.addCell(new Label(3, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, due30), bodyFormat));
            sheet.addCell(new Label(4, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, due60), bodyFormat));
            sheet.addCell(new Label(5, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, due90), bodyFormat));
            sheet.addCell(new Label(6, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, dueOver90), bodyFormat));
            row++;

        }
        // Totals go on the row after the last client; with no clients that is row 2.
        sheet.addCell(new Label(0, row,  getResources().getString(R.string.total), bodyFormat));
        sheet.addCell(new Label(1, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, sumSubTotal), bodyFormat));
        sheet.addCell(new Label(2, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, sumDueToday), bodyFormat));
        sheet.addCell(new Label(3, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, sumDue30), bodyFormat));
        sheet.addCell(new Label(4, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, sumDue60), bodyFormat));
        sheet.addCell(new Label(5, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, sumDue90), bodyFormat));
        sheet.addCell(new Label(6, row, CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, sumDueOver90), bodyFormat));



        // write() must come before close(); the file is complete only after both.
        writableWorkbook.write();
        writableWorkbook.close();

        // onOptionsItemSelected passes this path to shareFile.
        return excelFile.getPath();
    }
    /**
     * 分享界面
     *
     * @param realPath 要分享的文件或文件夹路径
     */
    public final void shareFile(String realPath) {
        // Stays null when the path does not exist, and then nothing is shared.
        Uri shareFileUri = null;
        File file = new File(realPath);
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For a directory, each listed file replaces the previous URI, leaving the last
                // one listed; an empty directory leaves null.
                if (file.isDirectory()) {
                    File[] v = file.listFiles();
                    for (File vv : v) {
                        shareFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", vv);
                    }
                } else {
                    shareFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                }
            } else {
                if (file.isDirectory()) {
                    File[] v = file.listFiles();
                    for (File vv : v) {
                        shareFileUri = Uri.fromFile(vv);
                    }
                } else if (file.isFile()) {
                    shareFileUri = Uri.fromFile(file);
                }
            }
        }
        // Missing file or empty folder: return without showing a chooser.
        if(shareFileUri == null){
            return;
        }
        // Both branches send one stream with the Excel MIME type and request code 700; only the
        // permission flag differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            // Read access to the content URI is granted to the app chosen; the pre-N file URI
            // needs no grant.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.send)), 700);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.send)), 700);
        }

    }
    /**
     * Any request code with RESULT_OK queues a new ClientAgingTask, so an OK from the detail
     * screen (801) or the share chooser (700) reloads the report; other results leave the table as
     * it is.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            executor.execute(new ClientAgingTask(ClientAgingActivity.this));
        }
    }
    /**
     * Setup order matters: dataList, screenWidth and the three layouts must be assigned before the
     * task is queued, because message 0 reads them when it redraws.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // setTheme comes before setContentView so the inflated views and toolbar use toolbarTheme.
        setTheme(R.style.toolbarTheme);
        setContentView(R.layout.fragment_report_table_page);
        getSupportActionBar().setTitle(R.string.client_aging);

        appDir = AppUtils.getStorageDirPath(this);
        executor = Executors.newSingleThreadExecutor();
        dbHelper = new InvoiceDao(ClientAgingActivity.this);
        dataList = new ArrayList<>();
        nameList = new ArrayList<>();
        // Screen width is read once here; column widths on message 0 are derived from it.
        screenWidth = AppUtils.getScreenWidth(this);

        leftColumn = findViewById(R.id.left_column_ll);
        topColumn = findViewById(R.id.top_column_ll);
        dataContent = findViewById(R.id.data_content_ll);
        TextView firstColumnTitle = findViewById(R.id.date_title);

        // The layout's first-column title view is reused as the client column heading.
        firstColumnTitle.setText(getResources().getString(R.string.client));

        // First load; later loads are queued from onActivityResult.
        executor.execute(new ClientAgingTask(ClientAgingActivity.this));
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets a running load or print job finish.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pop, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Reflection on MenuBuilder's setOptionalIconsVisible makes overflow items show their
            // icons; the simple class name check limits it to that class, and any reflection
            // failure is printed and ignored.
            if (menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
                try {
                    Method  m  =  menu.getClass().getDeclaredMethod("setOptionalIconsVisible",Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu,true);
                }  catch  (Exception e)  {
                    e.printStackTrace();
                }
            }

        }
        return super.onMenuOpened(featureId, menu);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item){

        // Every branch ends at the superclass call below, so the return value always comes from
        // there.
        switch (item.getItemId()) {
            case R.id.excel:
                try {
                    // The Excel file is written on the UI thread before sharing; any exception
                    // skips the share.
                    String fileName = writeExcel();
                    shareFile(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.pdf:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The whole list goes into the extras as a Serializable, together with the title
                // and report type, for ReportPdfExportActivity.
                bundle.putSerializable("invoiceData",dataList);
                bundle.putString("title", getResources().getString(R.string.client_aging));
                bundle.putInt("dataType", 5);//报表类型：客户账龄
                intent.putExtra("data", bundle);
                intent.setClass(ClientAgingActivity.this, ReportPdfExportActivity.class);
                startActivity(intent);
                break;
            case R.id.print:
                // Copy of the list (the maps themselves are shared), so the worker thread iterates
                // its own list even if dataList is changed meanwhile.
                final ArrayList<Map<String, Object>> printData = new ArrayList<>(dataList);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String path = null;
                        // Company name for the header line; an empty name is printed when there is
                        // no main company for MyApplication.userId.
                        CompanyInfo companyInfo = dbHelper.getMainCompany(MyApplication.userId);
                        String companyName = "";
                        if (companyInfo != null) {
                            companyName = companyInfo.name;
                        }

                        File sdcardDir = new File(appDir + "/Files");//新文件夹
                        if (!sdcardDir.exists()) {
                            sdcardDir.mkdirs();
                        }
                        // Fixed name, so each print replaces the previous PDF.
                        File pdfFile = new File(sdcardDir, "invoice_print.pdf");// 新文件
                        if (pdfFile.exists()) {//如果之前文件存在，则删除之前文件
                            pdfFile.delete();
                        }

                        // A4 page with margins of 2 left, 2 right, 16 top and 16 bottom points.
                        Document document = new Document(PageSize.A4, 2, 2, 16, 16);
                        try {
                            // The writer is bound to the document before open(), which must come
                            // before anything is added.
                            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
                            document.open();
                            Font certificateFont = new Font();
                            certificateFont.setStyle(Font.BOLD);
                            certificateFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
                            certificateFont.setSize(32f);
                            // One-column borderless table used only to centre the 32 pt bold
                            // title.
                            PdfPTable certificateTitleTable = new PdfPTable(1);
                            PdfPCell certificateTitleCell = new PdfPCell();
                            certificateTitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            certificateTitleCell.setBorder(PdfPCell.NO_BORDER);
                            certificateTitleCell.setPhrase(new Phrase(getResources().getString(R.string.client_aging), certificateFont));
                            certificateTitleTable.addCell(certificateTitleCell);

                            document.add(certificateTitleTable);

                            Font labelFont = new Font();
                            labelFont.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
                            labelFont.setSize(12f);

                            Font numFont = new Font();
                            numFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
                            labelFont.setSize(12f);

                            // Two-column borderless line: generation date on the left, company
                            // name on the right.
                            PdfPTable titleTable = new PdfPTable(2);
                            titleTable.setSpacingBefore(8);

                            long savedTime = System.currentTimeMillis();

                            // The same cell is reused with a new phrase and alignment; addCell
                            // stores a copy, so later changes do not alter cells already added.
                            PdfPCell pdfPCell = new PdfPCell();
                            pdfPCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                            pdfPCell.setBorder(PdfPCell.NO_BORDER);
                            pdfPCell.setPhrase(new Phrase(getResources().getString(R.string.generate_date) + AppUtils.formatMediumDateAlt(savedTime), labelFont));
                            titleTable.addCell(pdfPCell);

                            pdfPCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);//靠右显示
                            pdfPCell.setPhrase(new Phrase(companyName, labelFont));
                            titleTable.addCell(pdfPCell);
                            document.add(titleTable);

                            // Template for every cell of the main table, centred, padded and
                            // bordered; it starts with the shaded background for the heading row.
                            PdfPCell tableCell = new PdfPCell();
                            tableCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);//格子内容居中显示
                            tableCell.setPaddingTop(4);
                            tableCell.setPaddingBottom(4);
                            tableCell.setBorderWidth(1.0f);
                            tableCell.setBorderColor(new BaseColor(getResources().getColor(R.color.line_color)));
                            tableCell.setBackgroundColor(new BaseColor(getResources().getColor(R.color.ripple_color)));

                            // Seven columns, client plus six amounts; cells fill rows left to
                            // right, so every row must add exactly seven cells or later values
                            // shift into the wrong column.
                            PdfPTable table = new PdfPTable(7);
                            table.setSpacingBefore(16);
                            //生成表头
                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.client), labelFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.total), labelFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.current_due), labelFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_1_30), labelFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_31_60), labelFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_61_00), labelFont));
                            table.addCell(tableCell);


                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.overdue_90), labelFont));
                            table.addCell(tableCell);

                            double sumDueToday = 0;
                            double sumDue30 = 0;
                            double sumDue60 = 0;
                            double sumDue90 = 0;
                            double sumDueOver90 = 0;
                            double sumSubTotal = 0;

                            // The background is cleared after the headings, so only the heading
                            // row is shaded.
                            tableCell.setBackgroundColor(null);//清除背景颜色
                            for (Map<String, Object> dataMap : printData) {
                                String name = "" + dataMap.get("name");
                                // Values are parsed from their string form; a missing key becomes
                                // the text "null" and throws NumberFormatException, which the
                                // outer catch handles, leaving pdfPath null.
                                double dueToday = Double.parseDouble("" + dataMap.get("due_today"));
                                double due30 = Double.parseDouble("" + dataMap.get("due_30"));
                                double due60 = Double.parseDouble("" + dataMap.get("due_60"));
                                double due90 = Double.parseDouble("" + dataMap.get("due_90"));
                                double dueOver90 = Double.parseDouble("" + dataMap.get("due_over_90"));
                                double subTotal = Double.parseDouble("" + dataMap.get("subTotal"));

                                // Sums here are plain double additions without the two-decimal
                                // rounding used on screen.
                                sumDueToday+=dueToday;
                                sumDue30+=due30;
                                sumDue60+=due60;
                                sumDue90+=due90;
                                sumDueOver90+=dueOver90;
                                sumSubTotal+=subTotal;

                                tableCell.setPhrase(new Phrase(name, labelFont));
                                table.addCell(tableCell);

                                tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + subTotal, labelFont));
                                table.addCell(tableCell);

                                tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + dueToday, labelFont));
                                table.addCell(tableCell);

                                tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + due30, labelFont));
                                table.addCell(tableCell);

                                tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + due60, labelFont));
                                table.addCell(tableCell);

                                tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + due90, labelFont));
                                table.addCell(tableCell);

                                tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + dueOver90, labelFont));
                                table.addCell(tableCell);

                            }

                            // Totals row after all clients, drawn with numFont.
                            tableCell.setPhrase(new Phrase(getResources().getString(R.string.total), numFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + sumSubTotal, numFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + sumDueToday, numFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + sumDue30, numFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + sumDue60, numFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + sumDue90, numFont));
                            table.addCell(tableCell);

                            tableCell.setPhrase(new Phrase(MyApplication.currencySymbol + sumDueOver90, numFont));
                            table.addCell(tableCell);

                            document.add(table);

                            // The document is closed before PdfReader opens the file, so the page
                            // count comes from the finished PDF.
                            document.close();
                            PdfReader reader = new PdfReader(pdfFile.getPath());
                            pageCount = reader.getNumberOfPages();//得到PDF页码
                            path = pdfFile.getPath();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Assigned outside the try, so a failure anywhere above sets pdfPath to
                        // null instead of keeping an old path.
                        pdfPath = path;

                        // Message 1 is handled on the UI thread, where the print dialog or the
                        // no-file toast is shown.
                        handler.sendEmptyMessage(1);
                    }
                });
                break;
            // Toolbar up button closes the screen.
            case android.R.id.home:
            //点击后退键
            finish();
            break;
        }
    return super.onOptionsItemSelected(item);
}
}
