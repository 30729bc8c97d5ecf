package com.elnovel.invoice.ui.report;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.j_2;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.RoundItemView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import base.BaseActivity;
import app.callback.DismissListener;
import app.invoice.draw.CommonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import jxl.write.WritableCellFormat;
import app.util.AppUtils;
import app.wheel.WheelSelectListener;

/**
 * Report screen whose date dialog picks a month, a quarter of a tax year, or a tax year, then
 * reloads the report chosen by reportType.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {

    public int reportType = 0;

    public RoundItemView quarterItem;
    public TextView dateText;
    public CircleImageView avatarView;

    public ArrayList clientRows;
    public ArrayList calendarYears;

    public int selectedMonth = 0;


    public int selectedYear = 0;
    public int currentQuarter = 0;
    /**
     * Selected tax year for quarter and tax-year modes; 0 means all tax years.
     */
    public int lastYear = 0;

    public WheelView monthWheel;
    public WheelView quarterWheel;
    public WheelView yearWheel;
    public WheelView wheelView;

    // 0: month, 1: quarter, 2: tax year
    public int groupMode = 0;
    /**
     * The tab shown in the open dialog, copied into groupMode only when Done is pressed.
     */
    public int pendingGroupType = 0;
    public TextView monthTab;
    public TextView quarterTab;
    public TextView yearTab;
    public long lastEndTime = 0L;
    public long lastStartTime = 0;
    /**
     * Tax year boundaries in the same order as clientRows.
     */
    public ArrayList<Long> boundaries;
    public ExecutorService executor;
    public WritableCellFormat cellFormat = null;
    public j_2 fragmentManager;
    public androidx.fragment.app.a_2 fragmentTransaction;

    /**
     * Builds the date dialog with its tab setup matching groupMode. Each tab handler repeats that
     * setup so switching tabs inside the dialog gives the same state.
     */
    public final void showDateDialog() {
        Log.e("groupType",groupMode+"  ");


        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_date_wheel_view, null);

        monthWheel = contentView.findViewById(R.id.wheel_1);
        quarterWheel = contentView.findViewById(R.id.wheel_2);
        yearWheel = contentView.findViewById(R.id.wheel_3);
        TextView taxYearText = contentView.findViewById(R.id.tax_year_tv);

        monthTab = contentView.findViewById(R.id.tab_month);
        quarterTab = contentView.findViewById(R.id.tab_quarter);
        yearTab = contentView.findViewById(R.id.tab_year);

        monthWheel.setCyclic(false);
        quarterWheel.setCyclic(false);
        yearWheel.setCyclic(false);
        monthWheel.setTextSize(19f);
        quarterWheel.setTextSize(19f);
        yearWheel.setTextSize(19f);

        highlightTab(groupMode);

        List<String> months = Arrays.asList(
                getResources().getStringArray(R.array.month_array)
        );
        monthWheel.setAdapter(new androidx.fragment.app.f_2(months, 6));

        // Guards against a saved month index beyond the array length.
        if(months.size() > selectedMonth) monthWheel.setCurrentItem(selectedMonth);


        List<String> quarters = new ArrayList<>();

        quarters.add("Q1");
        quarters.add("Q2");
        quarters.add("Q3");
        quarters.add("Q4");

        quarterWheel.setAdapter(new androidx.fragment.app.f_2(quarters, 6));
        quarterWheel.setCurrentItem(currentQuarter);


        List<String> taxYears = new ArrayList<>();


        if (groupMode == 0) {
            yearWheel.setAdapter(new androidx.fragment.app.f_2(calendarYears, 6));
            if (calendarYears.size() > 0) {
                if (calendarYears.contains(selectedYear)) {
                    yearWheel.setCurrentItem(calendarYears.indexOf(selectedYear));
                } else {
                    // If the saved year is no longer listed, the newest year in the list is used.
                    selectedYear = (int) CommonUtils.getFromEnd(calendarYears, 1);
                }
            }

            monthWheel.setVisibility(View.VISIBLE);
            quarterWheel.setVisibility(View.GONE);
            taxYearText.setVisibility(View.GONE);


        } else if (groupMode == 1) {
            yearWheel.setAdapter(new androidx.fragment.app.f_2(clientRows, 6));
            if (clientRows.size() > 0) {
                // In quarter mode the year wheel lists clientRows, so lastYear must be one of its
                // values and not 0.
                if (clientRows.contains(lastYear)) {
                    yearWheel.setCurrentItem(clientRows.indexOf(lastYear));
                } else {
                    lastYear = (int) CommonUtils.getFromEnd(clientRows, 1);
                }
            }

            monthWheel.setVisibility(View.GONE);
            quarterWheel.setVisibility(View.VISIBLE);
            taxYearText.setVisibility(View.VISIBLE);

        } else if (groupMode == 2) {


            for (int j = 0; j < clientRows.size(); j++) {

                taxYears.add(clientRows.get(j) + "");

            }
            taxYears.add(getResources().getString(R.string.all));
            String startYearText = lastYear + "";
            if(lastYear == 0) startYearText = getResources().getString(R.string.all);

            yearWheel.setAdapter(new androidx.fragment.app.f_2(taxYears, 6));

            // More than one entry means at least one year besides "all".
            if(taxYears.size() > 1){
                if(taxYears.contains(startYearText)){
                    yearWheel.setCurrentItem(taxYears.indexOf(startYearText));
                }else{
                    // taxYears ends with the "all" entry, so the second-last entry is the newest
                    // real year.
                    lastYear = Integer.parseInt((String)CommonUtils.getFromEnd(taxYears, 2));

                }
            }



            monthWheel.setVisibility(View.GONE);
            quarterWheel.setVisibility(View.GONE);


            taxYearText.setVisibility(View.VISIBLE);

        }

        // Tab taps only change pendingGroupType, so pressing Done without a tap keeps the current
        // mode.
        pendingGroupType = groupMode;

        monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 0;
                monthWheel.setVisibility(View.VISIBLE);
                quarterWheel.setVisibility(View.GONE);
                taxYearText.setVisibility(View.GONE);
                yearWheel.setAdapter(new androidx.fragment.app.f_2(calendarYears, 6));
                if(calendarYears.size() > 0) {
                    if(calendarYears.contains(selectedYear)){
                        yearWheel.setCurrentItem(calendarYears.indexOf(selectedYear));
                    }else {
                        selectedYear = (int) calendarYears.get(calendarYears.size() - 1);
                    }
                }


                highlightTab(pendingGroupType);
            }
        });

        quarterTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 1;
                monthWheel.setVisibility(View.GONE);
                quarterWheel.setVisibility(View.VISIBLE);
                taxYearText.setVisibility(View.VISIBLE);
                // Quarter mode has no "all" entry, so 0 is replaced by the newest year before the
                // list is searched.
                if(lastYear == 0) lastYear = (int)CommonUtils.getFromEnd(clientRows, 1);
                yearWheel.setAdapter(new androidx.fragment.app.f_2(clientRows, 6));
                if(clientRows.size() > 0) {
                    if(clientRows.contains(lastYear)){
                        yearWheel.setCurrentItem(clientRows.indexOf(lastYear));
                    }else {
                        lastYear = (int)CommonUtils.getFromEnd(clientRows, 1);
                    }
                }
                highlightTab(pendingGroupType);
            }
        });

        yearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 2;
                monthWheel.setVisibility(View.GONE);
                quarterWheel.setVisibility(View.GONE);
                taxYearText.setVisibility(View.VISIBLE);

                // taxYears is captured by the listeners, so it is cleared and refilled rather than
                // replaced.
                taxYears.clear();


                for (int j = 0; j < clientRows.size(); j++) {

                    taxYears.add(clientRows.get(j) + "");

                }
                taxYears.add(getResources().getString(R.string.all));
                String startYearText = lastYear + "";
                if(lastYear == 0) startYearText = getResources().getString(R.string.all);



                yearWheel.setAdapter(new androidx.fragment.app.f_2(taxYears, 6));

                if(taxYears.size() > 1){
                    if(taxYears.contains(startYearText)){
                        yearWheel.setCurrentItem(taxYears.indexOf(startYearText));
                    }else{
                        lastYear = Integer.parseInt(taxYears.get(taxYears.size() - 2));

                    }
                }

                highlightTab(pendingGroupType);
            }
        });


        monthWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int i) {
                selectedMonth = i;
                Log.e("selectMonth 11",selectedMonth+"  ");
            }
        });

        quarterWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int i) {

                currentQuarter = i;

            }
        });


        yearWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int i) {
                // The same wheel index means a different list in each mode: calendarYears for
                // month, clientRows for quarter, and taxYears for tax year.
                if (pendingGroupType == 0) {

                    selectedYear = (int) calendarYears.get(i);
                } else if (pendingGroupType == 1) {

                    if (i < clientRows.size()) {

                      lastYear = (int) clientRows.get(i);

                    } else {

                        lastYear = 0;//0 means all
                    }



                } else {
                    // The last wheel entry is "all", which is stored as 0.
                    if (i < taxYears.size() - 1) {

                        lastYear = Integer.parseInt(taxYears.get(i));
                    } else {
                        lastYear = 0;//0 means all
                    }


                }

                Log.e("selectYear",selectedYear+" --- "+lastYear);
            }
        });


        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);

        builder.a.o  = contentView;


        builder.e(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = Calendar.getInstance();

                switch (pendingGroupType) {
                    case 0:
                        calendar.set(Calendar.YEAR, selectedYear);
                        // The wheel index goes straight into Calendar.MONTH, which counts from
                        // zero, so month_array must list January first. Index 11 plus one month
                        // rolls over into January of the next year, giving an exclusive end.
                        calendar.set(Calendar.MONTH, selectedMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        lastStartTime = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        lastEndTime = calendar.getTimeInMillis();
                        dateText.setText(AppUtils.formatMonthYear(lastStartTime));
                        break;
                    case 1:
                        // boundaries is indexed in step with clientRows, so the tax year's
                        // position in clientRows picks its boundary; adding 1 gives the exclusive
                        // end of that tax year.
                        lastEndTime = boundaries.get(clientRows.indexOf(lastYear)) + 1;
                        calendar.setTimeInMillis(lastEndTime);
                        // step back from the tax year end to the start of the chosen quarter
                        calendar.add(Calendar.MONTH, -3 * (4 - currentQuarter));
                        lastStartTime = calendar.getTimeInMillis();
                        dateText.setText("Q" + (currentQuarter + 1) + " " + lastYear + " " + getResources().getString(R.string.tax_year));
                        Log.e("quarter date", dateText.getText() + "  ");

                        break;
                    case 2:

                        if(lastYear == 0){
                            // For "all", the end comes from the second-last boundary and the start
                            // is one year before the first boundary.
                            lastEndTime = (long)CommonUtils.getFromEnd(boundaries, 2) + 1;
                            calendar.setTimeInMillis(boundaries.get(0));
                            calendar.add(Calendar.YEAR, -1);
                            lastStartTime = calendar.getTimeInMillis();
                            dateText.setText(getResources().getString(R.string.all) + " " + getResources().getString(R.string.tax_year));

                        }else {

                            lastEndTime = boundaries.get(clientRows.indexOf(lastYear)) + 1;
                            calendar.setTimeInMillis(lastEndTime);
                            calendar.add(Calendar.YEAR, -1);
                            lastStartTime = calendar.getTimeInMillis();
                            dateText.setText(lastYear + " " + getResources().getString(R.string.tax_year));

                        }


                        break;
                }
                // The mode is committed only on Done. The wheel listeners have already written the
                // month, quarter and year fields, and Cancel does not restore them.
                groupMode = pendingGroupType;

                // The report is built on the executor, then message 0 tells the handler to
                // refresh. Any reportType other than 1, 2 or 6 loads nothing but still sends the
                // message.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (reportType == 1) {
                            loadClientReport(ReportDataActivity.this, lastStartTime, lastEndTime);
                        }else if (reportType == 2) {
                            buildReport(ReportDataActivity.this, lastStartTime, lastEndTime);
                        }else if (reportType == 6) {
                            loadCategoryReport(ReportDataActivity.this, lastStartTime, lastEndTime);
                        }




                        messageHandler.sendEmptyMessage(0);
                    }
                });

            }
        });

        builder.c(R.string.cancel, null);

        androidx.appcompat.app.b_2 alert = builder.a();

        alert.show();

    }


}
