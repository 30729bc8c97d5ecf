/*
 * Builds a PDF preview of an invoice from the data in the launching intent and shows it in a
 * PDFView. onCreate turns the "items" bundles into string maps with computed line totals. A single
 * background thread then either reads the stored design, labels, company and payment info for an
 * existing record (when "data_id" is given) or gathers the user's defaults for a new one.
 * generatePdf then renders the file and stores its path in pdfPath. The worker signals pdfHandler,
 * which loads that file on the handler's thread, and onDestroy deletes it.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;


import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.invoice.SyncHelper;
import app.invoice.pdf.InvoicePdfBuilder;
import app.list.PasswordLockActivity;
import app.outline.StringAndPrefsUtils;
import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoicePreviewActivityTab extends PasswordLockActivity {
    public InvoiceDao database;
    public String dataId;
    public String clientId;
    public boolean fromEstimate = false;
    public String pdfPath;
    public PDFView pdfView;
    public ClientInfo client;//客户信息
    public InvoiceOptions designInfo;
    public CustomLabels customLabels;
    public CompanyInfo companyInfo;
    public PaymentInfo paymentInfo;
    public ArrayList<Map<String, String>> items;
    public Map<String, String> invoiceData;
    public ExecutorService executor;
    /**
     * Bound to the looper of the thread that constructs the activity. The message carries no data:
     * it only signals that pdfPath has been set. If generation failed or produced no file, nothing
     * is loaded and the view stays empty.
     */
    public Handler pdfHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!TextUtils.isEmpty(pdfPath)) {
                File file = new File(pdfPath);
                if (file.exists()) {
                    // Releases any previously loaded document before opening the new file.
                    pdfView.recycle();
                    PDFView.Configurator configurator = pdfView.fromFile(file);
                    // Lays pages out vertically with a 24-unit gap between them, scrolled by
                    // swipe, with double-tap zoom enabled.
                    configurator.spacing(24);
                    configurator.enableSwipe(true);
                    configurator.enableAntialiasing(true);
                    configurator.enableDoubletap(true);
                    configurator.swipeHorizontal(false);
                    configurator.load();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);
        setDialogSize();
        // 初始化数据
        items = new ArrayList<>();
        Intent intent = getIntent();
        // The extra is required, since the loop iterates it directly. Each Bundle describes one
        // line item by the keys read below.
        ArrayList<Bundle> list = (ArrayList<Bundle>) intent.getSerializableExtra("items");
        for (Bundle b : list) {
            String name = b.getString("item_name");
            String code = b.getString("item_code");
            double price = b.getDouble("item_unit_price");
            double qty = b.getDouble("item_quantity");
            int disct_type = b.getInt("item_discount_currency_style");
            int style = b.getInt("item_discount_style");
            double discount = b.getDouble("item_discount_value");
            String desc = b.getString("data_description");
            b.getString("tax_id");
            double tax = b.getDouble("tax_rate");
            // Entries of data_type 2 are time-based, so their display name is replaced by the
            // formatted range between data_date0 and data_date1, taking the all-day flag into
            // account.
            if (b.getInt("data_type") == 2) {
                long sdate = b.getLong("data_date0");
                long edate = b.getLong("data_date1");
                int all_day = b.getInt("item_time_isAllDay");
                name = AppUtils.formatDateRange(sdate, edate, all_day);
            }
            double amount = 0d;
            double price_discount = 0d;
            // A style of 0 lowers the line total and any other style raises it. A disct_type of 0
            // treats the value as a percentage and any other type as a fixed amount. For example,
            // with price 10, qty 3 and value 20: percent discount gives amount 24 and discount -6,
            // and percent markup gives 36 and +6. With a fixed value of 5, the discount gives 25
            // and -5.
            if (style == 0) {
                // 打折（%）
                if (disct_type == 0) {
                    // 百分比
                    amount = price * qty * (1d - discount / 100d);
                    price_discount = -(price * qty * discount / 100d);
                } else {
                    // 实际金额
                    amount = price * qty - discount;
                    price_discount = -discount;
                }
            } else {
                // 加价(+)
                if (disct_type == 0) {
                    //百分比
                    amount = price * qty * (1.0 + discount / 100d);
                    price_discount = price * qty * discount / 100d;
                } else {
                    // 实际金额
                    amount = price * qty + discount;
                    price_discount = discount;
                }
            }
            // The returned map must be mutable, because the formatted values are added to it.
            // These keys are what the PDF builder reads for each row.
            Map<String, String> map = StringAndPrefsUtils.mapOf("name", name, "description", desc);
            map.put("amount", AppUtils.formatDecimal(amount));
            map.put("discount", AppUtils.formatDecimal(price_discount));
            map.put("unit_price", AppUtils.formatDecimal(price));
            map.put("itemCode", code);
            map.put("qty", AppUtils.formatDecimal(qty));
            // 处理税率
            map.put("tax", app.invoice.AppUtils.appendDouble(new StringBuilder(), tax, ""));
            items.add(map);
        }
        // Passed unchanged to the PDF builder.
        invoiceData = (Map<String, String>) intent.getSerializableExtra("invoice_data");
        clientId = intent.getStringExtra("client_id");
        // The presence of data_id decides which loading path runs below. from_estimate is only
        // read alongside it.
        if (intent.hasExtra("data_id")) {
            dataId = intent.getStringExtra("data_id");
            fromEstimate = intent.getBooleanExtra("from_estimate", false);
        }
        database = new InvoiceDao(this);
        // A single thread runs the load-and-render task off the UI thread. Only one task is ever
        // queued here.
        executor = Executors.newSingleThreadExecutor();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pdfView = findViewById(R.id.pdfView);
        if (dataId != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = database.getInvoiceCursor(dataId);
                    // When no row matches, the stored fields stay null, generatePdf substitutes
                    // defaults, and clientId keeps the intent's value.
                    if (cursor.getCount() > 0) {
                        clientId = StringAndPrefsUtils.firstRowString(cursor, "data_client_id");
                        String companyInfoJson = cursor.getString(cursor.getColumnIndex("data_company_info"));
                        String billingInfoJson = cursor.getString(cursor.getColumnIndex("data_payment_info"));
                        String customLabelJson = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
                        String invoiceJson = cursor.getString(cursor.getColumnIndex("data_design_info"));
                        designInfo = SyncHelper.designFromJson(invoiceJson);
                        customLabels = SyncHelper.invoiceLabelsFromJson(InvoicePreviewActivityTab.this, customLabelJson);
                        companyInfo = SyncHelper.companyFromJson(companyInfoJson);
                        paymentInfo = SyncHelper.billingFromJson(billingInfoJson);
                        // When previewing from an estimate, the stored design's dueDate is set to
                        // 0 before rendering.
                        if (fromEstimate && designInfo != null) {
                            designInfo.dueDate = 0;
                        }
                    }
                    cursor.close();
                    // Uses the client id from the stored row if one was found, otherwise the one
                    // from the intent.
                    client = database.getClient(clientId);
                    generatePdf(InvoicePreviewActivityTab.this);
                    // Sent only after generatePdf returns, so the handler sees the final pdfPath.
                    pdfHandler.sendEmptyMessage(0);
                }
            });
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A new record has no id yet, so the current time in milliseconds is used as
                    // the dataId handed to the builder.
                    dataId = System.currentTimeMillis() + "";
                    client = database.getClient(clientId);
                    String designJson = database.getDefaultDesign(MyApplication.userId);
                    designInfo = SyncHelper.designFromJson(designJson);
                    companyInfo = database.getCompany(MyApplication.userId, MyApplication.companyId);
                    // The company id is copied into the design only when a company is found. A
                    // default design is created first if none was stored.
                    if (companyInfo != null) {
                        if (designInfo == null) {
                            designInfo = new InvoiceOptions();
                        }
                        String company_id = companyInfo.companyId;
                        designInfo.companyId = company_id;
                    }
                    paymentInfo = database.getPaymentInfo(MyApplication.userId);
                    customLabels = database.getCustomLabels(InvoicePreviewActivityTab.this, MyApplication.userId);
                    generatePdf(InvoicePreviewActivityTab.this);
                    pdfHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Replaces a null design, labels, company or payment info with a fresh default; client is
     * passed through even if null. It then picks one of seven builder methods by designInfo.style,
     * 0 to 6. A style outside that range, or an exception from the builder, leaves pdfPath
     * unchanged, so nothing is shown. It runs on the executor thread and writes the activity's
     * fields directly.
     */
    public static void generatePdf(InvoicePreviewActivityTab act) {
        InvoicePdfBuilder pdfBuilder = new InvoicePdfBuilder(act);
        if (act.designInfo == null) {
            act.designInfo = new InvoiceOptions();
        }
        int style = act.designInfo.style;
        if (act.customLabels == null) {
            act.customLabels = new CustomLabels(act);
        }
        if (act.companyInfo == null) {
            act.companyInfo = new CompanyInfo();
        }
        if (act.paymentInfo == null) {
            act.paymentInfo = new PaymentInfo();
        }
        switch (style) {
            case 0:
                try {
                    act.pdfPath = pdfBuilder.createPdf(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    act.pdfPath = pdfBuilder.writeInvoicePdf(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    act.pdfPath = pdfBuilder.createPdf2(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    act.pdfPath = pdfBuilder.createInvoicePdf(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    act.pdfPath = pdfBuilder.createInvoicePdf2(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    act.pdfPath = pdfBuilder.createInvoicePdf3(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    act.pdfPath = pdfBuilder.createInvoicePdf4(act.dataId,act.designInfo, act.customLabels, act.companyInfo, act.paymentInfo, act.client, act.items, act.invoiceData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new work. A task already running is not interrupted.
        executor.shutdown();
        // The rendered file only serves this preview, so it is removed when the activity goes
        // away.
        if (!TextUtils.isEmpty(pdfPath)) {
            File file = new File(pdfPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up button, closes the preview.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
