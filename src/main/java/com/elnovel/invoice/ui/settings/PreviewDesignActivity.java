/*
 * Renders a preview PDF of the print design held in PendingPayments.previewDesign. The PDF is
 * filled with the user's stored labels, main company and payment info, plus a fixed sample client,
 * sample totals and three sample item rows. onCreate gathers that data and queues a first build on
 * a single-thread executor; every queued task runs generatePdf and then posts message 0 to
 * PdfShowHandler, which loads the cached path for the current documentType into the PDFView. The
 * invoice and estimate tabs switch documentType and start a new build only when that type's cached
 * path is empty. Path fields are written on the executor thread and read by the handler, and
 * onDestroy stops the executor and deletes both cached files.
 */
package com.elnovel.invoice.ui.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import app.invoice.pdf.InvoicePdfBuilder;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;

import model.ClientInfo;
import model.CompanyInfo;
import model.CustomLabels;
import model.InvoiceOptions;
import model.PaymentInfo;
import model.PendingPayments;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewDesignActivity extends BaseActivity {
    public PDFView pdfView;
    /**
     * Bound to the looper that is current when the activity is constructed, so handleMessage runs
     * on that thread even though the messages are sent from the executor thread; the PDFView is
     * only touched there.
     */
    public PdfShowHandler pdfShowHandler = new PdfShowHandler(Looper.myLooper());
    /**
     * generatedPdfPath is the result of the latest build; invoicePdfPath and estimatePdfPath cache
     * one file per document type. An empty cache slot makes the matching tab start a new build,
     * and both cached files are deleted in onDestroy.
     */
    public String generatedPdfPath = null, invoicePdfPath, estimatePdfPath;
    /**
     * Holds the fixed sample ClientInfo built in onCreate, which is passed to every builder
     * method.
     */
    public ClientInfo businessInfo;
    public PaymentInfo paymentSettings;
    public CustomLabels templateSettings;
    /**
     * The user's main CompanyInfo from InvoiceDao; generatePdf passes it on without a null
     * fallback, unlike templateSettings and paymentSettings.
     */
    public CompanyInfo pdfStyle;
    public InvoiceDao dataHelper;
    /**
     * Taken from PendingPayments.previewDesign; its style selects the builder in generatePdf and
     * its comments fill the sample comment field, so it must already be set when this activity is
     * created.
     */
    public InvoiceOptions printSettings;
    public TextView invoiceButton, estimateButton;
    public int documentType = 0;   //0: Invoice or 1: Estimate
    public String fileSuffix;
    public HashMap sampleFields;
    public ArrayList<Map<String, String>> itemRows;
    /**
     * Single thread, so builds run one at a time in the order they were queued and never overlap
     * on the shared fields.
     */
    public ExecutorService executor;

    /**
     * Builds the PDF on the calling thread, which here is always the single-thread executor.
     * Template types 0 to 6 each pick a builder method. Any other value, or a failed build, gives
     * the current type a null path.
     */
    public static void generatePdf(PreviewDesignActivity activity) {
        int type = activity.documentType;
        // A new millisecond timestamp for each build, handed to the builder together with the rest
        // of the data.
        activity.fileSuffix = "" + System.currentTimeMillis();
        // Cleared first so that an unknown template or a thrown exception stores null in the slot
        // instead of a path left over from an earlier build.
        activity.generatedPdfPath = null;
        InvoicePdfBuilder genInvoice = new InvoicePdfBuilder(activity);
        // Example: style 3 calls createInvoicePdf, while style 7 matches no case and leaves the
        // path null.
        int template = activity.printSettings.style;
        // Fallbacks for settings the data layer did not supply; onCreate already defaults
        // templateSettings, but paymentSettings from getPaymentInfo gets no default there.
        if (activity.templateSettings == null) {
            activity.templateSettings = new CustomLabels(activity);
        }
        if (activity.paymentSettings == null) {
            activity.paymentSettings = new PaymentInfo();
        }

        try {
            switch (template) {
                case 0:
                    activity.generatedPdfPath = genInvoice.createPdf(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                case 1:
                    activity.generatedPdfPath = genInvoice.writeInvoicePdf(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                case 2:
                    activity.generatedPdfPath = genInvoice.createPdf2(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                case 3:
                    activity.generatedPdfPath = genInvoice.createInvoicePdf(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                case 4:
                    activity.generatedPdfPath = genInvoice.createInvoicePdf2(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                case 5:
                    activity.generatedPdfPath = genInvoice.createInvoicePdf3(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                case 6:
                    activity.generatedPdfPath = genInvoice.createInvoicePdf4(activity.fileSuffix, activity.printSettings,
                            activity.templateSettings, activity.pdfStyle, activity.paymentSettings,
                            activity.businessInfo, activity.itemRows, activity.sampleFields);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // documentType is read when the build starts, so a tab tap during the build does not
        // change which cache slot receives the file.
        if (type == 0) {
            activity.invoicePdfPath = activity.generatedPdfPath;
        } else {
            activity.estimatePdfPath = activity.generatedPdfPath;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        getSupportActionBar().setTitle(R.string.preview);
        dataHelper = new InvoiceDao(this);
        pdfView = (PDFView) this.findViewById(R.id.pdfView);
        invoiceButton = this.findViewById(R.id.invoice_bt);
        estimateButton = this.findViewById(R.id.estimate_bt);
        executor = Executors.newSingleThreadExecutor();
        printSettings = PendingPayments.previewDesign;

        // All stored settings are looked up for MyApplication.userId; a missing CustomLabels
        // record falls back to one built from this context.
        templateSettings = dataHelper.getCustomLabels(this, MyApplication.userId);
        if (templateSettings == null) {
            templateSettings = new CustomLabels(this);
        }
        pdfStyle = dataHelper.getMainCompany(MyApplication.userId);
        paymentSettings = dataHelper.getPaymentInfo(MyApplication.userId);
        // Fixed sample client shown in every preview, independent of any stored client.
        businessInfo = new ClientInfo();
        businessInfo.name = "Nano Bli";
        businessInfo.phone = "(100) 888-8888";
        businessInfo.address0 = "2010 Park Blvd";
        businessInfo.address1 = "Oakland, CA 94606";
        businessInfo.address2 = "USA";
        sampleFields = new HashMap();
        // Stores the current documentType in sampleFields under "date_type"; each tab listener
        // repeats this call with its new type before building, so the sample fields follow the
        // selected tab.
        app.outline.TextAndExportUtils.putIntText(new StringBuilder(), documentType, "", sampleFields, "date_type");
        // Sample amounts are plain strings handed to the builder as they are; nothing here
        // computes them from the item rows.
        sampleFields.put("invoiceNum", "21");
        sampleFields.put("invoiceDate", "Dec 16, 2020");
        sampleFields.put("termDay", "25");
        sampleFields.put("dueDate", "Jan 10, 2021");
        sampleFields.put("subtotal", "44.32");
        sampleFields.put("tax", "12.00");
        sampleFields.put("total", "56.32");
        sampleFields.put("paid", "10.00");
        sampleFields.put("balance", "66.32");
        sampleFields.put("discount_amount", "0");
        // The only sample field taken from the design itself, so the preview shows the design's
        // own comment text.
        sampleFields.put("comment", printSettings.comments);

        itemRows = new ArrayList<>();
        // The first row is built with mapOf and then extended; the other two rows use fresh
        // HashMaps with the same keys, with itemCode and discount set to empty strings where a row
        // has none.
        Map<String, String> aItem = app.outline.StringAndPrefsUtils.mapOf("itemCode", "12345", "name", "Women's Umbrella Socks");
        aItem.put("description", "* Women's size Medium\r\n* 100% Merion wool\r\n* Lightweight yarns");
        aItem.put("unit_price", "18.59");
        aItem.put("qty", "3");
        aItem.put("tax", "3");
        aItem.put("amount", "50.00");
        aItem.put("discount", "-5.77");
        itemRows.add(aItem);

        aItem = new HashMap<>();
        aItem.put("itemCode", "");
        aItem.put("name", "Women's Rain Defender Jacket");
        aItem.put("description", "2 oz, 100% nylon outer shell");
        aItem.put("unit_price", "69.99");
        aItem.put("qty", "1");
        aItem.put("tax", "0");
        aItem.put("amount", "69.99");
        aItem.put("discount", "");
        itemRows.add(aItem);

        aItem = new HashMap<>();
        aItem.put("itemCode", "");
        aItem.put("name", "ziggies Treats");
        aItem.put("description", "Freshens Breath and Cleans Teeth");
        aItem.put("unit_price", "5.29");
        aItem.put("qty", "5");
        aItem.put("tax", "3");
        aItem.put("amount", "26.45");
        aItem.put("discount", "");
        itemRows.add(aItem);

        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before any build is queued, because generatePdf reads documentType at its
                // start to pick the cache slot and the handler reads it to pick the file to show.
                documentType = 0;
                app.outline.TextAndExportUtils.putIntText(new StringBuilder(), documentType, "", sampleFields, "date_type");
                invoiceButton.setBackgroundResource(R.drawable.white_round_item);
                invoiceButton.setTextColor(getResources().getColor(R.color.theme_blue));
                estimateButton.setTextColor(getResources().getColor(R.color.text_light_gray));
                estimateButton.setBackground(null);
                // A cached file is redisplayed at once; otherwise the build runs on the executor.
                // There the message is sent only after generatePdf returns, so the handler sees
                // the new path.
                if (TextUtils.isEmpty(invoicePdfPath)) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            generatePdf(PreviewDesignActivity.this);
                            pdfShowHandler.sendEmptyMessage(0);
                        }
                    });
                } else {
                    pdfShowHandler.sendEmptyMessage(0);
                }
            }
        });

        estimateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the invoice tab, with type 1 routing the result into
                // estimatePdfPath.
                documentType = 1;
                app.outline.TextAndExportUtils.putIntText(new StringBuilder(), documentType, "", sampleFields, "date_type");
                estimateButton.setBackgroundResource(R.drawable.white_round_item);
                invoiceButton.setBackground(null);
                estimateButton.setTextColor(getResources().getColor(R.color.theme_blue));
                invoiceButton.setTextColor(getResources().getColor(R.color.text_light_gray));
                if (TextUtils.isEmpty(estimatePdfPath)) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            generatePdf(PreviewDesignActivity.this);
                            pdfShowHandler.sendEmptyMessage(0);
                        }
                    });
                } else {
                    pdfShowHandler.sendEmptyMessage(0);
                }
            }
        });

        // The initial build uses the default documentType 0, so the invoice preview appears first
        // and fills invoicePdfPath.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                generatePdf(PreviewDesignActivity.this);
                pdfShowHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued builds and interrupts a running one before the cached files are
        // removed.
        executor.shutdownNow();
        // Both cached previews are deleted on exit; a slot that was never filled is skipped.
        if (!TextUtils.isEmpty(invoicePdfPath)) {
            File aFile = new File(invoicePdfPath);
            if (aFile.exists()) {
                aFile.delete();
            }
        }
        if (!TextUtils.isEmpty(estimatePdfPath)) {
            File aFile = new File(estimatePdfPath);
            if (aFile.exists()) {
                aFile.delete();
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home arrow, closes the preview.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private class PdfShowHandler extends Handler {
        PdfShowHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            String pdfPath;
            // The file is chosen by the current documentType, not by the build that sent the
            // message. Example: tap estimate while the invoice build runs. The invoice task's
            // message then reads estimatePdfPath, finds it empty and shows nothing. The estimate
            // task's later message loads the estimate.
            if (documentType == 0) {
                pdfPath = invoicePdfPath;
            } else {
                pdfPath = estimatePdfPath;
            }
            Log.e("show pdf>>>", documentType + "   " + pdfPath);
            // An empty path or a file that no longer exists leaves the current page in the view.
            if (!TextUtils.isEmpty(pdfPath)) {
                File aFile = new File(pdfPath);
                if (aFile.exists()) {
                    // Releases the previously loaded document before loading the new file into the
                    // same view.
                    pdfView.recycle();
                    PDFView.Configurator configurator = pdfView.fromFile(aFile);
                    // Pages are stacked vertically with a spacing of 24 and scrolled by swipe,
                    // with double-tap and antialiasing enabled.
                    configurator.spacing(24);
                    configurator.enableSwipe(true);
                    configurator.swipeHorizontal(false);
                    configurator.enableDoubletap(true);
                    configurator.enableAntialiasing(true);
                    configurator.load();
                }
            }
        }
    }

}
