/*
 * Builds a report grid inside a Fragment. The host first stores settings with setTaxRate and
 * setGroupType. It then calls refreshTable with a type code and a list of row maps, and
 * refreshPayments with payment rows, and each of those two calls ends in renderTable. renderTable
 * clears three LinearLayouts and rebuilds them: a header row, then one label cell and one line of
 * cells per row, then a totals line. Values are read from each map by key through CommonUtils
 * helpers, rounded half-up to two places with BigDecimal, and summed into local accumulators whose
 * meaning changes with the type. Label cells carry click listeners that read their row at tap time
 * and either hand a Bundle to the BundleListener found in onAttach or start a detail activity.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;
import com.elnovel.invoice.ui.item.TimeDetailsActivity;
import com.elnovel.invoice.ui.report.ExpenseDataActivity;
import com.elnovel.invoice.ui.report.InvoiceDataActivity;
import com.elnovel.invoicepro.a.R;


import app.invoice.preview.LeftColumnCell;
import app.invoice.preview.TableCell;
import app.invoice.preview.TopColumnCell;
import app.callback.BundleListener;
import app.callback.TotalsListener;
import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * A report grid made of a left column of line labels, a header row of column titles, one line of
 * cells per data row, and a closing totals line. The host pushes data through the TotalsListener
 * methods, and every push redraws the whole table. dataType selects both the column set and which
 * keys are read from each row map.
 */
public final class ReportTableFragment extends Fragment implements TotalsListener {

    /**
     * Set only in onAttach, from the host context. Tap handlers pass it a target number and a
     * Bundle: 4 for report drill-downs, 0 for an invoice, 1 for an expense category, 2 for an
     * expense and 3 for a time entry.
     */
    public BundleListener navigator;
    /**
     * Holds one LeftColumnCell per drawn row. renderTable empties it at the start of every pass.
     * The totals line adds no cell to this column.
     */
    public LinearLayout leftColumnLayout;
    /**
     * Receives one TopColumnCell per entry of headerTitles, each columnWidth pixels wide, in the
     * order the titles were added.
     */
    public LinearLayout topColumnLayout;
    /**
     * Receives one inflated layout_table_line per row, plus the closing totals line as its last
     * child.
     */
    public LinearLayout dataContentLayout;
    /**
     * Stored in onAttach and used for every cell, inflater, dp conversion and Intent that
     * renderTable builds. Rendering therefore works only after the fragment has been attached.
     */
    public Context context;
    /**
     * Column titles for the current dataType, emptied and refilled by refreshTable. Its size is
     * the number of cells in every data line and the divisor for columnWidth, so the cell loops
     * and the footers must agree with it.
     */
    public ArrayList<String> headerTitles;
    /**
     * Recomputed on every render from the screen width and the column count.
     */
    public int columnWidth=0;
    /**
     * Heading above the label column. Rendering types 1, 2 and 6 overwrite its text with a client,
     * item or category title.
     */
    public TextView dateTitle;
    /**
     * refreshTable defines column titles for types 0 to 10. The same value picks the branch in
     * renderTable and is copied into the tap Bundle for types 0 to 2.
     */
    public int dataType = 0; //0日期统计；1 客户统计；2 项目统计
    /**
     * Read only by type 9 and replaced by refreshPayments.
     */
    public ArrayList<Map<String, Object>> payRows;
    /**
     * Set by refreshTable to the caller's own list. It is read by every render branch except type
     * 9.
     */
    public ArrayList<Map<String, Object>> dataRows;
    /**
     * Decides the line labels of types 0 and 10. Value 0 formats "date" as month and year, 1
     * builds a quarter label, and any other value shows the year alone. It is also put into the
     * tap Bundle for types 0 and 1.
     */
    public int groupType;//0按月统计；1按季度统计；2按年统计
    /**
     * The divisor for the percentage column of types 1 and 2. A value of 0 or below leaves those
     * percentages at 0.
     */
    public double taxRate = 0.00;

