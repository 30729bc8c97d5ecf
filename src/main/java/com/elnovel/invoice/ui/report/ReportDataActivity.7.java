package com.elnovel.invoice.ui.report;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.elnovel.invoice.view.RoundItemView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.f_2;
import base.BaseActivity;
import app.callback.DismissListener;
import app.callback.ItemsListener;
import data.ReportData;
import app.invoice.draw.CommonUtils;
import app.report2.ReportTableFragment;
import app.util.AppUtils;
import app.wheel.WheelSelectListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {
    public int reportType = 0;
    public TextView dateText;
    public TextView monthTab;
    public TextView yearTab;
    public RoundItemView monthItem;
    public WheelView dayWheel;
    public WheelView dayWheel2;
    public String clientId;
    public ArrayList<Integer> calendarYears;
    public int selectedMonth = 0;
    public int selectedYear = 0;
    public ExecutorService executor;
    public ReportTableFragment dataLoader;
    public ItemsListener chartAdapter;
    public ReportData reportData;

    // Shows a month/year picker and reloads the report for the chosen month.
    public final void showPeriodDialog() {
        Log.e("select data>??,", selectedMonth+" "+selectedYear);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_month_chose, null);
        dayWheel2 = content.findViewById(R.id.month_wheel);
        dayWheel = content.findViewById(R.id.year_wheel);
        dayWheel2.setTextSize(19f);
        dayWheel.setTextSize(19f);
        dayWheel2.setCyclic(false);
        dayWheel.setCyclic(false);

        String[] months = getResources().getStringArray(R.array.month_array);
        List<String> monthsList = Arrays.asList(months);

        dayWheel2.setAdapter(new f_2(monthsList, 6));
        dayWheel2.setCurrentItem(selectedMonth);

        //calendar years
        if (calendarYears.size() <= 0) {
            final Calendar calendar = Calendar.getInstance();
            int startYear = calendar.get(Calendar.YEAR);
            calendarYears.add(startYear);
        }
        dayWheel.setAdapter(new f_2(calendarYears, 6));
        dayWheel.setCurrentItem(calendarYears.indexOf(selectedYear));
        dayWheel2.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                selectedMonth = index;
            }
        });
        dayWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // The year value is stored, not the wheel index, because it is passed to
                // Calendar.YEAR on confirm.
                selectedYear = calendarYears.get(index);
            }
        });
        dialogBuilder.a.o = content;
        dialogBuilder.g(R.string.choose_time);
        dialogBuilder.c(R.string.cancel, null);
        dialogBuilder.e(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int i) {
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, selectedYear);
                // The wheel index goes straight into Calendar.MONTH, which counts from 0, so the
                // first month_array entry maps to January.
                cal.set(Calendar.MONTH, selectedMonth);
                // The range starts at midnight on day 1 of the chosen month.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                final long start = CommonUtils.setCalendarTime(cal, Calendar.SECOND, 0,
                    Calendar.MILLISECOND, 0);
                // Adding one month after start is captured makes end the first instant of the next
                // month, so the range is [start, end). With selectedMonth 11 the calendar rolls
                // over to month 0 of selectedYear + 1.
                cal.add(Calendar.MONTH, 1);
                final long end = cal.getTimeInMillis();

                dateText.setText(AppUtils.formatMonthYear(start));
                // Loading runs on the executor, not the UI thread. Only the label is updated
                // before it starts.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (reportType == 3)
                            loadInvoices(ReportDataActivity.this, start, end);
                        else if (reportType == 4) {
                            loadClientInvoices(ReportDataActivity.this, clientId, start, end);
                        } else if (reportType == 7) {
                            loadDailyReport(ReportDataActivity.this, start, end);
                        } else if (reportType == 8) {
                            buildTimeEntryReport(ReportDataActivity.this, start, end);
                        } else if (reportType == 9) {
                            buildInvoiceReport(ReportDataActivity.this, start, end);
                        }
                        // This is sent for every reportType, including ones that match no branch
                        // and load nothing.
                        messageHandler.sendEmptyMessage(0);
                    }
                });
            }
        });
        AlertDialog dialog = dialogBuilder.a();
        dialog.show();
    }

}
