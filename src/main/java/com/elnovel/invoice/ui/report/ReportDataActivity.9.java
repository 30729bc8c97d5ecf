package com.elnovel.invoice.ui.report;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.j_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.RoundItemView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import base.BaseActivity;
import app.adapter.YearAdapter;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;
import app.callback.DismissListener;
import app.callback.ItemsListener;
import app.callback.TotalsListener;
import app.report2.ReportChartFragment;
import app.report2.ReportTableFragment;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WriteException;

import org.json.JSONObject;

public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {
    public ExecutorService executor;

    public j_2 fragmentManager;
    public androidx.fragment.app.f_2 dataFragment;
    public androidx.fragment.app.a_2 fragmentTransaction;

    public TextView titleText, dateText, summaryText;
    public CircleImageView avatarView;
    public ItemsListener chartAdapter;

    public WritableCellFormat cellFormat = null;
    public WritableFont font = null;
    public WritableFont headerFont = null, headerFont2 = null;
    public WritableCellFormat headerFormat = null, subHeaderFormat = null;

    public int reportType = 0;
    public ReportTableFragment dataHelper;
    public ReportChartFragment chartFragment;
    public int selectedMonth = 0, selectedYear = 0, currentQuarter = 0, lastYear = 0;
    public int groupMode = 0, pendingGroupType = 0;
    /**
     * -1 means no fiscal year has been chosen yet; otherwise selectedId holds one of the
     * boundaries values.
     */
    public long startTime, endTime, selectedId = -1L;
    public ArrayList<Long> boundaries;

    public TextView monthTab, quarterTab, yearTab;
    public RoundItemView monthItem, quarterItem, yearItem;
    public WheelView monthWheel, quarterWheel, yearWheel, dayWheel, dayWheel2;
    public YearAdapter dataLoader;
    public ArrayList calendarYears, clientRows;
    public TotalsListener formCallback;

    public String clientId, clientName, photoUrl, basePath;
    /**
     * fiscalStartMonth is 0-based as in Calendar and fiscalStartDay is 1-based; together they
     * default to 1 January.
     */
    public int fiscalStartMonth = 0, fiscalStartDay = 1;

    /**
     * Lets the user pick a fiscal year and a grouping (0 month, 1 quarter, 2 year). Year taps
     * write selectedId at once. The grouping is held in pendingGroupType and copied into groupMode
     * only on Done, so Cancel leaves groupMode as it was.
     */
    public final void showTaxYearDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_chose_tax_year, null);
        RecyclerView listView = view.findViewById(R.id.listView);
        monthItem = view.findViewById(R.id.item_month);
        quarterItem = view.findViewById(R.id.item_quarter);
        yearItem = view.findViewById(R.id.item_year);

        monthItem.setTitle(getResources().getString(R.string.month));
        quarterItem.setTitle(getResources().getString(R.string.quarter));
        yearItem.setTitle(getResources().getString(R.string.year));


        checkModeButton(groupMode);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(layoutManager);
        // selectedId starts at -1, so the newest-year default applies only until a year has been
        // chosen. The size() > 1 check just skips an empty list, since the sentinel never stands
        // alone.
        dataLoader = new YearAdapter(this, boundaries);
        // Default to the second-to-last entry; the last one is the 0L sentinel
        if (boundaries.size() > 1 && selectedId < 0) {
            selectedId = boundaries.get(boundaries.size() - 2);
            Log.e("checkyear", selectedId + "");
        }
        dataLoader.selectedYear = selectedId;
        listView.setAdapter(dataLoader);
        dataLoader.listener = new YearAdapter.YearSelectListener() {
            @Override
            public void onSelect(int position) {
                // position indexes boundaries directly because the adapter was given the same
                // list.
                selectedId = boundaries.get(position);
                dataLoader.selectedYear = selectedId;
                dataLoader.notifyDataSetChanged();
            }
        };

        monthItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 0;
                checkModeButton(0);
            }
        });

        quarterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 1;
                checkModeButton(1);
            }
        });

        yearItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 2;
                checkModeButton(2);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                groupMode = pendingGroupType;
                updateTitles(selectedId, groupMode);
                // updateTitles runs on the UI thread first; the rebuild runs on the executor, and
                // message 0 is sent only after it returns. Only report types 0 and 10 are rebuilt;
                // for others only the message is sent. indexOf gives -1 if selectedId is not in
                // boundaries.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (reportType == 0) {
                            buildGroupedReport(ReportDataActivity.this, boundaries.indexOf(selectedId));
                        } else if (reportType == 10) {
                            buildPeriodRows(ReportDataActivity.this, boundaries.indexOf(selectedId));
                        }
                        messageHandler.sendEmptyMessage(0);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Builds the jxl cell formats: a 14pt bold light-blue centred title on very light yellow, a
     * 10pt bold centred sub-header on 25% grey, and a plain 10pt body. All three have thin borders
     * on every side. If a WriteException is thrown, formats made before it stay set and the rest
     * stay null.
     */
    public final void initExcelFormats() {
        try {
            headerFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            headerFont.setColour(Colour.LIGHT_BLUE);
            headerFormat = new WritableCellFormat(headerFont);
            headerFormat.setAlignment(Alignment.CENTRE);
            headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            headerFormat.setBackground(Colour.VERY_LIGHT_YELLOW);

            headerFont2 = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            subHeaderFormat = new WritableCellFormat(headerFont2);
            subHeaderFormat.setAlignment(Alignment.CENTRE);
            subHeaderFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            subHeaderFormat.setBackground(Colour.GRAY_25);

            font = new WritableFont(WritableFont.ARIAL, 10);
            cellFormat = new WritableCellFormat(font);
            subHeaderFormat.setAlignment(Alignment.CENTRE);
            cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);

        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Types 0 and 10 open on the newest fiscal year, the entry just before the 0L sentinel. Types
     * 1-4 and 6-9 open on the current calendar month in local time, and other values do nothing.
     * Each report is built on the executor, and message 0 follows it.
     */
    public final void loadReport() {
        switch (reportType) {
            case 0:
                selectedId = (Long) CommonUtils.getFromEnd(boundaries, 2);
                updateTitles(selectedId, groupMode);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildGroupedReport(ReportDataActivity.this, boundaries.size() - 2);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 1:
                titleText.setText(getResources().getString(R.string.sales_by_client));
                // The span runs from day 1 at hour 0, minute 0 of this month to the same point one
                // month later. Run on 15 March, it covers 1 March 00:00 to 1 April 00:00. start is
                // read before the month is advanced.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end = calendar.getTimeInMillis();
                final String periodString = AppUtils.formatMonthYear(start);
                dateText.setText(periodString);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientReport(ReportDataActivity.this, start, end);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 2:
                titleText.setText(getResources().getString(R.string.sales_by_item));
                calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start2 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end2 = calendar.getTimeInMillis();
                final String periodString2 = AppUtils.formatMonthYear(start2);
                dateText.setText(periodString2);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildReport(ReportDataActivity.this, start2, end2);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 3:
                titleText.setText(getResources().getString(R.string.invoice_journal));
                calendar = Calendar.getInstance();
                // Types 3, 4 and 6-9 record the current month and year in selectedYear and
                // selectedMonth; types 1 and 2 leave them untouched.
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start3 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end3 = calendar.getTimeInMillis();
                final String periodString3 = AppUtils.formatMonthYear(start3);
                dateText.setText(periodString3);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadInvoices(ReportDataActivity.this, start3, end3);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 4:
                titleText.setText(clientName);
                // The avatar is replaced only when photoUrl is set and the file exists. decodeFile
                // returns null for an undecodable file, which clears the image.
                if (!TextUtils.isEmpty(photoUrl)) {
                    String photoPath = org.bouncycastle.jce.provider.a_2.k(new StringBuilder().append(basePath)
                            .append("/Image/crop/"), photoUrl, ".jpg");
                    if (CommonUtils.fileExists(photoPath)) {
                        Bitmap bmp = BitmapFactory.decodeFile(photoPath);
                        avatarView.setImageBitmap(bmp);
                    }
                }
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start4 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end4 = calendar.getTimeInMillis();
                final String periodString4 = AppUtils.formatMonthYear(start4);
                dateText.setText(periodString4);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientInvoices(ReportDataActivity.this, clientId, start4, end4);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 6:
                titleText.setText(getResources().getString(R.string.expense_by_category));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start5 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end5 = calendar.getTimeInMillis();
                final String periodString5 = AppUtils.formatMonthYear(start5);
                dateText.setText(periodString5);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadCategoryReport(ReportDataActivity.this, start5, end5);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 7:
                titleText.setText(getResources().getString(R.string.expense_journal));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start6 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end6 = calendar.getTimeInMillis();
                final String periodString6 = AppUtils.formatMonthYear(start6);
                dateText.setText(periodString6);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadDailyReport(ReportDataActivity.this, start6, end6);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 8:
                titleText.setText(getResources().getString(R.string.time_entry_journal));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start7 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end7 = calendar.getTimeInMillis();
                final String periodString7 = AppUtils.formatMonthYear(start7);
                dateText.setText(periodString7);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildTimeEntryReport(ReportDataActivity.this, start7, end7);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 9:
                titleText.setText(getResources().getString(R.string.payment_journal));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start8 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end8 = calendar.getTimeInMillis();
                final String periodString8 = AppUtils.formatMonthYear(start8);
                dateText.setText(periodString8);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildInvoiceReport(ReportDataActivity.this, start8, end8);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 10:
                selectedId = (Long) CommonUtils.getFromEnd(boundaries, 2);
                updateTitles(selectedId, groupMode);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildPeriodRows(ReportDataActivity.this, boundaries.size() - 2);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds three lists from scratch. calendarYears holds every calendar year from the earliest
     * to the latest data date. boundaries holds the end of each fiscal year covering that span, in
     * ascending order. clientRows holds the calendar year of each boundary, index for index.
     * Clearing first keeps repeated calls from stacking duplicates.
     */
    public final void loadYearList() {
        calendarYears.clear();
        boundaries.clear();
        clientRows.clear();

        // The "start" value is month-day, and its 1-based month is turned into Calendar's 0-based
        // month, so "4-6" gives fiscalStartMonth 3 and fiscalStartDay 6. Any parse failure is
        // caught and whatever was already assigned stays; if nothing was ever assigned, the fiscal
        // year starts on 1 January.
        String jsonStr = dataFragment.N0(MyApplication.database);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String startDate = jsonObj.optString("start");
                if (!TextUtils.isEmpty(startDate)) {
                    String[] parts = startDate.split("-");
                    fiscalStartMonth = Integer.parseInt(parts[0]) - 1;
                    fiscalStartDay = Integer.parseInt(parts[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // currentTime is taken before the time fields are zeroed, so it is the real current
        // instant; it is later used to extend endTime.
        Calendar calendar = Calendar.getInstance();
        final long currentTime = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);

        calendar.set(Calendar.MONTH, fiscalStartMonth);
        calendar.set(Calendar.DAY_OF_MONTH, fiscalStartDay);
        // fiscalStartCal is cloned before the loop below mutates calendar, keeping the fiscal
        // start in the current calendar year.
        Calendar fiscalStartCal = (Calendar) calendar.clone();

        for (int i = 0; i < 4; i++) {
            calendar.add(Calendar.MONTH, (i + 1) * 3);
            if (calendar.getTimeInMillis() > currentTime) {
                currentQuarter = i ;
                break;
            }
        }

        // lastYear is the calendar year in which the fiscal year starting this calendar year ends.
        // A 6 April start ends on 5 April of next year, giving next year; a 1 January start ends
        // on 31 December, giving this year.
        fiscalStartCal.add(Calendar.YEAR, 1);
        fiscalStartCal.add(Calendar.MILLISECOND, -1);
        lastYear = fiscalStartCal.get(Calendar.YEAR);
        // Calendar quarter of today, 0 to 3: August (month 7) gives 2.
        currentQuarter = selectedMonth / 3;

        // Report types 6 and 8 take their date span from their own sources; every other type
        // shares one.
        if (reportType == 6) {
            startTime = dataFragment.v0(MyApplication.database, MyApplication.accountId);
            endTime = dataFragment.s0(MyApplication.database, MyApplication.accountId);
        } else if (reportType == 8) {
            startTime = dataFragment.x0(MyApplication.database, MyApplication.accountId);
            endTime = dataFragment.u0(MyApplication.database, MyApplication.accountId);
        } else {
            startTime = dataFragment.w0(MyApplication.database, MyApplication.accountId);
            endTime = dataFragment.t0(MyApplication.database, MyApplication.accountId);
        }

        // Stretching the range to now makes sure the fiscal year holding today always gets a
        // boundary. A zero start collapses the range onto endTime.
        if (endTime < currentTime) {
            endTime = currentTime;
        }
        if (startTime == 0) {
            startTime = endTime;
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(startTime);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        long startDay = CommonUtils.setCalendarTime(cal1, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        int startYear = cal1.get(Calendar.YEAR);

        // cal1 moves to the fiscal start in the calendar year of the earliest data. This can lie
        // after startDay, and the branches below compare against it.
        cal1.set(Calendar.MONTH, fiscalStartMonth);
        cal1.set(Calendar.DAY_OF_MONTH, fiscalStartDay);
        long fiscalStartTime = cal1.getTimeInMillis();

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(endTime);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        long endDay = CommonUtils.setCalendarTime(cal2, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        int endYear = cal2.get(Calendar.YEAR);

        // Both ends are included: data from 2020 to 2022 gives 2020, 2021 and 2022.
        for (int i = startYear; i <= endYear; i++) {
            calendarYears.add(i);
        }

        // Each boundary is the last millisecond of a fiscal year
        if (endDay <= fiscalStartTime) {
            cal1.add(Calendar.MONTH, 12);
            cal1.add(Calendar.MILLISECOND, -1);
            long boundary = cal1.getTimeInMillis();
            int year = cal1.get(Calendar.YEAR);
            clientRows.add(year);
            boundaries.add(boundary);
        } else {
            // Data that begins before this year's fiscal start belongs to the previous fiscal
            // year, whose end (1 ms before that start) is added first. With a 6 April start and
            // data from February 2020, this is 5 April 2020 23:59:59.999, listed under 2020.
            if (startDay < fiscalStartTime) {
                Calendar tempCal = (Calendar) cal1.clone();
                tempCal.add(Calendar.MILLISECOND, -1);
                long boundary = tempCal.getTimeInMillis();
                int year = tempCal.get(Calendar.YEAR);
                clientRows.add(year);
                boundaries.add(boundary);
            }
            // Each pass moves cal1 twelve months ahead and backs off 1 ms to get the boundary. It
            // then restores the millisecond, so cal1 sits on the next fiscal start again. Without
            // the restore, every later boundary would drift a further millisecond early. Example
            // with a 6 April start, data from February 2020 and now in March 2022: the passes
            // yield 5 April 2021 and 5 April 2022 at 23:59:59.999. Then 6 April 2022 is not before
            // endDay and the loop stops.
            while (fiscalStartTime < endDay) {
                // Calendar.add clamps the day, so a fiscal start on 29 February becomes 28
                // February after the first pass and stays there.
                cal1.add(Calendar.MONTH, 12);
                cal1.add(Calendar.MILLISECOND, -1);
                long boundary = cal1.getTimeInMillis();
                int year = cal1.get(Calendar.YEAR);
                clientRows.add(year);
                boundaries.add(boundary);
                cal1.add(Calendar.MILLISECOND, 1);
                fiscalStartTime = cal1.getTimeInMillis();
            }
        }
        // The 0L sentinel is appended only when a real boundary exists. So boundaries is either
        // empty or has at least two entries, and size() - 2 is always the newest fiscal year.
        // clientRows gets no sentinel, so it is one entry shorter than boundaries.
        if (boundaries.size() > 0) {
            boundaries.add(0l);
        }
        Log.e("year list", boundaries.size() + " \n" + boundaries.toString());
    }

    /**
     * Modes 0, 1 and 2 select the month, quarter and year tab. The chosen tab gets the
     * white_switch_bt background and the other two lose theirs; any other mode changes nothing.
     */
    public final void highlightTab(int mode) {
        switch (mode) {
            case 0:
                monthTab.setTextColor(getResources().getColor(R.color.text_color));
                monthTab.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                quarterTab.setTextColor(getResources().getColor(R.color.title_gray));
                quarterTab.setBackground(null);
                yearTab.setTextColor(getResources().getColor(R.color.title_gray));
                yearTab.setBackground(null);
                break;
            case 1:
                monthTab.setTextColor(getResources().getColor(R.color.title_gray));
                monthTab.setBackground(null);
                quarterTab.setTextColor(getResources().getColor(R.color.title_gray));
                quarterTab.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                yearTab.setTextColor(getResources().getColor(R.color.title_gray));
                yearTab.setBackground(null);
                break;
            case 2:
                monthTab.setTextColor(getResources().getColor(R.color.title_gray));
                monthTab.setBackground(null);
                quarterTab.setTextColor(getResources().getColor(R.color.title_gray));
                quarterTab.setBackground(null);
                yearTab.setTextColor(getResources().getColor(R.color.text_color));
                yearTab.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                break;
        }
    }
}
