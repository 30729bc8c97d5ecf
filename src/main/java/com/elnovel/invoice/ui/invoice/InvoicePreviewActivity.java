/*
 * Shows a PDF preview of an invoice built from line items passed in the launching Intent. onCreate
 * turns each item Bundle into a map of formatted strings. A single background thread then loads
 * either the saved design, labels, company and payment data of an existing record (when "data_id"
 * is given) or the user's defaults for a new one. Both paths call generatePdf, which sets pdfPath,
 * and then send message 0 to PreviewHandler, which loads that file into the PDFView on the thread
 * that built the activity. The worker writes the fields and the handler reads them after the
 * message; onDestroy stops the executor and deletes the generated file.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;

import app.invoice.InvoiceDao;

import androidx.appcompat.app.ActionBar;
import base.BaseActivity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;

import app.invoice.SyncHelper;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;

import app.invoice.pdf.InvoicePdfBuilder;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoicePreviewActivity extends BaseActivity {

    /**
     * Absolute path of the generated PDF, set only by generatePdf. The handler opens it and
     * onDestroy deletes it; it stays null if no builder ran or the builder threw.
     */
    public String pdfPath;
    public InvoiceDao database;
    public ExecutorService executor;
    public PDFView pdfView;
    public InvoiceOptions designInfo;
    public PaymentInfo paymentInfo;
    /**
     * One map per line item, all values strings, under the keys name, amount, discount,
     * unit_price, itemCode, description, qty and tax, in the order the Intent listed them.
     */
    public ArrayList<Map<String, String>> items;
    public Map<String, String> invoiceData;
    public CustomLabels customLabels;
    public CompanyInfo companyInfo;
    public ClientInfo client;
    public String clientId;
    /**
     * Record id handed to the PDF builder. It comes from the "data_id" extra when editing, or is
     * set on the worker to the current time in milliseconds for a new record.
     */
    public String dataId;
    /**
     * Read only when "data_id" is present; when true, the loaded design's timestamp is reset to 0
     * before building.
     */
    public boolean fromEstimate = false;

    /**
     * Created during construction, so it is bound to the looper of the thread that constructs the
     * activity, and worker messages are handled there.
     */
    public PreviewHandler handler = new PreviewHandler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);

        items = new ArrayList<>();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.preview);

        Intent intent = getIntent();
        ArrayList<Bundle> resultList = (ArrayList<Bundle>) intent.getSerializableExtra("items");

        // Each Bundle describes one line item; price, quantity and discount are doubles, and the
        // two style flags are ints.
        for (Bundle result : resultList) {
            String itemName = result.getString("item_name");
            String itemCode = result.getString("item_code");
            double itemUnitPrice = result.getDouble("item_unit_price");
            double itemQuantity = result.getDouble("item_quantity");

            int discountCurrencyStyle = result.getInt("item_discount_currency_style");
            int discountStyle = result.getInt("item_discount_style");
            double discountValue = result.getDouble("item_discount_value");

            String des = result.getString("data_description");
            result.getString("tax_id");
            double taxRate = result.getDouble("tax_rate");

            int type = result.getInt("data_type");
            // For items of type 2 the name is replaced by a formatted range built from data_date0,
            // data_date1 and the all-day flag.
            if (type == 2) {//周期性项目
                itemName = AppUtils.formatDateRange(
                        result.getLong("data_date0"),
                        result.getLong("data_date1"),
                        result.getInt("item_time_isAllDay"));
            }

            // discountAmount is negative for a discount and positive for a surcharge, and
            // itemAmount is quantity times price plus that amount. Example: qty 2, price 50,
            // percent discount 10 gives discount 2*50*10/100 = 10, discountAmount -10, itemAmount
            // 90; a fixed surcharge of 5 gives discountAmount 5, itemAmount 105.
            double discountAmount;
            double itemAmount;
            if (discountStyle == 0) {//折扣
                if (discountCurrencyStyle == 0) {//是折扣比率
                    // The percentage is replaced by the absolute amount it stands for before it is
                    // negated.
                    discountValue = itemQuantity * itemUnitPrice * discountValue / 100;
                    discountAmount = -discountValue;
                    itemAmount = itemQuantity * itemUnitPrice + discountAmount;
                } else {
                    discountAmount = -discountValue;
                    itemAmount = itemQuantity * itemUnitPrice - discountValue;
                }
            } else {//附加费用
                if (discountCurrencyStyle == 0) {//是折扣比率
                    discountAmount = itemQuantity * itemUnitPrice * discountValue / 100;
                    itemAmount = itemQuantity * itemUnitPrice + discountAmount;
                } else {
                    discountAmount = discountValue;
                    itemAmount = itemQuantity * itemUnitPrice + discountValue;
                }
            }

            Map<String, String> pi = new HashMap<>();
            pi.put("name", itemName);
            pi.put("amount", AppUtils.formatDecimal(itemAmount));
            pi.put("discount", AppUtils.formatDecimal(discountAmount));

            pi.put("unit_price", AppUtils.formatDecimal(itemUnitPrice));
            pi.put("itemCode", itemCode);
            pi.put("description", des);
            pi.put("qty", AppUtils.formatDecimal(itemQuantity));
            // The tax rate goes through appendDouble into a fresh builder with an empty third
            // argument, giving its text form for the map.
            pi.put("tax", app.invoice.AppUtils.appendDouble(new StringBuilder(), taxRate, ""));

            items.add(pi);
        }

        // The invoice data map is passed to the builder unchanged.
        invoiceData = (Map<String, String>) intent.getSerializableExtra("invoice_data");
        clientId = intent.getStringExtra("client_id");
        // The presence of "data_id" chooses the edit path below; "from_estimate" is only read in
        // that case.
        if (intent.hasExtra("data_id")) {
            dataId = intent.getStringExtra("data_id");
            fromEstimate = intent.getBooleanExtra("from_estimate", false);
        }

        database = new InvoiceDao(this);
        // A single worker thread keeps the database reads and PDF writing off the UI thread and
        // runs the submitted jobs one at a time.
        executor = Executors.newSingleThreadExecutor();
        //预览
        pdfView = (PDFView) findViewById(R.id.pdfView);

        if (dataId != null) {//编辑已有invoice/estimate,读取保存的模板
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = database.getInvoiceCursor(dataId);

                    String companyInfoContent = null;
                    String paymentInfoContent = null;
                    String designInfoContent = null;
                    String customLabelsContent = null;

                    // With no matching row, all four parts stay null and generatePdf fills them
                    // with defaults. With a row, clientId is replaced by the record's own client
                    // id.
                    if (cursor.getCount() > 0) {
                        clientId = app.outline.StringAndPrefsUtils.firstRowString(cursor, "data_client_id");
                        companyInfoContent = cursor.getString(cursor.getColumnIndex("data_company_info"));
                        paymentInfoContent = cursor.getString(cursor.getColumnIndex("data_payment_info"));
                        customLabelsContent = cursor.getString(cursor.getColumnIndex("data_custom_labels"));
                        designInfoContent = cursor.getString(cursor.getColumnIndex("data_design_info"));
                        designInfo = SyncHelper.designFromJson(designInfoContent);
                        customLabels = SyncHelper.invoiceLabelsFromJson(InvoicePreviewActivity.this, customLabelsContent);
                        companyInfo = SyncHelper.companyFromJson(companyInfoContent);
                        paymentInfo = SyncHelper.billingFromJson(paymentInfoContent);
                        if (fromEstimate && designInfo != null) {
                            designInfo.timestamp = 0L;
                        }
                    }
                    cursor.close();

                    // Uses the record's client id, or the Intent's one when no row was found; this
                    // runs after the cursor is closed.
                    client = database.getClient(clientId);

                    // Runs on the worker thread. Message 0 is sent afterwards whether or not a
                    // file was written.
                    generatePdf(InvoicePreviewActivity.this);

                    handler.sendEmptyMessage(0);

                }
            });
        } else {//新建
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A new record gets the current time in milliseconds, as a decimal string, for
                    // its id.
                    dataId = System.currentTimeMillis() + "";

                    client = database.getClient(clientId);

                    String designContent = database.getDefaultDesign(MyApplication.userId);
                    designInfo = SyncHelper.designFromJson(designContent);

                    companyInfo = database.getCompany(MyApplication.userId, MyApplication.companyId);
                    // The company id is copied into the design only when a company record
                    // exists.
                    if (companyInfo != null) {
                        // A design is created here if no default was stored, so that the company
                        // id can be recorded on it.
                        if (designInfo == null) {
                            designInfo = new InvoiceOptions();
                        }
                        String firstLabel = companyInfo.companyId;
                        designInfo.companyId = firstLabel;
                    }

                    // Payment info and labels may come back null; generatePdf substitutes
                    // defaults.
                    paymentInfo = database.getPaymentInfo(MyApplication.userId);

                    customLabels = database.getCustomLabels(InvoicePreviewActivity.this, MyApplication.userId);

                    generatePdf(InvoicePreviewActivity.this);
                    handler.sendEmptyMessage(0);

                }
            });
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item, the action-bar up button included, closes the preview.
        finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        // The preview file is temporary: it is removed when the activity is destroyed. Nothing is
        // deleted if generation never set a path.
        if (!TextUtils.isEmpty(pdfPath)) {
            File file = new File(pdfPath);
            if (file.exists()) {
                file.delete();//删除
            }
        }
    }

    /**
     * Fills any missing part with a default, then picks the builder by the design's style 0–6. Any
     * other style leaves pdfPath untouched. An exception is only printed, so nothing is shown.
     */
    public static void generatePdf(InvoicePreviewActivity instance) {
        InvoicePdfBuilder intoPdf = new InvoicePdfBuilder(instance);

        // Each missing part is replaced before the switch, so the builder always receives non-null
        // design, labels, company and payment objects.
        if (instance.designInfo == null) {
            instance.designInfo = new InvoiceOptions();
        }

        int currentPdfType = instance.designInfo.style;

        if (instance.customLabels == null) {
            instance.customLabels = new CustomLabels(instance);
        }

        if (instance.companyInfo == null) {
            instance.companyInfo = new CompanyInfo();
        }

        if (instance.paymentInfo == null) {
            instance.paymentInfo = new PaymentInfo();
        }

        try {
            // Every case passes the same eight arguments, and only the builder method differs.
            switch (currentPdfType) {
                case 0:
                    instance.pdfPath = intoPdf.createPdf(instance.dataId, instance.designInfo, instance.customLabels,
                            instance.companyInfo, instance.paymentInfo, instance.client,
                            instance.items, instance.invoiceData);
                    break;
                case 1:
                    instance.pdfPath = intoPdf.writeInvoicePdf(instance.dataId, instance.designInfo, instance.customLabels,
                            instance.companyInfo, instance.paymentInfo, instance.client,
                            instance.items, instance.invoiceData);
                    break;
                case 2:
                    instance.pdfPath = intoPdf.createPdf2(instance.dataId, instance.designInfo, instance.customLabels,
                            instance.companyInfo, instance.paymentInfo, instance.client,
                            instance.items, instance.invoiceData);
                    break;
                case 3:
                    instance.pdfPath = intoPdf.createInvoicePdf(instance.dataId, instance.designInfo, instance.customLabels,
                            instance.companyInfo, instance.paymentInfo, instance.client,
                            instance.items, instance.invoiceData);
                    break;
                case 4:

                    instance.pdfPath = intoPdf.createInvoicePdf2(instance.dataId, instance.designInfo, instance.customLabels,
                            instance.companyInfo, instance.paymentInfo, instance.client,
                            instance.items, instance.invoiceData);
                    break;
                case 5:

                    instance.pdfPath = intoPdf.createInvoicePdf3(instance.dataId, instance.designInfo, instance.customLabels,
                            instance.companyInfo, instance.paymentInfo, instance.client,
                            instance.items, instance.invoiceData);
                    break;
                case 6:

                    instance.pdfPath = intoPdf.createInvoicePdf4(instance.dataId, instance.designInfo, instance.customLabels,
                        instance.companyInfo, instance.paymentInfo, instance.client,
                        instance.items, instance.invoiceData);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every message the same way and ignores its what value.
     */
    class PreviewHandler extends Handler {

        public PreviewHandler() {
            super(Looper.myLooper());
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // When the path is empty or the file is missing, the view is left as it is.
            if (!TextUtils.isEmpty(pdfPath)) {
                File file = new File(pdfPath);
                if (file.exists()) {
                    // Releases any previously loaded document before the new file is opened.
                    pdfView.recycle();
                    PDFView.Configurator configurator = pdfView.fromFile(file);
                    // Pages are laid out vertically with 24 spacing, with swipe, antialiasing and
                    // double-tap zoom enabled.
                    configurator.spacing(24);
                    configurator.enableSwipe(true);
                    configurator.enableAntialiasing(true);
                    configurator.enableDoubletap(true);
                    configurator.swipeHorizontal(false);
                    configurator.load();
                }
            }

        }
    }

}
