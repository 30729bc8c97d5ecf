package com.elnovel.invoice.ui.report;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.j_2;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.RoundItemView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import base.BaseActivity;
import app.util.AppUtils;
import app.callback.DismissListener;
import app.callback.ItemsListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import jxl.write.WritableFont;

import app.callback.TotalsListener;

import app.report2.ReportChartFragment;
import app.report2.ReportTableFragment;

@SuppressLint("NonConstantResourceId")
public class ReportDataActivity extends BaseActivity
        implements View.OnClickListener, DismissListener {
    public static final int REPORT_NONE = -1;

    public TextView titleText, dateText, summaryText;
    public CircleImageView avatarView;
    public j_2 fragmentManager;
    public androidx.fragment.app.a_2 fragmentTransaction;
    public ImageView prevButton, imageView;
    public WritableFont font = null;
    public RoundItemView monthItem, quarterItem, yearItem;
    public TextView dialogTitleText, dialogCancelText, dialogConfirmText;
    public WheelView leftWheel, middleWheel, rightWheel;

    public int reportType = 0;
    public ItemsListener chartAdapter;
    public ArrayList<Long> dateList;
    public ArrayList<Map<String, Object>> dataList, dailyList, invoiceTotalList;
    public ArrayList<String> invIdList;
    public ArrayList clientList, yearList;
    public ExecutorService executorService;
    public TotalsListener formCallback;
    public ReportTableFragment dataHelper;
    public ReportChartFragment chartFragment;
    public androidx.fragment.app.f_2 dataFragment;
    public int selectedMonth = 0;
    public int chartYear = 0;
    public double clientTotal = 0.0;
    public int groupMode = 0;
    public String pdfPath = null;
    public String basePath;
    public String clientName, clientID, photoName;

    @SuppressLint("SwitchIntDef")
    public final void checkModeButton(int period) {
        // Period 0 checks month, 1 checks quarter and 2 checks year. Any other value leaves all
        // three items as they were.
        switch (period) {
            case 0:
                monthItem.setChecked(true);
                quarterItem.setChecked(false);
                yearItem.setChecked(false);
                break;
            case 1:
                monthItem.setChecked(false);
                quarterItem.setChecked(true);
                yearItem.setChecked(false);
                break;
            case 2:
                monthItem.setChecked(false);
                quarterItem.setChecked(false);
                yearItem.setChecked(true);
                break;
        }
    }

    // Shares the exported spreadsheet; Android 7 and above go through FileProvider
    public final void shareFile(String fileString) {
        File file = new File(fileString);
        Uri uri = null;
        if (file.exists()) {
            // From Android 7 on, the share goes through FileProvider as a content URI, because a
            // plain file URI cannot be handed to another app there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For a directory, each entry replaces the URI before it, so only the last listed
                // file is shared.
                if (file.isDirectory()) {
                    for (File item : file.listFiles()) {
                        uri = FileProvider.b(this, item);
                    }
                } else {
                    uri = FileProvider.b(this, file);
                }
            } else {
                if (file.isDirectory()) {
                    for (File item : file.listFiles()) {
                        uri = Uri.fromFile(item);
                    }
                } else {
                    if (file.isFile()) {
                        uri = Uri.fromFile(file);
                    }
                }
            }
        }
        // Nothing is shared when the path does not exist or the directory is empty.
        if (uri == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app can read the content URI only with this grant. The older branch
            // uses a file URI and needs no grant.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 700. onActivityResult reloads the data for any request that returns
            // RESULT_OK or 883.
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.send)), 700);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.send)), 700);
        }
    }

    @SuppressLint({"SwitchIntDef", "SetTextI18n"})
    public final void updateTitles(long date, int mode) {
        // A date of zero or less means all tax years. In that case the title text is left
        // unchanged.
        if (date <= 0) dateText.setText(getResources().getString(R.string.all_tax_years));
        else {
            Calendar calendar = Calendar.getInstance();
            // The year is taken in the device's default time zone.
            calendar.setTimeInMillis(date);
            int year = calendar.get(Calendar.YEAR);
            dateText.setText(year + " " + getResources().getString(R.string.tax_year));

            // Mode 0 is month, 1 is quarter and 2 is year. Only report types 0 and 10 get a new
            // title. Other types keep their current one.
            switch (mode) {
                case 0:
                    if (reportType == 0) {
                        titleText.setText(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.month));
                    } else if (reportType == 10) {
                        titleText.setText(getResources().getString(R.string.net_earnings_by_month));
                    }
                    break;
                case 1:
                    if (reportType == 0) {
                        titleText.setText(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.quarter));
                    } else if (reportType == 10) {
                        titleText.setText(getResources().getString(R.string.net_earnings_by_quarter));
                    }
                    break;
                case 2:
                    if (reportType == 0) {
                        titleText.setText(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.year));
                    } else if (reportType == 10) {
                        titleText.setText(getResources().getString(R.string.net_earnings_by_year));
                    }
                    break;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("report res", requestCode + "  " + resultCode + "  ");
        // Both result codes count as "data may have changed", so the year list is rebuilt before
        // the report.
        if (resultCode == RESULT_OK || resultCode == 883) {
            loadYearList();
            Log.e("yearList res", dateList.size() + "  ");
            // Without at least one date there is nothing to report, so the report load is skipped.
            if (dateList.size() > 0) loadReport();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_tv:
                // The picker depends on the report type. Types 0 and 10 choose a year, types 1, 2
                // and 6 choose a date, and types 3, 4, 7, 8 and 9 choose a period. Any other type
                // opens nothing.
                switch (reportType) {
                    case 0:
                    case 10:
                        showYearDialog();
                        break;
                    case 1:
                    case 2:
                    case 6:
                        showDateDialog();
                        break;
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        showPeriodDialog();
                        break;
                }
                break;
            case R.id.tab_1: {
                prevButton.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                imageView.setBackground(getResources().getDrawable(R.drawable.trans_switch_bt));
                // This type list picks the plain chart icon over the pie chart icon. It must match
                // the lists in the tab_2 branch and in onCreate.
                if (reportType == 0 || reportType == 3
                        || reportType == 7
                        || reportType == 8
                        || reportType == 9
                        || reportType == 10) {
                    prevButton.setImageResource(R.mipmap.icon_reports_chart_sel);
                } else {
                    prevButton.setImageResource(R.mipmap.icon_reports_pie_chart_sel);
                }
                imageView.setImageResource(R.mipmap.icon_reports_form);

                androidx.fragment.app.a_2 transaction = android.support.v4.media.b_2.c(fragmentManager, fragmentManager);
                transaction.m(dataHelper);
                transaction.g(chartFragment);
                transaction.d();
                break;
            }
            case R.id.tab_2: {
                imageView.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                prevButton.setBackground(getResources().getDrawable(R.drawable.trans_switch_bt));
                if (reportType == 0 || reportType == 3
                        || reportType == 7
                        || reportType == 8
                        || reportType == 9
                        || reportType == 10) {
                    prevButton.setImageResource(R.mipmap.icon_reports_chart);
                } else {
                    prevButton.setImageResource(R.mipmap.icon_reports_pie_chart);
                }
                imageView.setImageResource(R.mipmap.icon_reports_form_sel);
                androidx.fragment.app.a_2 transaction = android.support.v4.media.b_2.c(fragmentManager, fragmentManager);
                transaction.m(chartFragment);
                transaction.g(dataHelper);
                transaction.d();
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.style_no_title);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_data);

        Intent intent = getIntent();
        if (intent != null) {
            // Without a "dataType" extra the report type stays 0.
            if (intent.hasExtra("dataType")) {
                reportType = intent.getIntExtra("dataType", 0);
                // Callers opening type 4 must pass a "data" bundle holding clientName, clientID
                // and photo.
                if (reportType == 4) {
                    Bundle clientData = intent.getBundleExtra("data");
                    clientName = clientData.getString("clientName");
                    clientID = clientData.getString("clientID");
                    photoName = clientData.getString("photo");
                }
            }
        }
        basePath = AppUtils.getStorageDirPath(this);
        String[] titles = getResources().getStringArray(R.array.report_list);
        dataFragment = new androidx.fragment.app.f_2(this);

        dataList = new ArrayList<>();
        invoiceTotalList = new ArrayList<>();
        dateList = new ArrayList<>();
        clientList = new ArrayList<>();
        yearList = new ArrayList<>();
        invIdList = new ArrayList<>();

        dailyList = new ArrayList<>();

        Arrays.asList(getResources().getStringArray(R.array.month_array));

        // A single thread runs print jobs one at a time, in the order they were requested.
        executorService = Executors.newSingleThreadExecutor();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prevButton = findViewById(R.id.tab_1);
        imageView = findViewById(R.id.tab_2);
        titleText = findViewById(R.id.title_tv);
        dateText = findViewById(R.id.date_tv);
        summaryText = findViewById(R.id.total_tv);
        avatarView = findViewById(R.id.avatar_iv);
        // reportType is used as an index, so it must lie within the report_list array.
        titleText.setText(titles[reportType]);
        if (reportType == 0 || reportType == 3
                || reportType == 7
                || reportType == 8
                || reportType == 9
                || reportType == 10) {
            prevButton.setImageResource(R.mipmap.icon_reports_chart_sel);
        } else {
            prevButton.setImageResource(R.mipmap.icon_reports_pie_chart_sel);
        }
        // Both fragments get the same arguments bundle, so they read the same dataType.
        Bundle bundle = new Bundle();
        bundle.putInt("dataType", reportType);
        chartFragment = new ReportChartFragment();
        chartFragment.setArguments(bundle);

        dataHelper = new ReportTableFragment();

        dataHelper.setArguments(bundle);

        // The chart and table fragments are both added in one transaction, and the onClick tab
        // handlers later switch between them.
        fragmentManager = (j_2) getSupportFragmentManager();
        fragmentTransaction = android.support.v4.media.b_2.c(fragmentManager, fragmentManager);
        fragmentTransaction.b(chartFragment);
        fragmentTransaction.b(dataHelper);
        fragmentTransaction.m(dataHelper);
        fragmentTransaction.g(chartFragment);
        fragmentTransaction.d();
        loadYearList();
        // The report is loaded only when the year list found at least one date, as in
        // onActivityResult.
        if (dateList.size() > 0) loadReport();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_pop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Makes the icons of the overflow menu visible
    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        // MenuBuilder hides overflow icons by default, and setOptionalIconsVisible is not public,
        // so it is reached by reflection.
        if (menu != null && menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
            try {
                @SuppressLint("PrivateApi") Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pdf:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // dataList can go into the bundle because ArrayList is Serializable. The map
                // values must be serializable too.
                bundle.putSerializable("invoiceData", dataList);
                bundle.putDouble("subTotal", clientTotal);
                bundle.putString("title", titleText.getText().toString());
                bundle.putString("dateTitle", dateText.getText().toString());
                bundle.putInt("dataType", reportType);
                bundle.putInt("groupType", groupMode);
                intent.putExtra("data", bundle);
                intent.setClass(this, ReportPdfExportActivity.class);
                startActivity(intent);
                break;
            case R.id.excel:
                try {
                    String excelFilePath = exportToExcel();
                    shareFile(excelFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.print:
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The PDF is built off the UI thread. pdfPath is written here, and message
                        // 1 tells messageHandler the result is ready.
                        pdfPath = generatePdf();
                        messageHandler.sendEmptyMessage(1);
                    }
                });
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onFragmentAttached(Fragment fragment) {
        // The chart fragment must implement ItemsListener and the table fragment TotalsListener,
        // or these casts throw ClassCastException.
        if (fragment instanceof ReportChartFragment)
            chartAdapter = (ItemsListener) fragment;
        else if (fragment instanceof ReportTableFragment)
            formCallback = (TotalsListener) fragment;
    }

    @Override
    public final void onDataChanged() {
        // Any change reported by a fragment reloads the whole report.
        loadReport();
    }
}