    /**
     * Entry point for a new report. It resets the columns for the given type, keeps the rows and
     * redraws straight away.
     */
    @Override
    public final void refreshTable(int type, ArrayList<Map<String, Object>> mapArrayList) {
        // mapArrayList must not be null, because its size is read before anything else.
        Log.e("refresh table>>>>", mapArrayList.size() + " ");
        // The header list is rebuilt from empty for the new type, and renderTable takes its column
        // count and widths from it.
        headerTitles.clear();
        // dataType is assigned before renderTable so the render switch uses the new type.
        // Listeners created during that render also see it.
        dataType = type;
        // The list is kept by reference, and every later render draws from this same list.
        dataRows = mapArrayList;
        // Each case adds titles in display order. The render branch for the same type fills cells
        // by index, so reordering titles here must be matched in that branch's cell loop and
        // footer. A type outside 0 to 10 adds nothing and leaves the list empty.
        switch (type) {
            // Four money columns, matching the four line cells and four footer totals of render
            // branch 0.
            case 0:
                TextAndExportUtils.addResString(this, R.string.sales, headerTitles);//销售总额
                TextAndExportUtils.addResString(this, R.string.paid_amount, headerTitles);//已付款
                TextAndExportUtils.addResString(this, R.string.owed_amount, headerTitles);//未付款
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                break;
            // A percentage column at index 1 shifts paid, owed and tax one place to the right
            // compared with type 0.
            case 1://客户
                TextAndExportUtils.addResString(this, R.string.sales, headerTitles);//销售额
                TextAndExportUtils.addResString(this, R.string.percentage, headerTitles);//百分比
                TextAndExportUtils.addResString(this, R.string.paid_amount, headerTitles);//已付款
                TextAndExportUtils.addResString(this, R.string.owed_amount, headerTitles);//未付款
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                break;
            // Six columns. Index 2 is the unit type text and index 3 the quantity; the others are
            // amounts or the percentage.
            case 2://项目
                TextAndExportUtils.addResString(this, R.string.sales, headerTitles);//销售额
                TextAndExportUtils.addResString(this, R.string.percentage, headerTitles);//百分比
                TextAndExportUtils.addResString(this, R.string.unit_type, headerTitles);//单位类型
                TextAndExportUtils.addResString(this, R.string.quantity, headerTitles);//总数量
                TextAndExportUtils.addResString(this, R.string.avg_price, headerTitles);//平均价格
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                break;
            // The invoice-number title is the invoice string resource with "#" appended, added
            // directly instead of through addResString.
            case 3:
                headerTitles.add(getResources().getString(R.string.invoice)+ "#");//发票号
                TextAndExportUtils.addResString(this, R.string.client, headerTitles);//客户
                TextAndExportUtils.addResString(this, R.string.sales, headerTitles);//销售额
                TextAndExportUtils.addResString(this, R.string.paid_amount, headerTitles);//已付款
                TextAndExportUtils.addResString(this, R.string.owed_amount, headerTitles);//未付款
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                break;
            // Same as type 3 without the client column, giving five columns that the render branch
            // fills from index 1 on with money.
            case 4:
                headerTitles.add(getResources().getString(R.string.invoice)+ "#");//发票号
                TextAndExportUtils.addResString(this, R.string.sales, headerTitles);//销售额
                TextAndExportUtils.addResString(this, R.string.paid_amount, headerTitles);//已付款
                TextAndExportUtils.addResString(this, R.string.owed_amount, headerTitles);//未付款
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                break;
            case 5:
                TextAndExportUtils.addResString(this, R.string.total, headerTitles);
                TextAndExportUtils.addResString(this, R.string.current_due, headerTitles);
                TextAndExportUtils.addResString(this, R.string.overdue_1_30, headerTitles);
                TextAndExportUtils.addResString(this, R.string.overdue_31_60, headerTitles);
                TextAndExportUtils.addResString(this, R.string.overdue_61_00, headerTitles);
                TextAndExportUtils.addResString(this, R.string.overdue_90, headerTitles);
                break;
            // Three columns: a whole-number count followed by two amounts.
            case 6:
                TextAndExportUtils.addResString(this, R.string.expense_qty, headerTitles);//费用数
                TextAndExportUtils.addResString(this, R.string.total_amount, headerTitles);//总费用
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                break;
            // Five columns. Render branch 7 fills them with the row's name, category, amount, tax
            // and description in that order.
            case 7:
                TextAndExportUtils.addResString(this, R.string.vendor, headerTitles);//供应商
                TextAndExportUtils.addResString(this, R.string.category, headerTitles);//类别
                TextAndExportUtils.addResString(this, R.string.amount, headerTitles);//总费用
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);//已收税
                TextAndExportUtils.addResString(this, R.string.description, headerTitles);//描述
                break;
            // Five columns. Render branch 8 derives the start, end and duration cells from the
            // row's millisecond times and its all-day flag.
            case 8:
                TextAndExportUtils.addResString(this, R.string.client, headerTitles);
                TextAndExportUtils.addResString(this, R.string.start_time, headerTitles);
                TextAndExportUtils.addResString(this, R.string.end_time, headerTitles);
                TextAndExportUtils.addResString(this, R.string.duration, headerTitles);
                TextAndExportUtils.addResString(this, R.string.description, headerTitles);
                break;
            // Five columns. Render branch 9 fills them from payRows instead of dataRows.
            case 9:
                TextAndExportUtils.addResString(this, R.string.client, headerTitles);
                headerTitles.add(getResources().getString(R.string.invoice)+ "#");
                TextAndExportUtils.addResString(this, R.string.invoice_date, headerTitles);
                TextAndExportUtils.addResString(this, R.string.paid_amount, headerTitles);
                TextAndExportUtils.addResString(this, R.string.remark, headerTitles);
                break;
            // Five earnings columns. Render branch 10 sums each one for its totals line.
            case 10:
                TextAndExportUtils.addResString(this, R.string.pre_tax_sales, headerTitles);
                TextAndExportUtils.addResString(this, R.string.item_cost, headerTitles);
                TextAndExportUtils.addResString(this, R.string.expenses, headerTitles);
                TextAndExportUtils.addResString(this, R.string.tax, headerTitles);
                TextAndExportUtils.addResString(this, R.string.net_earnings, headerTitles);
                break;
        }
        // The table is drawn at once on the calling thread. That thread must be the UI thread,
        // because Android views are created and changed here.
        renderTable();

    }

    /**
     * Second data entry point of TotalsListener, used for the payment report.
     */
    @Override
    public final void refreshPayments(ArrayList<Map<String, Object>> mapArrayList) {
        // Only the payment rows are replaced. dataType keeps its last value, so these rows are
        // drawn only when it is 9.
        payRows = mapArrayList;
        // Redraws the whole grid with the current dataType, headerTitles and dataRows, not just
        // the payment lines.
        renderTable();
    }

    /**
     * Draws the grid from the fields in three steps. It first computes the column width, then adds
     * the header cells, then runs a per-type branch that emits a label cell and a line per row
     * followed by a totals line. The accumulators are locals, so each render starts its sums from
     * zero and nothing carries over between refreshes.
     */
    public final void renderTable() {
        // Despite its name, this is the column count: one per header title and one cell per data
        // line.
        int rowCount = headerTitles.size();
        Log.e("table row count", rowCount + "  ");
        // Declared early and assigned once columnWidth is final. Every data cell then shares this
        // one instance.
        ViewGroup.LayoutParams lp;
        // Starts from the full screen width in pixels as reported by AppUtils. On phones the table
        // uses all of it.
        int dWidth = AppUtils.getScreenWidth(getActivity());
        if (MyApplication.isTablet) {
            // On tablets the table gets 4/7 of the screen width less 32 dp. The integer division
            // happens first, e.g. 1280 / 7 = 182, then × 4 = 728 px.
            dWidth = dWidth / 7 * 4 - AppUtils.dpToPx(context, 32);
        }
        // Each column gets the usable width minus 84 dp for the label column, split evenly.
        // Example with 1080 px and 3 px per dp: 1080 − 252 = 828 px.
        columnWidth = dWidth - AppUtils.dpToPx(context, 84);
        // rowCount is the number of header titles, which is the number of cells per line. It must
        // be above zero, because integer division by zero throws ArithmeticException. That holds
        // only once refreshTable has filled headerTitles. A refreshPayments call arriving before
        // any refreshTable reaches this line with an empty list.
        columnWidth = columnWidth / rowCount;
        // The 110 dp floor converted to pixels for the current screen density.
        int miniWidth = AppUtils.dpToPx(context, 110);
        // Columns never go below 110 dp. Continuing the example with 4 columns: 828 / 4 = 207 px
        // is raised to the 330 px floor.
        columnWidth = miniWidth >= columnWidth ? miniWidth : columnWidth;
        // Every render rebuilds the whole table. Both refresh methods call this, so the old cells
        // must be cleared first or lines would be appended again.
        leftColumnLayout.removeAllViews();
        topColumnLayout.removeAllViews();
        dataContentLayout.removeAllViews();
        // Header cells each get their own LayoutParams of columnWidth, so they line up with the
        // data cells drawn below them.
        for (String cellTitle : headerTitles) {
            TopColumnCell topColumnCell = new TopColumnCell(context);
            ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            topColumnCell.setLayoutParams(params);
            topColumnCell.setData(cellTitle);
            topColumnLayout.addView(topColumnCell);
        }
        // Running sums for the totals line, whose meaning depends on the branch. data2 is the
        // received total in types 0, 3 and 4, sales in type 1, tax in type 7 and item cost in type
        // 10. data_1 is the first money column in most branches.
        double data2 = 0;
        // Only types 6 and 10 use this sum: in type 6 it totals the "total_tax" column, and in
        // type 10 the expense column.
        double cate_expense = 0;
        double data3 = 0;
        double data4 = 0;
        double data_1 = 0;
        // Only type 6 adds to this, from each row's "count". Example: rows with counts 3 and 5
        // give a footer of 8.
        int countSum = 0;
        // One LayoutParams instance is shared by every cell that receives lp, across all lines and
        // the totals line. Changing it later would resize all of those cells at once.
        lp = new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each branch has the same shape. A label cell with an optional click listener is followed
        // by a line of rowCount cells per row, and a footer line is built after the loop from the
        // local sums.
        switch (dataType) {
            case 0: {
                // Rows are drawn in list order, so the host's list order is the order on screen.
                for (Map<String, Object> map : dataRows) {
                    // Label text for the left column, chosen by groupType.
                    String date = "";
                    // For groupType 0 the "date" value must be a long in text form. A missing key
                    // reaches Long.parseLong as "null" and throws NumberFormatException. Any
                    // groupType other than 0 or 1 takes the year branch.
                    if (groupType == 0) {
                        date = AppUtils.formatMonthYear(Long.parseLong("" + map.get("date")));
                    } else if (groupType == 1) {
                        // Quarter label: the letter Q, the raw "quarter" value, a space, then the
                        // raw "year" value.
                        date = StringAndPrefsUtils.builderOf("Q").append(map.get("quarter")).append(" ").append(map.get("year")).toString();
                    } else {
                        // The year label is read through appendMapValue, the same helper used for
                        // other text keys.
                        date = CommonUtils.appendMapValue(map, "year", new StringBuilder(), "");
                    }

                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    double not_received = CommonUtils.parseMapDouble(map, "balance", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");

                    // received is taken from the unrounded total and balance and then rounded on
                    // its own. It can therefore differ by 0.01 from the rounded total minus the
                    // rounded balance shown beside it. Example: total 2.005 and balance 1.004 give
                    // received 1.001, shown as 1.00, while the total and balance cells show 2.01
                    // and 1.00.
                    double received = total - not_received;
                    // Rounding is HALF_UP at scale 2. The value reaches BigDecimal as the text
                    // from AppUtils.concatDouble, not through the BigDecimal(double)
                    // constructor.
                    total = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    not_received = new BigDecimal(app.invoice.AppUtils.concatDouble(not_received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    received = new BigDecimal(app.invoice.AppUtils.concatDouble(received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // Each running sum is re-rounded to 2 places after every addition. The footer
                    // then matches the sum of the rounded cells rather than the raw values. Double
                    // drift such as 0.1 + 0.2 = 0.30000000000000004 is cut back to 0.30 at each
                    // step.
                    data_1 += total;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data2 += received;
                    data2 = new BigDecimal(app.invoice.AppUtils.concatDouble(data2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data3 += not_received;
                    data3 = new BigDecimal(app.invoice.AppUtils.concatDouble(data3, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data4 += tax;
                    data4 = new BigDecimal(app.invoice.AppUtils.concatDouble(data4, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    // One label cell per row keeps the left column in step with the data lines on
                    // the right.
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    leftColumnCell.setData(date);

                    // Copied into a final local so the anonymous listener can pass the label text
                    // as the detail screen's title.
                    final String title = date;
                    // The listener holds this line's map and reads it when tapped, not when drawn.
                    // dataType and groupType are likewise read from the fields at tap time, so
                    // they reflect the latest setters rather than the values used for drawing.
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("test click>>>>>", ">>>>>>>>>>>>>>>>>>");
                            // The time window for the drill-down comes from the row's "startTime"
                            // and "endTime" at tap time. It is not shown in the table.
                            long startTime = CommonUtils.parseMapLong(map, "startTime", new StringBuilder(), "");
                            long endTime = CommonUtils.parseMapLong(map, "endTime", new StringBuilder(), "");
                            Bundle bundle = new Bundle();
                            bundle.putLong("startTime", startTime);
                            bundle.putLong("endTime", endTime);
                            bundle.putString("title", title);
                            // dataType and groupType tell the detail screen which report and
                            // grouping produced this window.
                            bundle.putInt("dataType", dataType);
                            bundle.putInt("groupType", groupType);
                            if (MyApplication.isTablet) {
                                // navigator is only set on tablets whose host implements
                                // BundleListener. With any other host this check fails and the tap
                                // does nothing.
                                if (navigator != null) navigator.navigate(4, bundle);
                            } else {
                                // On phones the Bundle is nested under the extra "data" instead of
                                // being spread into the Intent's own extras.
                                Intent intent = new Intent();
                                intent.putExtra("data", bundle);
                                intent.setClass(context, InvoiceDataActivity.class);
                                // Request code 801 is used by every invoice-related tap in this
                                // class. Any result is delivered to this fragment's
                                // onActivityResult.
                                startActivityForResult(intent, 801);
                            }
                        }
                    });

                    // Added before its data line, so label k on the left pairs with line k on the
                    // right.
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
                    // Inflated with no parent, so layout_ attributes on the XML root are not
                    // applied. The line takes default params when it is added to
                    // dataContentLayout.
                    View view = mLayoutInflater.inflate(R.layout.layout_table_line, null);
                    // Cells go into the inner line_ll container, not the inflated root view.
                    LinearLayout lineLL = (LinearLayout) view.findViewById(R.id.line_ll);
                    // Any index not matched below gets a cell with no data, which keeps every line
                    // the same length as the header row.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        // Every data cell shares lp, which makes it exactly columnWidth wide, the
                        // same as the header cell above it.
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            // Column 0 shows the rounded total through setCellAmount, using the
                            // current currencySymbol from MyApplication.
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, total, tableCell);//total sale
                        } else if (i == 1) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, received, tableCell);
                        } else if (i == 2) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, not_received, tableCell);
                        } else if (i == 3) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, tax, tableCell);
                        }
                        lineLL.addView(tableCell);
                    }
                    // Added after its label cell, keeping the two columns aligned row by row.
                    dataContentLayout.addView(view);
                }
                // Totals line, built after the loop so the sums include every row. With an empty
                // row list it still appears, showing the currency symbol with formatted zeros.
                LayoutInflater mLayoutInflater = LayoutInflater.from(context);
                View view = mLayoutInflater.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL = (LinearLayout) view.findViewById(R.id.line_ll);
                TableCell tableCell = new TableCell(context);
                // Footer money cells get lp through setParamsNewBuilder. The builder it returns
                // collects the currency symbol and the formatted sum.
                tableCell.setData(TextAndExportUtils.setParamsNewBuilder(tableCell, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());
                lineLL.addView(tableCell);
                TableCell tableCell1 = new TableCell(context);
                tableCell1.setData(TextAndExportUtils.setParamsNewBuilder(tableCell1, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data2)).toString());
                lineLL.addView(tableCell1);
                TableCell tableCell2 = new TableCell(context);
                tableCell2.setData(TextAndExportUtils.setParamsNewBuilder(tableCell2, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data3)).toString());
                lineLL.addView(tableCell2);
                TableCell tableCell3 = new TableCell(context);
                tableCell3.setData(TextAndExportUtils.setParamsNewBuilder(tableCell3, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data4)).toString());
                lineLL.addView(tableCell3);
                // The footer is added last, below every data line.
                dataContentLayout.addView(view);
                break;
            }

            // Client report: one line per client row, with a percentage column based on taxRate.
            case 1: {//按客户
                // The label-column heading is set only for types 1, 2 and 6. Other types keep
                // whatever text it already had.
                dateTitle.setText(getResources().getString(R.string.client));
                for (Map<String, Object> map : dataRows) {
                    // The "name" value labels the line. The tap handler reads it again from the
                    // same map.
                    String clientName = CommonUtils.appendMapValue(map, "name", new StringBuilder(), "");
                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    double not_received = CommonUtils.parseMapDouble(map, "balance", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");

                    double percent = 0;
                    // With taxRate 0 or negative the percentage stays 0, which also keeps the
                    // divide from throwing.
                    if (taxRate > 0) {
                        // percent is total × 100 divided by taxRate, rounded half-up to 2 places
                        // and computed from the unrounded total. Example: total 250 with taxRate
                        // 1000 gives 25.00. The text from total * 100 + "" may use exponent form
                        // such as "1.0E7", which the BigDecimal string constructor accepts.
                        percent = new BigDecimal(total * 100 + "").divide(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), taxRate, "")), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                    // received is computed from the unrounded total and balance, as in branch 0,
                    // and is rounded afterwards.
                    double received = total - not_received;
                    total = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    not_received = new BigDecimal(app.invoice.AppUtils.concatDouble(not_received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    received = new BigDecimal(app.invoice.AppUtils.concatDouble(received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // In this branch data_1 collects received and data2 collects total, the
                    // reverse of branches 0, 3 and 4. The footer below reads data2 for the sales
                    // column and data_1 for the paid column, so both places must change together.
                    data_1 += received;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data2 += total;
                    data2 = new BigDecimal(app.invoice.AppUtils.concatDouble(data2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data3 += not_received;
                    data3 = new BigDecimal(app.invoice.AppUtils.concatDouble(data3, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data4 += tax;
                    data4 = new BigDecimal(app.invoice.AppUtils.concatDouble(data4, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    // One label per client, tappable to drill down into that client's invoices.
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    leftColumnCell.setData(clientName);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The drill-down passes the client's id and name with the time window,
                            // so the detail screen can narrow to one client.
                            String cid = CommonUtils.appendMapValue(map, "clientID", new StringBuilder(), "");
                            long startTime = CommonUtils.parseMapLong(map, "startTime", new StringBuilder(), "");
                            long endTime = CommonUtils.parseMapLong(map, "endTime", new StringBuilder(), "");
                            String clientName = CommonUtils.appendMapValue(map, "name", new StringBuilder(), "");
                            // Unlike branch 0, the title comes from the row's "title" key rather
                            // than from the label text.
                            String title = CommonUtils.appendMapValue(map, "title", new StringBuilder(), "");
                            Bundle bundle = new Bundle();
                            bundle.putInt("dataType", dataType);
                            bundle.putInt("groupType", groupType);
                            bundle.putString("clientID", cid);
                            bundle.putString("clientName", clientName);
                            bundle.putLong("startTime", startTime);
                            bundle.putLong("endTime", endTime);
                            bundle.putString("title", title);
                            if (MyApplication.isTablet) {
                                // Unlike branch 0, navigator is used here without a null check, so
                                // on a tablet onAttach must have set it.
                                navigator.navigate(4, bundle);
                            } else {
                                // The phone path matches branch 0: InvoiceDataActivity, the Bundle
                                // under "data", and request code 801.
                                Intent intent = new Intent();
                                intent.putExtra("data", bundle);
                                intent.setClass(context, InvoiceDataActivity.class);
                                startActivityForResult(intent, 801);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
                    View view = mLayoutInflater.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL = (LinearLayout) view.findViewById(R.id.line_ll);
                    // Index 1 is the percentage, so the money cells sit at indices 0, 2, 3 and 4.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, total, tableCell);//total sale
                        } else if (i == 1) {
                            // The percentage text is the formatted number followed by "%", with no
                            // currency symbol.
                            tableCell.setData(AppUtils.formatDecimal(percent) + "%");
                        } else if (i == 2) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, received, tableCell);
                        } else if (i == 3) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, not_received, tableCell);
                        } else if (i == 4) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, tax, tableCell);
                        }
                        lineLL.addView(tableCell);
                    }
                    dataContentLayout.addView(view);
                }
                // Totals line for clients: sales, a fixed percentage, paid, owed and tax, in
                // header order.
                LayoutInflater mLayoutInflater_c = LayoutInflater.from(context);
                View view_c = mLayoutInflater_c.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_c = (LinearLayout) view_c.findViewById(R.id.line_ll);
                TableCell tableCell_c = new TableCell(context);
                tableCell_c.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_c, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data2)).toString());
                lineLL_c.addView(tableCell_c);
                TableCell tableCell1_c = new TableCell(context);
                tableCell1_c.setLayoutParams(lp);
                // This footer cell is the literal text 100% and is not computed from the line
                // percentages.
                tableCell1_c.setData("100%");
                lineLL_c.addView(tableCell1_c);
                TableCell tableCell2_c = new TableCell(context);
                tableCell2_c.setData(TextAndExportUtils.setParamsNewBuilder(tableCell2_c, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());
                lineLL_c.addView(tableCell2_c);
                TableCell tableCell3_c = new TableCell(context);
                tableCell3_c.setData(TextAndExportUtils.setParamsNewBuilder(tableCell3_c, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data3)).toString());
                lineLL_c.addView(tableCell3_c);
                TableCell tableCell4_c = new TableCell(context);
                tableCell4_c.setData(TextAndExportUtils.setParamsNewBuilder(tableCell4_c, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data4)).toString());
                lineLL_c.addView(tableCell4_c);
                dataContentLayout.addView(view_c);
                break;
            }

            // Item report: sales, percentage, unit type, quantity, average price and tax for each
            // item.
            case 2: {//按项目
                dateTitle.setText(getResources().getString(R.string.item));
                // Running quantity across items, used only in this branch for the quantity and
                // average footer cells.
                double item_quan = 0;
                for (Map<String, Object> map : dataRows) {
                    String itemName = CommonUtils.appendMapValue(map, "name", new StringBuilder(), "");
                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    // quantity and avg_price are taken from the row as given. The per-line average
                    // is not recomputed from total and quantity.
                    double quantity = CommonUtils.parseMapDouble(map, "quantity", new StringBuilder(), "");
                    double avgPrice = CommonUtils.parseMapDouble(map, "avg_price", new StringBuilder(), "");
                    // The unit type is shown as text and has no total.
                    String unitType = CommonUtils.appendMapValue(map, "unitType", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");
                    double percent = 0;
                    if (taxRate > 0) {
                        // Same rule as the client branch: total × 100 over taxRate at 2 places,
                        // left at 0 unless taxRate is above 0.
                        percent = new BigDecimal(total * 100 + "").divide(new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), taxRate, "")), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                    total = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    avgPrice = new BigDecimal(app.invoice.AppUtils.concatDouble(avgPrice, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();//avg price
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // Here the sums are added raw and rounded only once, after the loop.
                    item_quan += quantity;//数量
                    data_1 += total;//total sale
                    data4 += tax;
                    // One label per item, tappable to list the invoices behind it.
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    leftColumnCell.setData(itemName);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tap reads the name, unit type, item code, window, title and
                            // invoice id list from the row at that moment.
                            String name = CommonUtils.appendMapValue(map, "name", new StringBuilder(), "");
                            String unitType = CommonUtils.appendMapValue(map, "unitType", new StringBuilder(), "");
                            String itemcode = CommonUtils.appendMapValue(map, "code", new StringBuilder(), "");
                            long startTime = CommonUtils.parseMapLong(map, "startTime", new StringBuilder(), "");
                            long endTime = CommonUtils.parseMapLong(map, "endTime", new StringBuilder(), "");
                            String title = CommonUtils.appendMapValue(map, "title", new StringBuilder(), "");
                            // The cast is unchecked. The stored value must be an ArrayList or null
                            // (putStringArrayList accepts null). Any other List type throws
                            // ClassCastException here, at tap time.
                            ArrayList<String> iIDs = (ArrayList<String>) map.get("invoiceIDs");

                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("unitType", unitType);
                            // Only dataType is passed; this Bundle has no groupType, unlike
                            // branches 0 and 1.
                            bundle.putInt("dataType", dataType);
                            bundle.putString("code", itemcode);
                            bundle.putString("title", title);
                            bundle.putLong("startTime", startTime);
                            bundle.putLong("endTime", endTime);
                            bundle.putStringArrayList("invoiceIDs", iIDs);
                            if (MyApplication.isTablet) {
                                // As in the client branch, navigator is called without a null
                                // check on tablets.
                                navigator.navigate(4, bundle);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("data", bundle);
                                intent.setClass(context, InvoiceDataActivity.class);
                                startActivityForResult(intent, 801);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
                    View view = mLayoutInflater.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL = (LinearLayout) view.findViewById(R.id.line_ll);
                    // Columns 1 to 3 are non-money cells: percentage, unit type and quantity.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, total, tableCell);//total sale
                        } else if (i == 1) {
                            tableCell.setData(AppUtils.formatDecimal(percent) + "%");
                        } else if (i == 2) {
                            tableCell.setData(unitType);
                        } else if (i == 3) {
                            // quantity is a double, so its text always carries a decimal part,
                            // e.g. 3 becomes "3.0". The footer quantity below does the same.
                            tableCell.setData(quantity + "");
                        } else if (i == 4) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, avgPrice, tableCell);
                        } else if (i == 5) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, tax, tableCell);
                        }
                        lineLL.addView(tableCell);
                    }
                    dataContentLayout.addView(view);
                }
                // Footer average price. It stays 0 unless the rounded total quantity is positive.
                double avgOfSales = 0;
                // Quantity and sales are rounded to two places before the average is taken from
                // them.
                item_quan = new BigDecimal(app.invoice.AppUtils.concatDouble(item_quan, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // The footer average is total sales over total quantity, both rounded first. It is
                // not the mean of the per-line avg_price values. Example: 300.00 over 12 units
                // gives 25.00. With no positive quantity it stays 0, so the divide never sees
                // zero.
                if (item_quan > 0)
                    avgOfSales = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).divide(new BigDecimal(app.invoice.AppUtils.concatDouble(item_quan, "")), 2, BigDecimal.ROUND_HALF_UP).doubleValue();//avg price
                // The tax total is rounded once here, because it was summed raw in the loop.
                data4 = new BigDecimal(app.invoice.AppUtils.concatDouble(data4, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                LayoutInflater mLayoutInflaterItem = LayoutInflater.from(context);
                View viewItem = mLayoutInflaterItem.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLLItem = (LinearLayout) viewItem.findViewById(R.id.line_ll);

                //第一列
                TableCell tableCellItem = new TableCell(context);
                // The sales total fills the first footer column.
                tableCellItem.setData(TextAndExportUtils.setParamsNewBuilder(tableCellItem, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());
                lineLLItem.addView(tableCellItem);
                //第二列
                TableCell tableCellItem1 = new TableCell(context);
                tableCellItem1.setLayoutParams(lp);
                tableCellItem1.setData("100%");
                lineLLItem.addView(tableCellItem1);
                //第三列
                TableCell tableCellItem2 = new TableCell(context);
                tableCellItem2.setLayoutParams(lp);
                // Unit types differ per item, so the totals line has no value under this column.
                tableCellItem2.setData("-");
                lineLLItem.addView(tableCellItem2);
                //第四列
                TableCell tableCellItem3 = new TableCell(context);
                tableCellItem3.setLayoutParams(lp);
                tableCellItem3.setData(item_quan + "");
                lineLLItem.addView(tableCellItem3);
                //第五列
                TableCell tableCellItem5 = new TableCell(context);
                tableCellItem5.setData(TextAndExportUtils.setParamsNewBuilder(tableCellItem5, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(avgOfSales)).toString());
                lineLLItem.addView(tableCellItem5);
                //第六列
                TableCell tableCellItem4 = new TableCell(context);
                tableCellItem4.setData(TextAndExportUtils.setParamsNewBuilder(tableCellItem4, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data4)).toString());
                lineLLItem.addView(tableCellItem4);

                dataContentLayout.addView(viewItem);
                break;
            }

            // Invoice list with a client column: one line per invoice, labelled by its date.
            case 3: {
                for (Map<String, Object> map : dataRows) {
                    // The prefix and number are read separately and joined in column 0.
                    String prefix = CommonUtils.appendMapValue(map, "prefix", new StringBuilder(), "");
                    String serialNo = CommonUtils.appendMapValue(map, "invoiceNumber", new StringBuilder(), "");
                    String client = CommonUtils.appendMapValue(map, "clientName", new StringBuilder(), "");
                    // invoiceDate is a millisecond value, formatted by formatMediumDate for the
                    // label.
                    long invoiceDate = CommonUtils.parseMapLong(map, "invoiceDate", new StringBuilder(), "");
                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    double not_received = CommonUtils.parseMapDouble(map, "balance", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");
                    double received = total - not_received;
                    total = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    not_received = new BigDecimal(app.invoice.AppUtils.concatDouble(not_received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    received = new BigDecimal(app.invoice.AppUtils.concatDouble(received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data_1 += total;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data2 += received;
                    data2 = new BigDecimal(app.invoice.AppUtils.concatDouble(data2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data3 += not_received;
                    data3 = new BigDecimal(app.invoice.AppUtils.concatDouble(data3, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data4 += tax;
                    data4 = new BigDecimal(app.invoice.AppUtils.concatDouble(data4, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    // Lines are labelled by invoice date. Tapping opens that invoice by its
                    // invoiceID, on tablets through navigator target 0.
                    String date_str = AppUtils.formatMediumDate(invoiceDate);
                    leftColumnCell.setData(date_str);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The id is read from "invoiceID" and passed on as "data_id" on both
                            // paths.
                            String id = CommonUtils.appendMapValue(map, "invoiceID", new StringBuilder(), "");
                            if (MyApplication.isTablet) {
                                Bundle bundle = new Bundle();
                                bundle.putString("data_id", id);
                                // show_back is put only in the tablet Bundle. The phone Intent
                                // carries the id alone.
                                bundle.putBoolean("show_back", true);
                                if (navigator != null) navigator.navigate(0, bundle);
                            } else {
                                // Phones open InvoiceDetailActivity with the id as a direct extra,
                                // not nested in a Bundle.
                                Intent intent = new Intent(context, InvoiceDetailActivity.class);
                                intent.putExtra("data_id", id);
                                startActivityForResult(intent, 801);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_date = LayoutInflater.from(context);
                    View view_date = mLayoutInflater_date.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_date = (LinearLayout) view_date.findViewById(R.id.line_ll);
                    // Six cells per line: number, client, then total, received, balance and tax.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            // A prefix that is empty or the literal text "null" is dropped, so the
                            // cell shows only the invoice number.
                            if (TextUtils.isEmpty(prefix) || "null".equals(prefix))
                                prefix = "";
                            tableCell.setData(prefix + serialNo);
                        } else if (i == 1) {
                            tableCell.setData(client);
                        } else if (i == 2) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, total, tableCell);//total sale
                        } else if (i == 3) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, received, tableCell);
                        } else if (i == 4) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, not_received, tableCell);
                        } else if (i == 5) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, tax, tableCell);
                        }
                        lineLL_date.addView(tableCell);
                    }
                    dataContentLayout.addView(view_date);
                }
                LayoutInflater mLayoutInflater_date = LayoutInflater.from(context);
                View view_date = mLayoutInflater_date.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_date = (LinearLayout) view_date.findViewById(R.id.line_ll);

                // The totals line needs one cell per header column to stay aligned. Here that is
                // two "-" cells under the number and client columns, then the four money totals.
                TableCell tableCell_date0 = new TableCell(context);
                tableCell_date0.setLayoutParams(lp);
                tableCell_date0.setData("-");
                lineLL_date.addView(tableCell_date0);

                TableCell tableCell1_date = new TableCell(context);
                tableCell1_date.setLayoutParams(lp);
                tableCell1_date.setData("-");
                lineLL_date.addView(tableCell1_date);

                TableCell tableCell_date = new TableCell(context);
                tableCell_date.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());//total sale
                lineLL_date.addView(tableCell_date);
                TableCell tableCell1_date1 = new TableCell(context);
                tableCell1_date1.setData(TextAndExportUtils.setParamsNewBuilder(tableCell1_date1, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data2)).toString());
                lineLL_date.addView(tableCell1_date1);
                TableCell tableCell2_date = new TableCell(context);
                tableCell2_date.setData(TextAndExportUtils.setParamsNewBuilder(tableCell2_date, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data3)).toString());
                lineLL_date.addView(tableCell2_date);
                TableCell tableCell3_date = new TableCell(context);
                tableCell3_date.setData(TextAndExportUtils.setParamsNewBuilder(tableCell3_date, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data4)).toString());
                lineLL_date.addView(tableCell3_date);
                dataContentLayout.addView(view_date);
                break;
            }

            // Invoice list like type 3 but without a client column.
            case 4: {
                for (Map<String, Object> map : dataRows) {
                    String prefix = CommonUtils.appendMapValue(map, "prefix", new StringBuilder(), "");
                    String serialNo = CommonUtils.appendMapValue(map, "invoiceNumber", new StringBuilder(), "");
                    String client = "" + map.get("clientName");
                    long invoiceDate = CommonUtils.parseMapLong(map, "invoiceDate", new StringBuilder(), "");
                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    double not_received = CommonUtils.parseMapDouble(map, "balance", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");
                    double received = total - not_received;
                    total = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    not_received = new BigDecimal(app.invoice.AppUtils.concatDouble(not_received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    received = new BigDecimal(app.invoice.AppUtils.concatDouble(received, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data_1 += total;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data2 += received;
                    data2 = new BigDecimal(app.invoice.AppUtils.concatDouble(data2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data3 += not_received;
                    data3 = new BigDecimal(app.invoice.AppUtils.concatDouble(data3, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data4 += tax;
                    data4 = new BigDecimal(app.invoice.AppUtils.concatDouble(data4, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    // One label per invoice, showing its date.
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    String date_str = AppUtils.formatMediumDate(invoiceDate);
                    leftColumnCell.setData(date_str);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id = CommonUtils.appendMapValue(map, "invoiceID", new StringBuilder(), "");
                            // This branch chooses by navigator rather than by isTablet. Since
                            // onAttach sets navigator only on tablets, phones always take the
                            // Intent path.
                            if (navigator != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("data_id", id);
                                bundle.putBoolean("show_back", true);
                                navigator.navigate(0, bundle);
                            } else {
                                Intent intent = new Intent(context, InvoiceDetailActivity.class);
                                intent.putExtra("data_id", id);
                                startActivityForResult(intent, 801);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_date = LayoutInflater.from(context);
                    View view_date = mLayoutInflater_date.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_date = (LinearLayout) view_date.findViewById(R.id.line_ll);
                    // The money cells start at index 1, because no client column precedes them.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            if (TextUtils.isEmpty(prefix) || "null".equals(prefix))
                                prefix = "";
                            tableCell.setData(prefix + serialNo);
                        } else if (i == 1) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, total, tableCell);//total sale
                        } else if (i == 2) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, received, tableCell);
                        } else if (i == 3) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, not_received, tableCell);
                        } else if (i == 4) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, tax, tableCell);
                        }
                        lineLL_date.addView(tableCell);
                    }
                    dataContentLayout.addView(view_date);
                }
                LayoutInflater mLayoutInflater_date_0 = LayoutInflater.from(context);
                View view_date_0 = mLayoutInflater_date_0.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_date_0 = (LinearLayout) view_date_0.findViewById(R.id.line_ll);

                // One "-" cell under the number column, then the four money totals, matching the
                // five columns of this type.
                TableCell tableCell_date_0 = new TableCell(context);
                tableCell_date_0.setLayoutParams(lp);
                tableCell_date_0.setData("-");
                lineLL_date_0.addView(tableCell_date_0);

                TableCell tableCell_date_1 = new TableCell(context);
                tableCell_date_1.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_1, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());//total sale
                lineLL_date_0.addView(tableCell_date_1);
                TableCell tableCell_date_2 = new TableCell(context);
                tableCell_date_2.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_2, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data2)).toString());
                lineLL_date_0.addView(tableCell_date_2);
                TableCell tableCell_date_3 = new TableCell(context);
                tableCell_date_3.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_3, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data3)).toString());
                lineLL_date_0.addView(tableCell_date_3);
                TableCell tableCell_date_4 = new TableCell(context);
                tableCell_date_4.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_4, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data4)).toString());
                lineLL_date_0.addView(tableCell_date_4);
                dataContentLayout.addView(view_date_0);
                break;
            }

            // Expense categories: count, total and tax per category.
            case 6: {// expense by category
                dateTitle.setText(getResources().getString(R.string.category));
                for (Map<String, Object> map : dataRows) {
                    // The category name from "cate_name" labels the line.
                    String date_1 = CommonUtils.appendMapValue(map, "cate_name", new StringBuilder(), "");
                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    // The tax column reads the "total_tax" key, and its footer total accumulates
                    // in cate_expense.
                    double billable = CommonUtils.parseMapDouble(map, "total_tax", new StringBuilder(), "");
                    // count is parsed as an int, so the first column shows whole numbers with no
                    // decimal part.
                    int count = CommonUtils.parseMapInt(map, "count", new StringBuilder(), "");
                    total = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    billable = new BigDecimal(app.invoice.AppUtils.concatDouble(billable, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // countSum is a plain int sum of the per-category counts. The money sums are
                    // re-rounded at each step like the other branches.
                    countSum += count;
                    data_1 += total;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    cate_expense += billable;
                    cate_expense = new BigDecimal(app.invoice.AppUtils.concatDouble(cate_expense, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // One label per category, tappable to open that category's expenses.
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    leftColumnCell.setData(date_1);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String name = CommonUtils.appendMapValue(map, "cate_name", new StringBuilder(), "");
                            String cateID = CommonUtils.appendMapValue(map, "cate_id", new StringBuilder(), "");
                            String title = CommonUtils.appendMapValue(map, "title", new StringBuilder(), "");
                            long startTime = CommonUtils.parseMapLong(map, "startTime", new StringBuilder(), "");
                            long endTime = CommonUtils.parseMapLong(map, "endTime", new StringBuilder(), "");
                            Bundle bundle = new Bundle();
                            bundle.putString("cate_name", name);
                            bundle.putString("cate_id", cateID);
                            bundle.putString("title", title);
                            bundle.putLong("startTime", startTime);
                            bundle.putLong("endTime", endTime);
                            // The same navigator-based choice as branch 4: a tablet with a
                            // BundleListener host navigates, everything else opens
                            // ExpenseDataActivity.
                            if (navigator != null) {
                                if (navigator != null)
                                    navigator.navigate(1, bundle);
                                return;
                            }
                            // ExpenseDataActivity receives the Bundle under "data". Request code
                            // 856 is used for the expense screens of types 6 and 7.
                            Intent intent = new Intent(context, ExpenseDataActivity.class);
                            intent.putExtra("data", bundle);
                            startActivityForResult(intent, 856);
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_c = LayoutInflater.from(context);
                    View view_c = mLayoutInflater_c.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_c = (LinearLayout) view_c.findViewById(R.id.line_ll);
                    // Three cells per line: count, total and tax, matching the three type 6
                    // titles.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            tableCell.setData(count + "");
                        } else if (i == 1) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, total, tableCell);//total amount
                        } else if (i == 2) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, billable, tableCell);
                        }
                        lineLL_c.addView(tableCell);
                    }
                    dataContentLayout.addView(view_c);
                }
                // Footer: summed count, summed total and summed tax, in header order.
                LayoutInflater mLayoutInflater_c_t = LayoutInflater.from(context);
                View view_c_t = mLayoutInflater_c_t.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_c_t = (LinearLayout) view_c_t.findViewById(R.id.line_ll);
                TableCell tableCell_c_1 = new TableCell(context);
                tableCell_c_1.setLayoutParams(lp);
                tableCell_c_1.setData(countSum + "");
                lineLL_c_t.addView(tableCell_c_1);
                TableCell tableCell_c_t = new TableCell(context);
                tableCell_c_t.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_c_t, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());//total amount
                lineLL_c_t.addView(tableCell_c_t);
                TableCell tableCell_c_t_1 = new TableCell(context);
                tableCell_c_t_1.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_c_t_1, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(cate_expense)).toString());//total tax
                lineLL_c_t.addView(tableCell_c_t_1);
                dataContentLayout.addView(view_c_t);
                break;
            }

            case 7: { // expenses

                // Each row is one expense, and its line label is the expense date.
                for (Map<String, Object> map : dataRows) {
                    String name = CommonUtils.appendMapValue(map, "name", new StringBuilder(), "");
                    //表格内容
                    double amount = CommonUtils.parseMapDouble(map, "amount", new StringBuilder(), "");
                    String cate_name = CommonUtils.appendMapValue(map, "cate_name", new StringBuilder(), "");
                    String description = CommonUtils.appendMapValue(map, "description", new StringBuilder(), "");
                    long date = CommonUtils.parseMapLong(map, "date", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");

                    amount = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // data_1 sums the rounded amounts, re-rounded after each addition.
                    data_1 += amount;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // In this branch data2 is the tax total rather than a received amount.
                    data2 += tax;
                    data2 = new BigDecimal(app.invoice.AppUtils.concatDouble(data2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    String date_str = AppUtils.formatMediumDate(date);
                    leftColumnCell.setData(date_str);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The detail id is read from "data_id", while the invoice types read
                            // "invoiceID".
                            String id = CommonUtils.appendMapValue(map, "data_id", new StringBuilder(), "");
                            if (MyApplication.isTablet) {
                                if (navigator != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data_id", id);
                                    bundle.putBoolean("show_back", true);
                                    // Tablets use navigator target 2. Phones open
                                    // ExpenseDetailsActivity with request code 856.
                                    navigator.navigate(2, bundle);
                                }
                            } else {
                                Intent intent = new Intent(context, ExpenseDetailsActivity.class);
                                intent.putExtra("data_id", id);
                                startActivityForResult(intent, 856);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_date_e = LayoutInflater.from(context);
                    View view_date_e = mLayoutInflater_date_e.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_date_e = (LinearLayout) view_date_e.findViewById(R.id.line_ll);
                    // Cells per line: the row's name under the vendor title, then category,
                    // amount, tax and description.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            tableCell.setData(name);
                        } else if (i == 1) {
                            tableCell.setData(cate_name);
                        } else if (i == 2) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, amount, tableCell);
                        } else if (i == 3) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, tax, tableCell);
                        } else if (i == 4) {
                            tableCell.setData(description);
                        }
                        lineLL_date_e.addView(tableCell);
                    }
                    dataContentLayout.addView(view_date_e);
                }
                // Footer with five cells: two placeholders, the amount and tax totals, then a
                // placeholder under the description column.
                LayoutInflater mLayoutInflater_date_ex = LayoutInflater.from(context);
                View view_date_ex = mLayoutInflater_date_ex.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_date_ex = (LinearLayout) view_date_ex.findViewById(R.id.line_ll);
                //占位
                TableCell tableCell_date_ex0 = new TableCell(context);
                tableCell_date_ex0.setLayoutParams(lp);
                tableCell_date_ex0.setData("-");
                lineLL_date_ex.addView(tableCell_date_ex0);

                TableCell tableCell_date_ex1 = new TableCell(context);
                tableCell_date_ex1.setLayoutParams(lp);
                tableCell_date_ex1.setData("-");
                lineLL_date_ex.addView(tableCell_date_ex1);

                TableCell tableCell_date_ext = new TableCell(context);
                tableCell_date_ext.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_ext, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());
                lineLL_date_ex.addView(tableCell_date_ext);
                TableCell tableCell_date_exx = new TableCell(context);
                tableCell_date_exx.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_exx, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data2)).toString());
                lineLL_date_ex.addView(tableCell_date_exx);

                // A placeholder under the description column keeps the totals line as long as the
                // data lines.
                TableCell tableCell_date_ex5 = new TableCell(context);
                tableCell_date_ex5.setLayoutParams(lp);
                tableCell_date_ex5.setData("-");
                lineLL_date_ex.addView(tableCell_date_ex5);
                dataContentLayout.addView(view_date_ex);
                break;
            }
            case 8: {//time
                // Summed over both timed and all-day entries, then carried into whole hours after
                // the loop.
                int sumHour = 0;
                int sumMinute = 0;
                for (Map<String, Object> map : dataRows) {
                    String description = CommonUtils.appendMapValue(map, "description", new StringBuilder(), "");
                    // Start and end are millisecond times read as longs. The start also labels the
                    // line.
                    long dateStart = CommonUtils.parseMapLong(map, "dateStart", new StringBuilder(), "");
                    long dateEnd = CommonUtils.parseMapLong(map, "dateEnd", new StringBuilder(), "");
                    String clientName = CommonUtils.appendMapValue(map, "clientName", new StringBuilder(), "");
                    // Chooses between clock-time and whole-day display for the start, end and
                    // duration columns.
                    int isAllDay = CommonUtils.parseMapInt(map, "isAllDay", new StringBuilder(), "");
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    String date_str = AppUtils.formatMediumDate(dateStart);
                    leftColumnCell.setData(date_str);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id = CommonUtils.appendMapValue(map, "data_id", new StringBuilder(), "");
                            if (MyApplication.isTablet) {
                                Bundle bundle = new Bundle();
                                bundle.putString("data_id", id);
                                bundle.putBoolean("show_back", true);
                                // Tablets use navigator target 3. Phones open TimeDetailsActivity
                                // with request code 857.
                                if (navigator != null) navigator.navigate(3, bundle);
                            } else {
                                Intent intent = new Intent(context, TimeDetailsActivity.class);
                                intent.putExtra("data_id", id);
                                startActivityForResult(intent, 857);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_date_e = LayoutInflater.from(context);
                    View view_date_e = mLayoutInflater_date_e.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_date_e = (LinearLayout) view_date_e.findViewById(R.id.line_ll);
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            // Column 0 is the client name.
                            tableCell.setData(clientName);
                        } else if (i == 1) {
                            // isAllDay 0 means a timed entry. Any other value is treated as
                            // all-day.
                            if (isAllDay == 0) {
                                // A timed start shows only the clock time, because the date is
                                // already in the label.
                                tableCell.setData(AppUtils.formatTime(dateStart));
                            } else {
                                // An all-day start shows a date instead of a time.
                                tableCell.setData(AppUtils.formatMediumDateAlt(dateStart));
                            }
                        } else if (i == 2) {
                            if (isAllDay == 0) {
                                // The end cell shows only the clock time when the entry ends on
                                // the same date it starts. Otherwise it shows month, day and time.
                                if (AppUtils.formatMediumDate(dateStart).equals(AppUtils.formatMediumDate(dateEnd))) {
                                    tableCell.setData(AppUtils.formatTime(dateEnd));
                                } else {
                                    tableCell.setData(AppUtils.formatMonthDayTime(dateEnd));
                                }
                            } else {
                                // An all-day end shows a date, like its start.
                                tableCell.setData(AppUtils.formatMediumDateAlt(dateEnd));
                            }
                        } else if (i == 3) {
                            String durationStr = "";
                            if (isAllDay == 0) {
                                // The span is truncated to whole seconds, then split into hours
                                // and leftover minutes, and seconds are dropped. Example: 09:00 to
                                // 11:45 is 9900 s, which gives duHour 2 and duMin 45, shown as "2h
                                // 45m".
                                long du = (dateEnd - dateStart) / 1000;
                                int duHour = (int) (du / 3600);
                                int duMin = (int) (du % 3600 / 60);
                                // A zero part is left out of the text. A 45-minute entry shows "
                                // 45m" with a leading space, and an entry under one minute shows
                                // an empty cell.
                                if (duHour > 0) {
                                    durationStr = duHour + "h";
                                }
                                if (duMin > 0) {
                                    durationStr += " " + duMin + "m";
                                }
                                // The duration sums are only fed while filling column 3, so for
                                // this type they rely on rowCount being above 3.
                                sumHour += duHour;
                                sumMinute += duMin;
                            } else {
                                // all-day entries count the calendar days covered, inclusive
                                Calendar gc1 = Calendar.getInstance();
                                gc1.setTimeInMillis(dateStart);
                                gc1.set(Calendar.HOUR_OF_DAY, 0);
                                gc1.set(Calendar.MINUTE, 0);
                                gc1.set(Calendar.SECOND, 0);
                                gc1.set(Calendar.MILLISECOND, 0);

                                // gc2 is cloned from gc1 so both share the same time zone and
                                // calendar system before their midnights are compared.
                                Calendar gc2 = (Calendar) gc1.clone();
                                gc2.setTimeInMillis(dateEnd);
                                gc2.set(Calendar.HOUR_OF_DAY, 0);
                                gc2.set(Calendar.MINUTE, 0);
                                gc2.set(Calendar.SECOND, 0);
                                gc2.set(Calendar.MILLISECOND, 0);
                                int diff = 0;
                                // Both calendars are cut to local midnight and then stepped one
                                // calendar day at a time with add(DATE). A day that is 23 or 25
                                // hours long therefore still counts as one day. If dateEnd falls
                                // before dateStart, the loop never runs.
                                while (gc1.getTimeInMillis() < gc2.getTimeInMillis()) {
                                    gc1.add(Calendar.DATE, 1);
                                    diff++;
                                }
                                // The day count is inclusive. An entry that starts and ends on the
                                // same date shows 1d, and Monday through Wednesday shows 3d. Each
                                // counted day adds 24 to sumHour, so 3d adds 72 hours to the
                                // totals line.
                                diff++;
                                durationStr = diff + "d";
                                sumHour += diff * 24;
                            }
                            tableCell.setData(durationStr);
                        } else if (i == 4) {
                            tableCell.setData(description);
                        }
                        lineLL_date_e.addView(tableCell);
                    }
                    dataContentLayout.addView(view_date_e);
                }
                // Whole hours are carried out of the minute total. Example: sumHour 5 with
                // sumMinute 130 becomes 7h 10m.
                sumHour = sumHour + sumMinute / 60;
                sumMinute = sumMinute % 60;
                // Footer with five cells. The duration total sits at index 3, under the duration
                // column, with placeholders on either side.
                LayoutInflater mLayoutInflater_date_ex3 = LayoutInflater.from(context);
                View view_date_ex3 = mLayoutInflater_date_ex3.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_date_ex3 = (LinearLayout) view_date_ex3.findViewById(R.id.line_ll);
                //占位
                TableCell tableCell_date_ex3 = new TableCell(context);
                tableCell_date_ex3.setLayoutParams(lp);
                tableCell_date_ex3.setData("-");
                lineLL_date_ex3.addView(tableCell_date_ex3);
                TableCell tableCell_date_ex2 = new TableCell(context);
                tableCell_date_ex2.setLayoutParams(lp);
                tableCell_date_ex2.setData("-");
                lineLL_date_ex3.addView(tableCell_date_ex2);
                TableCell tableCell_date_ex4 = new TableCell(context);
                tableCell_date_ex4.setLayoutParams(lp);
                tableCell_date_ex4.setData("-");
                lineLL_date_ex3.addView(tableCell_date_ex4);
                TableCell tableCell_date_exx2 = new TableCell(context);
                tableCell_date_exx2.setLayoutParams(lp);
                // Only the duration column has a total. It uses the hours and minutes after the
                // carry above.
                tableCell_date_exx2.setData(sumHour + "h " + sumMinute + "m");
                lineLL_date_ex3.addView(tableCell_date_exx2);
                TableCell tableCell_date_ex5 = new TableCell(context);
                tableCell_date_ex5.setLayoutParams(lp);
                tableCell_date_ex5.setData("-");
                lineLL_date_ex3.addView(tableCell_date_ex5);
                dataContentLayout.addView(view_date_ex3);
                break;
            }
            case 9: {//payments

                // Payment lines come from payRows, which refreshPayments sets; dataRows is not
                // read for this type.
                for (Map<String, Object> map : payRows) {
                    // payDate labels the line; invoiceDate fills column 2.
                    long payDate = CommonUtils.parseMapLong(map, "payDate", new StringBuilder(), "");
                    String description = CommonUtils.appendMapValue(map, "description", new StringBuilder(), "");
                    double amount = CommonUtils.parseMapDouble(map, "amount", new StringBuilder(), "");
                    String serialNo = CommonUtils.appendMapValue(map, "invoiceNumber", new StringBuilder(), "");
                    String prefix = CommonUtils.appendMapValue(map, "prefix", new StringBuilder(), "");
                    long invoiceDate = CommonUtils.parseMapLong(map, "invoiceDate", new StringBuilder(), "");
                    String clientName = CommonUtils.appendMapValue(map, "clientName", new StringBuilder(), "");

                    // The amount is rounded before it is added, and the sum is re-rounded after
                    // each addition.
                    amount = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    data_1 += amount;
                    data_1 = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    // Payment lines are labelled by payment date, but a tap opens the invoice the
                    // payment belongs to.
                    String date_str = AppUtils.formatMediumDate(payDate);
                    leftColumnCell.setData(date_str);
                    leftColumnCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id = CommonUtils.appendMapValue(map, "invoiceID", new StringBuilder(), "");
                            if (MyApplication.isTablet) {
                                Bundle bundle = new Bundle();
                                bundle.putString("data_id", id);
                                bundle.putBoolean("show_back", true);
                                if (navigator != null) navigator.navigate(0, bundle);
                            } else {
                                Intent intent = new Intent(context, InvoiceDetailActivity.class);
                                intent.putExtra("data_id", id);
                                startActivityForResult(intent, 801);
                            }
                        }
                    });
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_date1 = LayoutInflater.from(context);
                    View view_date1 = mLayoutInflater_date1.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_date1 = (LinearLayout) view_date1.findViewById(R.id.line_ll);
                    // Cells per line: client, invoice number, invoice date, paid amount and
                    // remark.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            tableCell.setData(clientName);
                        } else if (i == 1) {
                            if (TextUtils.isEmpty(prefix) || "null".equals(prefix))
                                prefix = "";
                            tableCell.setData(prefix + serialNo);
                        } else if (i == 2) {
                            tableCell.setData(AppUtils.formatMediumDate(invoiceDate));
                        } else if (i == 3) {
                            TextAndExportUtils.setCellAmount(new StringBuilder(), MyApplication.currencySymbol, amount, tableCell);
                        } else if (i == 4) {
                            // An empty description, or the literal text "null", shows a single
                            // space instead.
                            if (TextUtils.isEmpty(description) || "null".equals(description))
                                tableCell.setData(" ");
                            else {
                                tableCell.setData(description);
                            }
                        }
                        lineLL_date1.addView(tableCell);
                    }
                    dataContentLayout.addView(view_date1);
                }
                // Footer: three placeholders, the paid total at index 3, then one more placeholder
                // under the remark column.
                LayoutInflater mLayoutInflater_date_x3 = LayoutInflater.from(context);
                View view_date_x3 = mLayoutInflater_date_x3.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_date_x3 = (LinearLayout) view_date_x3.findViewById(R.id.line_ll);
                //占位
                TableCell tableCell_date_x3 = new TableCell(context);
                tableCell_date_x3.setLayoutParams(lp);
                tableCell_date_x3.setData("-");
                lineLL_date_x3.addView(tableCell_date_x3);
                TableCell tableCell_date_x2 = new TableCell(context);
                tableCell_date_x2.setLayoutParams(lp);
                tableCell_date_x2.setData("-");
                lineLL_date_x3.addView(tableCell_date_x2);
                TableCell tableCell_date_x4 = new TableCell(context);
                tableCell_date_x4.setLayoutParams(lp);
                tableCell_date_x4.setData("-");
                lineLL_date_x3.addView(tableCell_date_x4);
                // Only the paid column has a total. The "-" cells keep the totals line aligned
                // with the columns.
                TableCell tableCell_date_xx2 = new TableCell(context);
                tableCell_date_xx2.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_date_xx2, lp).append(MyApplication.currencySymbol).append(AppUtils.formatDecimal(data_1)).toString());
                lineLL_date_x3.addView(tableCell_date_xx2);
                TableCell tableCell_date_x5 = new TableCell(context);
                tableCell_date_x5.setLayoutParams(lp);
                tableCell_date_x5.setData("-");
                lineLL_date_x3.addView(tableCell_date_x5);
                dataContentLayout.addView(view_date_x3);
                break;
            }

            case 10: {//Earnings
                for (Map<String, Object> map : dataRows) {
                    String date_11 = "";
                    // The same label rules as type 0: "date" must parse as a long when groupType
                    // is 0.
                    if (groupType == 0) {
                        date_11 = AppUtils.formatMonthYear(Long.parseLong("" + map.get("date")));
                    } else if (groupType == 1) {
                        date_11 = StringAndPrefsUtils.builderOf("Q").append(map.get("quarter")).append(" ").append(map.get("year")).toString();
                    } else {
                        date_11 = CommonUtils.appendMapValue(map, "year", new StringBuilder(), "");
                    }
                    //表格内容
                    double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
                    double cost = CommonUtils.parseMapDouble(map, "cost", new StringBuilder(), "");
                    double expense = CommonUtils.parseMapDouble(map, "expense", new StringBuilder(), "");
                    double tax = CommonUtils.parseMapDouble(map, "tax", new StringBuilder(), "");
                    double earning = CommonUtils.parseMapDouble(map, "earning", new StringBuilder(), "");

                    // Each value keeps its BigDecimal so the cell can show its toEngineeringString
                    // text. At scale 2 that text is plain with both decimals kept, e.g. 1234.5
                    // shows as 1234.50.
                    BigDecimal bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(total, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // The rounded doubles feed the raw sums below, and the strings feed the cells.
                    total = bigDecimal.doubleValue();
                    String totalStr = bigDecimal.toEngineeringString();
                    bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(cost, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
                    cost = bigDecimal.doubleValue();
                    String costStr = bigDecimal.toEngineeringString();
                    bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(expense, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
                    expense = bigDecimal.doubleValue();
                    String expenseStr = bigDecimal.toEngineeringString();
                    bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(tax, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
                    tax = bigDecimal.doubleValue();
                    String taxStr = bigDecimal.toEngineeringString();
                    bigDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(earning, "")).setScale(2, BigDecimal.ROUND_HALF_UP);
                    earning = bigDecimal.doubleValue();
                    String earningStr = bigDecimal.toEngineeringString();

                    // Unlike most branches, these sums are added raw and rounded once, when the
                    // totals line is built below.
                    data_1 += total;
                    // Expenses are summed into cate_expense and cost into data2, so the footer
                    // reads them from those two names.
                    cate_expense += expense;
                    data2 += cost;
                    data4 += tax;
                    // In this branch data3 carries earnings and cate_expense carries expenses. The
                    // footer reads them in the order sales, cost, expenses, tax, earnings.
                    data3 += earning;

                    // Each line is labelled like type 0, by month and year, quarter, or year.
                    LeftColumnCell leftColumnCell = new LeftColumnCell(context);
                    leftColumnCell.setData(date_11);
                    // Earnings lines get no click listener, unlike every other type.
                    leftColumnCell.clearDrawables();
                    leftColumnLayout.addView(leftColumnCell);
                    LayoutInflater mLayoutInflater_dd = LayoutInflater.from(context);
                    View view_dd = mLayoutInflater_dd.inflate(R.layout.layout_table_line, null);
                    LinearLayout lineLL_dd = (LinearLayout) view_dd.findViewById(R.id.line_ll);
                    // Cells show the currency symbol plus the engineering string directly, without
                    // going through setCellAmount or formatDecimal.
                    for (int i = 0; i < rowCount; i++) {
                        TableCell tableCell = new TableCell(context);
                        tableCell.setLayoutParams(lp);
                        if (i == 0) {
                            tableCell.setData(MyApplication.currencySymbol + totalStr);//total sale
                        } else if (i == 1) {
                            tableCell.setData(MyApplication.currencySymbol + costStr);
                        } else if (i == 2) {
                            tableCell.setData(MyApplication.currencySymbol + expenseStr);
                        } else if (i == 3) {
                            tableCell.setData(MyApplication.currencySymbol + taxStr);
                        } else if (i == 4) {
                            tableCell.setData(MyApplication.currencySymbol + earningStr);//earnings
                        }
                        lineLL_dd.addView(tableCell);
                    }
                    dataContentLayout.addView(view_dd);
                }
                LayoutInflater mLayoutInflater_ddt = LayoutInflater.from(context);
                View view_ddt = mLayoutInflater_ddt.inflate(R.layout.layout_table_line, null);
                LinearLayout lineLL_ddt = (LinearLayout) view_ddt.findViewById(R.id.line_ll);

                // Each sum is rounded once here and shown as a plain two-place string, like the
                // line cells.
                String data_1Str = new BigDecimal(app.invoice.AppUtils.concatDouble(data_1, "")).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String data2Str = new BigDecimal(app.invoice.AppUtils.concatDouble(data2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String cate_expenseStr = new BigDecimal(app.invoice.AppUtils.concatDouble(cate_expense, "")).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String data4Str = new BigDecimal(app.invoice.AppUtils.concatDouble(data4, "")).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
                String data3Str = new BigDecimal(app.invoice.AppUtils.concatDouble(data3, "")).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();

                // Footer order: sales, cost, expenses, tax, earnings, matching the five titles of
                // type 10.
                TableCell tableCell_ddt1 = new TableCell(context);
                tableCell_ddt1.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_ddt1, lp).append(MyApplication.currencySymbol).append(data_1Str).toString());//total sale
                lineLL_ddt.addView(tableCell_ddt1);
                TableCell tableCell_ddt2 = new TableCell(context);
                tableCell_ddt2.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_ddt2, lp).append(MyApplication.currencySymbol).append(data2Str).toString());//item cost
                lineLL_ddt.addView(tableCell_ddt2);
                TableCell tableCell_cc = new TableCell(context);
                tableCell_cc.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_cc, lp).append(MyApplication.currencySymbol).append(cate_expenseStr).toString());
                lineLL_ddt.addView(tableCell_cc);
                TableCell tableCell_ddt3 = new TableCell(context);
                tableCell_ddt3.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_ddt3, lp).append(MyApplication.currencySymbol).append(data4Str).toString());
                lineLL_ddt.addView(tableCell_ddt3);
                TableCell tableCell_ddt4 = new TableCell(context);
                tableCell_ddt4.setData(TextAndExportUtils.setParamsNewBuilder(tableCell_ddt4, lp).append(MyApplication.currencySymbol).append(data3Str).toString());
                lineLL_ddt.addView(tableCell_ddt4);
                dataContentLayout.addView(view_ddt);
                break;
            }

        }

    }

    /**
     * Runs before any view or render exists. It captures the context and, on tablets, the host as
     * navigator.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building cells, inflaters, dp conversions and Intents during later renders.
        this.context = context;
        // navigator is only looked up on tablets. A host that is not a BundleListener makes the
        // cast throw ClassCastException, which is caught and leaves navigator null. On phones it
        // always stays null, so taps open activities instead.
        if (MyApplication.isTablet) {
            try {
                navigator = (BundleListener) context;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the lists that refreshTable and refreshPayments fill or replace.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int totalWidth = AppUtils.getScreenWidth(getActivity());
        // headerTitles and payRows start empty here, but dataRows stays null until refreshTable.
        // Rendering any type other than 9 therefore needs refreshTable to have run first.
        headerTitles = new ArrayList<>();
        payRows = new ArrayList<>();

    }

    /**
     * Looks up the four views that renderTable draws into and keeps them in fields.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing container with false lets the root take layout params for that parent while
        // leaving attachment to the fragment system.
        View contentView = inflater.inflate(R.layout.fragment_report_table_page, container, false);
        // The layouts are only found once the view is created, so renderTable must not run before
        // this.
        leftColumnLayout = (LinearLayout) contentView.findViewById(R.id.left_column_ll);
        topColumnLayout = (LinearLayout) contentView.findViewById(R.id.top_column_ll);
        dataContentLayout = (LinearLayout) contentView.findViewById(R.id.data_content_ll);
        // The heading text view above the label column, retitled by types 1, 2 and 6.
        dateTitle = (TextView) contentView.findViewById(R.id.date_title);
        return contentView;
    }

    /**
     * A rate set after refreshTable shows only once refreshTable or refreshPayments redraws.
     */
    @Override
    public final void setTaxRate(double taxRate) {
        // The rate is only stored here; percentage cells change on the next render.
        this.taxRate = taxRate;
    }

    /**
     * Call this before refreshTable for types 0 and 10 if the first render is to use the intended
     * grouping.
     */
    @Override
    public final void setGroupType(int groupType) {
        // The grouping is only stored here. It changes the line labels of types 0 and 10 on the
        // next render and is passed along on taps.
        this.groupType = groupType;
    }
}
